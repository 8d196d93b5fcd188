/*
 * Integration tests for a Derby-backed SessionFactory and its Session, run against an in-memory
 * Derby database that the class-level hooks create once and drop at the end. Before each test,
 * init builds a DataSource, recreates the CUSTOMERS, ORDERS and PHOTOS tables and the SA_ID
 * sequence, seeds two customers and five orders, and binds a "derby" factory to that DataSource.
 * After each test, destroy closes the factory and drops everything, so identity columns restart at
 * 1 and tests can assert exact ids. Tests build named parameters through the factory and add them
 * to a session. They then run SQL whose #name# and $name$ markers refer to those parameters, and
 * map rows through Mapper implementations into the Order holders or plain values.
 * TransactionRecorder is enabled and cleared for each test, and its record is dumped to standard
 * error afterwards.
 */
package org.xx.armory.db.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.log4j.BasicConfigurator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.impl.TransactionRecorder;

public final class TestSimpleSessionFactory {

    /**
     * Immutable holder for one mapped ORDERS row. Tests that select fewer columns pass 0 or null
     * for the fields they skip.
     */
    private static class Order {

        private long orderId;
        private long customerId;
        private String productName;
        private Date createDate;

        public Order(long orderId, long customerId, String productName,
                Date createDate) {
            super();
            this.orderId = orderId;
            this.customerId = customerId;
            this.productName = productName;
            this.createDate = createDate;
        }

        public long getOrderId() {
            return orderId;
        }

        public long getCustomerId() {
            return customerId;
        }

        public String getProductName() {
            return productName;
        }

        public Date getCreateDate() {
            return createDate;
        }

    }

    /**
     * Holder for rows of the ORDERS and CUSTOMERS join. It carries the customer's name in place of
     * the two ids.
     */
    private static class Order2 {

        private String customerName;
        private String productName;
        private Date createDate;

        public Order2(String customerName, String productName, Date createDate) {
            super();
            this.customerName = customerName;
            this.productName = productName;
            this.createDate = createDate;
        }

        public String getCustomerName() {
            return customerName;
        }

        public String getProductName() {
            return productName;
        }

        public Date getCreateDate() {
            return createDate;
        }

    }

    /**
     * Both fields are replaced in init before every test. destroy also reads dataSource to drop
     * the schema, so it must still point at the same database then.
     */
    private DataSource dataSource;
    private SessionFactory factory;

    /**
     * Runs once before any test. Opening and at once closing a connection with create=true makes
     * the in-memory database exist for the per-test data sources, whose URL lacks that flag.
     */
    @BeforeClass
    public static void initOnce() throws ClassNotFoundException, SQLException {
        BasicConfigurator.configure();
        // Loading the embedded driver class makes it available to the DriverManager call below.
        Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
        DriverManager.getConnection("jdbc:derby:memory:testdb;create=true")
                .close();
    }

    /**
     * Drops the in-memory database after all tests, freeing its memory. Any SQLException whose
     * state is not the successful-drop state is rethrown, so real failures still fail the run.
     */
    @AfterClass
    public static void destroyOnce() throws SQLException {
        try {
            DriverManager.getConnection("jdbc:derby:memory:testdb;drop=true");
        } catch (SQLException e) {
            // Derby reports a successful drop with SQL state 08006.
            if (!"08006".equals(e.getSQLState())) {
                throw e;
            }
        }
    }

    /**
     * Order matters here: the tables must exist before createRows inserts into them, and the
     * factory gets the DataSource only after the schema and data are in place.
     */
    @Before
    public void init() throws SQLException {
        dataSource = createDataSource();
        createTables(dataSource);
        createRows(dataSource);
        createSequences(dataSource);
        // The factory is chosen by the name "derby", and it has no DataSource until the next line
        // sets one.
        factory = SessionFactories.createFactory("derby");
        factory.setDataSource(dataSource);
        // Clearing right after enabling means the dump in destroy shows only the transactions of
        // the test that just ran.
        TransactionRecorder.enable();
        TransactionRecorder.clear();
    }

    /**
     * Most tests already close the factory in their finally blocks, so the close here is a second
     * close on the same factory. Dropping every object afterwards lets the next init's CREATE
     * statements succeed and restart the identities at 1.
     */
    @After
    public void destroy() throws Exception {
        factory.close();
        destroyTables(dataSource);

        // The recorder's contents go to standard error before it is disabled, so each test's
        // transactions can be inspected in the run output.
        TransactionRecorder.dumpAll(System.err);
        TransactionRecorder.disable();
    }

    /**
     * Each call makes a new BasicDataSource for the shared in-memory database. No create flag is
     * needed because initOnce already created the database.
     */
    private static DataSource createDataSource() throws SQLException {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
        dataSource.setUrl("jdbc:derby:memory:testdb");
        return dataSource;
    }

    /**
     * Autocommit is off, so the three CREATE TABLE statements are committed together. Every id
     * column is an identity starting at 1 and stepping by 1. Because the tables are recreated for
     * each test, the ids a test sees are predictable.
     */
    private static void createTables(DataSource dataSource) throws SQLException {
        Connection connection = dataSource.getConnection();
        connection.setAutoCommit(false);
        Statement stmt = connection.createStatement();
        stmt.execute(
                "CREATE TABLE CUSTOMERS ("
                        + "CUSTOMER_ID BIGINT NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), "
                        + "CUSTOMER_NAME VARCHAR(200) )");
        stmt.execute(
                "CREATE TABLE ORDERS ("
                        + "ORDER_ID BIGINT NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), "
                        + "CUSTOMER_ID BIGINT, "
                        + "PRODUCT_NAME VARCHAR(200), "
                        + "CREATE_DATE TIMESTAMP)");
        stmt.execute(
                "CREATE TABLE PHOTOS ("
                        + "P_ID BIGINT NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), "
                        + "CONTENT BLOB) ");
        // The commit comes before the statement and connection are closed, so the new tables are
        // committed and visible to the later connections.
        connection.commit();
        stmt.close();
        connection.close();
    }

    /**
     * Creates the SA_ID integer sequence. destroyTables drops it, so the next test can create it
     * again without a name clash.
     */
    private static void createSequences(DataSource dataSource)
            throws SQLException {
        Connection connection = dataSource.getConnection();
        connection.setAutoCommit(false);
        Statement stmt = connection.createStatement();
        stmt.execute("CREATE SEQUENCE SA_ID AS INT");
        connection.commit();
        stmt.close();
        connection.close();
    }

    /**
     * Undoes createTables and createSequences in one committed transaction. If one DROP throws,
     * the statements after it are not run.
     */
    private static void destroyTables(DataSource dataSource)
            throws SQLException {
        Connection connection = dataSource.getConnection();
        connection.setAutoCommit(false);
        Statement stmt = connection.createStatement();
        stmt.execute("DROP TABLE ORDERS");
        stmt.execute("DROP TABLE CUSTOMERS");
        stmt.execute("DROP TABLE PHOTOS");
        // RESTRICT is the form Derby's DROP SEQUENCE takes.
        stmt.execute("DROP SEQUENCE SA_ID RESTRICT");
        connection.commit();
        stmt.close();
        connection.close();
    }

    /**
     * Seeds Tom and Mike, who get CUSTOMER_ID 1 and 2 from the identity column. It then adds five
     * orders that get ORDER_ID 1 to 5 in insertion order. Orders 1 to 3 belong to customer 1
     * (pork, beef, vegetables) and orders 4 and 5 to customer 2 (pork, vegetables). Most
     * assertions in the tests depend on exactly this data.
     */
    private static void createRows(DataSource dataSource) throws SQLException {
        Connection connection = dataSource.getConnection();
        connection.setAutoCommit(false);
        PreparedStatement stmt = connection
                .prepareStatement("INSERT INTO CUSTOMERS (CUSTOMER_NAME) VALUES (?)");
        stmt.setString(1, "Tom");
        stmt.executeUpdate();
        stmt.setString(1, "Mike");
        stmt.executeUpdate();
        // The customers are committed on their own before the order inserts start on the same
        // connection.
        connection.commit();

        stmt = connection
                .prepareStatement("INSERT INTO ORDERS (CUSTOMER_ID, PRODUCT_NAME, CREATE_DATE) VALUES (?, ?, ?)");
        // Each order rebinds all three placeholders before executeUpdate. The dates decide which
        // orders the date filter in testQuery and the single-row checks in testQueryRow pick.
        stmt.setInt(1, 1);
        stmt.setString(2, "pork");
        stmt.setTimestamp(3, DateTimeUtils.toTimestamp(DateTimeUtils
                .createLocalDate(1992, 5, 23)));
        stmt.executeUpdate();
        stmt.setInt(1, 1);
        stmt.setString(2, "beef");
        stmt.setTimestamp(3, DateTimeUtils.toTimestamp(DateTimeUtils
                .createLocalDate(1993, 6, 5)));
        stmt.executeUpdate();
        stmt.setInt(1, 1);
        stmt.setString(2, "vegetables");
        stmt.setTimestamp(3, DateTimeUtils.toTimestamp(DateTimeUtils
                .createLocalDate(1993, 6, 15)));
        stmt.executeUpdate();
        stmt.setInt(1, 2);
        stmt.setString(2, "pork");
        // Order 4 is the only one created with a time of day, 15:23:26. This matters when it is
        // compared against a date-only cut-off.
        stmt.setTimestamp(3, DateTimeUtils.toTimestamp(DateTimeUtils
                .createLocalDate(1993, 6, 10, 15, 23, 26)));
        stmt.executeUpdate();
        stmt.setInt(1, 2);
        stmt.setString(2, "vegetables");
        stmt.setTimestamp(3, DateTimeUtils.toTimestamp(DateTimeUtils
                .createLocalDate(1994, 11, 4)));
        stmt.executeUpdate();
        // All five orders are committed at once. The count of 5 that later tests assert depends on
        // this commit.
        connection.commit();
        stmt.close();
        connection.close();
    }

    /**
     * Checks only that init produced a non-null factory.
     */
    @Test
    public void testCreateSessionFactory() {
        assertNotNull(factory);
        MiscUtils.closeQuietly(factory);
    }

    /**
     * Checks that the factory hands out a session once a DataSource is set. The session is not
     * used further.
     */
    @Test
    public void testCreateSession() {
        factory.setDataSource(dataSource);
        try {
            Session session1 = factory.newSession();
            assertNotNull(session1);
        } finally {
            MiscUtils.closeQuietly(factory);
        }
    }

    /**
     * Rows are mapped by position, and DbRow index 0 is the first selected column. ORDER BY
     * ORDER_ID makes the five seeded orders come back as ids 1 to 5 in that order, with customers
     * 1, 1, 1, 2, 2.
     */
    @Test
    public void testQuery() {
        factory.setDataSource(dataSource);
        try {
            Session session = factory.newSession();
            List<Order> rs1 = session
                    .query("SELECT ORDER_ID, CUSTOMER_ID, PRODUCT_NAME, CREATE_DATE "
                            + "FROM ORDERS ORDER BY ORDER_ID", new Mapper<Order>() {

                        @Override
                        public Order execute(DbRow row) {
                            return new Order(row.getLong(0), row.getLong(1),
                                    row.getString(2), row.getDate(3));
                        }
                    });
            assertEquals(5, rs1.size());
            assertEquals(1, rs1.get(0).getOrderId());
            assertEquals(2, rs1.get(1).getOrderId());
            assertEquals(3, rs1.get(2).getOrderId());
            assertEquals(4, rs1.get(3).getOrderId());
            assertEquals(5, rs1.get(4).getOrderId());
            assertEquals(1, rs1.get(0).getCustomerId());
            assertEquals(1, rs1.get(1).getCustomerId());
            assertEquals(1, rs1.get(2).getCustomerId());
            assertEquals(2, rs1.get(3).getCustomerId());
            assertEquals(2, rs1.get(4).getCustomerId());
            assertEquals("pork", rs1.get(0).getProductName());
            assertEquals("beef", rs1.get(1).getProductName());
            assertEquals("vegetables", rs1.get(2).getProductName());
            assertEquals("pork", rs1.get(3).getProductName());
            assertEquals("vegetables", rs1.get(4).getProductName());

            // The second query binds customer_id as INTEGER and create_date as DATETIME given as
            // the text "1993/07/10", so the test expects that string to be converted for the
            // timestamp comparison. Only customer 2's orders 4 and 5 can match. The expected count
            // of 2 means both pass the date filter: order 5 is from 1994, and order 4 must fall on
            // or after the cut-off.
            List<Order> rs2 = session
                    .addParameter(
                            factory.newParameter("customer_id")
                                    .setType(ParameterType.INTEGER)
                                    .setValue(2).build())
                    .addParameter(
                            factory.newParameter("create_date")
                                    .setType(ParameterType.DATETIME)
                                    .setValue("1993/07/10").build())
                    .query("SELECT ORDER_ID, PRODUCT_NAME "
                            + "FROM ORDERS WHERE CUSTOMER_ID = #customer_id# AND "
                            + "CREATE_DATE >= #create_date# ORDER BY ORDER_ID",
                            new Mapper<Order>() {

                                @Override
                                public Order execute(DbRow row) {
                                    // This mapper reads only the two selected columns and fills
                                    // customerId and createDate with 0 and null.
                                    return new Order(row.getLong(0), 0, row
                                            .getString(1), null);
                                }
                            });
            assertEquals(2, rs2.size());
        } finally {
            MiscUtils.closeQuietly(factory);
        }
    }

    /**
     * LEFT JOIN with USING(CUSTOMER_ID) attaches each order's customer name. Ordered by ORDER_ID,
     * orders 1 to 3 carry Tom and orders 4 and 5 carry Mike, matching the seed data.
     */
    @Test
    public void testJoinQuery() throws Exception {
        factory.setDataSource(dataSource);
        try {
            Session session = factory.newSession();
            List<Order2> rs1 = session
                    .query("SELECT CUSTOMER_NAME, PRODUCT_NAME, CREATE_DATE "
                            + "FROM ORDERS LEFT JOIN CUSTOMERS USING(CUSTOMER_ID) ORDER BY ORDER_ID",
                            new Mapper<Order2>() {

                                @Override
                                public Order2 execute(DbRow row) {
                                    return new Order2(row.getString(0), row
                                            .getString(1), row.getDate(2));
                                }

                            });
            assertEquals(5, rs1.size());
            assertEquals("Tom", rs1.get(0).getCustomerName());
            assertEquals("Tom", rs1.get(1).getCustomerName());
            assertEquals("Tom", rs1.get(2).getCustomerName());
            assertEquals("Mike", rs1.get(3).getCustomerName());
            assertEquals("Mike", rs1.get(4).getCustomerName());
        } finally {
            MiscUtils.closeQuietly(factory);
        }
    }

    /**
     * Grouping the five orders by PRODUCT_NAME gives three groups: pork with 2, beef with 1 and
     * vegetables with 2. Only the number of groups is asserted, not the counts or the latest
     * dates.
     */
    @Test
    public void testQueryWithAggragateFunction() {
        System.out.println("SSS");
        factory.setDataSource(dataSource);
        try {
            Session session = factory.newSession();
            List<Object[]> rs1 = session
                    .query("SELECT COUNT(ORDERS.ORDER_ID), ORDERS.PRODUCT_NAME, MAX(ORDERS.CREATE_DATE) "
                            + "FROM ORDERS LEFT JOIN CUSTOMERS USING(CUSTOMER_ID) GROUP BY ORDERS.PRODUCT_NAME",
                            new Mapper<Object[]>() {

                                @Override
                                public Object[] execute(DbRow row) {
                                    // The COUNT column is read through getInteger, and the MAX
                                    // over the timestamps through getDate.
                                    return new Object[] { row.getInteger(0),
                                            row.getString(1), row.getDate(2) };
                                }

                            });
            assertEquals(3, rs1.size());
        } finally {
            MiscUtils.closeQuietly(factory);
        }
        System.out.println("OK");
    }

    /**
     * setStartRowIndex(2) with setMaximumRows(2) is expected to skip two rows and return the next
     * two. Out of ids 1 to 5 that gives orders 3 and 4, so the start index is zero-based.
     */
    @Test
    public void testQueryPaged() {
        factory.setDataSource(dataSource);
        try {
            Session session = factory.newSession();
            // The lowercase order_id in ORDER BY resolves to ORDER_ID because Derby folds unquoted
            // identifiers to upper case.
            List<Order> rs1 = session.setStartRowIndex(2).setMaximumRows(2)
                    .query("SELECT ORDER_ID, CUSTOMER_ID, PRODUCT_NAME, CREATE_DATE "
                            + "FROM ORDERS ORDER BY order_id",
                            new Mapper<Order>() {

                                @Override
                                public Order execute(DbRow row) {
                                    return new Order(row.getLong(0), row
                                            .getLong(1), row.getString(2), row
                                            .getDate(3));
                                }
                            });
            assertEquals(2, rs1.size());
            assertEquals(3, rs1.get(0).getOrderId());
            assertEquals(4, rs1.get(1).getOrderId());
            assertEquals(1, rs1.get(0).getCustomerId());
            assertEquals(2, rs1.get(1).getCustomerId());
            assertEquals("vegetables", rs1.get(0).getProductName());
            assertEquals("pork", rs1.get(1).getProductName());
        } finally {
            MiscUtils.closeQuietly(factory);
        }
    }

    /**
     * querySingle is expected to return the first row of a multi-row result, here order 1
     * (customer 1, pork, 1992 date), wrapped in an Optional.
     */
    @Test
    public void testQueryRow() {
        factory.setDataSource(dataSource);
        try {
            Session session = factory.newSession();
            Optional<Order> row1 = session
                    .querySingle(
                            "SELECT ORDER_ID, CUSTOMER_ID, PRODUCT_NAME, CREATE_DATE "
                                    + "FROM ORDERS ORDER BY ORDER_ID",
                            new Mapper<Order>() {

                                @Override
                                public Order execute(DbRow row) {
                                    return new Order(row.getLong(0),
                                            row.getLong(1), row.getString(2),
                                            row.getDate(3));
                                }
                            });
            assertTrue(row1.isPresent());
            // Each field is read through map and orElse because the result is an Optional. The
            // fallback values never take effect once isPresent has passed.
            assertEquals(1L,
                    row1.map(Order::getOrderId).orElse(Long.valueOf(0)).longValue());
            assertEquals(1L,
                    row1.map(Order::getCustomerId).orElse(Long.valueOf(0)).longValue());
            assertEquals("pork", row1.map(Order::getProductName).orElse(""));
            assertEquals(
                    DateTimeUtils.createLocalDate(1992, 5, 23)
                            .getTime(),
                    row1.map(Order::getCreateDate).orElse(
                            DateTimeUtils.minValue()));

            // No order id is above 100, so the query yields no rows, and querySingle is expected
            // to return an empty Optional rather than throw.
            Optional<Order> row2 = session
                    .addParameter(
                            factory.newParameter("order_id").setValue(100)
                                    .build())
                    .querySingle(
                            "SELECT ORDER_ID, CUSTOMER_ID, PRODUCT_NAME, CREATE_DATE "
                                    + "FROM ORDERS WHERE ORDER_ID > #order_id# "
                                    + "ORDER BY ORDER_ID",
                            new Mapper<Order>() {

                                @Override
                                public Order execute(DbRow row) {
                                    return new Order(row.getLong(0),
                                            row.getLong(1), row.getString(2),
                                            row.getDate(3));
                                }
                            });
            assertFalse(row2.isPresent());
        } finally {
            MiscUtils.closeQuietly(factory);
        }
    }

    /**
     * customer_id 20 owns no seeded order. After the insert the row count should be 5 + 1 = 6, and
     * filtering by 20 should find only the new row's "milk". The size of 200 given for
     * product_name matches the VARCHAR(200) column.
     */
    @Test
    public void testInsert() {
        factory.setDataSource(dataSource);
        try {
            Session session = factory.newSession();
            int r1 = session
                    .addParameter(
                            factory.newParameter("product_name").setSize(200)
                                    .setValue("milk").build())
                    .addParameter(
                            factory.newParameter("customer_id").setValue(20)
                                    .build())
                    .addParameter(
                            factory.newParameter("create_date").setValue(
                                    DateTimeUtils.createLocalDate(1995,
                                            0, 2, 15, 48, 56))
                                    .build())
                    .update("INSERT INTO ORDERS (CUSTOMER_ID, PRODUCT_NAME, "
                            + "CREATE_DATE) VALUES(#customer_id#, #product_name#, #create_date#)");
            assertEquals(1, r1);

            // Mapper::toInt and Mapper::toStr serve as mappers for single-column results. The
            // orElse fallbacks (0 and "") would fail the assertions if no row came back.
            int r2 = session.querySingle("SELECT COUNT(*) FROM ORDERS",
                    Mapper::toInt).orElse(0);
            assertEquals(6, r2);

            // customer_id is added again for this statement, before the query that uses
            // #customer_id#.
            String r3 = session
                    .addParameter(
                            factory.newParameter("customer_id").setValue(20)
                                    .build())
                    .querySingle(
                            "SELECT PRODUCT_NAME FROM ORDERS WHERE CUSTOMER_ID = #customer_id#",
                            Mapper::toStr).orElse("");
            assertEquals("milk", r3);
        } finally {
            MiscUtils.closeQuietly(factory);
        }
    }

    /**
     * Changes order 2 in place, so the update count should be 1 and the total stays at 5.
     */
    @Test
    public void testUpdate() {
        factory.setDataSource(dataSource);
        try {
            Session session = factory.newSession();
            Parameter p11 = factory.newParameter("order_id").setValue(2)
                    .build();
            Parameter p12 = factory.newParameter("customer_id").setValue(2)
                    .build();
            Parameter p13 = factory.newParameter("product_name").setValue(
                    "milk").build();
            Parameter p14 = factory.newParameter("create_date").setValue(
                    DateTimeUtils.createLocalDate(1995, 0, 2,
                            15, 48, 56)).build();
            // All four parameters are added before update, and each #name# in the statement is
            // filled from the parameter of the same name.
            int r1 = session
                    .addParameter(p11)
                    .addParameter(p12)
                    .addParameter(p13)
                    .addParameter(p14)
                    .update(
                            "UPDATE ORDERS SET CUSTOMER_ID = #customer_id#, PRODUCT_NAME = #product_name#, "
                                    + "CREATE_DATE = #create_date# WHERE ORDER_ID = #order_id#");
            assertEquals(1, r1);

            int r2 = session.querySingle("SELECT COUNT(*) FROM ORDERS",
                    Mapper::toInt).orElse(0);
            assertEquals(5, r2);

            // p11 is added again before the query that uses #order_id#.
            String r3 = session
                    .addParameter(p11)
                    .querySingle(
                            "SELECT PRODUCT_NAME FROM ORDERS WHERE ORDER_ID = #order_id#",
                            Mapper::toStr).orElse("");
            assertEquals("milk", r3);

            // Changing p11's value and adding it again makes the next statement read order 1.
            // Order 1 still holds its seeded "pork", which shows the update changed only order 2.
            p11.setValue(1);

            String r4 = session
                    .addParameter(p11)
                    .querySingle(
                            "SELECT PRODUCT_NAME FROM ORDERS WHERE ORDER_ID = #order_id#",
                            Mapper::toStr).orElse("");
            assertEquals("pork", r4);
        } finally {
            MiscUtils.closeQuietly(factory);
        }
    }

    @Test
    @Ignore("see https://builds.apache.org/job/Derby-docs/lastSuccessfulBuild/artifact/trunk/out/ref/rrefcreateprocedurestatement.html")
    public void testUpdateProc() {
        factory.setDataSource(dataSource);
        try {
            Session session = factory.newSession();
            Parameter p11 = factory.newParameter("order_id").setValue(2)
                    .build();
            Parameter p12 = factory.newParameter("customer_id").setValue(2)
                    .build();
            Parameter p13 = factory.newParameter("product_name").setValue(
                    "milk").build();
            Parameter p14 = factory.newParameter("create_date").setValue(
                    DateTimeUtils.createLocalDate(1995, 0, 2,
                            15, 48, 56)).setDirections(ParameterDirection.OUT)
                    .build();
            int r1 = session
                    .addParameter(p11)
                    .addParameter(p12)
                    .addParameter(p13)
                    .addParameter(p14)
                    .updateProc(
                            "#create_date# = UPDATE_ORDERS(#order_id#, "
                                    + " UPDATE ORDERS SET CUSTOMER_ID = #customer_id#, PRODUCT_NAME = #product_name#, "
                                    + "CREATE_DATE = #create_date# WHERE ORDER_ID = #order_id#");
            assertEquals(1, r1);

            int r2 = session.querySingle("SELECT COUNT(*) FROM ORDERS",
                    Mapper::toInt).orElse(0);
            assertEquals(5, r2);

            String r3 = session
                    .addParameter(p11)
                    .querySingle(
                            "SELECT PRODUCT_NAME FROM ORDERS WHERE ORDER_ID = #order_id#",
                            Mapper::toStr).orElse("");
            assertEquals("milk", r3);

            p11.setValue(1);

            String r4 = session
                    .addParameter(p11)
                    .querySingle(
                            "SELECT PRODUCT_NAME FROM ORDERS WHERE ORDER_ID = #order_id#",
                            Mapper::toStr).orElse("");
            assertEquals("pork", r4);
        } finally {
            MiscUtils.closeQuietly(factory);
        }
    }

    /**
     * The update runs in a session that is closed without a commit. The next session still reads
     * "Tom", so the test expects uncommitted changes to be discarded when the session closes.
     */
    @Test
    public void testReadonly() throws Exception {
        factory.setDataSource(dataSource);
        try {
            Session session = factory.newSession();
            Parameter p11 = factory.newParameter("customer_id").setValue(1)
                    .build();
            Parameter p12 = factory.newParameter("customer_name").setValue(
                    "Gauge").build();
            session
                    .addParameter(p11)
                    .addParameter(p12)
                    .update(
                            "UPDATE CUSTOMERS SET CUSTOMER_NAME = #customer_name# WHERE CUSTOMER_ID = #customer_id#");
            // close is called in place of commit. This is the step the assertion below depends on.
            session.close();

            session = factory.newSession();
            String r2 = session
                    .addParameter(p11)
                    .querySingle(
                            "SELECT CUSTOMER_NAME FROM CUSTOMERS WHERE CUSTOMER_ID = #customer_id#",
                            Mapper::toStr).orElse("");
            assertEquals("Tom", r2);
        } finally {
            MiscUtils.closeQuietly(factory);
        }
    }

    /**
     * In the first half, after commit a new session reads "Gauge" for customer 1. In the second
     * half, customer 2's update is followed only by close, and a new session is expected to still
     * read "Mike".
     */
    @Test
    public void testTransaction() throws Exception {
        factory.setDataSource(dataSource);
        try {
            Session session = factory.newSession();
            Parameter p11 = factory.newParameter("customer_id").setValue(1)
                    .build();
            Parameter p12 = factory.newParameter("customer_name").setValue(
                    "Gauge").build();
            session
                    .addParameter(p11)
                    .addParameter(p12)
                    .update(
                            "UPDATE customers SET customer_name = #customer_name# WHERE customer_id = #customer_id#");
            // Committing before a new session is opened is what should make "Gauge" visible to it.
            session.commit();

            session = factory.newSession();
            String r2 = session
                    .addParameter(p11)
                    .querySingle(
                            "SELECT customer_name FROM customers WHERE customer_id = #customer_id#",
                            Mapper::toStr).orElse("");
            assertEquals("Gauge", r2);

            session = factory.newSession();
            Parameter p21 = factory.newParameter("customer_id").setValue(2)
                    .build();
            Parameter p22 = factory.newParameter("customer_name").setValue(
                    "Gauge").build();
            session
                    .addParameter(p21)
                    .addParameter(p22)
                    .update(
                            "UPDATE CUSTOMERS SET CUSTOMER_NAME = #CUSTOMER_NAME# WHERE CUSTOMER_ID = #customer_id#");
            // The session is closed without a commit, unlike the first half of this test.
            session.close();

            session = factory.newSession();
            String r3 = session
                    .addParameter(p21)
                    .addParameter(p22)
                    .querySingle(
                            "SELECT CUSTOMER_NAME FROM CUSTOMERS WHERE CUSTOMER_ID = #customer_id#",
                            Mapper::toStr).orElse("");
            assertEquals("Mike", r3);
        } finally {
            MiscUtils.closeQuietly(factory);
        }
    }

    /**
     * setAutoKey("*") is set before an insert whose key comes from the CUSTOMERS identity column.
     * With Tom and Mike holding 1 and 2, the new row's id should be 3, and getLastRowId is
     * expected to still report it after commit.
     */
    @Test
    public void testGeneratedKey() throws Exception {
        factory.setDataSource(dataSource);
        try {
            Session session = factory.newSession();
            session
                    .setAutoKey("*")
                    .update(
                            "INSERT INTO CUSTOMERS (CUSTOMER_NAME) VALUES ('A.Alibaba')");
            session.commit();
            // Reading the key as a Number and calling intValue keeps the check independent of the
            // boxed type the session returns.
            assertEquals(3, session.getLastRowId(Number.class).intValue());
        } finally {
            MiscUtils.closeQuietly(factory);
        }
    }

    /**
     * $pname$ sits inside a quoted SQL literal, so the test expects its value to be written into
     * the statement text rather than bound like a #name# marker. The filter should match the two
     * vegetables orders, ids 3 and 5, which belong to customers 1 and 2.
     */
    @Test
    public void testPlainTextParameter() {
        factory.setDataSource(dataSource);
        try {
            Session session = factory.newSession();
            Parameter p11 = factory.newParameter("pname")
                    .setValue("vegetables").build();
            List<Order> rs1 = session
                    .addParameter(p11)
                    .query("SELECT ORDER_ID, CUSTOMER_ID, PRODUCT_NAME, CREATE_DATE "
                            + "FROM ORDERS WHERE PRODUCT_NAME = '$pname$' ORDER BY ORDER_ID ",
                            new Mapper<Order>() {

                                @Override
                                public Order execute(DbRow row) {
                                    return new Order(row.getLong(0), row
                                            .getLong(1), row.getString(2), row
                                            .getDate(3));
                                }
                            });
            assertEquals(2, rs1.size());
            assertEquals(3, rs1.get(0).getOrderId());
            assertEquals(5, rs1.get(1).getOrderId());
            assertEquals(1, rs1.get(0).getCustomerId());
            assertEquals(2, rs1.get(1).getCustomerId());
            assertEquals("vegetables", rs1.get(0).getProductName());
            assertEquals("vegetables", rs1.get(1).getProductName());
        } finally {
            MiscUtils.closeQuietly(factory);
        }
    }

    /**
     * A byte[] value is stored in the BLOB column and read back with Mapper::toBinary. The bytes
     * read back must equal the five bytes written.
     */
    @Test
    public void testInsertBinary() {
        factory.setDataSource(dataSource);
        try {
            Session session = factory.newSession();
            Parameter p11 = factory.newParameter("content").setValue(
                    new byte[] { 0x25, (byte) 0xec, 0x77, (byte) 0x9f, 0x05 }).build();
            int c1 = session.addParameter(p11).update(
                    "INSERT INTO PHOTOS (CONTENT) VALUES(#content#)");
            assertEquals(1, c1);

            // PHOTOS is recreated for each test, so this first insert gets P_ID 1, and the fixed
            // WHERE clause depends on that. The empty array fallback would fail the comparison if
            // no row came back.
            byte[] r2 = session.querySingle("SELECT CONTENT FROM PHOTOS WHERE P_ID = 1",
                    Mapper::toBinary).orElse(new byte[] {});
            assertArrayEquals(new byte[] { 0x25, (byte) 0xec, 0x77, (byte) 0x9f, 0x05 }, r2);
        } finally {
            MiscUtils.closeQuietly(factory);
        }
    }

}
