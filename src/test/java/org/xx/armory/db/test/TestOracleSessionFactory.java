/*
 * Integration tests that run an Oracle session factory against a live database configured by
 * OracleSettings. Before each test, init builds a data source and hands it to the factory. It then
 * uses raw JDBC on that data source to empty CUSTOMERS, seed one row (C_ID 2, Tom) and recreate
 * the CUSTOMER_ID sequence, and finally enables the transaction recorder. After each test, destroy
 * closes the factory, then dumps and disables the recorder. The tests cover a generated key, a
 * factory-level transaction spanning several sessions, and a stored procedure query, and they map
 * rows through mapToCustomer into Customer values compared with equals.
 */
package org.xx.armory.db.test;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.impl.TransactionRecorder;

/**
 * Test for oracle database session factory.
 *
 */
public final class TestOracleSessionFactory {

	/**
	 * Immutable value built from a CUSTOMERS row. Because equals and hashCode cover all four
	 * fields, a test can check a whole record with a single assertEquals.
	 */
	public static class Customer {

		private final long cId;
		private final String name;
		private final String mobile;
		private final String address;

		public Customer(long cId, String name, String mobile, String address) {
			this.cId = cId;
			// trimToEmpty turns null into an empty string and strips surrounding blanks, so a null
			// or padded column compares equal to a Customer built from the bare text.
			this.name = StringUtils.trimToEmpty(name);
			this.mobile = StringUtils.trimToEmpty(mobile);
			this.address = StringUtils.trimToEmpty(address);
		}

		public final long getcId() {
			return cId;
		}

		public final String getName() {
			return name;
		}

		public final String getMobile() {
			return mobile;
		}

		public final String getAddress() {
			return address;
		}

		@Override
		public final String toString() {
			return "Customer {cId=" + this.cId + ",name=" + this.name + ",mobile=" + this.mobile + ",address=" + this.address + "}";
		}

		@Override
		public final boolean equals(Object o) {
			if (o instanceof Customer) {
				Customer other = (Customer) o;
				return this.cId == other.cId && Objects.equals(this.name, other.name)
						&& Objects.equals(this.mobile, other.mobile) && Objects.equals(this.address, other.address);
			}
			return false;
		}

		@Override
		public final int hashCode() {
			return Objects.hash(this.cId, this.name, this.mobile, this.address);
		}
	}

	private DataSource dataSource;
	private SessionFactory factory;

	@BeforeClass
	public static void initOnce() {
		// Initialize log4j.
		BasicConfigurator.configure();
	}

	/**
	 * Runs before each test. The order matters because clearAll, createRows and resetSequence all
	 * read this.dataSource, which must be assigned first.
	 */
	@Before
	public void init() throws SQLException {
		// Create the data source.
		this.dataSource = createDataSource();

		// Create the session factory.
		this.factory = SessionFactories.createFactory("oracle");
		this.factory.setDataSource(this.dataSource);

		// Prepare rows.
		clearAll();
		createRows();
		resetSequence();

		// Enable transaction recorder.
		TransactionRecorder.enable();
		TransactionRecorder.clear();
	}

	@After
	public void destroy() throws Exception {
		// Release all resources.
		this.factory.close();

		// Dump transaction logs.
		TransactionRecorder.dumpAll(System.err);

		// Disable transaction recorder.
		TransactionRecorder.disable();
	}

	private static DataSource createDataSource() throws SQLException {
		BasicDataSource dataSource = new BasicDataSource();
		dataSource.setDriverClassName(OracleSettings.DRIVER_CLASS);
		dataSource.setUrl(OracleSettings.URL);
		dataSource.setUsername(OracleSettings.USERNAME);
		dataSource.setPassword(OracleSettings.PASSWORD);
		return dataSource;
	}

	/**
	 * Each setup helper opens its own connection and commits explicitly, so its changes are
	 * committed before any test session reads the table.
	 */
	private void clearAll() throws SQLException {
		try (Connection conn = this.dataSource.getConnection()) {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate("DELETE FROM CUSTOMERS");
			stmt.close();
			conn.commit();
		}
	}

	/**
	 * Seeds the single row (C_ID 2, Tom) that testQueryProc expects and that testTransaction
	 * counts.
	 */
	private void createRows() throws SQLException {
		try (Connection conn = this.dataSource.getConnection()) {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(
					"INSERT INTO CUSTOMERS (C_ID, C_NAME, MOBILE, ADDRESS)" +
							"VALUES(2, 'Tom', '12345678901', 'New city')");
			stmt.close();
			conn.commit();
		}
	}

	/**
	 * DROP SEQUENCE fails when the sequence does not exist, so CUSTOMER_ID must already be
	 * present. Recreating it with MINVALUE 13 makes the next NEXTVAL 13, because an ascending
	 * Oracle sequence starts at its minimum by default.
	 */
	private void resetSequence() throws SQLException {
		try (Connection conn = this.dataSource.getConnection()) {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate("DROP SEQUENCE CUSTOMER_ID");
			stmt.executeUpdate("CREATE SEQUENCE CUSTOMER_ID MINVALUE 13");
			stmt.close();
			conn.commit();
		}
	}

	/**
	 * Used as a Mapper method reference. Columns are read by position, so queries must select
	 * C_ID, C_NAME, MOBILE and ADDRESS in that order.
	 */
	private Customer mapToCustomer(DbRow row) {
		// Validation.
		Validators.notNull(row, "row");

		// Create customer.
		return new Customer(row.getLong(0), row.getString(1), row.getString(2), row.getString(3));
	}

	@Test
	public void testInsert() {
		// Any exception from the body or from closing the session is rethrown wrapped in
		// DbException, because the method declares no checked exceptions.
		try (Session session = this.factory.newSession()) {
			// INSERT a new record.
			session.setAutoKey("c_id").update(
					"INSERT INTO CUSTOMERS (C_ID, C_NAME, MOBILE, ADDRESS)" +
							" VALUES (CUSTOMER_ID.NEXTVAL, 'A.Alibaba', '11122223333', 'KILO')");

			// Validation.
			long newId = session.getLastRowId(Number.class).longValue();
			// 13 is the first value of the freshly recreated CUSTOMER_ID sequence. getLastRowId
			// reads the key column named by setAutoKey as a Number, and longValue widens it for
			// the comparison with 13L.
			Assert.assertEquals(13L, newId);

			// Check the newly inserted record.
			Customer c1 = session.querySingle(
					"SELECT C_ID, C_NAME, MOBILE, ADDRESS FROM CUSTOMERS WHERE C_ID = 13", this::mapToCustomer).orElse(null);
			// Commit comes before the assertion, so the row is kept even if the check fails; the
			// next init deletes it anyway.
			session.commit();
			Assert.assertEquals(new Customer(13, "A.Alibaba", "11122223333", "KILO"), c1);
		} catch (Exception ex) {
			throw new DbException(ex);
		}
	}

	/**
	 * All three writing sessions and the counting session run inside one factory transaction,
	 * which is begun here and committed only at the end.
	 */
	@Test
	public void testTransaction() throws Exception {
		// Begin a new transaction.
		this.factory.beginTransaction(false);

		// Then start a new session and execute some updates.
		try (Session session = this.factory.newSession()) {
			session.update("INSERT INTO CUSTOMERS (C_ID, C_NAME, MOBILE, ADDRESS)VALUES(3, 'Kelly', '1112223334', 'New city')");
			session.commit();
		}

		// Then start a new session and execute some updates.
		try (Session session = this.factory.newSession()) {
			session.update("INSERT INTO CUSTOMERS (C_ID, C_NAME, MOBILE, ADDRESS)VALUES(5, 'Coria', '4442223334', 'New city3')");
		}

		try (Session session = this.factory.newSession()) {
			session.update("INSERT INTO CUSTOMERS (C_ID, C_NAME, MOBILE, ADDRESS)VALUES(4, 'Matt', '1113334445', 'New city2')");
			session.commit();
		}

		// Start a new session for query.
		try (Session session = this.factory.newSession()) {
			// Check for the record count in CUSTOMERS.
			int count = session.querySingle("SELECT COUNT(*) FROM CUSTOMERS", Mapper::toInt).orElse(0);
			// The expected count of 3 is the seeded Tom row plus Kelly and Matt. The Coria insert,
			// whose session closed without a commit, must not be counted.
			Assert.assertEquals(3, count);
		}

		// Commit and end the transaction.
		this.factory.commitTransaction();
		// If the assertion above fails, neither commitTransaction nor endTransaction is reached.
		this.factory.endTransaction();
	}

	@Test
	public void testQueryProc() {
		try (Session session = this.factory.newSession()) {
		    // Binding c_id to 2L selects the seeded Tom row through the stored procedure
		    // QUERY_CUSTOMER_BY_ID.
		    List<Customer> rows = session.addParameter(this.factory.newParameter("c_id").setValue(2L).build()).queryProc("QUERY_CUSTOMER_BY_ID", this::mapToCustomer);
            Assert.assertEquals(1, rows.size());
            Assert.assertEquals(new Customer(2, "Tom", "12345678901", "New city"), rows.get(0));

            // Paging set for a procedure applies to that call alone, not to the next query.
            Assert.assertEquals(1, session.setMaximumRows(1).addParameter(this.factory.newParameter("c_id").setValue(2L).build()).queryProc("QUERY_CUSTOMER_BY_ID", this::mapToCustomer).size());
            // The union yields two rows, so a size of 2 shows that the maximum of 1 set above was
            // not kept.
            Assert.assertEquals(2, session.query("SELECT 1 FROM DUAL UNION ALL SELECT 2 FROM DUAL", Mapper::toInt).size());
        } catch (Exception ex) {
            throw new DbException(ex);
        }
	}

}
