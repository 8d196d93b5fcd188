/*
 * Database-access exception whose three constructors hand a message, a cause, or both straight to
 * ArmoryGenericException.
 */
package org.xx.armory.db;

import org.xx.armory.commons.ArmoryGenericException;

/**
 * 数据库访问时出现的异常，不需要捕获。
 *
 */
public class DbException extends ArmoryGenericException
{
	private static final long serialVersionUID = 1L;

	public DbException(String message)
	{
		super(message);
	}

	public DbException(Throwable cause)
	{
		super(cause);
	}

	public DbException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
