/*
 * Wraps a JDBC Connection with commit, savepoint, rollback and close operations, and reports an
 * owner object.
 */
package org.xx.armory.db;

import java.sql.Connection;

public interface Transaction
{
	Connection getConnection();

	void commit();

	void savepoint();

	void rollback();

	Object owner();

	void close();
}
