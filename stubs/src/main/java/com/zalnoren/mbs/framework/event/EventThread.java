/* Stand-in for the maker's runtime: an event queue with a thread of its own that runs the
 * subclass's run(). It is no java.lang.Thread subclass: subclasses define their own stop(). */
package com.zalnoren.mbs.framework.event;

import java.util.LinkedList;

public abstract class EventThread implements Runnable {

    /** The events waiting; also the lock and the monitor that run() waits on. */
    protected Queue queue;
    /** State bits kept by the subclass. */
    protected int state;
    /** The event being processed. */
    protected Object element;
    private final Thread thread;

    public EventThread(ThreadGroup group, String name, int priority) {
        thread = new Thread(group, this, name);
        queue = new Queue();
    }

    /**
     * Creates a thread that takes over the queue of extensionFor.
     */
    public EventThread(EventThread extensionFor) {
        thread = new Thread(this, extensionFor.thread.getName());
        queue = extensionFor.queue;
    }

    public void start() {
        thread.start();
    }

    /**
     * Appends the event and wakes the waiting thread.
     */
    public void addEvent(Object event, boolean reschedule) {
        synchronized (queue) {
            queue.add(event);
            queue.notifyAll();
        }
    }

    public static class Queue extends LinkedList {

        /** Removes and returns the oldest event, or null when there is none. */
        public Object get() {
            return isEmpty() ? null : removeFirst();
        }
    }
}
