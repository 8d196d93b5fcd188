/*
 * Wraps one pooled JDBC connection so that closing it hands it back to its owning BasicDataSource
 * instead of ending the physical link. Almost every Connection call is passed straight to the
 * underlying connection. Auto-commit is turned off at construction, and the proxy never lets it be
 * turned back on. The proxy also records its creation time, which the pool checks through
 * isTimeout to retire old connections. Its id and connection define equality and ordering, which
 * the pool's sorted active set depends on. The closed flag is set by close and cleared by the pool
 * when the proxy is handed out again.
 */
package org.xx.armory.db.impl;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.xx.armory.commons.Validators;

/**
 * JDBC连接池的连接对象封装类。
 */
final class BasicConnectionProxy implements Connection, AutoCloseable, Comparable<BasicConnectionProxy> {
    /**
     * 表示当前连接对象的唯一标识。
     */
    private String id;

    /**
     * 该连接对象被创建的时间点。
     */
    private Date datePoint;

    /**
     * 底层JDBC连接对象。
     */
    private Connection connection;

    /**
     * 该连接所属的JDBC连接池。
     */
    private BasicDataSource owner;

    /**
     * 标识该连接对象是否已经被关闭的标志。
     */
    volatile boolean closed;

    /**
     * Constructor.
     *
     * @param id run-time identifier.
     * @param connection JDBC-connection instance.
     * @param owner the JDBC pool data source.
     */
    BasicConnectionProxy(final String id, final Connection connection,
                         final BasicDataSource owner) {
        // Both references must be present before anything touches them; the pool relies on a
        // non-null owner in close and a non-null connection in nearly every delegating method.
        Validators.notNull(connection, "connection");
        Validators.notNull(owner, "owner");
        try {
            // Gives the driver one second to confirm the link is alive; a dead or failing
            // connection turns into an IllegalStateException, so no proxy is ever built around it.
            Validators.satisfy(connection.isValid(1), "connection.isValid(1)");
        } catch (SQLException ex) {
            throw new IllegalStateException("connection is not valid", ex);
        }
        try {
            // Auto-commit is disabled on the real connection here because getAutoCommit below
            // always answers false and setAutoCommit only accepts false; callers must commit or
            // roll back themselves.
            connection.setAutoCommit(false);
        } catch (SQLException ex) {
            throw new IllegalStateException("cannot disable auto commit", ex);
        }

        // The id is normalised, so " #3 " becomes "#3"; equals, hashCode and compareTo all use
        // this normalised form.
        this.id = Validators.notBlank(id, "id").trim().toLowerCase();
        this.connection = connection;
        this.owner = owner;
        // The creation instant is the reference point for isTimeout and getLifeSeconds; it is not
        // reset when the proxy is reused.
        this.datePoint = new Date();
        this.closed = false;
    }

    @Override
    public final <T> T unwrap(final Class<T> iface) throws SQLException {
        // Class.cast throws ClassCastException rather than SQLException when the underlying
        // connection is not of the requested type.
        return iface.cast(connection);
    }

    @Override
    public final boolean isWrapperFor(final Class<?> iface) throws SQLException {
        Validators.notNull(iface, "iface");
        // The answer comes from the underlying connection's runtime class, not from the proxy
        // itself.
        return connection != null && iface.isAssignableFrom(connection.getClass());
    }

    @Override
    public final Statement createStatement() throws SQLException {
        return connection.createStatement();
    }

    @Override
    public final PreparedStatement prepareStatement(final String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    @Override
    public final CallableStatement prepareCall(final String sql) throws SQLException {
        return connection.prepareCall(sql);
    }

    @Override
    public final String nativeSQL(final String sql) throws SQLException {
        return connection.nativeSQL(sql);
    }

    /**
     * 获取底层的JDBC连接对象。
     *
     * @return 底层的JDBC连接对象。
     */
    final Connection getUnderlying() {
        // Lets the pool close the physical connection directly, bypassing the proxy's close, which
        // would only route back into the pool.
        return this.connection;
    }

    /**
     * 检查该连接对象从创建的时间点开始是否已经超过指定的秒数。
     *
     * @param seconds 判断的秒数。
     * @return true如果该连接构建超过指定的秒数；false表示还没有。
     */
    final boolean isTimeout(final int seconds) {
        // The limit must be at least 10 seconds; smaller values are refused by the validator
        // before any time is measured.
        Validators.greaterThanOrEqual(seconds, "seconds", 10);
        final Date now = new Date();
        // The comparison is strict and in milliseconds; with seconds = 600, an age of exactly
        // 600000 ms is not yet a timeout, while 600001 ms is.
        return now.getTime() - this.datePoint.getTime() > seconds * 1000;
    }

    /**
     * 获取该连接对象已经被创建的持续秒数。
     *
     * @return 该连接对象已经被创建的持续秒数。
     */
    final long getLifeSeconds() {
        final Date now = new Date();
        // Integer division truncates, so an age of 2500 ms reports 2 seconds.
        return (now.getTime() - this.datePoint.getTime()) / 1000;
    }

    @Override
    public final int hashCode() {
        // For example, with an id hash of 2 and a connection hash of 5, this gives 31 + 2*31 = 93,
        // then 93*31 + 5 = 2888.
        int ret = 31;
        if (this.id != null) {
            ret += this.id.hashCode() * 31;
        }
        if (this.connection != null) {
            ret = ret * 31 + this.connection.hashCode();
        }

        return ret;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (!(obj instanceof BasicConnectionProxy)) {
            return false;
        }
        final BasicConnectionProxy other = (BasicConnectionProxy) obj;
        // Two proxies are equal only when both the id and the underlying connection match,
        // mirroring the fields used in hashCode.
        return Objects.equals(other.id, this.id) &&
            Objects.equals(other.connection, this.connection);
    }

    @Override
    public final String toString() {
        // Produces something like "#3 <connection text> (date time zone)", which the pool writes
        // into its debug log.
        return this.id + " " + this.connection + " (" +
            DateFormatUtils.format(this.datePoint, "yyyy-MM-dd HH:mm:ss Z") + ")";
    }

    @Override
    public int compareTo(final BasicConnectionProxy other) {
        // A null argument sorts before any proxy.
        if (other == null) {
            return 1;
        }

        // Proxies without an id sort before those with one.
        if (this.id == null && other.id == null) {
            return 0;
        } else if (this.id == null) {
            return -1;
        } else if (other.id == null) {
            return 1;
        }

        // Ids are compared as text, so "#10" sorts before "#2".
        final int ret = this.id.compareTo(other.id);
        if (ret != 0) {
            return ret;
        }

        // Falls back to the connection's hash when ids tie; the pool's sorted active set treats a
        // result of 0 as the same element.
        return Integer.compare(this.connection.hashCode(), other.connection.hashCode());
    }

    /**
     * 检查一段SQL语句是否能够在该连接上正常运行。
     *
     * @param sql SQL语句。
     * @return true表示测试通过；false表示测试失败。
     */
    public boolean test(String sql) {
        // A null or blank statement counts as a pass without touching the connection; the pool's
        // default test SQL is empty, so by default every connection passes.
        sql = sql == null ? "" : sql.trim();
        if (!sql.isEmpty()) {
            Statement stmt = null;
            try {
                stmt = this.connection.createStatement();
                // Any SQLException while creating or running the statement reports the connection
                // as unusable instead of propagating.
                stmt.execute(sql);
                return true;
            } catch (SQLException ex) {
                return false;
            } finally {
                // The statement is closed whether the test passed or failed; an error while
                // closing is only printed and does not change the result.
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return true;
    }

    @Override
    public final void abort(final Executor executor) throws SQLException {
        this.connection.abort(executor);
    }

    @Override
    public final void clearWarnings() throws SQLException {
        this.connection.clearWarnings();
    }

    @Override
    public final void close() throws SQLException {
        // A second close does nothing, so the proxy is handed to the pool at most once per loan.
        if (this.closed) return;
        // The flag is set before the pool is called so that isClosed already reports true while
        // the pool decides whether to keep or close the connection.
        this.closed = true;
        // The pool removes the proxy from its active set, then either closes the physical
        // connection (when expired or failing its test) or queues the proxy as free.
        this.owner.closeConnection(this);
    }

    @Override
    public final void commit() throws SQLException {
        this.connection.commit();
    }

    @Override
    public final Array createArrayOf(final String typeName, final Object[] elements)
        throws SQLException {
        return this.connection.createArrayOf(typeName, elements);
    }

    @Override
    public final Blob createBlob() throws SQLException {
        return this.connection.createBlob();
    }

    @Override
    public final Clob createClob() throws SQLException {
        return this.connection.createClob();
    }

    @Override
    public final NClob createNClob() throws SQLException {
        return this.connection.createNClob();
    }

    @Override
    public final SQLXML createSQLXML() throws SQLException {
        return this.connection.createSQLXML();
    }

    @Override
    public final Statement createStatement(final int resultSetType, final int resultSetConcurrency)
        throws SQLException {
        return this.connection.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public final Statement createStatement(final int resultSetType, final int resultSetConcurrency,
                                           final int resultSetHoldability) throws SQLException {
        return this.connection
            .createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public final Struct createStruct(final String typeName, final Object[] attributes)
        throws SQLException {
        return this.connection.createStruct(typeName, attributes);
    }

    @Override
    public final boolean getAutoCommit() throws SQLException {
        // Always false, because the constructor disabled auto-commit on the underlying connection
        // and setAutoCommit refuses to enable it.
        return false;
    }

    @Override
    public final String getCatalog() throws SQLException {
        return this.connection.getCatalog();
    }

    @Override
    public final Properties getClientInfo() throws SQLException {
        return this.connection.getClientInfo();
    }

    @Override
    public final String getClientInfo(final String name) throws SQLException {
        return this.connection.getClientInfo(name);
    }

    @Override
    public final int getHoldability() throws SQLException {
        return this.connection.getHoldability();
    }

    @Override
    public final DatabaseMetaData getMetaData() throws SQLException {
        return this.connection.getMetaData();
    }

    @Override
    public final int getNetworkTimeout() throws SQLException {
        return this.connection.getNetworkTimeout();
    }

    @Override
    public final String getSchema() throws SQLException {
        return this.connection.getSchema();
    }

    @Override
    public final int getTransactionIsolation() throws SQLException {
        return this.connection.getTransactionIsolation();
    }

    @Override
    public final Map<String, Class<?>> getTypeMap() throws SQLException {
        return this.connection.getTypeMap();
    }

    @Override
    public final SQLWarning getWarnings() throws SQLException {
        return this.connection.getWarnings();
    }

    @Override
    public final boolean isClosed() throws SQLException {
        // Reports the proxy's own loan state, not whether the physical connection is closed.
        return this.closed;
    }

    @Override
    public final boolean isReadOnly() throws SQLException {
        return this.connection.isReadOnly();
    }

    @Override
    public final boolean isValid(final int timeout) throws SQLException {
        return this.connection.isValid(timeout);
    }

    @Override
    public final CallableStatement prepareCall(final String sql, final int resultSetType,
                                               final int resultSetConcurrency) throws SQLException {
        return this.connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public final CallableStatement prepareCall(final String sql, final int resultSetType,
                                               final int resultSetConcurrency,
                                               final int resultSetHoldability)
        throws SQLException {
        return this.connection
            .prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public final PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys)
        throws SQLException {
        return this.connection.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public final PreparedStatement prepareStatement(final String sql, final int[] columnIndexes)
        throws SQLException {
        return this.connection.prepareStatement(sql, columnIndexes);
    }

    @Override
    public final PreparedStatement prepareStatement(final String sql, final String[] columnNames)
        throws SQLException {
        return this.connection.prepareStatement(sql, columnNames);
    }

    @Override
    public final PreparedStatement prepareStatement(final String sql, final int resultSetType,
                                                    final int resultSetConcurrency)
        throws SQLException {
        return this.connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public final PreparedStatement prepareStatement(final String sql, final int resultSetType,
                                                    final int resultSetConcurrency,
                                                    final int resultSetHoldability)
        throws SQLException {
        return this.connection
            .prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public final void releaseSavepoint(final Savepoint savepoint) throws SQLException {
        this.connection.releaseSavepoint(savepoint);
    }

    @Override
    public final void rollback() throws SQLException {
        this.connection.rollback();
    }

    @Override
    public final void rollback(final Savepoint savepoint) throws SQLException {
        this.connection.rollback(savepoint);
    }

    @Override
    public final void setAutoCommit(final boolean autocommit) throws SQLException {
        // Passing false is accepted and does nothing, because auto-commit is already off on the
        // underlying connection.
        if (autocommit) {
            throw new UnsupportedOperationException("cannot set autocommit to true");
        }
    }

    @Override
    public final void setCatalog(final String catalog) throws SQLException {
        this.connection.setCatalog(catalog);
    }

    @Override
    public final void setClientInfo(final Properties properties) throws SQLClientInfoException {
        this.connection.setClientInfo(properties);
    }

    @Override
    public final void setClientInfo(final String name, final String value)
        throws SQLClientInfoException {
        this.connection.setClientInfo(name, value);
    }

    @Override
    public final void setHoldability(final int holdability) throws SQLException {
        this.connection.setHoldability(holdability);
    }

    @Override
    public final void setNetworkTimeout(final Executor executor, final int milliseconds)
        throws SQLException {
        this.connection.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public final void setReadOnly(final boolean readOnly) throws SQLException {
        this.connection.setReadOnly(readOnly);
    }

    @Override
    public final Savepoint setSavepoint() throws SQLException {
        return this.connection.setSavepoint();
    }

    @Override
    public final Savepoint setSavepoint(final String name) throws SQLException {
        return this.connection.setSavepoint(name);
    }

    @Override
    public final void setSchema(final String schema) throws SQLException {
        this.connection.setSchema(schema);
    }

    @Override
    public final void setTransactionIsolation(final int level) throws SQLException {
        this.connection.setTransactionIsolation(level);
    }

    @Override
    public final void setTypeMap(final Map<String, Class<?>> map) throws SQLException {
        this.connection.setTypeMap(map);
    }
}
