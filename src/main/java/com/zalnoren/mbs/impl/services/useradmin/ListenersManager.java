package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.UserAdminEvent;
import org.osgi.service.useradmin.UserAdminListener;

/**
 * <p>
 * The ListenersManager class provides methods for receiving UserAdminEvents and
 * distributing them to the UserAdminListeners.
 */
class ListenersManager {
	/*
	 * The bundle context of the User Admin.
	 */
	final BundleContext bc;

	/*
	 * The I-Logger - used for logging.
	 */
	final Log log;

	/*
	 * The EventDispatcher used for notifying the plugged in UserAdminListeners.
	 */
	private EventDispatcher eventDispatcher;

	/**
	 * Creates a new instance of ListenersManager with the bundle context and
	 * logger supplied.
	 * 
	 * @param bc -
	 *            The bundle context of the User Admin.
	 * @param log -
	 *            The I-Logger for the logging.
	 */
	ListenersManager(BundleContext bc, Log log) {
		this.bc = bc;
		this.log = log;
	} // End of constructor with parameters.

	/**
	 * Gets actual references to all the registered UserAdminListener from the
	 * service registry.
	 * 
	 * @return - references to all the actually registered UserAdminListener s or
	 *         null.
	 */
	ServiceReference[] getListeners() {
		final String CLASS_NAME = UserAdminListener.class.getName();
		// The filter becomes "(objectClass=org.osgi.service.useradmin.UserAdminListener)".
		final String FILTER = "(objectClass=" + CLASS_NAME + ')';

		// The lookup runs with this bundle's permissions instead of the caller's. A syntax error
		// gives null, which broadcastEvent treats as no listeners.
		return (ServiceReference[]) AccessController
				.doPrivileged(new PrivilegedAction() {
					public Object run() {
						try {
							return bc.getServiceReferences(CLASS_NAME, FILTER);
						} catch (InvalidSyntaxException exc) {
							return null;
						}
					}

				});
	} // End of getListeners() method.

	/**
	 * Returns string representation of specified UserAdminEvent type.
	 * 
	 * @param type -
	 *            The UserAdminEvent type used to create the string
	 *            representation.
	 * @return the string representation of type.
	 */
	private String getStringType(int type) {
		switch (type) {
		case UserAdminEvent.ROLE_CREATED :
			return "ROLE_CREATED";
		case UserAdminEvent.ROLE_CHANGED :
			return "ROLE_CHANGED";
		case UserAdminEvent.ROLE_REMOVED :
			return "ROLE_REMOVED";
		default :
			// This case is important for debug purposes. Should be never
			// returned.
			return "UKNOWN";
		}
	} // End of getStringType(int) method.

	/**
	 * Creates a UserAdminEvent based on the supplied role and type. The event
	 * is then dispatched to all actually registered UserAdminListener services.
	 * 
	 * @param role -
	 *            The Role raising the event.
	 * @param type -
	 *            The type of event.
	 */
	void broadcastEvent(Role role, int type) {
		if (Activator.LOG_DEBUG) {
			log.debug(NLS.fmt("[UserAdmin Listeners manager] Event " +
					"broadcast: Role:{0} Type:{1}", role.getName(),
					Integer.toString(type)),
					null);
		}
		Activator.initReDispatcher();

		// The listener set is captured now, so a listener registered later misses this event.
		ServiceReference[] listeners = getListeners();
		if (listeners == null || Activator.sr == null) {//no service to name in the event yet
			return;
		}

		// The dispatcher is created once, under the lock, so concurrent broadcasts share it and
		// queue their events in it.
		synchronized (this) {
			if (eventDispatcher == null) {
				eventDispatcher = EventDispatcher.createEventDispatcher(
						(byte) 1,
						"User Admin event dispatcher", 10, this, null);
			}

			// The event carries its own copy of the listener references taken above.
			eventDispatcher.addEvent(new EventData(new UserAdminEvent(
					Activator.sr.getReference(), type, role), listeners), false);
		}
	} // End of broadcastEvent(Role, int) method.

	/**
	 * Executes the actual event dispatching to the registered UserAdminListener
	 * services.
	 */
	void notifyListeners(Object event) {
		EventData e = (EventData) event;
		UserAdminEvent uae = e.uae;
		ServiceReference[] theListeners = e.listeners;

		if (Activator.LOG_DEBUG) {
			log.debug(NLS.fmt("[UserAdmin ListenersManager] Sending " +
					"event ({0}, EVENT_TYPE:{1}) to the listeners ...", uae
							.getRole(), getStringType(uae.getType())), null);
		}
		// A listener that has unregistered since the broadcast yields null and is skipped. A
		// listener that throws does not stop delivery to the rest.
		for (int i = 0; i < theListeners.length; i++) {
			UserAdminListener curr = getUserAdminListenerPrivileged(theListeners[i]);

			// don't send the event if the listener has since unregistered
			if (curr == null) {
				continue;
			}
			try {
				curr.roleChanged(uae);
			} catch (Throwable t) {
				// catch uncaught exceptions from client listener
				log.error(NLS.fmt("[UserAdmin ListenersManager] Unexpected " +
						"error while notifying listener {0}", curr), t);
			}
			bc.ungetService(theListeners[i]);
		}
	} // End of notifyListeners() method.

	/**
	 * Sets the EventDispatcher to deliver the UserAdminEvents to all
	 * UserAdminListeners.
	 * 
	 * @param eDisp -
	 *            EventDispatcher to set.
	 */
	synchronized void setEventDispatcher(EventDispatcher eDisp) {
		this.eventDispatcher = eDisp;
	} // End of setEventDispatcher(EventDispatcher) method.

	// Gets the listener service with the privileges of this bundle
	private UserAdminListener getUserAdminListenerPrivileged(
			final ServiceReference ref) {
		return (UserAdminListener) AccessController
				.doPrivileged(new PrivilegedAction() {
					public Object run() {
						try {
							return bc.getService(ref);
						} catch (Exception e) {
							return null;
						}
					}
				});
	}

	/**
	 * <p>
	 * Class for saving events.
	 */
	class EventData {
		/** Event to be delivered. */
		UserAdminEvent uae;
		/** ServiceReference objects to the UserAdminListener services. */
		ServiceReference[] listeners;

		/**
		 * <p>
		 * Create a new instance of EventData with the specified UserAdminEvent
		 * object and list with remembered UserAdminListener instances.
		 * 
		 * @param event -
		 *            the event to be delivered.
		 * @param listenersData
		 */
		public EventData(UserAdminEvent event, ServiceReference[] listenersData) {
			uae = event;
			listeners = listenersData;
		} // End of EventData() constructor.
	} // End of EventData class definition.
} // End of ListenersManager class definition.
