package org.xx.armory.db.unittest;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.BasicConfigurator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.impl.TransactionRecorder;

/**
 * Handy base class of unit tests using {@link DbContext}.
 */
public abstract class DbContextTestFixture
		implements DbContext {
	@BeforeClass
	public static void initOnce() {
		BasicConfigurator.configure();
		// Recording is turned on once per class. It is cleared before each test and dumped after
		// it, so each dump holds only that test's transactions.
		TransactionRecorder.enable();
	}

	@AfterClass
	public static void destroyOnce() {

	}

	@Before
	public void init() throws Exception {
		// initSessionFactory must not return null, because setSessionFactory rejects it. The data
		// source is attached before the factory is stored.
		SessionFactory factory = initSessionFactory();

		factory.setDataSource(initDataSource());
		setSessionFactory(factory);
		TransactionRecorder.clear();
	}

	@After
	public void destroy() {
		// Closing quietly keeps a close failure from stopping the transaction dump below.
		MiscUtils.closeQuietly(getSessionFactory());

		try {
			TransactionRecorder.dumpAll(System.err);
		} catch (UnsupportedEncodingException ignore) {

		}
	}

	protected abstract DataSource initDataSource() throws Exception;

	protected abstract SessionFactory initSessionFactory() throws Exception;

	/**
	 * Shutdown the exact type of given <code>DataSource</code>.
	 *
	 * @param dataSource The contextual DataSource to be shutdown.
	 * @throws SQLException If there is errors.
	 */
	protected final void destroyDataSource(final DataSource dataSource) throws SQLException {
		// Only BasicDataSource is shut down. Any other data source type is left as it is.
		if (dataSource instanceof BasicDataSource) {
			((BasicDataSource) dataSource).shutdown();
		}
	}

	/**
	 * Create an instance of given <code>DbContext</code> subtype which would be
	 * tested.
	 *
	 * @param clazz The class represents the <code>DbContext</code> subtype.
	 * @param <T> The exact type of <code>DbContext</code> super type.
	 * @return An instance of <code>DbContext</code> represented by the specified
	 * class that injected with this fixture's contextual data source.
	 */
	protected final <T extends DbContext> T get(final Class<T> clazz) {
		try {
			// clazz needs an accessible no-argument constructor. A reflection failure becomes an
			// AssertionError, so the calling test fails.
			T ret = clazz.newInstance();

			// The new context shares this fixture's session factory.
			ret.setSessionFactory(getSessionFactory());
			return ret;
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	/* (non-Javadoc)
	 * @see org.xx.armory.db.DbContext#getSessionFactory()
	 */
	@Override
	public final SessionFactory getSessionFactory() {
		return this.sessionFactory;
	}

	/* (non-Javadoc)
	 * @see org.xx.armory.db.DbContext#setSessionFactory(org.xx.armory.db.SessionFactory)
	 */
	@Override
	public final void setSessionFactory(final SessionFactory sessionFactory) {
		this.sessionFactory = Validators.<SessionFactory> notNull(sessionFactory, "sessionFactory");

		// When this fixture holds a data source, it replaces the one the factory already has.
		if (this.dataSource != null) {
			this.sessionFactory.setDataSource(this.dataSource);
		}
	}

	private DataSource dataSource;
	private SessionFactory sessionFactory;
}
