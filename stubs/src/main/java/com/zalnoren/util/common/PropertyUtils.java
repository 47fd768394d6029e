/* Stand-in for the maker's runtime: reads framework properties. */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public class PropertyUtils {

    /**
     * Returns the framework property (the System property when bc is null), or def when it is not set.
     */
    public static String getProperty(BundleContext bc, String key, String def) {
        String value = bc != null ? bc.getProperty(key) : System.getProperty(key);
        return value == null ? def : value;
    }

    /**
     * Returns true when the property is "true" in any case.
     */
    public static boolean getBoolean(BundleContext bc, String key) {
        return "true".equalsIgnoreCase(getProperty(bc, key, null));
    }
}
