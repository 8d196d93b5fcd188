/*
 * Wraps one JDBC connection, opened on the first getConnection call, with auto-commit off and
 * either serializable or read-committed isolation. commit, savepoint and rollback act on that
 * connection and do nothing until it is open. Each instance registers with TransactionRecorder
 * when built and unregisters in close, which rolls back any uncommitted work. The owner is only
 * stored and returned, so BasicSessionFactory can tell which transactions belong to it.
 */
package org.xx.armory.db.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.NotThreadSafe;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Transaction;

@NotThreadSafe
class BasicTransaction implements Transaction {
    private final Log log = LogFactory.getLog(BasicTransaction.class);

    private Object owner;
    private DataSource dataSource;
    private Connection connection;
    private int isolation;
    private Savepoint savepoint;


    public BasicTransaction(Object owner, DataSource dataSource, boolean serializable) {
        this.owner = owner;
        this.dataSource = Validators.notNull(dataSource, "dataSource");
        this.isolation = serializable ? Connection.TRANSACTION_SERIALIZABLE :
                Connection.TRANSACTION_READ_COMMITTED;
        this.connection = null;
        this.savepoint = null;

        TransactionRecorder.add(this);
    }


    @Override
    public final Connection getConnection() {
        // Reads the field outside the lock and again inside it, so concurrent first calls open
        // only one connection and later calls skip the lock.
        Connection conn = connection;
        if (conn == null) {
            synchronized (this) {
                conn = connection;
                if (conn == null) {
                    try {
                        conn = dataSource.getConnection();
                        // Statements build up until commit or rollback. If setup fails, the
                        // half-configured connection is closed and the SQLException is wrapped in
                        // DbException.
                        conn.setAutoCommit(false);
                        conn.setTransactionIsolation(isolation);
                    } catch (SQLException ex) {
                        MiscUtils.closeQuietly(conn);
                        throw new DbException(ex);
                    }
                    // Assigned only after setup succeeds, so a failed open leaves connection null
                    // and the next call tries again.
                    connection = conn;
                }
            }
        }

        return conn;
    }


    @Override
    public void close() {
        // Work that was never committed is rolled back before the connection is closed. A failed
        // rollback still closes the connection and removes the record before it is reported.
        if (connection != null) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                MiscUtils.closeQuietly(connection);
                connection = null;
                TransactionRecorder.remove(this);
                throw new DbException(ex);
            }
        }

        if (connection != null) {
            MiscUtils.closeQuietly(connection);
            connection = null;
        }

        TransactionRecorder.remove(this);
    }

    @Override
    public void commit() {
        if (connection != null) {
            try {
                // Clearing the savepoint before the commit makes a later rollback go back to this
                // commit rather than to the old savepoint.
                savepoint = null;
                connection.commit();
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
            if (log.isDebugEnabled()) {
                log.debug("commit transaction");
            }
        }
    }

    @Override
    public void savepoint() {
        if (connection != null) {
            try {
                savepoint = connection.setSavepoint();
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
            if (log.isDebugEnabled()) {
                log.debug("create savepoint");
            }
        }
    }

    @Override
    public void rollback() {
        if (connection != null) {
            try {
                // With a savepoint set, only the work after it is undone, and the savepoint stays
                // set for later rollbacks.
                if (savepoint != null) {
                    connection.rollback(savepoint);
                } else {
                    connection.rollback();
                }
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
            if (log.isDebugEnabled()) {
                log.debug("rollback transaction");
            }
        }
    }


    @Override
    public Object owner() {
        return owner;
    }
}
