/* Stand-in for the maker's runtime: fills {0}, {1}, ... in a message pattern. */
package com.zalnoren.util.propertiesfile;

public class NLS {

    public static String fmt(String pattern, Object... args) {
        String result = pattern;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
