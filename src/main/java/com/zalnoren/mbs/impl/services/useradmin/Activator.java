package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
* The UserAdmin Activator. It is responsible for starting, stopping the implementation of the
* service - the UserAdminImpl class and exposing that implementation as a service to
* the other bundles.
*/
public class Activator implements BundleActivator {
 
  private UserAdminImpl ua;
  static ServiceRegistration sr;
  static Log      log;
  static BundleContext bc;
  static Bundle bundle;
  ServiceReference  resManagerRef;
  static ResourceManager resManager;
  static UserAdminReDispatcher uaReDispatcher;
  public static boolean LOG_DEBUG;
  static boolean startup = false;
  static long[]        time  = null;
  static boolean  storeDBinDataRootDir;
  static boolean security = false;

  static final void timeLog(final String msg) {
    time[1] = time[0];
    log.measure(msg + ": " + ((time[0] = Time.getTick()) - time[1]));
  }

  static final void timeLogUserAdminImpl(final String msg1, final String msg2, final String msg3, final String msg4) {
    time[1] = time[0];
    log.measure(msg1 + ": " + (time[2] - time[1] 
                               + ((time[0] = Time.getTick()) - time[3])));
    log.measure(msg2 + ": " + (time[3] - time[2]));
    log.measure(msg3 + ": " + (time[4] - time[3]));
    log.measure(msg4 + ": " + (time[0] - time[1]));
  }

  /**
  * Creates and registers the UserAdmin service.
  */

  public void start(final BundleContext bc) {
    startup = PropertyUtils.getBoolean(bc, "mbs.measurements.full")
      || PropertyUtils.getBoolean(bc, "mbs.measurements.bundles");
    if (startup) {
      final long tmp = Time.getTick();
      time = new long[] {tmp, 0, 0, 0, 0, tmp};
    }
    Activator.bc = bc;
    log = new Log(bc, false);
    if (PropertyUtils.getBoolean(bc, "mbs.ua.debug.onconsole")) {
      log.setPrintLevel (4);
    }
    LOG_DEBUG = PropertyUtils.getBoolean(bc, "mbs.ua.debug");
    if (LOG_DEBUG) {
      log.setLogLevel(4);
    }
    
    security = bc.getServiceReference("org.osgi.service.condpermadmin.ConditionalPermissionAdmin") != null;
    
    storeDBinDataRootDir = PropertyUtils.getBoolean(bc, 
      "mbs.useradmin.storeDBinDataRootDir");
    
    if (startup) timeLog("[UserAdmin Activator] [BEGIN - start method] Creating Log instance took");
    
    if (startup) log.debug("[UserAdmin Activator] [BEGIN - UserAdminImpl] Creating UserAdminImpl", null);
    ua = new UserAdminImpl (bc, log);
    if (startup) timeLogUserAdminImpl(
      "[UserAdmin Activator] Loading referent classes took",
      "[UserAdmin Activator] Loading users from DB Service took",
      "[UserAdmin Activator] Creating anonymous user took",
      "[UserAdmin Activator] [END - UserAdminImpl] Creating UserAdminImpl took");

    sr = bc.registerService ("org.osgi.service.useradmin.UserAdmin", ua, null);
    if (startup) timeLog("[UserAdmin Activator] Registering UserAdmin Service took");

    if (startup) {
      log.measure(NLS.fmt("[UserAdmin Activator] [END - start method] UserAdminActivator.start() method executed for: {0}", 
        (time[0] - time[5]) + ""));
      time = null;
    }
    bundle = bc.getBundle();
    resManagerRef = bc.getServiceReference (ResourceManager.class.getName());
    if (resManagerRef != null) {
      resManager = (ResourceManager)bc.getService (resManagerRef);
    }

    final ServiceReference slref = bc.getServiceReference("com.zalnoren.mbs.services.useradmin.SimpleLogin");
    if(slref != null) {
      bc.getService(slref);
    }
  }

  /**
  * Stops the implementation and unregisters the UserAdmin
  * bundle from the Service Registry.
  */

  public void stop (final BundleContext bc) {
    if(uaReDispatcher != null){
      uaReDispatcher.stop(bc);
      uaReDispatcher = null;
    }
    sr.unregister();
    ua.close();
    log.close();
    ua.invalid = true;
    
    log = null;
    ua  = null;
    sr  = null;
    if(resManager != null) {
      bc.ungetService(resManagerRef);
      resManagerRef = null;
      resManager = null;
    }
    bundle = null;
  }

  //Starts the event redispatcher only if another event handler may receive UserAdmin events,
  //and then tracks the registrations of event handlers
  static void initReDispatcher() {
    if(uaReDispatcher == null) {
      if(!checkEventHandlers(null)){ //there is not any other event handler
        return;
      }
      synchronized(bc) {
        if(uaReDispatcher == null) {
          try{
            uaReDispatcher = new UserAdminReDispatcher();
            uaReDispatcher.start(bc);
            bc.addServiceListener(new EventHandlerListener(), "(objectclass=org.osgi.service.event.EventHandler)");
          } catch(Exception e) {
            log.error("[UserAdmin Activator] Error while starting the event redispatcher", e);
          }   
        }
      }
    }
  }

  static synchronized void stopReDispatcher() {
    if(uaReDispatcher != null) {
      try {
        uaReDispatcher.stop(bc);
        uaReDispatcher = null;
      } catch(Exception e) {
        log.error("[UserAdmin Activator] Error while stoping the event redispatcher", e);
      }
    }
  }
  
  //Checks if there is any other event handlers for one a the org/osgi/service/useradmin/UserAdmin/
  //that is why even if this method returns true this does not mean that there is an subscription for 
  //the particular topic but there is an event handler for which we can't be sure that it would never
  //get such events
  static boolean checkEventHandlers(final ServiceReference referenceToSkip) {
    //Finding all event handlers
    ServiceReference[] sr = null;
    try{
      sr = bc.getServiceReferences("org.osgi.service.event.EventHandler", null);
    } catch(InvalidSyntaxException e) {
      //no event handlers can be checked
      return false;
    }
    if(sr != null && sr.length > 0) {
      //There is at least one event handler
      //checking if any of them is interested in our events
      for(int i = 0; i < sr.length; i++) {
        try {
          final ServiceReference sRef = sr[i];
          if(referenceToSkip == sr[i]) {
            //skipping the given reference
            continue;
          } 
          final Object reftopic = sRef.getProperty("event.topics");
          if(reftopic == null || !(reftopic instanceof String[])) {
            //reference without valid topics is not taken into account
            continue;
          }
          final String[] topics = (String[])reftopic; 
          for(int j = 0; j < topics.length; j++) {
            if(matchTopic(topics[j])) {
              return true;
            }
          }
        } catch(Throwable t) {
          log.error("[UserAdmin Activator] Error while checking topics", t);
        }
      }//for(int i = 0; i < sr.length; i++)
    }//if(sr != null && sr.length > 0)
    return false;
  }

  static boolean matchTopic(final String topicProp) {
    final int ind = topicProp.indexOf('*');
    if(ind == 0 && topicProp.length() == 1) {
      return true;
    } else if(ind > 0) {
      //a wildcard topic matches if its prefix is a prefix of the UserAdmin topic
      final String prefix = topicProp.substring(0, ind);
      if("org/osgi/service/useradmin/UserAdmin/".startsWith(prefix)) {
        return true;
      }
    } else if(topicProp.startsWith("org/osgi/service/useradmin/UserAdmin/")) {
      return true;
    }
    return false;
  }

}
