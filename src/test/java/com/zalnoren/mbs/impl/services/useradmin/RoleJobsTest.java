/*
 * Exercises the role operations of a freshly started UserAdmin. It covers creating and looking up
 * users and groups, filtering by properties, and the removal rules for groups, administrators and
 * the built-in user.anyone. It also covers type checks and copying of properties and credentials,
 * password hashing, group membership, and how authorizations resolve basic and required members.
 * setUp gives each test a framework and a UserAdmin; tests that change config call restart so the
 * setting takes effect, and restart also shows what the database keeps.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;

public class RoleJobsTest extends FelixTestSupport {

    @Before
    public void setUp() throws Exception {
        startFramework();
        startUserAdmin();
    }

    /**
     * createRole gives null for a name already in use, so these helpers are only for new names.
     */
    private User user(String name) {
        return (User) ua.createRole(name, Role.USER);
    }

    private Group group(String name) {
        return (Group) ua.createRole(name, Role.GROUP);
    }

    @Test
    public void createRoleMakesUsersAndGroups() {
        Role user = user("alice");
        Role group = group("staff");
        assertEquals(Role.USER, user.getType());
        assertEquals(Role.GROUP, group.getType());
        assertTrue(group instanceof Group);
        assertSame(user, ua.getRole("alice"));
        assertSame(group, ua.getRole("staff"));
        assertNull(ua.getRole("bob"));
    }

    @Test
    public void createRoleRejectsBadArguments() {
        user("alice");
        // A name already in use gives null, even when the type differs.
        assertNull(ua.createRole("alice", Role.GROUP));
        // Role.ROLE is rejected like the unknown type 7.
        int[] badTypes = {Role.ROLE, 7};
        for (final int type : badTypes) {
            assertThrows(IllegalArgumentException.class, () -> ua.createRole("x", type));
        }
        assertThrows(NullPointerException.class, () -> ua.createRole(null, Role.USER));
        // A name made only of spaces is rejected as invalid.
        assertThrows(IllegalArgumentException.class, () -> ua.createRole("  ", Role.USER));
    }

    @Test
    public void getRolesFiltersOnProperties() throws Exception {
        user("alice").getProperties().put("mail", "alice@example.org");
        user("bob").getProperties().put("mail", "bob@example.org");
        group("staff");
        // Four roles: alice, bob, staff and the built-in user.anyone, which a null filter
        // includes.
        assertEquals(4, ua.getRoles(null).length);
        assertTrue(Arrays.asList(ua.getRoles(null)).contains(ua.getRole("user.anyone")));
        Role[] found = ua.getRoles("(mail=alice*)");
        assertEquals(1, found.length);
        assertEquals("alice", found[0].getName());
        // staff and user.anyone have no properties, so even a filter that all would pass skips them
        assertEquals(2, ua.getRoles("(!(mail=nobody))").length);
        // A malformed filter surfaces as InvalidSyntaxException.
        assertThrows(InvalidSyntaxException.class, () -> ua.getRoles("(mail="));
    }

    @Test
    public void getUserFindsTheOnlyUserWithTheProperty() {
        user("alice").getProperties().put("dept", "sales");
        user("bob").getProperties().put("dept", "it");
        assertEquals("alice", ua.getUser("dept", "sales").getName());
        user("carol").getProperties().put("dept", "it");
        // Once two users share dept it, there is no single match, so getUser returns null, as it
        // does when no user matches.
        assertNull(ua.getUser("dept", "it"));
        assertNull(ua.getUser("dept", "hr"));
    }

    @Test
    public void removeRoleDropsItFromGroupsAndDB() throws Exception {
        Group staff = group("staff");
        User alice = user("alice");
        staff.addMember(alice);
        staff.addRequiredMember(group("office"));
        // alice is now both a basic and a required member of staff.
        staff.addRequiredMember(alice);
        assertTrue(ua.removeRole("alice"));
        assertTrue(ua.removeRole("office"));
        assertNull(ua.getRole("alice"));
        // Removing a role takes it out of every group it was in, and a group with no members left
        // gives null rather than an empty array.
        assertNull(staff.getMembers());
        assertNull(staff.getRequiredMembers());
        assertFalse(ua.removeRole("alice"));
        // The built-in user.anyone cannot be removed.
        assertFalse(ua.removeRole("user.anyone"));

        // After the restart, the removals must hold in the stored database too.
        restart();
        assertNull(ua.getRole("alice"));
        assertNull(ua.getRole("office"));
        assertNull(((Group) ua.getRole("staff")).getMembers());
    }

    @Test
    public void administratorsStayWhenDeletionIsOff() throws Exception {
        // With administrator deletion off, anonymous and the administration group are kept, and so
        // is root once second, the only other member, has been removed.
        config.put("mbs.useradmin.administrator.delete", "false");
        restart();
        user("anonymous");
        Group admins = group("administration");
        admins.addMember(user("root"));
        admins.addMember(user("second"));
        user("other");
        assertFalse(ua.removeRole("anonymous"));
        assertFalse(ua.removeRole("administration"));
        assertTrue(ua.removeRole("second"));
        assertFalse(ua.removeRole("root"));
        assertTrue(ua.removeRole("other"));
        assertNotNull(ua.getRole("root"));
    }

    @Test
    public void propertiesTakeStringKeysWithStringOrBytes() {
        Dictionary props = user("alice").getProperties();
        // put returns the previous value, which is null for a new key.
        assertNull(props.put("mail", "alice@example.org"));
        byte[] key = {1, 2, 3};
        props.put("key", key);
        assertEquals("alice@example.org", props.get("mail"));
        byte[] read = (byte[]) props.get("key");
        assertArrayEquals(key, read);
        // Changing the returned array leaves the stored value as it was, so byte values are copied
        // on the way in or out.
        read[0] = 9;
        assertArrayEquals(key, (byte[]) props.get("key"));
        assertEquals("alice@example.org", props.remove("mail"));
        assertNull(props.get("mail"));

        // Keys must be Strings and values Strings or byte arrays, so an Integer in either place is
        // rejected.
        Object[][] bad = {{new Integer(1), "v"}, {"k", new Integer(1)}};
        for (final Object[] pair : bad) {
            assertThrows(IllegalArgumentException.class, () -> props.put(pair[0], pair[1]));
        }
        assertThrows(NullPointerException.class, () -> props.put("k", null));
    }

    @Test
    public void passwordIsKeptAsSha1Hash() throws Exception {
        User alice = user("alice");
        Dictionary creds = alice.getCredentials();
        creds.put("password", "secret");
        // The plain password is not kept: reading password gives null, and the SHA1 key holds the
        // SHA-1 digest of its bytes in the default charset.
        assertNull(creds.get("password"));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("secret".getBytes()), (byte[]) creds.get("SHA1"));
        assertTrue(alice.hasCredential("password", "secret"));
        assertFalse(alice.hasCredential("password", "wrong"));
        // the hasher is ready again after each use
        assertTrue(alice.hasCredential("password", "secret"));
    }

    @Test
    public void passwordCheckLogsNoPassword() throws Exception {
        // mbs.ua.debug turns on debug output to System.out, which is captured below; restart
        // applies the setting.
        config.put("mbs.ua.debug", "true");
        restart();
        User alice = user("alice");
        alice.getCredentials().put("password", "secret");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            assertTrue(alice.hasCredential("password", "secret"));
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("User credential check"));
        // The check is logged, but the logged text must not contain the password.
        assertFalse(log.toString().contains("secret"));
    }

    @Test
    public void otherCredentialsAreStringsOrBytes() {
        User alice = user("alice");
        alice.getCredentials().put("pin", "1234");
        alice.getCredentials().put("cert", new byte[] {5, 6});
        assertTrue(alice.hasCredential("pin", "1234"));
        assertFalse(alice.hasCredential("pin", "4321"));
        assertTrue(alice.hasCredential("cert", new byte[] {5, 6}));
        // Byte credentials must match in length and content, so a prefix does not match.
        assertFalse(alice.hasCredential("cert", new byte[] {5}));
        assertThrows(NullPointerException.class, () -> alice.hasCredential(null, "1234"));
        // A null key or a null value makes the check throw NullPointerException.
        assertThrows(NullPointerException.class, () -> alice.hasCredential("pin", null));
    }

    @Test
    public void groupMembers() throws Exception {
        Group staff = group("staff");
        User alice = user("alice");
        Group office = group("office");
        assertNull(staff.getMembers());
        assertNull(staff.getRequiredMembers());
        assertTrue(staff.addMember(alice));
        // Adding a member that is already present returns false and leaves the list unchanged.
        assertFalse(staff.addMember(alice));
        assertTrue(staff.addRequiredMember(office));
        assertFalse(staff.addRequiredMember(office));
        assertArrayEquals(new Role[] {alice}, staff.getMembers());
        assertArrayEquals(new Role[] {office}, staff.getRequiredMembers());
        assertFalse(staff.removeMember(user("bob")));
        // removeMember also removes a required member.
        assertTrue(staff.removeMember(office));
        assertNull(staff.getRequiredMembers());

        Role[] bad = {null, alice};
        restart();
        Group staffAfterRestart = (Group) ua.getRole("staff");
        for (final Role role : bad) {
            // alice belongs to the UserAdmin before the restart
            assertThrows(IllegalArgumentException.class, () -> staffAfterRestart.addMember(role));
        }
    }

    @Test
    public void administrationKeepsItsLastUser() {
        Group admins = group("administration");
        User root = user("root");
        User second = user("second");
        admins.addMember(root);
        admins.addMember(second);
        assertTrue(admins.removeMember(second));
        // The administration group refuses to lose its last member, so removing root fails once
        // second is gone.
        assertFalse(admins.removeMember(root));
        assertArrayEquals(new Role[] {root}, admins.getMembers());
    }

    @Test
    public void authorizationImpliesGroupsOfTheUser() {
        User alice = user("alice");
        Group staff = group("staff");
        Group all = group("all");
        Group everyone = group("everyone");
        Group secure = group("secure");
        Group vault = group("vault");
        staff.addMember(alice);
        all.addMember(staff);
        everyone.addMember(ua.getRole("user.anyone"));
        secure.addMember(alice);
        secure.addRequiredMember(staff);
        vault.addMember(alice);
        vault.addRequiredMember(group("empty"));
        secure.addRequiredMember(alice);
        Group pair = group("pair");
        pair.addMember(alice);
        pair.addRequiredMember(user("bob"));

        // alice gets staff directly, all through staff, and everyone through user.anyone. She gets
        // secure because she is a basic member and holds both required members, staff and alice.
        // vault fails because its required member empty has no members, and pair fails because bob
        // is required.
        Authorization auth = ua.getAuthorization(alice);
        assertEquals("alice", auth.getName());
        String[] roles = auth.getRoles();
        Arrays.sort(roles);
        // The list includes alice herself but not user.anyone, even though hasRole answers true
        // for it.
        assertArrayEquals(new String[] {"alice", "all", "everyone", "secure", "staff"}, roles);
        assertTrue(auth.hasRole("all"));
        assertTrue(auth.hasRole("user.anyone"));
        assertTrue(auth.hasRole("secure"));
        assertFalse(auth.hasRole("vault"));
        assertFalse(auth.hasRole("pair"));
        assertFalse(auth.hasRole("nothing"));
    }

    @Test
    public void membershipChecksRunConcurrently() throws Exception {
        User alice = user("alice");
        group("staff").addMember(alice);
        final Authorization auth = ua.getAuthorization(alice);
        // Four threads share one Authorization and each ask hasRole 20000 times; any false answer
        // fails the test.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> checks = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            checks.add(pool.submit(() -> {
                for (int n = 0; n < 20000; n++) {
                    if (!auth.hasRole("staff")) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (Future<Boolean> check : checks) {
            assertTrue(check.get());
        }
        pool.shutdown();
    }

    @Test
    public void nullAuthorizationIsTheAnonymousUser() {
        group("everyone").addMember(ua.getRole("user.anyone"));
        // A null user gives an authorization with no name that implies anonymous, user.anyone and
        // groups holding user.anyone.
        Authorization auth = ua.getAuthorization(null);
        assertNull(auth.getName());
        assertTrue(auth.hasRole("anonymous"));
        assertTrue(auth.hasRole("user.anyone"));
        assertNull(ua.getRole("anonymous"));
        assertTrue(auth.hasRole("everyone"));
        // anonymous is absent after the anonymous and user.anyone checks but exists as a USER
        // after the everyone check, so resolving group membership for the null authorization
        // creates it.
        assertEquals(Role.USER, ua.getRole("anonymous").getType());
    }
}
