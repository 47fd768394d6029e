package com.zalnoren.mbs.impl.services.useradmin;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

/**
 * Tracks the EventHandler services while the event redispatcher runs. When a handler
 * goes away or changes its properties and no other handler may take UserAdmin topics,
 * the redispatcher is stopped; the next broadcast starts it again if a handler is back.
 */
class EventHandlerListener implements ServiceListener {

  public void serviceChanged(final ServiceEvent event) {
    if (event.getType() != ServiceEvent.UNREGISTERING && event.getType() != ServiceEvent.MODIFIED) {
      return;
    }
    if (!Activator.checkEventHandlers(event.getServiceReference())) {
      Activator.bc.removeServiceListener(this);
      Activator.stopReDispatcher();
    }
  }
}
