/*
 * Exercises OracleUserPermProvider against an Oracle database that the fixture fills from five XML
 * data sets before handing out its session factory. Most tests build a provider, point it at that
 * session factory, and compare what it reads or writes with the expected users and roles built in
 * the constructor. Reads cover lookup, filtered paging, counts and the user-role and
 * role-permission links. Writes cover adding, updating, changing and resetting passwords, removal
 * and reassignment, each checked by reading back. One test runs a String method through
 * PermissionDecorator to check route permissions end to end.
 */
package org.xx.armory.security.test;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Optional;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.config.PropertiesConfigurationProvider;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.test.OracleSettings;
import org.xx.armory.db.unittest.DbContextTestFixture;
import org.xx.armory.db.unittest.DbUnitHelper;
import org.xx.armory.db.unittest.impl.OracleDbUnitHelper;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.security.Role;
import org.xx.armory.security.User;
import org.xx.armory.security.impl.OracleUserPermProvider;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.ServiceNotAccessibleException;
import org.xx.armory.services.impl.BasicInvocation;
import org.xx.armory.services.impl.PermissionDecorator;
import org.xx.armory.services.impl.RootServiceContext;
import org.xx.armory.web.routing.Route;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.xx.armory.commons.Converter.toLongArray;
import static org.xx.armory.junit.AssertHelper.assertObjectArrayEquals;
import static org.xx.armory.junit.AssertHelper.assertObjectEquals;

/**
 * 测试 UserProvider 基于 Oracle 的实现。
 */
public final class TestOracleUserProvider extends DbContextTestFixture {

    /**
     * Expected copies of the five seeded users; User4 is the only disabled one, which the
     * enabled-filter tests rely on.
     */
    private final User user1;

    private final User user2;

    private final User user3;

    private final User user4;

    private final User user5;

    /**
     * Expected copies of the three seeded roles; Role2 is the only disabled one.
     */
    private final Role role1;

    private final Role role2;

    private final Role role3;

    /**
     * Set while the data source is built and used only there to load the tables.
     */
    private DbUnitHelper dbUnitHelper;

    /**
     * Builds expected values that mirror the rows in the XML data sets; the tests compare loaded
     * objects with these, so a change here must follow the data sets.
     */
    public TestOracleUserProvider() {
        user1 = new User("User1", true, null);
        user2 = new User("User2", true, null);
        user3 = new User("User3", true, null);
        user4 = new User("User4", false, null);    // disabled.
        user5 = new User("User5", true, null);

        user1.put("Name", "Tom");
        user1.put("Age", BigDecimal.valueOf(25));

        user2.put("Name", "Jerk");
        user2.put("Age", BigDecimal.valueOf(19));

        user3.put("Name", "Peter");
        user3.put("Age", BigDecimal.valueOf(65));

        user4.put("Name", "Go");
        user4.put("Age", BigDecimal.valueOf(45));

        user5.put("Name", "Bum");
        user5.put("Age", BigDecimal.valueOf(41));

        role1 = new Role("Role1", "Part1", "Role of part1", true);
        role2 = new Role("Role2", "Part2", "Role of part2", false);  // disabled.
        role3 = new Role("Role3", "Part3", "Role of part3", true);
    }

    /**
     * Runs the fixture's class setup first, then loads the security configuration from a
     * properties resource found relative to this class's package.
     */
    @BeforeClass
    public static void initOnce() {
        DbContextTestFixture.initOnce();

        PropertiesConfigurationProvider.configure(
                TestOracleUserProvider.class.getResourceAsStream(
                        "armory-security-test.properties"));
    }

    /**
     * Needs the Oracle database of OracleSettings (the stand-in by default) holding the five MY_
     * tables. The XML data sets supply
     * every value the tests expect, such as passwords "1234abcd", "def567" and "111111" and
     * permission ids 10001 to 10005. Tests that add, update or remove rows assume every other test
     * still sees exactly these rows.
     */
    @Override
    protected DataSource initDataSource() throws Exception {
        // The same data source backs both the helper that seeds the tables and the value returned
        // to the fixture.
        final BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName(OracleSettings.DRIVER_CLASS);
        dataSource.setUrl(OracleSettings.URL);
        dataSource.setUsername(OracleSettings.USERNAME);
        dataSource.setPassword(OracleSettings.PASSWORD);

        this.dbUnitHelper = new OracleDbUnitHelper(dataSource);
        // Metadata for all five tables is loaded before any XML is read, and rows are inserted
        // only after every table has its data set.
        this.dbUnitHelper.loadMetaData("MY_USER");
        this.dbUnitHelper.loadMetaData("MY_ROLE");
        this.dbUnitHelper.loadMetaData("MY_USER_PROP");
        this.dbUnitHelper.loadMetaData("MY_USER_ROLE");
        this.dbUnitHelper.loadMetaData("MY_ROLE_PERM");
        this.dbUnitHelper.readXml("MY_USER", this.getClass()
                .getResourceAsStream("my_user.xml"));
        this.dbUnitHelper.readXml("MY_ROLE", this.getClass()
                .getResourceAsStream("my_role.xml"));
        this.dbUnitHelper.readXml("MY_USER_PROP", this.getClass()
                .getResourceAsStream("my_user_prop.xml"));
        this.dbUnitHelper.readXml("MY_USER_ROLE", this.getClass()
                .getResourceAsStream("my_user_role.xml"));
        this.dbUnitHelper.readXml("MY_ROLE_PERM", this.getClass()
                .getResourceAsStream("my_role_perm.xml"));
        // Inserts the rows of all five data sets at once, after which the database matches the
        // expected objects.
        this.dbUnitHelper.insertAll(true);

        return dataSource;
    }

    @Override
    protected SessionFactory initSessionFactory() {
        // The "oracle" name matches the provider name set on the PermissionDecorator in
        // executeWithPerm.
        return SessionFactories.createFactory("oracle");
    }

    @Test
    public void testLoadUserByName() {
        // A provider needs its session factory set before any query, so each test here does this
        // first.
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        final Optional<User> user1 = uprovider.loadUserByName(this.user1.getName());
        // Optional.get throws when the user is absent, so a missing row fails the test instead of
        // comparing against null.
        assertObjectEquals(this.user1, user1.get());

        // User4 is disabled yet still loads, with its enabled flag false, so loading by name does
        // not filter on the flag.
        final Optional<User> user4 = uprovider.loadUserByName(this.user4.getName());
        assertObjectEquals(this.user4, user4.get());
    }

    @Test
    public void testFindAllUsers() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // All five seeded users are expected, in the order User1 to User5.
        final User[] users1 = uprovider.findAllUsers().toArray(new User[0]);
        assertObjectArrayEquals(new User[]{this.user1, this.user2, this.user3,
                this.user4, this.user5}, users1);
    }

    /**
     * A user without properties gets NULL property columns from the LEFT JOIN; it must load with
     * no properties.
     */
    @Test
    public void testUserWithoutProperties() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        final User user0 = new User("User0", true, null);
        uprovider.addUser(user0);

        assertObjectEquals(user0, uprovider.loadUserByName("User0").get());
        // The test expects User0 at index 0 of findAllUsers, ahead of the five seeded users.
        assertObjectEquals(user0, uprovider.findAllUsers().get(0));
    }

    /**
     * PermissionDecorator checks a route's perms on the context's session factory: User1 holds
     * 10001 through Role1 and passes, User4 holds nothing and is refused.
     */
    @Test
    public void testPermissionDecorator() throws Throwable {
        // The invocation calls "ok".trim(), which returns "ok", so that string is the result when
        // the decorator lets the call through.
        assertEquals("ok", executeWithPerm("User1", 10001));
        try {
            executeWithPerm("User4", 10001);
            fail("User4 must be refused");
        } catch (ServiceNotAccessibleException ex) {
            // Refused, as expected.
        }
    }

    /**
     * Runs String.trim on "ok" through a single PermissionDecorator, with the route requiring only
     * the given permission and the token naming the user; it returns the call's result or lets
     * whatever the decorator throws propagate.
     */
    private Object executeWithPerm(final String userId, final int perm) throws Throwable {
        // The anonymous context hands the decorator the fixture's session factory, so the
        // permission check reads the seeded tables.
        final ServiceContext ctx = new RootServiceContext() {
            @Override
            public SessionFactory getSessionFactory() {
                return TestOracleUserProvider.this.getSessionFactory();
            }
        };
        ctx.setToken(new AuthenticationToken(userId));
        // The route is stored under "__route__" in the context; its last argument is the
        // permission list to check, here just perm.
        ctx.put("__route__", new Route(null, "trim", "/trim", String.class.getName(), "trim", null, new int[]{perm}));
        final PermissionDecorator decorator = new PermissionDecorator();
        decorator.setProviderName("oracle");
        return new BasicInvocation("ok", String.class.getMethod("trim"), new BoundParamCollection(),
                Collections.singletonList(decorator), ctx).execute();
    }

    @Test
    public void testLoadRoleByName() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        final Optional<Role> role1 = uprovider.loadRoleByName(this.role1.getName());
        assertObjectEquals(this.role1, role1.get());

        // Role2 is disabled but still loads with its flag false.
        final Optional<Role> role2 = uprovider.loadRoleByName(this.role2.getName());
        assertObjectEquals(this.role2, role2.get());
    }

    /**
     * The expected results treat the last two arguments as offset and count over the filtered
     * list: with "Us" and no flag, offset 1 and count 2 give User2 and User3, and offset 2 and
     * count 3 give User3 to User5; with enabled only, offset 2 over User1, User2, User3 and User5
     * leaves User3 and User5.
     */
    @Test
    public void testFindUsers() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // `user2' and `user3'
        final User[] users1 = uprovider.findUsers("Us", null, 1, 2)
                .toArray(new User[0]);
        assertObjectArrayEquals(new User[]{this.user2, this.user3}, users1);

        // `user3', `user4', and `user5'
        final User[] users2 = uprovider.findUsers("Us", null, 2, 3)
                .toArray(new User[0]);
        assertObjectArrayEquals(new User[]{this.user3, this.user4, this.user5},
                users2);

        // `user3' and `user5'
        final User[] users3 = uprovider.findUsers("Us", true, 2, 3)
                .toArray(new User[0]);
        assertObjectArrayEquals(new User[]{this.user3, this.user5}, users3);

        // `user4'
        final User[] users4 = uprovider.findUsers(null, false, 0, 5)
                .toArray(new User[0]);
        assertObjectArrayEquals(new User[]{this.user4}, users4);

        // `user2'
        final User[] users5 = uprovider.findUsers("ser2", true, 0, 1)
                .toArray(new User[0]);
        // A partial keyword matches: "ser2" picks out User2 alone.
        assertObjectArrayEquals(new User[]{this.user2}, users5);

        // `user5'
        final User[] users6 = uprovider.findUsers("Bum", true, 0, 1)
                .toArray(new User[0]);
        // The test expects "Bum", which appears only as User5's Name property, to find User5, so
        // the search must cover properties as well as names.
        assertObjectArrayEquals(new User[]{this.user5}, users6);

        // All users
        final User[] users7 = uprovider.findUsers(null, null, 0, 100)
                .toArray(new User[0]);
        // With no filter and a count of 100, well past the five rows, the whole table comes back.
        assertObjectArrayEquals(new User[]{this.user1, this.user2, this.user3,
                this.user4, this.user5}, users7);
    }

    @Test
    public void testFindUsersCount() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // Counts apply the same keyword and flag filters as findUsers but without paging: 5 for
        // "Us", 4 enabled because User4 is disabled, and 1 disabled.
        final int c1 = uprovider.findUsersCount("Us", null);
        assertEquals(5, c1);

        final int c2 = uprovider.findUsersCount("Us", true);
        assertEquals(4, c2);

        final int c3 = uprovider.findUsersCount(null, false);
        assertEquals(1, c3);

        final int c4 = uprovider.findUsersCount("ser2", true);
        assertEquals(1, c4);

        final int c5 = uprovider.findUsersCount("Bum", true);
        assertEquals(1, c5);

        // All users
        final int c6 = uprovider.findUsersCount(null, null);
        assertEquals(5, c6);
    }

    /**
     * "part" is expected to match all three roles; enabled only drops Role2 and leaves Role1 and
     * Role3, while offset 1 and count 2 over all three give Role2 and Role3.
     */
    @Test
    public void testFindRoles() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // `role2' and `role3'
        final Role[] roles1 = uprovider.findRoles("part", null, 1, 2)
                .toArray(new Role[0]);
        assertObjectArrayEquals(new Role[]{this.role2, this.role3}, roles1);

        // `role2'
        final Role[] roles2 = uprovider.findRoles("part", false, 0, 2)
                .toArray(new Role[0]);
        assertObjectArrayEquals(new Role[]{this.role2}, roles2);

        // `role1' and `role3'
        final Role[] roles3 = uprovider.findRoles("part", true, 0, 5)
                .toArray(new Role[0]);
        assertObjectArrayEquals(new Role[]{this.role1, this.role3}, roles3);

        // `role1' and `role3'
        final Role[] roles4 = uprovider.findRoles(null, true, 0, 5)
                .toArray(new Role[0]);
        assertObjectArrayEquals(new Role[]{this.role1, this.role3}, roles4);

        // `role1'
        final Role[] roles5 = uprovider.findRoles("part1", true, 0, 5)
                .toArray(new Role[0]);
        // "part1" narrows the match to Role1 alone.
        assertObjectArrayEquals(new Role[]{this.role1}, roles5);

        // All Roles
        final Role[] roles7 = uprovider.findRoles(null, null, 0, 5)
                .toArray(new Role[0]);
        assertObjectArrayEquals(new Role[]{this.role1, this.role2, this.role3},
                roles7);
    }

    @Test
    public void testFindRolesCount() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // Three roles match "part"; Role2 is the single disabled one, giving 1 disabled and 2
        // enabled.
        final int c1 = uprovider.findRolesCount("part", null);
        assertEquals(3, c1);

        final int c2 = uprovider.findRolesCount("part", false);
        assertEquals(1, c2);

        final int c3 = uprovider.findRolesCount("part", true);
        assertEquals(2, c3);

        final int c4 = uprovider.findRolesCount(null, true);
        assertEquals(2, c4);

        final int c5 = uprovider.findRolesCount("part1", true);
        assertEquals(1, c5);

        // All roles
        final int c6 = uprovider.findRolesCount(null, null);
        assertEquals(3, c6);
    }

    @Test
    public void testFindRolesByUser() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // A null user name yields an empty list, not an exception.
        final String[] roles1 = uprovider.findRolesByUser(null)
                .toArray(new String[0]);
        assertArrayEquals(new String[0], roles1);

        final String[] roles2 = uprovider.findRolesByUser(this.user1.getName())
                .toArray(new String[0]);
        assertArrayEquals(new String[]{this.role1.getName()}, roles2);

        final String[] roles3 = uprovider.findRolesByUser(this.user3.getName())
                .toArray(new String[0]);
        // User3 holds two roles, Role2 and Role3, in that order.
        assertArrayEquals(new String[]{this.role2.getName(), this.role3.getName()},
                roles3);
    }

    @Test
    public void testFindUsersByRole() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // A null role name likewise gives an empty list.
        final String[] users1 = uprovider.findUsersByRole(null)
                .toArray(new String[0]);
        assertArrayEquals(new String[0], users1);

        final String[] users2 = uprovider.findUsersByRole(this.role1.getName())
                .toArray(new String[0]);
        // Role1 is held by User1 and User2, and Role2 by User2, User3 and User5; the removal tests
        // check these links afterwards.
        assertArrayEquals(new String[]{this.user1.getName(), this.user2
                .getName()}, users2);

        final String[] users3 = uprovider.findUsersByRole(this.role2.getName())
                .toArray(new String[0]);
        assertArrayEquals(new String[]{this.user2.getName(), this.user3
                .getName(), this.user5.getName()}, users3);
    }

    @Test
    public void testFindPermsByRole() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // toLongArray turns the returned permission ids into a long array so that
        // assertArrayEquals can compare them.
        final long[] perms1 = toLongArray(uprovider
                .findPermsByRole(null));
        assertArrayEquals(new long[0], perms1);

        final long[] perms2 = toLongArray(uprovider
                .findPermsByRole(this.role1.getName()));
        // Role1 grants 10001 to 10003 and Role2 grants 10002 and 10005; testIsPermitted depends on
        // these sets.
        assertArrayEquals(new long[]{10001, 10002, 10003},
                perms2);

        final long[] perms3 = toLongArray(uprovider
                .findPermsByRole(this.role2.getName()));
        assertArrayEquals(new long[]{10002, 10005},
                perms3);
    }

    @Test
    public void testIsUserInRole() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // Check for null user.
        assertFalse(uprovider.isUserInRole(null, this.role1.getName()));

        // Check for user whose name is empty.
        assertFalse(uprovider.isUserInRole("", this.role1.getName()));

        // Check for user that is not in the role.
        assertFalse(uprovider.isUserInRole(this.user3.getName(), this.role1
                .getName()));

        // Check for normal user.
        assertTrue(uprovider.isUserInRole(this.user1.getName(), this.role1
                .getName()));
        // Role2 is disabled, yet User2 and User3 are still reported in it, so membership as tested
        // does not depend on the role's enabled flag.
        assertTrue(uprovider.isUserInRole(this.user2.getName(), this.role2
                .getName()));
        assertTrue(uprovider.isUserInRole(this.user3.getName(), this.role2
                .getName()));
    }

    /**
     * An empty or null permission list passes for any user, even an empty name, while a non-empty
     * list fails for a null or empty user. Every listed id must be granted: User3 gets 10005 from
     * Role2 but nothing grants 20001, so the pair fails.
     */
    @Test
    public void testIsPermitted() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // Check for permission-list that is null.
        assertTrue(uprovider.isPermitted("", null));

        // Check for permission-list that is empty.
        assertTrue(uprovider.isPermitted("", new int[0]));

        // Check for null user.
        assertFalse(uprovider.isPermitted(null, new int[]{101}));

        // Check for user whose name is empty.
        assertFalse(uprovider.isPermitted("", new int[]{101}));

        // Check for user whose roles don't grant all of the permissions.
        assertFalse(uprovider.isPermitted(this.user3.getName(),
                new int[]{10005, 20001}));

        // User1 gets both 10002 and 10003 through Role1, and User2 gets 10003 through Role1; User3
        // gets 10004, which neither Role1 nor Role2 lists, so it must come from Role3.
        assertTrue(uprovider.isPermitted(this.user1.getName(),
                new int[]{10002, 10003}));
        assertTrue(uprovider.isPermitted(this.user2.getName(),
                new int[]{10003}));
        assertTrue(uprovider.isPermitted(this.user3.getName(),
                new int[]{10004}));
    }

    @Test
    public void testIsUserExists() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // Check for null User.
        assertFalse(uprovider.isUserExists(null));

        // Check for empty-name User.
        assertFalse(uprovider.isUserExists(""));

        // Check for non-existing user
        assertFalse(uprovider.isUserExists("Karf"));

        // Check for existing user
        assertTrue(uprovider.isUserExists(this.user1.getName()));
        // User4 is disabled yet exists, so existence ignores the enabled flag.
        assertTrue(uprovider.isUserExists(this.user4.getName()));
    }

    @Test
    public void testIsRoleExists() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // Check for null Role.
        assertFalse(uprovider.isRoleExists(null));

        // Check for empty-name Role.
        assertFalse(uprovider.isRoleExists(""));

        // Check for non-existing Role
        assertFalse(uprovider.isRoleExists("Karf"));

        // Check for existing Role
        assertTrue(uprovider.isRoleExists(this.role1.getName()));
        // Role2, though disabled, also exists.
        assertTrue(uprovider.isRoleExists(this.role2.getName()));
    }

    /**
     * Null and empty names are refused outright, an empty password fails for the seeded users, and
     * User4 is refused because it is disabled.
     */
    @Test
    public void testValidateUser() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // Check for null name.
        assertFalse(uprovider.validateUser(null, ""));

        // Check for empty name.
        assertFalse(uprovider.validateUser("", ""));

        // Bad-case.
        assertFalse(uprovider.validateUser(this.user1.getName(), ""));
        assertFalse(uprovider.validateUser(this.user2.getName(), ""));

        // Normal-case
        assertTrue(uprovider.validateUser(this.user1.getName(), "1234abcd"));
        assertTrue(uprovider.validateUser(this.user2.getName(), "def567"));
        assertTrue(uprovider.validateUser(this.user3.getName(), "111111"));

        // Disabled User.
        assertFalse(uprovider.validateUser(this.user4.getName(), "111111"));
    }

    @Test
    public void testAddUser() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        final User user1 = new User("NewUser", true, null);
        user1.put("Name", "Ajikd");
        user1.put("Age", BigDecimal.valueOf(78));

        // addUser returns the password generated for the new user, which is the only way the test
        // can log in as NewUser afterwards.
        final String password1 = uprovider.addUser(user1);
        assertNotNull(password1);

        assertTrue(uprovider.validateUser(user1.getName(), password1));

        assertObjectEquals(user1, uprovider.loadUserByName("NewUser").get());

        // NewUser is expected first, ahead of User1, in the full listing.
        assertObjectArrayEquals(new User[]{user1, this.user1, this.user2,
                this.user3, this.user4, this.user5},
                uprovider.findUsers(null, null, 0, 100).toArray(new User[0]));
    }

    @Test
    public void testAddRole() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        final Role role1 = new Role("NewRole", "<Role>",
                "A new role", true);
        // addRole returns the number of rows written, which is 1 for a single role.
        final int c1 = uprovider.addRole(role1);
        assertEquals(1, c1);

        assertObjectEquals(role1, uprovider.loadRoleByName("NewRole").get());

        // NewRole is expected ahead of Role1 in the listing.
        assertObjectArrayEquals(new Role[]{role1, this.role1, this.role2,
                this.role3},
                uprovider.findRoles(null, null, 0, 100).toArray(new Role[0]));
    }

    @Test
    public void testUpdatePassword() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // updatePassword returns the number of users updated, 1 here.
        final int c1 = uprovider.updatePassword(this.user2.getName(),
                "123456890");
        assertEquals(1, c1);

        assertTrue(uprovider.validateUser(this.user2.getName(), "123456890"));

        // The other users keep their seeded passwords and User4 stays refused, so the update
        // touched User2 alone.
        assertTrue(uprovider.validateUser(this.user1.getName(), "1234abcd"));
        assertTrue(uprovider.validateUser(this.user3.getName(), "111111"));
        assertFalse(uprovider.validateUser(this.user4.getName(), "111111"));
    }

    @Test
    public void testResetPassword() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // resetPassword returns the new password rather than a count, and the test logs in with
        // it.
        final String password1 = uprovider.resetPassword(this.user2.getName());
        assertTrue(uprovider.validateUser(this.user2.getName(), password1));

        assertTrue(uprovider.validateUser(this.user1.getName(), "1234abcd"));
        assertTrue(uprovider.validateUser(this.user3.getName(), "111111"));
        assertFalse(uprovider.validateUser(this.user4.getName(), "111111"));
    }

    @Test
    public void testUpdateUser() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // The updated user is built with this.user1 as its third argument, is disabled, and gets a
        // changed Name and a new Balance property; reading it back must show all three changes.
        final User user1 = new User(this.user1.getName(), false, this.user1);
        user1.put("Name", "Jerry Mode");
        user1.put("Balance", new BigDecimal("10034.92"));

        final int c1 = uprovider.updateUser(user1);
        assertEquals(1, c1);

        assertObjectEquals(user1, uprovider.loadUserByName(this.user1.getName())
                .get());
        // User2 must be unchanged, so the update is limited to the named user.
        assertObjectEquals(this.user2, uprovider.loadUserByName(
                this.user2.getName()).get());
    }

    @Test
    public void testUpdateRole() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        final Role role1 = new Role(this.role1.getName(), "New title",
                "New description", false);
        // updateRole returns 1 for the single row, with title, description and flag all changed.
        final int c1 = uprovider.updateRole(role1);
        assertEquals(1, c1);

        assertObjectEquals(role1, uprovider.loadRoleByName(this.role1.getName())
                .get());
        // Role2 and Role3 stay as seeded.
        assertObjectEquals(this.role2, uprovider.loadRoleByName(this.role2
                .getName()).get());
        assertObjectEquals(this.role3, uprovider.loadRoleByName(this.role3
                .getName()).get());
    }

    @Test
    public void testeRemoveUser() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // Removing User2 returns 1 and drops it from the listings.
        final int c1 = uprovider.removeUser(this.user2.getName());
        assertEquals(1, c1);

        assertObjectArrayEquals(
                new User[]{this.user1, this.user3, this.user4, this.user5},
                uprovider.findUsers(null, null, 0, 1000).toArray(new User[0]));

        final int c2 = uprovider.removeUser(this.user5.getName());
        assertEquals(1, c2);
        assertObjectArrayEquals(new User[]{this.user1, this.user3, this.user4},
                uprovider.findUsers(null, null, 0, 1000).toArray(new User[0]));

        // Role2 was held by User2, User3 and User5; after two of them are removed only User3
        // remains, so removing a user also removes its role links.
        assertArrayEquals(new String[]{this.user3.getName()},
                uprovider.findUsersByRole(this.role2.getName()).toArray(
                        new String[0]));
    }

    @Test
    public void testeRemoveRole() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        final int c1 = uprovider.removeRole(this.role3.getName());
        assertEquals(1, c1);

        assertObjectArrayEquals(new Role[]{this.role1, this.role2},
                uprovider.findRoles(null, null, 0, 1000).toArray(new Role[0]));

        // User3 held Role2 and Role3; with Role3 gone only Role2 is listed, so the role's links go
        // with it.
        assertArrayEquals(new String[]{this.role2.getName()},
                uprovider.findRolesByUser(this.user3.getName()).toArray(new String[0]));
    }

    @Test
    public void testAssignRoles() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // Assigning Role2 and Role3 to User1 replaces its previous Role1 rather than adding to it,
        // as the next assertion shows.
        uprovider.assignRoles(this.user1.getName(), this.role2.getName(),
                this.role3.getName());

        assertArrayEquals(new String[]{this.role2.getName(),
                this.role3.getName()},
                uprovider.findRolesByUser(this.user1.getName()).toArray(
                        new String[0]));

        // User2 keeps Role1 and Role2, so assignment touches only the named user.
        assertArrayEquals(new String[]{this.role1.getName(),
                this.role2.getName()},
                uprovider.findRolesByUser(this.user2.getName()).toArray(
                        new String[0]));
    }

    @Test
    public void testAssignPerms() {
        final OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(this.getSessionFactory());

        // Role1's seeded permissions 10001 to 10003 are replaced by 104 and 105, while Role2 keeps
        // 10002 and 10005.
        uprovider.assignPerms(this.role1.getName(), 104L, 105L);

        assertArrayEquals(new long[]{104, 105},
                toLongArray(uprovider.findPermsByRole(this.role1.getName())));
        assertArrayEquals(new long[]{10002, 10005},
                toLongArray(uprovider.findPermsByRole(this.role2.getName())));
    }

}
