/* Stand-in for the maker's runtime: the clock. */
package com.zalnoren.util.time;

public class Time {

    /** The current time in milliseconds. */
    public static long getTick() {
        return System.currentTimeMillis();
    }
}
