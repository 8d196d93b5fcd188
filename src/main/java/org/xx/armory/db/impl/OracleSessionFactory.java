/*
 * Creates OracleSession instances for BasicSessionFactory.newSession to register. fork builds a
 * new OracleSessionFactory that receives only this factory's data source, after forkTo rejects a
 * null target.
 */
package org.xx.armory.db.impl;

import org.xx.armory.commons.NotThreadSafe;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;

/** Basic implementation for Oracle database.
 */
@NotThreadSafe
public class OracleSessionFactory extends BasicSessionFactory {
    @Override
    protected Session newSession2() {
        return new OracleSession(this);
    }


    @Override
    protected void forkTo(SessionFactory other) {
        Validators.notNull(other, "other");

        super.forkTo(other);
    }


    @Override
    public SessionFactory fork() {
        OracleSessionFactory other = new OracleSessionFactory();
        forkTo(other);
        return other;
    }
}
