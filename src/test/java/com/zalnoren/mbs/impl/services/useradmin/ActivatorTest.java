/*
 * Checks the Activator's lifecycle on an embedded framework. Starting it registers a working
 * UserAdmin service, and stopping it withdraws the service and makes the old service object
 * unusable. Users, groups, properties, credentials and memberships come back after a restart on
 * the same storage. The two restart tests share storeAndReload and differ only in where the
 * database file named useradmin lands.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

public class ActivatorTest extends FelixTestSupport {

    @Test
    public void startRegistersServiceAndStopUnregistersIt() throws Exception {
        startFramework();
        UserAdmin service = startUserAdmin();
        assertNotNull(service.getRole("user.anyone"));

        stopUserAdmin();
        assertNull(bc.getServiceReference(UserAdmin.class.getName()));
        // The service object kept from before the stop throws IllegalStateException, so a stale
        // reference cannot go on reading roles.
        assertThrows(IllegalStateException.class, () -> service.getRole("user.anyone"));
    }

    @Test
    public void rolesSurviveRestart() throws Exception {
        startFramework();
        storeAndReload();
        // Without the setting, the database file lies in the data area of the useradmin-stubs
        // bundle, found through its install location.
        assertTrue(new File(bc.getBundle(bundle("useradmin-stubs")).getDataFile(""), "useradmin").isFile());
    }

    @Test
    public void rolesSurviveRestartInBundleDataFile() throws Exception {
        // config is read by the next startFramework call, so the setting has to be put before it.
        config.put("mbs.useradmin.storeDBinDataRootDir", "true");
        startFramework();
        storeAndReload();
        assertTrue(bc.getDataFile("useradmin").isFile());
        // With the setting, the file goes to the data area of the context the Activator ran on,
        // and none is made in the stubs bundle.
        assertFalse(new File(bc.getBundle(bundle("useradmin-stubs")).getDataFile(""), "useradmin").exists());
    }

    private void storeAndReload() throws Exception {
        startUserAdmin();
        User alice = (User) ua.createRole("alice", Role.USER);
        alice.getProperties().put("mail", "alice@example.org");
        alice.getCredentials().put("password", "secret");
        ua.createRole("bob", Role.USER);
        Group staff = (Group) ua.createRole("staff", Role.GROUP);
        Group office = (Group) ua.createRole("office", Role.GROUP);
        staff.addMember(alice);
        staff.addRequiredMember(office);

        // Everything read below comes from the stored database, and ua now points at the new
        // service.
        restart();
        alice = (User) ua.getRole("alice");
        assertEquals("alice@example.org", alice.getProperties().get("mail"));
        assertTrue(alice.hasCredential("password", "secret"));
        // a user stored without credentials has no password after the restart either
        assertFalse(((User) ua.getRole("bob")).hasCredential("password", ""));
        staff = (Group) ua.getRole("staff");
        assertEquals(Role.GROUP, staff.getType());
        // assertSame shows that members are resolved to the same role objects that getRole
        // returns.
        assertSame(alice, staff.getMembers()[0]);
        assertSame(ua.getRole("office"), staff.getRequiredMembers()[0]);
    }
}
