/*
 * Checks how role changes reach listeners. UserAdminListener services get created, changed and
 * removed events in order on a dispatcher thread, even when another listener throws. A listener
 * that blocks past NOTIFY_TIMEOUT makes a second dispatcher take over. A dispatcher idle for
 * IDLE_TIMEOUT ends, and the next event starts a new one. With the Felix Event Admin bundle
 * installed, EventHandlers get events on UserAdmin topics with role and service properties. The
 * redispatcher stops when the last such handler leaves and starts again on the next broadcast.
 * Recorder collects what arrives, and register picks the kind of service from the topic.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.service.useradmin.UserAdminEvent;
import org.osgi.service.useradmin.UserAdminListener;

public class EventsTest extends FelixTestSupport {

    /** Keeps each event it gets with the thread that delivered it. */
    static class Recorder implements UserAdminListener, EventHandler {
        /**
         * events takes both UserAdminEvents and Event Admin Events, so callers cast what next
         * returns; threads is filled only by roleChanged, one entry per event in delivery order.
         */
        final LinkedBlockingQueue events = new LinkedBlockingQueue();
        final LinkedBlockingQueue threads = new LinkedBlockingQueue();

        public void roleChanged(UserAdminEvent event) {
            threads.add(Thread.currentThread());
            events.add(event);
        }

        public void handleEvent(Event event) {
            events.add(event);
        }

        Object next() throws InterruptedException {
            // The five second wait makes a missing event fail the test instead of hanging it.
            Object event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("no event arrived", event);
            return event;
        }
    }

    /** Registers an EventHandler of the topic, or a UserAdminListener when topic is null. */
    private ServiceRegistration register(Object service, String topic) {
        if (topic == null) {
            return bc.registerService(UserAdminListener.class.getName(), service, null);
        }
        Hashtable props = new Hashtable();
        props.put("event.topics", new String[] {topic});
        return bc.registerService(EventHandler.class.getName(), service, props);
    }

    private void assertEvent(UserAdminEvent event, int type, String role) {
        assertEquals(type, event.getType());
        assertEquals(role, event.getRole().getName());
        // The event must carry the reference of the registered UserAdmin service as its source.
        assertEquals(bc.getServiceReference(UserAdmin.class.getName()), event.getServiceReference());
    }

    @Test
    public void listenersGetRoleEventsInOrder() throws Exception {
        startFramework();
        startUserAdmin();
        Recorder recorder = new Recorder();
        register(recorder, null);
        // This listener throws on every event; the recorder still getting all three events shows
        // that one failing listener does not stop delivery.
        register(new UserAdminListener() {
            public void roleChanged(UserAdminEvent event) {
                throw new RuntimeException("a failing listener");
            }
        }, null);

        // The put into the new user's properties produces the ROLE_CHANGED event between create
        // and remove.
        ua.createRole("alice", Role.USER).getProperties().put("mail", "alice@example.org");
        ua.removeRole("alice");
        assertEvent((UserAdminEvent) recorder.next(), UserAdminEvent.ROLE_CREATED, "alice");
        assertEvent((UserAdminEvent) recorder.next(), UserAdminEvent.ROLE_CHANGED, "alice");
        assertEvent((UserAdminEvent) recorder.next(), UserAdminEvent.ROLE_REMOVED, "alice");
        // delivered on the dispatcher thread, not the caller's
        assertNotSame(Thread.currentThread(), recorder.threads.take());
    }

    @Test
    public void slowListenerGetsAnExtensionDispatcher() throws Exception {
        startFramework();
        startUserAdmin();
        // NOTIFY_TIMEOUT is static, so setting it to 200 here lets the listener below, which
        // blocks for up to ten seconds, outlast it quickly.
        EventDispatcher.NOTIFY_TIMEOUT = 200;
        final CountDownLatch release = new CountDownLatch(1);
        Recorder recorder = new Recorder() {
            public void roleChanged(UserAdminEvent event) {
                super.roleChanged(event);
                if (event.getRole().getName().equals("slow")) {
                    try {
                        // Blocks the dispatcher on the slow event until release is counted down or
                        // ten seconds pass.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        register(recorder, null);
        ua.createRole("slow", Role.USER);
        ua.createRole("next", Role.USER);
        assertEquals("slow", ((UserAdminEvent) recorder.next()).getRole().getName());
        // delivered by the extension while the slow listener still holds the first dispatcher
        assertEquals("next", ((UserAdminEvent) recorder.next()).getRole().getName());
        // The first entry is the thread that delivered slow and the second the one that delivered
        // next; they must differ.
        Thread first = (Thread) recorder.threads.take();
        assertNotSame(first, recorder.threads.take());
        release.countDown();
        // the first dispatcher ends once the slow listener returns
        first.join(5000);
        assertFalse(first.isAlive());
        ua.createRole("last", Role.USER);
        assertEquals("last", ((UserAdminEvent) recorder.next()).getRole().getName());
        // No event may arrive within 500 ms after last, so no event was delivered by both
        // dispatchers.
        assertNull(recorder.events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void idleDispatcherStopsAndNextEventStartsAnother() throws Exception {
        startFramework();
        startUserAdmin();
        // With a 100 ms idle limit, the thread that delivered alice ends soon after, and join
        // confirms it.
        EventDispatcher.IDLE_TIMEOUT = 100;
        Recorder recorder = new Recorder();
        register(recorder, null);
        ua.createRole("alice", Role.USER);
        recorder.next();
        Thread first = (Thread) recorder.threads.take();
        first.join(5000);
        assertFalse(first.isAlive());
        ua.createRole("bob", Role.USER);
        assertEquals("bob", ((UserAdminEvent) recorder.next()).getRole().getName());
        assertNotSame(first, recorder.threads.take());
    }

    @Test
    public void eventAdminHandlersGetRoleEvents() throws Exception {
        // Only this test and the next install the Event Admin bundle, so only they get
        // EventHandler delivery.
        startFramework(bundle("org.apache.felix.eventadmin"));
        startUserAdmin();
        Recorder handler = new Recorder();
        register(handler, "org/osgi/service/useradmin/UserAdmin/*");

        Role alice = ua.createRole("alice", Role.USER);
        Event event = (Event) handler.next();
        assertEquals("org/osgi/service/useradmin/UserAdmin/ROLE_CREATED", event.getTopic());
        // The event holds the role object itself, plus its name and its type as an Integer.
        assertSame(alice, event.getProperty("role"));
        assertEquals("alice", event.getProperty("role.name"));
        assertEquals(new Integer(Role.USER), event.getProperty("role.type"));
        assertEquals(UserAdminEvent.ROLE_CREATED, ((UserAdminEvent) event.getProperty("event")).getType());
        ServiceReference ref = bc.getServiceReference(UserAdmin.class.getName());
        // The source service is given as the reference, its service.id and its objectClass array.
        assertEquals(ref, event.getProperty("service"));
        assertEquals(ref.getProperty("service.id"), event.getProperty("service.id"));
        assertArrayEquals(new String[] {UserAdmin.class.getName()}, (String[]) event.getProperty("service.objectClass"));
        ua.removeRole("alice");
        assertEquals("org/osgi/service/useradmin/UserAdmin/ROLE_REMOVED", ((Event) handler.next()).getTopic());
    }

    @Test
    public void redispatcherStopsWithTheLastHandlerAndStartsAgain() throws Exception {
        startFramework(bundle("org.apache.felix.eventadmin"));
        startUserAdmin();
        ServiceRegistration first = register(new Recorder(), "org/osgi/service/useradmin/UserAdmin/ROLE_CREATED");
        ua.createRole("alice", Role.USER);
        // The first broadcast with a handler present starts the redispatcher, which is held in
        // Activator.uaReDispatcher.
        assertNotNull(Activator.uaReDispatcher);

        first.unregister();
        // Unregistering the only handler fires EventHandlerListener synchronously; it finds no
        // other handler for UserAdmin topics, stops the redispatcher, and the field is then null.
        assertNull(Activator.uaReDispatcher);
        Recorder handler = new Recorder();
        // A new handler on a broader wildcard gets the next event, so the broadcast started the
        // redispatcher again.
        register(handler, "org/osgi/service/useradmin/*");
        ua.createRole("bob", Role.USER);
        assertEquals("bob", ((Event) handler.next()).getProperty("role.name"));
    }

    @Test
    public void startsWithAListenerWhileUsersGetDefaultProperties() throws Exception {
        startFramework();
        startUserAdmin();
        ua.createRole("alice", Role.USER);
        // tearDown keeps the storage folder, so alice is loaded from the database on the next
        // start.
        tearDown();
        startFramework();
        Recorder recorder = new Recorder();
        // The listener is registered before the UserAdmin starts, so the start must pick up
        // listeners that already exist while it loads roles.
        register(recorder, null);
        startUserAdmin();
        // alice was stored without properties, so the load gives her the default username
        assertEquals("alice", ua.getRole("alice").getProperties().get("username"));
        ua.createRole("bob", Role.USER);
        assertEquals("bob", ((UserAdminEvent) recorder.next()).getRole().getName());
    }
}
