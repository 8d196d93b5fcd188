/*
 * Holds the per-DAO state that subclasses work with: the SessionFactory they draw sessions from,
 * paging bounds they set, and the id of the last row written. Subclasses call checkState before
 * using the factory and closeQuietly once a session is finished. The last row id can be read back
 * as a raw object, a long or a string. The fields are mutable, so one instance is not meant to be
 * shared between threads.
 */
package org.xx.armory.db;

import org.xx.armory.commons.NotThreadSafe;
import org.xx.armory.commons.Validators;

/**
 * Data Access Object抽象类，保存SessionFactory、分页参数和最后一行的数据库唯一id。
 *
 */
@NotThreadSafe("AbstractDao需要记录内部的状态，所以不是线程安全的")
public abstract class AbstractDao implements Dao
{
	private SessionFactory sessionFactory;
	private int            startRowIndex;
	private int            maximumRows;
	private Object         lastRowId;

	protected AbstractDao()
	{
	}

	@Override
	public final SessionFactory getSessionFactory()
	{
		return sessionFactory;
	}

	@Override
	public final void setSessionFactory(SessionFactory sessionFactory)
	{
		// Null is rejected here, so once a set succeeds, checkState passes.
		this.sessionFactory = Validators.notNull(sessionFactory, "sessionFactory");
	}

	/**
	 * 设置查询时的起始行数。
	 *
	 * @param startRowIndex 要设置的行数，从0开始。
	 */
	protected final void setStartRowIndexPrivate(int startRowIndex)
	{
		this.startRowIndex = Validators.greaterThanOrEqual(startRowIndex, "startRowIndex", 0);
	}

	/**
	 * 设置查询时的最大行数。
	 *
	 * @param maximumRows 要设置的最大行数。
	 */
	protected final void setMaximumRowsPrivate(int maximumRows)
	{
		this.maximumRows = Validators.greaterThanOrEqual(maximumRows, "maximumRows", 0);
	}

	/**
	 * 获取最后一行的数据库唯一id。
	 *
	 * @return 最后一行的数据库唯一id。
	 * @see #setLastRowId
	 */
	public final Object getLastRowId()
	{
		return lastRowId;
	}

	/**
	 * 设置最后一行的数据库唯一id。
	 *
	 * @param lastRowId 要设置的数据库唯一id。
	 * @see #getLastRowId()
	 */
	protected final void setLastRowId(Object lastRowId)
	{
		this.lastRowId = lastRowId;
	}

	public final long getLastRowLongId()
	{
		// A Number is narrowed with longValue, so 12.9 gives 12. A String such as "42" is parsed
		// to 42. Unparsable text, null or any other type gives 0.
		if (lastRowId instanceof Number) return ((Number) lastRowId).longValue();
		if (lastRowId instanceof String)
		{
			try
			{
				return Long.parseLong((String) lastRowId);
			}
			catch (NumberFormatException ex)
			{
				return 0;
			}
		}
		return 0;
	}

	public final String getLastRowStringId()
	{
		// Null maps to the empty string rather than the text "null".
		return lastRowId == null ? "" : String.valueOf(lastRowId);
	}

	protected final int getStartRowIndex()
	{
		return startRowIndex;
	}

	protected final int getMaximumRows()
	{
		return maximumRows;
	}

	/**
	 * 检查是否已设置SessionFactory。
	 *
	 * @throws IllegalStateException 如果未设置SessionFactory。
	 */
	protected final void checkState()
	{
		if (getSessionFactory() == null)
		{
			throw new IllegalStateException("this.sessionFactory is not set");
		}
	}

	/**
	 * A failure on close is printed and not rethrown, so it cannot replace the result or exception
	 * of the work already done on the session.
	 */
	protected final void closeQuietly(Session session)
	{
		if (session == null) return;
		try
		{
			session.close();
		}
		catch (Exception ex)
		{
			// Swallow.
			ex.printStackTrace();
		}
	}
}
