package org.xx.armory.db.impl;

import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.NotThreadSafe;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.ParameterBuilder;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.Transaction;

/** Basic implemetation of the {@link SessionFactory} interface.
 *
 * <p><b>WARNING:</b> The basic session factory is <b>not</b> thread safe,
 * the <em>programmer</em> should ensure the safety of factory and session
 * by himself.
 */
@NotThreadSafe
public abstract class BasicSessionFactory implements SessionFactory {
    private final Log log = LogFactory.getLog(BasicSessionFactory.class);

    private DataSource dataSource;
    private Transaction scopedTransaction;
    /**
     * Holds every session made by newSession until remove is called. close closes them all.
     */
    private Set<Session> sessions = new HashSet<>();
    private boolean shouldUseScopedTransaction = false;
    private boolean usingGMT = true;

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        Validators.notNull(dataSource, "dataSource");
        this.dataSource = dataSource;
    }

    /**
     * Final, so every session is registered whatever newSession2 returns.
     */
    @Override
    public final Session newSession() {
        Session session = newSession2();
        sessions.add(session);
        return session;
    }

    @Override
    public ParameterBuilder newParameter(String name) {
        return new BasicParameterBuilder(Validators.notBlank(name, "name").trim(), ParameterType.STRING, null);
    }

    /**
     * Turns on scoped mode even when a scoped transaction already exists. A second call reuses
     * that transaction and ignores serializable.
     */
    @Override
    public void beginTransaction(boolean serializable) {
        shouldUseScopedTransaction = true;
        if (scopedTransaction == null) {
            scopedTransaction = new BasicTransaction(this, getDataSource(), serializable);
            if (log.isDebugEnabled()) {
                log.debug("begin scoped transaction");
            }
        }
    }


    @Override
    public void commitTransaction() {
        // Only a transaction owned by this factory is committed here. One installed with
        // setScopedTransaction by another owner is left to that owner.
        if (scopedTransaction != null && scopedTransaction.owner() == this) {
            scopedTransaction.commit();
        }
    }

    @Override
    public void endTransaction() {
        // The flag is always cleared, so sessions go back to their own transactions even if a
        // foreign scoped transaction stays set.
        shouldUseScopedTransaction = false;
        if (scopedTransaction != null && scopedTransaction.owner() == this) {
            scopedTransaction.close();
            scopedTransaction = null;
            if (log.isDebugEnabled()) {
                log.debug("end scoped transaction");
            }
        }
    }

    /**
     * Returns the currently used scoped transaction, or {@code null} if not set it.
     *
     * @return Currently using scoped transaction.
     */
    public Transaction getScopedTransaction() {
        return scopedTransaction;
    }

    /**
     * Set scoped transaction.
     *
     * @param transaction Transaction for scopped.
     */
    public void setScopedTransaction(Transaction transaction) {
        this.scopedTransaction = transaction;
    }


    /**
     * In scoped mode this returns the shared transaction, or throws if none is set. Otherwise each
     * call creates a new read-committed transaction owned by the session.
     */
    Transaction findTransaction(BasicSession session) {
        if (shouldUseScopedTransaction) {
            if (scopedTransaction != null) {
                return scopedTransaction;
            } else {
                throw new IllegalStateException("scoped transaction not exists");
            }
        } else {
            return new BasicTransaction(session, getDataSource(), false);
        }
    }


    boolean isUsingGMT() {
        return this.usingGMT;
    }


    protected abstract Session newSession2();


    @Override
    public void close() {
        // Iterates over a copy, since closing a session may call remove and change the set during
        // iteration.
        Set<Session> sessionsCopy = new HashSet<>(sessions.size());
        sessionsCopy.addAll(sessions);
        for (Session session : sessionsCopy) {
            MiscUtils.closeQuietly(session);
        }

        // The scoped transaction is ended only after all sessions are closed.
        if (shouldUseScopedTransaction) {
            endTransaction();
        }
    }

    /**
     * Remove a session from the session registry.
     *
     * @param session Session to be revoked
     */
    public void remove(Session session) {
        sessions.remove(session);
    }


    /**
     * Copy the data source to a forked session factory.
     *
     * @param other Forked session factory
     */
    protected void forkTo(SessionFactory other) {
        // Only the data source is carried over. Sessions, the scoped transaction and the flags are
        // not.
        other.setDataSource(dataSource);
    }
}
