/*
 * Creates DerbySession instances, which BasicSessionFactory.newSession registers. fork builds a
 * new DerbySessionFactory that gets only this data source, so sessions and any scoped transaction
 * stay with the original.
 */
package org.xx.armory.db.impl;

import org.xx.armory.commons.NotThreadSafe;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;

/** Basic implementation for Apache Derby database (a.k.a. Java DB).
 */
@NotThreadSafe
public class DerbySessionFactory extends BasicSessionFactory {
    @Override
    protected Session newSession2() {
        return new DerbySession(this);
    }


    @Override
    public SessionFactory fork() {
        DerbySessionFactory other = new DerbySessionFactory();
        forkTo(other);
        return other;
    }


    @Override
    protected void forkTo(SessionFactory other) {
        Validators.notNull(other, "other");

        super.forkTo(other);
    }
}
