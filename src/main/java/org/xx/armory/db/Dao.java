/*
 * Declares get and set access to the SessionFactory an implementation uses.
 */
package org.xx.armory.db;

/**
 * Data Access Object。
 *
 */
public interface Dao
{
	SessionFactory getSessionFactory();

	void setSessionFactory(SessionFactory sessionFactory);
}
