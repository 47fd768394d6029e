/*
 * Runs the UserAdmin with mbs.security set to all. The test's own calls succeed, while the same
 * kinds of change made through assertDenied each throw SecurityException. The checks at the end
 * show that the denied calls left bob uncreated and alice's mail unchanged.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import static org.junit.Assert.*;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import org.junit.Test;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;

/**
 * With mbs.security set, changes need UserAdminPermission. The test's own code gets every
 * permission from the policy; a caller in a domain without permissions gets SecurityException.
 */
public class SecurityTest extends FelixTestSupport {

    /**
     * doPrivileged with this context limits the call to one domain whose Permissions set is empty.
     */
    private static final AccessControlContext NO_PERMISSIONS =
        new AccessControlContext(new ProtectionDomain[] {new ProtectionDomain(null, new Permissions())});

    private static void assertDenied(PrivilegedAction change) {
        assertThrows("a caller without UserAdminPermission was let through", SecurityException.class,
            () -> AccessController.doPrivileged(change, NO_PERMISSIONS));
    }

    @Test
    public void changesNeedUserAdminPermission() throws Exception {
        // The policy is set before the framework starts and grants everything, so only the
        // restricted context can fail a check.
        Policy.setPolicy(new Policy() {
            public boolean implies(ProtectionDomain domain, Permission permission) {
                return true;
            }
        });
        config.put("mbs.security", "all");
        startFramework();
        startUserAdmin();
        final User alice = (User) ua.createRole("alice", Role.USER);
        final Group staff = (Group) ua.createRole("staff", Role.GROUP);
        // These changes run with full rights and must succeed, so the denials below come from the
        // missing permission alone.
        assertTrue(staff.addMember(alice));
        alice.getProperties().put("mail", "alice@example.org");

        assertDenied(() -> ua.createRole("bob", Role.USER));
        assertDenied(() -> ua.removeRole("alice"));
        assertDenied(() -> staff.addMember(ua.getRole("user.anyone")));
        assertDenied(() -> staff.removeMember(alice));
        assertDenied(() -> alice.getProperties().put("mail", "other"));
        assertDenied(() -> alice.getCredentials().put("password", "secret"));
        assertNull(ua.getRole("bob"));
        assertEquals("alice@example.org", alice.getProperties().get("mail"));
        // The test's own code can still remove roles after the denials.
        assertTrue(ua.removeRole("alice"));
    }
}
