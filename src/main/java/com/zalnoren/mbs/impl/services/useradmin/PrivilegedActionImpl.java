package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.framework.event.EventThread;

import java.security.PrivilegedAction;

/**
 * The class implements the run() method of the PrivilegedAction interface. It is
 * needed for creating a EventDispatcher with AccessController.doPrivileged()
 * method.
 * 
 */
class PrivilegedActionImpl implements PrivilegedAction {
	/** Instance params - names are equal to the lock(...) params names. */
	private byte mode = 0;
	private String eventType;
	private int priority = -1;
	private ListenersManager listenerManager;
	private EventThread extensionFor;
	private boolean locked = false;
	private int waiting = 0;

	/**
	 * Sets the params of the instance for which the run method to be called.
	 */
	synchronized void lock(byte mode, String eventType, int priority,
			ListenersManager listenerManager, EventThread extensionFor) {
		// One shared instance hands parameters to run(). lock blocks until the previous holder's
		// run() has taken its copy, so the parameters of concurrent callers never mix.
		while (locked) {
			try {
				waiting++;
				wait();
				waiting--;
			} catch (Exception exc) {
			}
		}
		locked = true;
		this.mode = mode;
		this.eventType = eventType;
		this.priority = priority;
		this.listenerManager = listenerManager;
		this.extensionFor = extensionFor;
	}

	/**
	 * Sets the instance params to their default values.
	 */
	private synchronized void unlock() {
		mode = 0;
		eventType = null;
		priority = -1;
		listenerManager = null;
		extensionFor = null;
		locked = false;
		// Waiters are woken only when someone is actually waiting.
		if (waiting > 0) {
			notifyAll();
		}
	}

	/**
	 * The method creates an EventDispatcher with the params set by lock(...).
	 * It is meant to be called through doPrivileged on this PrivilegedAction
	 * instance.
	 */
	public Object run() {
		// Fields are copied into locals before unlock, because unlock clears them and lets the
		// next lock proceed.
		byte mode = this.mode;
		String eventType = this.eventType;
		int priority = this.priority;
		ListenersManager listenerManager = this.listenerManager;
		EventThread extensionFor = this.extensionFor;
		unlock();
		
		return EventDispatcher.createEventDispatcher0(mode, eventType, priority,
				listenerManager, extensionFor);
	}
}
