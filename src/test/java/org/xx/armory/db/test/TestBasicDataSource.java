/*
 * Tests BasicDataSource pooling against in-memory Derby databases. The tests cover the pool-size
 * cap, a connection closed twice going back to the pool only once, a connection returning to the
 * pool when a session's rollback fails, and rejection of a negative maximum active time.
 */
package org.xx.armory.db.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;

public final class TestBasicDataSource {

    /**
     * Passes only when getConnection throws SQLException, which means the pool is exhausted. Any
     * connection handed out fails the test.
     */
    private static void assertNoConnection(BasicDataSource dataSource) {
        try {
            dataSource.getConnection();
            fail("the pool handed out more than maxPoolSize connections");
        } catch (SQLException ex) {
            // too many connections.
        }
    }

    @Test
    public void testMaxPoolSize() throws SQLException {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
        dataSource.setUrl("jdbc:derby:memory:pooldb;create=true");
        // With a cap of 1, any request made while the first connection is out must fail.
        dataSource.setMaxPoolSize(1);
        try {
            Connection first = dataSource.getConnection();
            assertNoConnection(dataSource);

            // A second close must not queue the connection twice.
            first.close();
            // If the pool queued this connection once per close, two later requests would succeed
            // and the check at the end would fail.
            first.close();
            Connection second = dataSource.getConnection();
            // The pool hands back the very object that was closed, now reopened, rather than a new
            // connection.
            assertSame(first, second);
            assertFalse(second.isClosed());
            assertNoConnection(dataSource);
            second.close();
        } finally {
            dataSource.shutdown();
        }
    }

    @Test
    public void testFailedRollbackReleasesConnection() throws Exception {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
        dataSource.setUrl("jdbc:derby:memory:brokendb;create=true");
        dataSource.setMaxPoolSize(1);
        SessionFactory factory = SessionFactories.createFactory("derby");
        factory.setDataSource(dataSource);
        try {
            Session session = factory.newSession();
            // Running a query makes the session hold the only pooled connection.
            session.query("VALUES 1", Mapper::toInt);
            // The database goes down under the open session, so its rollback fails.
            try {
                // Connecting with shutdown=true stops the database under the open session. Derby
                // reports this by throwing, so the catch is the expected path.
                DriverManager.getConnection("jdbc:derby:memory:brokendb;shutdown=true");
            } catch (SQLException ex) {
                // 08006: database shut down.
            }
            try {
                // Closing the session rolls back, and the failed rollback surfaces as DbException.
                session.close();
                fail("the rollback of a closed connection succeeded");
            } catch (DbException ex) {
                // rollback failed.
            }

            // The only pooled connection went back, so the pool hands one out again.
            dataSource.getConnection().close();
        } finally {
            // The pool is shut down in finally, so it is closed even when an assertion fails.
            dataSource.shutdown();
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void testNegativeMaxActiveSeconds() {
        // The setter throws IllegalArgumentException for a negative value, as the expected
        // attribute requires.
        new BasicDataSource().setMaxActiveSeconds(-5);
    }
}
