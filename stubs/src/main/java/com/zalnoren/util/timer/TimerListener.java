/* Stand-in for the maker's runtime: a listener that TimerRef calls back. */
package com.zalnoren.util.timer;

public interface TimerListener {

    void timer(int timerId);
}
