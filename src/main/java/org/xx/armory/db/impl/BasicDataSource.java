/*
 * Implements a connection pool as a DataSource. Idle proxies wait in a free queue, and proxies on
 * loan sit in a sorted active set, with atomic counters tracking the size of each. getConnection
 * takes a free proxy or opens a new one, up to the pool size limit on active connections. When a
 * proxy is closed, it comes back through closeConnection, which closes it if it is too old or
 * fails the test SQL and otherwise queues it again. monitor checks one free proxy per call and
 * adds at most one new one. shutdown closes every physical connection. The driver class is loaded
 * once, on the first physical connection.
 */
package org.xx.armory.db.impl;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;

/**
 * 数据源。
 */
@SuppressWarnings("unused")
public final class BasicDataSource implements DataSource {

    /**
     * Debug and warning messages about pool activity go to this commons-logging log, not to the
     * DataSource log writer.
     */
    private Log log = LogFactory.getLog(BasicDataSource.class);

    /**
     * Used both as the target number of free connections in monitor and as the cap on active
     * connections in getConnection.
     */
    private static final int DEFAULT_MAX_POOL_SIZE = 5;

    /**
     * 连接对象缺省的最大存活时间（秒）。
     */
    private static final int DEFAULT_MAX_ACTIVE_SECONDS = 10 * 60;

    /**
     * 加载数据库驱动类的同步对象。
     */
    private Object driverLock = new Object();

    /**
     * 数据库驱动类对象。
     */
    private volatile Class<?> driver;

    /**
     * Set through the setters or load; createConnection reads these when opening physical
     * connections.
     */
    private String driverClassName = null;

    private String username = null;

    private String password = null;

    private String url = null;

    /**
     * 最大连接池容纳的空闲连接数量。
     */
    private int maxPoolSize = DEFAULT_MAX_POOL_SIZE;

    /**
     * 连接池中连接对象最大存活时间（秒）。
     */
    private int maxActiveSeconds;

    /**
     * 连接池中空闲状态的连接对象。
     */
    private Queue<BasicConnectionProxy> freePool =
        new ConcurrentLinkedQueue<>();

    /**
     * 连接池中已经（或者正在）分配的连接对象。
     */    
    private Set<BasicConnectionProxy> activePool =
        new ConcurrentSkipListSet<>();

    /**
     * JDBC连接对象总个数。
     */
    private AtomicLong connectionCount;

    /**
     * 连接池中空闲状态的连接对象个数。
     */
    private AtomicLong freePoolSize;

    /**
     * 连接池中分配的连接对象个数。
     */
    private AtomicLong activePoolSize;

    /**
     * 用于测试连接性的SQL语句。
     */    
    private String testSql;

    /**
     * Constructor.
     */
    public BasicDataSource() {
        // Counters start at zero and test SQL is empty, so every connection passes its test until
        // setTestSql is called.
        this.maxActiveSeconds = DEFAULT_MAX_ACTIVE_SECONDS;
        this.connectionCount = new AtomicLong(0);
        this.freePoolSize = new AtomicLong(0);
        this.activePoolSize = new AtomicLong(0);
        this.testSql = "";
        this.driver = null;
    }

    /**
     * 根据配置创建新的数据源对象。
     *
     * @param properties 数据库配置。
     * @return 设置好的数据源对象。
     */
    public static DataSource load(final Properties properties) {
        // Keys are "dirver-class", "url", "user" and "password"; a missing key falls back to an
        // empty string, which the notBlank check in each setter refuses.
        BasicDataSource ret = new BasicDataSource();
        ret.setDriverClassName(properties.getProperty("dirver-class", ""));
        ret.setUrl(properties.getProperty("url", ""));
        ret.setUsername(properties.getProperty("user", ""));
        ret.setPassword(properties.getProperty("password", ""));
        return ret;
    }

    /**
     * 获取JDBC Driver Class Name。
     *
     * @return 已经设定的JDBC Driver Class Name。
     */
    public String getDriverClassName() {
        return driverClassName;
    }

    /**
     * 设置JDBC Driver Class Name。
     *
     * @param driverClassName JDBC Driver Class Name。
     */
    public void setDriverClassName(final String driverClassName) {
        // Trimmed before storing; initDriver loads the class under this name on the first physical
        // connection.
        this.driverClassName =
            Validators.notBlank(driverClassName, "driverClassName").trim();
    }

    /**
     * 缺省用户名。
     *
     * @return 已经设定的用户名。
     */
    public String getUsername() {
        return username;
    }

    /**
     * 设置缺省用户名。
     *
     * @param username 缺省用户名。
     */
    public void setUsername(final String username) {
        // The user name is trimmed, but the password and url setters store their values exactly as
        // given.
        this.username = Validators.notBlank(username, "username").trim();
    }

    /**
     * 缺省密码。
     *
     * @return 已经设定的密码。
     */
    public String getPassword() {
        return password;
    }

    /**
     * 设置缺省密码。
     *
     * @param password 缺省密码。
     */
    public void setPassword(final String password) {
        this.password = Validators.notBlank(password, "password");
    }

    /**
     * 连接数据库的URL。
     *
     * @return URL。
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置连接数据库的URL。
     *
     * @param url URL。
     */
    public void setUrl(final String url) {
        this.url = Validators.notBlank(url, "url");
    }

    /**
     * 最大连接池容纳的空闲连接数量。
     * 
     * @return 已经设定的最大连接池容纳的空闲连接数量。
     */
    public final int getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * 最大连接池容纳的空闲连接数量。
     * 
     * @param maxPoolSize 将要被设定为的新的最大连接池容纳的空闲连接数量。
     */
    public final void setMaxPoolSize(final int maxPoolSize) {
        Validators.greaterThanOrEqual(maxPoolSize, "maxPoolSize", 0);
        // Zero falls back to the default of 5, and negative values are refused.
        this.maxPoolSize =
            maxPoolSize > 0 ? maxPoolSize : DEFAULT_MAX_POOL_SIZE;
    }

    /**
     * 连接池中连接对象最大存活时间（秒）。
     * 
     * @return 已经设定的连接对象最大存活时间（秒）。
     */
    public final int getMaxActiveSeconds() {
        return maxActiveSeconds;
    }

    /**
     * 连接池中连接对象最大存活时间（秒）。
     * 
     * @param maxActiveSeconds 将要被设定为的新的连接对象最大存活时间（秒）。
     */
    public final void setMaxActiveSeconds(final int maxActiveSeconds) {
        Validators.greaterThanOrEqual(maxActiveSeconds, "maxActiveSeconds", 0);
        
        // Zero falls back to 600 seconds; negative values are refused.
        this.maxActiveSeconds = maxActiveSeconds > 0 ? maxActiveSeconds : 
              DEFAULT_MAX_ACTIVE_SECONDS;
    }

    /**
     * 用于测试连接对象检查连接性的SQL语句。
     * 
     * @return 已经设定的用于测试连接有效性的SQL语句。
     */
    public final String getTestSql() {
        return testSql;
    }

    /**
     * 用于测试连接对象检查连接性的SQL语句。
     * 
     * @param sql 将被设定为的新的用于测试连接有效性的SQL语句。
     */
    public final void setTestSql(String sql) {
        // Blank text is refused here, so once set, the test cannot be switched back to the empty
        // always-pass statement.
        this.testSql = Validators.notBlank(sql, "sql");
    }

    private PrintWriter logWriter;

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return logWriter;
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        throw new UnsupportedOperationException("not supported by BasicDataSource");
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setLogWriter(final PrintWriter logWriter) throws SQLException {
        this.logWriter = logWriter;
    }

    @Override
    public void setLoginTimeout(final int timeout) throws SQLException {
        throw new UnsupportedOperationException("not supported by BasicDataSource");
    }

    @Override
    public boolean isWrapperFor(final Class<?> clazz) throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(final Class<T> clazz) throws SQLException {
        throw new SQLException(BasicDataSource.class.getCanonicalName() + " is not a wrapper.");
    }

    /**
     * 监控JDBC连接池的状态，并调整连接池的信息。
     */
    public final void monitor() {
        // 从池里获取一个连接，检查是否能工作，如果不能，就只好关闭。
        BasicConnectionProxy proxy = null;
        // Thread.interrupted clears the interrupt flag, so a later check in the same call only
        // sees a fresh interrupt.
        if (Thread.interrupted()) {
            return;
        }

        // Only one free proxy is examined per call; checkFreeConnectionProxy either closes it or
        // puts it back at the tail and increments the count again.
        proxy = freePool.poll();
        if (proxy != null) {
            freePoolSize.decrementAndGet();
            try {
                checkFreeConnectionProxy(proxy);
            } catch (SQLException ex) {
                // 关闭连接失败时忽略异常。
            }

        }

        if (Thread.interrupted()) {
            return;
        }

        // 检查是否需要更多的池连接？
        if ((int) freePoolSize.get() < getMaxPoolSize()) {
            // The threshold is the configured getMaxPoolSize(), and each call adds at most one
            // connection.
            log.debug("more connection proxy should be prepared");
            try {
                proxy = createConnectionProxy();
            } catch (SQLException ex) {
                log.warn("cannot create connection proxy", ex);
                return;
            }

            // The counter rises only when the queue accepts the proxy, keeping freePoolSize in
            // step with the queue.
            if (freePool.offer(proxy)) {
                freePoolSize.incrementAndGet();
                log.debug(proxy + " added to free pool");
            }
        }
    }

    /**
     * 等待一定的毫秒数。
     *
     * @param millseconds 指定的毫秒数。
     */
    private static void wait(final int millseconds) {
        try {
            // An interrupt during the sleep is swallowed, so the caller's retry loop keeps going.
            Thread.sleep(millseconds);
        } catch (InterruptedException ex) {
            // nothing to do.
        }
    }

    /**
     * 创建新的连接对象。
     *
     * @return 新创建的连接对象。
     */
    private final BasicConnectionProxy createConnectionProxy()
        throws SQLException {
        // Ids are sequential strings, so the third connection created becomes "#3"; the counter
        // counts every creation, including ones whose connection later fails.
        final String id = "#" + String.valueOf((int) connectionCount.incrementAndGet());
        // Null credentials make createConnection use the configured user name and password.
        final Connection connection = createConnection(null, null);
        final BasicConnectionProxy proxy =
            new BasicConnectionProxy(id, connection, this);
        log.debug(proxy + " created");
        return proxy;
    }

    /**
     * 检查一个JDBC连接封装类对象。如果已经时间超时，直接关闭；
     * 执行SQL检查失败，直接关闭；否则加入到连接池备用。
     *
     * @param proxy JDBC连接封装类对象。
     */
    private void checkFreeConnectionProxy(final BasicConnectionProxy proxy)
        throws SQLException {
        Validators.notNull(proxy, "proxy");
        // Age is checked before the test SQL, so an expired connection is closed without running a
        // statement on it.
        if (proxy.isTimeout(getMaxActiveSeconds())) {
            Connection uconn = proxy.getUnderlying();
            // The physical connection is closed directly; closing the proxy would only route back
            // into this pool.
            uconn.close();
            log.debug(
                proxy + " closed after " + proxy.getLifeSeconds() + " seconds");
        } else if (!proxy.test(getTestSql())) {
            Connection uconn = proxy.getUnderlying();
            uconn.close();
            log.debug(proxy + " closed since not work");
        } else {
            // Only a connection that is young enough and passes its test goes back on the free
            // queue.
            if (freePool.offer(proxy)) {
                freePoolSize.incrementAndGet();
            }
        }
    }

    /**
     * 设置连接在创建失败时要重试的次数。
     */
    static final int MAX_CONNECTION_RETRY_TIME = 5;
    
    @Override
    public Connection getConnection() throws SQLException {
        BasicConnectionProxy proxy = null;
        int retryTime = 0;
        Throwable lastError = null;
        do {
            // The check runs before each attempt, so six failed attempts (retryTime reaching 6)
            // pass before this throws, with the last cause attached.
            if (retryTime > MAX_CONNECTION_RETRY_TIME) {
                throw new SQLException("cannot create connection after " +
                    retryTime + " times", lastError);
            }
            proxy = freePool.poll();
            if (proxy == null) {
                log.debug("no free proxy, should create a new one for thread[" +
                    Thread.currentThread().getId() + "]");
                // The active count is capped at the pool size; when it is reached, the caller
                // waits 100 ms and the wait counts as one retry, so a full pool fails after about
                // 600 ms.
                if ((int)activePoolSize.get() >= getMaxPoolSize()) {
                    ++retryTime;
                    lastError = new IllegalStateException(String
                        .format("too many connections (%d/%d)",
                            activePoolSize.get(), getMaxPoolSize()));                    
                    wait(100);
                    continue;
                }
                try {
                    proxy = createConnectionProxy();
                    if (proxy != null) {
                        break;
                    }
                } catch (SQLException ex) {
                    proxy = null;
                    ++retryTime;
                    lastError = ex;
                    wait(100);        
                }
            } else {
                freePoolSize.decrementAndGet();
                // A reused proxy has closed set from its last loan; clearing it lets its next
                // close return it to the pool again.
                proxy.closed = false;
            }
        } while (proxy == null);
        
        // The active count rises only when the set accepts the proxy, matching the decrement in
        // closeConnection.
        if (activePool.add(proxy)) {
            if (log.isDebugEnabled()) {
                log.debug("new proxy added to active pool at thread[" + 
                    Thread.currentThread().getId() + "]");
            }
            activePoolSize.incrementAndGet();
        }
        
        return proxy;
    }

    /**
     * 判断一个连接是否应该关闭，还是应该放入连接池。
     *
     * @param proxy 封装的数据库连接对象。
     * @throws SQLException 如果关闭过程中发生异常。
     */
    void closeConnection(final BasicConnectionProxy proxy)
        throws SQLException {
        Validators.notNull(proxy, "proxy");
        // The count drops only when the proxy was actually in the active set, so a proxy not found
        // there does not lower it.
        if (activePool.remove(proxy)) {
            activePoolSize.decrementAndGet();
        }
        checkFreeConnectionProxy(proxy);
    }

    /**
     * 创建底层JDBC连接对象。
     *
     * @return 底层JDBC连接对象。
     * @throws SQLException 如果在创建过程中发生异常。
     */
    private Connection createConnection(final String username,
                                        final String password)
        throws SQLException {
        String un = username, pwd = password;
        // Blank arguments fall back to the configured credentials.
        if (StringUtils.isBlank(username)) {
            un = this.username;
        }
        if (StringUtils.isBlank(password)) {
            pwd = this.password;
        }


        try {
            // The driver class must be loaded before DriverManager can find it; a missing class is
            // wrapped in DbException.
            initDriver();
        } catch (ClassNotFoundException ex) {
            throw new DbException("cannot initialize database driver class", ex);
        }
        
        return DriverManager.getConnection(getUrl(), un, pwd);
    }

    @Override
    public Connection getConnection(final String username,
                                    final String password)
        throws SQLException {
        // Opens a raw connection outside the pool, without loading the driver class, wrapping it
        // in a proxy or counting it.
        return DriverManager.getConnection(getUrl(), username, password);
    }

    public void shutdown() throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("close all connections\n");
        sb.append("--- active connections ---\n");
        int c = 0;
        // Active proxies are closed at the physical level, so borrowers still holding them find
        // the underlying connection closed.
        for (BasicConnectionProxy proxy : activePool) {
            sb.append(proxy + "\n");
            proxy.getUnderlying().close();
            ++c;
        }
        activePool.clear();
        sb.append(c + " active connections closed in total\n");

        sb.append("--- free connections ---\n");
        c = 0;
        for (BasicConnectionProxy proxy : freePool) {
            sb.append(proxy + "\n");
            proxy.getUnderlying().close();
            ++c;
        }
        freePool.clear();
        sb.append(c + " free connections closed in total");
        // One debug entry lists every closed proxy and the totals for both groups.
        log.debug(sb);
    }

    /**
     * 加载数据库驱动类并预生成相应的对象，这个过程只执行一次，其后的调用不会造成影响。
     *
     * @throws ClassNotFoundException 如果在加载时发生异常。
     */
    private void initDriver() throws ClassNotFoundException {
        // Double-checked locking: the volatile field is read once without the lock, then read
        // again under driverLock, so Class.forName runs at most once.
        Class<?> loadedDriver = driver;
        if (loadedDriver == null) {
            synchronized (driverLock) {
                loadedDriver = driver;
                if (loadedDriver == null) {
                    driver = loadedDriver = Class.forName(this.driverClassName);
                }
            }
        }
    }

    @Override
    public String toString() {
        // The password is left out of this text.
        return getDriverClassName() + "{url=" + getUrl() + 
            ",username=" + getUsername() +"}";
    }
}
