package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.framework.event.EventThread;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

import java.security.AccessController;

/**
 * Event thread that takes events from its queue and notifies the listeners
 * through the ListenersManager. If a notification takes too long, an extension
 * dispatcher is created to take over the queue; an idle dispatcher stops itself.
 */
public class EventDispatcher extends EventThread implements TimerListener {
    
    /**the timeout before breaking the notification to a slow listener**/
    public static long NOTIFY_TIMEOUT = 30000l;
    private ListenersManager  listenerManager;
    private boolean running = true;
    private EventDispatcher (final String eventType, final int priority,final ListenersManager listenerManager){
        super(null, eventType, priority);
        this.listenerManager = listenerManager;
    }

    //the below timeout in ms means that the dispatcher will finish it's operation if the queue is empty for
    //this amount of ms
    /**the timeout in ms for which the dispatcher could be empty**/
    public static long IDLE_TIMEOUT = 10000l;

    /**
     * This is a private constructor. It creates the extension dispatcher.
     */
    private EventDispatcher(final EventThread extensionFor, final ListenersManager
                            listenerManager) {
        super (extensionFor);
        this.listenerManager = listenerManager;
    }

    /**
    * The null implementation, please override in subclasses
    */
    public boolean checkTime() {
        //there is no time overflow
        return true;
    }

    /**
    * The eventDispatcher thread runs with normal priority.
    */
    public int getThreadPriority() {
        return Thread.NORM_PRIORITY;
    }

    /**
     * Does nothing.
     */
    public void newEventDispatcher() {
    }

    /**
    * Logs the exception if any occurres.
    * @param t Throwable
    */
    public void print(Throwable t) {
        listenerManager.log.error(NLS.fmt("[UserAdmin EventDispatcher] Unexpected error: {0}", t.toString()), t);
    }
    
    public void addEvent(final Object event, final boolean reschedule){
        synchronized(super.queue){
            if(super.queue.size() == 0){
                TimerRef.removeListener(this, 1);
            }
            super.addEvent(event, reschedule);
        }
    }

    public void run() {
        if(Activator.resManager != null) {
            Activator.resManager.switchToObjectContext(this);
        }
        try{
            while (running) {
                try {
                    synchronized(super.queue){
                        if(((super.state & 1) != 0)){
                            return;
                        }
                        while(((super.element = super.queue.get()) == null) && running){
                            try {
                                super.state = (super.state | 2);
                                super.queue.wait();

                                if(((super.state & 1) == 0)){
                                    super.state = super.state & 0xfd;
                                } else {
                                    return;
                                }
                            } catch (InterruptedException ie) {
                                //proceed
                            }
                        }
                    }
                    processEvent();
                } catch(Throwable t) {
                    print(t);
                }
            }//while
        }finally{
            if(Activator.resManager != null) {
                Activator.resManager.switchToBundleContext(Activator.bundle);
            }
        }
    }

    /**
    * Processes the event
    */
    public void processEvent() {
        if (super.element != null) {
            TimerRef.notifyAfter(this, NOTIFY_TIMEOUT, 0);
            try {
                listenerManager.notifyListeners(super.element);
            } finally {
                TimerRef.removeListener(this, 0);
            }
        }
        if(running){
            synchronized(super.queue){
                if(super.queue.size() == 0) {
                    TimerRef.notifyAfter(this, IDLE_TIMEOUT, 1);
                }
            }
        }
    }
    
    /**
    * Stops the EventDispatcher
    */
    public void stop() {
        listenerManager.setEventDispatcher(null);
        running = false;
        synchronized(super.queue){
            super.queue.notifyAll();
        }
    }
    
    public void timer(final int timerId) {
        if(timerId == 0) {
            //creating extension
            Activator.log.fault(0,  NLS.fmt("[User Admin] Event Dispatcher could not notify listener {0} for the preset time. Please consider removing the slow element, to ensure the best system performance.", super.element), null);
            EventDispatcher newThread = createEventDispatcher((byte) 2, null, -1, listenerManager, this);
            listenerManager.setEventDispatcher(newThread);
            running = false;
            synchronized(super.queue){
                super.queue.notifyAll();
            }
        } else if(timerId == 1) {
            //the queue is empty for IDLE_TIMEOUT milliseconds. Stoping the dispatcher
            listenerManager.setEventDispatcher(null);
            running = false;
            synchronized(super.queue){
                super.queue.notifyAll();
            }
        }
    }
    /**
     * Used to create EventDispatcher thread.
     * @return the created EventDispatcher.
     */
    static EventDispatcher createEventDispatcher(final byte mode, final String eventType, final int priority, final ListenersManager listenerManager, final EventThread extensionFor) {
        if(Activator.security){
            if(privilegedActionImpl == null){
                privilegedActionImpl = new PrivilegedActionImpl();
            }
            privilegedActionImpl.lock(mode, eventType, priority, listenerManager, extensionFor);
            return (EventDispatcher)AccessController.doPrivileged(privilegedActionImpl);
        } else {
            return  createEventDispatcher0(mode, eventType, priority, listenerManager, extensionFor);
        }
    }

    static EventDispatcher createEventDispatcher0(final byte mode, final String eventType, final int priority, final ListenersManager listenerManager, final EventThread extensionFor) {
        String context = null;
        if(Activator.resManager != null) {
            context = Activator.resManager.switchToBundleContext(Activator.bundle); //Switch to needed bundle
        }
        try{
            final EventDispatcher disp = (mode == 1 ? new EventDispatcher(eventType, priority,listenerManager) : new EventDispatcher(extensionFor, listenerManager));
            disp.start();
            return disp;
        } catch(Throwable t){
            return null;
        } finally{
            if(context != null && Activator.resManager != null) {
                Activator.resManager.switchToContext(context);
            }
        }
    }

    private static PrivilegedActionImpl privilegedActionImpl = null;
}
