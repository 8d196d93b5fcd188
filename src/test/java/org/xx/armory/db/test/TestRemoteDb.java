/*
 * Smoke test that a session can be created from an Oracle session factory backed by a
 * BasicDataSource built from OracleSettings. The driver class is loaded once for the whole class.
 * Each test gets a fresh data source and factory with the transaction recorder enabled.
 * Afterwards, destroy closes the factory, shuts down the data source, then dumps and disables the
 * recorder.
 */
package org.xx.armory.db.test;

import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.BasicConfigurator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.impl.TransactionRecorder;

public final class TestRemoteDb {

	private BasicDataSource dataSource;
	private SessionFactory factory;

	@BeforeClass
	public static void initOnce() throws ClassNotFoundException, SQLException {
		// Initialize log4j.
		BasicConfigurator.configure();

		// Register JDBC driver.
		Class.forName(OracleSettings.DRIVER_CLASS);
	}

	@AfterClass
	public static void destroyOnce() throws SQLException {
	}

	@Before
	public void init() throws SQLException {
		// Create the data source.
		this.dataSource = createDataSource();

		// Create the session factory.
		this.factory = SessionFactories.createFactory("oracle");
		this.factory.setDataSource(this.dataSource);

		// Enable transaction recorder.
		TransactionRecorder.enable();
		TransactionRecorder.clear();
	}

	@After
	public void destroy() throws Exception {
		// Release all resources.
		this.factory.close();
		// The factory is closed before the data source it was given is shut down.
		this.dataSource.shutdown();

		// Dump transaction logs.
		TransactionRecorder.dumpAll(System.err);

		// Disable transaction recorder.
		TransactionRecorder.disable();
	}

	private static BasicDataSource createDataSource() throws SQLException {
		BasicDataSource dataSource = new BasicDataSource();
		dataSource.setDriverClassName(OracleSettings.DRIVER_CLASS);
		dataSource.setUrl(OracleSettings.URL);
		dataSource.setUsername(OracleSettings.USERNAME);
		dataSource.setPassword(OracleSettings.PASSWORD);
		return dataSource;
	}

	@Test
	public void testCreateSession() {
		try {
			System.out.println(new Date());
			Session session1 = this.factory.newSession();
			Assert.assertNotNull(session1);
		} finally {
			// The factory is closed here and again in destroy, which runs after this test.
			MiscUtils.closeQuietly(this.factory);
		}
	}

}
