/* Stand-in for the maker's runtime: one-shot timer calls on a shared timer thread. */
package com.zalnoren.util.ref;

import com.zalnoren.util.timer.TimerListener;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TimerRef {

    private static final Timer timer = new Timer("TimerRef", true);
    /** listener -> (Integer id -> pending TimerTask) */
    private static final Map pending = new IdentityHashMap();

    /**
     * Calls listener.timer(id) once after delay ms, replacing a pending call for the same listener and id.
     */
    public static void notifyAfter(final TimerListener listener, long delay, final int id) {
        TimerTask task = new TimerTask() {
            public void run() {
                synchronized (pending) {
                    Map tasks = (Map) pending.get(listener);
                    if (tasks == null || tasks.get(new Integer(id)) != this) {
                        return;
                    }
                    remove(listener, id);
                }
                try {
                    listener.timer(id);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        synchronized (pending) {
            removeListener(listener, id);
            Map tasks = (Map) pending.get(listener);
            if (tasks == null) {
                pending.put(listener, tasks = new HashMap());
            }
            tasks.put(new Integer(id), task);
            timer.schedule(task, delay);
        }
    }

    /**
     * Cancels the pending call for the listener and id, if any.
     */
    public static void removeListener(TimerListener listener, int id) {
        synchronized (pending) {
            TimerTask task = remove(listener, id);
            if (task != null) {
                task.cancel();
            }
        }
    }

    private static TimerTask remove(TimerListener listener, int id) {
        Map tasks = (Map) pending.get(listener);
        if (tasks == null) {
            return null;
        }
        TimerTask task = (TimerTask) tasks.remove(new Integer(id));
        if (tasks.isEmpty()) {
            pending.remove(listener);
        }
        return task;
    }
}
