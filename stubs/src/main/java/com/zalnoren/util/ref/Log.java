/* Stand-in for the maker's runtime: a log that prints to standard output. */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

public class Log {

    private static final String[] LEVELS = {"", "ERROR", "WARNING", "INFO", "DEBUG"};

    private int printLevel = 2;
    private int logLevel = 2;

    public Log(BundleContext bc, boolean unused) {
    }

    public Log(BundleContext bc) {
    }

    public void error(String msg, Throwable t) {
        log(1, msg, t);
    }

    public void warning(String msg, Throwable t) {
        log(2, msg, t);
    }

    public void debug(String msg, Throwable t) {
        log(4, msg, t);
    }

    /** Always printed. */
    public void fault(int code, String msg, Throwable t) {
        print("FAULT " + code, msg, t);
    }

    /** Always printed. */
    public void measure(String msg) {
        print("MEASURE", msg, null);
    }

    public void setPrintLevel(int level) {
        printLevel = level;
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public void setDebug(boolean debug) {
        logLevel = debug ? 4 : 2;
    }

    public void setPrintOnConsole(boolean print) {
        printLevel = print ? 4 : 2;
    }

    /** Nothing to release: the log holds no resources. */
    public void close() {
    }

    private void log(int level, String msg, Throwable t) {
        if (level <= printLevel || level <= logLevel) {
            print(LEVELS[level], msg, t);
        }
    }

    private static void print(String level, String msg, Throwable t) {
        synchronized (System.out) {
            System.out.println("[" + level + "] " + msg);
            if (t != null) {
                t.printStackTrace(System.out);
            }
        }
    }
}
