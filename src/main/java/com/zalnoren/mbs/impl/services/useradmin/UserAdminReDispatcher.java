/*
 * Forwards UserAdmin role events to EventAdmin. As a bundle activator it registers itself as a
 * UserAdminListener and opens a tracker for EventAdmin; stop undoes both. Each roleChanged call
 * maps the event type to a topic under org/osgi/service/useradmin/UserAdmin. The event is posted
 * only when some EventHandler, whose bundle holds subscribe permission, lists a matching
 * event.topics pattern. The resource manager context is switched for each call and restored in a
 * finally block.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.service.event.TopicPermission;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.UserAdminEvent;
import org.osgi.service.useradmin.UserAdminListener;
import org.osgi.util.tracker.ServiceTracker;

public class UserAdminReDispatcher implements BundleActivator, UserAdminListener {
	
    //Redirector constants
    static final String BUNDLE = "bundle"; //$NON-NLS-1$
    static final String BUNDLE_ID = "bundle.id"; //$NON-NLS-1$
    static final String BUNDLE_SYMBOLICNAME = "bundle.symbolicName"; //$NON-NLS-1$
    
    static final String EVENT = "event"; //$NON-NLS-1$
    
    static final String EXCEPTION = "exception"; //$NON-NLS-1$
    static final String EXCEPTION_CLASS = "exception.class"; //$NON-NLS-1$
    static final String EXCEPTION_MESSAGE = "exception.message"; //$NON-NLS-1$

    static final String SERVICE = "service"; //$NON-NLS-1$
    static final String SERVICE_ID = "service.id"; //$NON-NLS-1$
    static final String SERVICE_OBJECTCLASS = "service.objectClass"; //$NON-NLS-1$
    static final String SERVICE_PID = "service.pid"; //$NON-NLS-1$

    static final char TOPIC_SEPARATOR = '/';
    /**
     * Joins to org/osgi/service/useradmin/UserAdmin; roleChanged appends a separator and a suffix,
     * giving topics such as org/osgi/service/useradmin/UserAdmin/ROLE_CREATED.
     */
    static final String UA_HEADER = "org" + TOPIC_SEPARATOR +
        "osgi" + TOPIC_SEPARATOR +
        "service" + TOPIC_SEPARATOR +
        "useradmin" + TOPIC_SEPARATOR +
        "UserAdmin";
    static final String UA_ROLE_CREATED = "ROLE_CREATED";
    static final String UA_ROLE_CHANGED = "ROLE_CHANGED";
    static final String UA_ROLE_REMOVED = "ROLE_REMOVED";
    static final String UA_ROLE = "role"; //$NON-NLS-1$
    static final String UA_ROLE_NAME = "role.name"; //$NON-NLS-1$
    static final String UA_ROLE_TYPE = "role.type"; //$NON-NLS-1$

	BundleContext bc;
	ServiceRegistration uaReg;
	Log log;
    ServiceTracker eventAdminTracker;
	
	public void start(BundleContext bc) {
		this.bc = bc;
        
        log = new Log(bc);
        // Debug and console flags are read through Activator.bc, not through the context passed
        // in.
        log.setDebug(PropertyUtils.getBoolean(Activator.bc, "mbs.useradmin.redispatcher.debug"));
        log.setPrintOnConsole(PropertyUtils.getBoolean(Activator.bc, "mbs.useradmin.redispatcher.console"));        

		// The listener is registered before the tracker exists, so roleChanged must tolerate a
		// null eventAdminTracker in that window.
		uaReg = bc.registerService(UserAdminListener.class.getName(), this, null);
        eventAdminTracker = new ServiceTracker(bc, EventAdmin.class.getName(), null);
        eventAdminTracker.open();        
	}

	public void stop(BundleContext bc) {
        if (eventAdminTracker != null) {
            eventAdminTracker.close();
            // Nulling the tracker makes a concurrent roleChanged return early, and nulling bc
            // makes hasServiceReferences return false.
            eventAdminTracker = null;
        }
		if (uaReg != null) {
			uaReg.unregister();
			uaReg = null;
		}
        log.close();
		this.bc = null;
	}

	void addBundleProps(Hashtable props, Bundle bundle) {
		props.put(BUNDLE, bundle);
	    // The symbolic name is added only when the bundle has one.
	    props.put(BUNDLE_ID, new Long(bundle.getBundleId()));
		String symbolicName = bundle.getSymbolicName();
	    if (symbolicName != null) {
			props.put(BUNDLE_SYMBOLICNAME, symbolicName);
		}		
	}

	void addExceptionProps(Hashtable props, Throwable t) {
		props.put(EXCEPTION, t);
        // The message key is added only for a non-null message.
        props.put(EXCEPTION_CLASS, t.getClass().getName());
        String message = t.getMessage();
		if (message != null) {
			props.put(EXCEPTION_MESSAGE, t.getMessage());
		}
	}

	void addServiceProps(Hashtable props, ServiceReference ref) {
		props.put(SERVICE, ref);
        props.put(SERVICE_ID, ref.getProperty("service.id"));
		// service.pid is copied only as a String, and objectClass only as a String[].
		Object tmp = ref.getProperty(SERVICE_PID);
		if (tmp != null && tmp instanceof String) {
			props.put(SERVICE_PID, tmp);
		}
		tmp = ref.getProperty("objectClass");
		if (tmp != null && tmp instanceof String[]) {
			props.put(SERVICE_OBJECTCLASS, tmp);
		}	
	}
	
	//Redispatches UserAdmin events to the EventAdmin
	public void roleChanged(UserAdminEvent event) {
		// The context switch is undone in the finally, even when an exception is thrown below.
		if (Activator.resManager != null) Activator.resManager.switchToObjectContext(this);

		try {

            // The field is copied to a local so that a concurrent stop cannot null it between the
            // check and the use.
            ServiceTracker st = eventAdminTracker;
			final EventAdmin eventAdmin = st == null ? null : (EventAdmin) st.getService();
            if (eventAdmin == null) return;
	        
	        ServiceReference ref = event.getServiceReference();
	        // A missing service reference or role throws after the context switch; the finally
	        // still restores the context.
	        if (ref == null) {
	            throw new RuntimeException("ServiceReference is null");
	        }
	
			Role role = event.getRole();
			if (role == null) {
				throw new RuntimeException("Event Role is null");
			}

			String topicSuffix = null;
			
			switch (event.getType()) {
				case UserAdminEvent.ROLE_CREATED:
					topicSuffix = UA_ROLE_CREATED;
					break;
				case UserAdminEvent.ROLE_CHANGED:
					topicSuffix = UA_ROLE_CHANGED;
					break;
				case UserAdminEvent.ROLE_REMOVED:
					topicSuffix = UA_ROLE_REMOVED;
					break;
				// Event types other than the three role events are dropped without posting.
				default:
					return;
			}
			
			String topic = UA_HEADER + TOPIC_SEPARATOR + topicSuffix;
            // This check is made before the properties are built, so no Event is created when
            // nobody would receive it.
            if (!hasServiceReferences(topic)) {
	         	if (Activator.LOG_DEBUG) {
	        		log.debug(NLS.fmt("[UserAdmin Core] No ServiceReference for UserAdmin events! event: {0}", event.toString()), null);
	        	}
				return;
			}

			Hashtable props = new Hashtable();
			addServiceProps(props, ref);
	        props.put(UA_ROLE, role);
	        props.put(UA_ROLE_NAME, role.getName());
	        props.put(UA_ROLE_TYPE, new Integer(role.getType()));
			props.put(EVENT, event);
			// The Hashtable is passed to the Event constructor as a Dictionary.
			final Event eaEvent = new Event(topic, (java.util.Dictionary) props);

            // postEvent is asynchronous; doPrivileged makes this code's permissions apply instead
            // of the caller's.
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    eventAdmin.postEvent(eaEvent);
                    return null;
                }
            });
			
			if (Activator.LOG_DEBUG) {
                log.debug(NLS.fmt("[UserAdmin Core] UserAdminEvent redispatched: {0}", event.toString()), null);
			}

		} finally {
	        if (Activator.resManager != null) Activator.resManager.switchToBundleContext(Activator.bundle);			
		}
	}

    protected boolean hasServiceReferences(String topic) {
        BundleContext context = bc;
        if (context == null) return false;

        ServiceReference[] sr = null;
        try {
            sr = context.getServiceReferences(EventHandler.class.getName(), null);
        } catch (InvalidSyntaxException e) {
            return false;
        }

        if (sr != null && sr.length > 0) {
            // One subscribe permission for the exact topic is checked against each handler's
            // bundle.
            TopicPermission perm = new TopicPermission(topic, TopicPermission.SUBSCRIBE);
            for (int i = 0; i < sr.length; i++) {
                try {
                    ServiceReference sRef = sr[i];
                    Bundle bundle = sRef.getBundle();
                    // Handlers whose bundle is gone or uninstalled are skipped.
                    if (bundle == null || bundle.getState() == Bundle.UNINSTALLED) continue;
                    if (bundle.hasPermission(perm)) {
                        Object reftopic = sRef.getProperty("event.topics");
                        // Only a String[] value is examined, so a handler that declares
                        // event.topics as a single String never counts as a match.
                        if (reftopic != null && reftopic instanceof String[]) {
                            String[] topics = (String[])reftopic;
                            for (int j = 0; j < topics.length; j++) {
                                if (matchTopic(topics[j], topic)) {
                                    return true;
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    log.error("Error while checking bundle permissions", t);
                }
            }
        }

        return false;
    }


    /**
     * Simple method to match a pattern with a topic.
     * Only wildcard is '*' and only as last character in the pattern
     * following a '/' or on its own
     * to match anything.
     *
     * @param pattern The pattern
     * @param topic The topic
     * @return <code>true</code> if the pattern and topic match,
     *   <code>false</code> otherwise.
     */
    protected static boolean matchTopic(String pattern, String topic) {
        // "*" alone matches every topic, and an identical pattern matches.
        if ("*".equals(pattern) || pattern.equals(topic)) return true;

        if (pattern.length() > topic.length()) return false;
        
        int index = pattern.indexOf('/');
        // The first '/' must exist and be neither the first nor the last character, so "ROLE*" or
        // "a/" is rejected.
        if (index == -1 || index == 0 || index == pattern.length() -1) return false;
        
        for (index = 0; index < pattern.length(); index++) {
            if (pattern.charAt(index) == '*') {
                if (pattern.charAt(index -1) != '/') return false;
                if (index != pattern.length() -1) return false;
                return true;
            }
            if (pattern.charAt(index) != topic.charAt(index)) return false;
        }
    
        // A pattern without a wildcard that is only a prefix, such as "a/b" against "a/bc", is
        // rejected here.
        if (index != topic.length()) {
            return false;
        }
        
        if (pattern.charAt(index -1) == '/') return false;
        return true;
    }
}
