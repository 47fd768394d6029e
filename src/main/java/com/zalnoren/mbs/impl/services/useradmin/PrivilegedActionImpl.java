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
	private byte type = 0;
	private String name;
	private int size = -1;
	private ListenersManager listenerManager;
	private EventThread eventThread;
	private boolean locked = false;
	private int waiting = 0;

	/**
	 * Sets the params of the instance for which the run method to be called.
	 */
	synchronized void lock(byte type, String name, int size,
			ListenersManager listenerManager, EventThread eventThread) {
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
		this.type = type;
		this.name = name;
		this.size = size;
		this.listenerManager = listenerManager;
		this.eventThread = eventThread;
	}

	/**
	 * Sets the instance params to their default values.
	 */
	private synchronized void unlock() {
		type = 0;
		name = null;
		size = -1;
		listenerManager = null;
		eventThread = null;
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
		byte type = this.type;
		String name = this.name;
		int size = this.size;
		ListenersManager listenerManager = this.listenerManager;
		EventThread eventThread = this.eventThread;
		unlock();
		
		return EventDispatcher.createEventDispatcher0(type, name, size,
				listenerManager, eventThread);
	}
}
