/*
 * A stateful handle for running statements. Callers add parameters and set paging or fetch
 * settings, then run a query, a single-row query, an update or the stored-procedure form of each.
 * Each result row is turned into a value by the given Mapper. Session extends AutoCloseable, so
 * try-with-resources can release it, and AbstractDao.closeQuietly closes it without rethrowing
 * errors.
 */
package org.xx.armory.db;

import java.util.List;
import java.util.Optional;

import org.xx.armory.commons.NotThreadSafe;

/**
 * 可用于跟数据源进行交互的Session。
 * 所有caller都应该从{@link SessionFactory#newSession()}方法中获取Session实例。
 *
 * @see AutoCloseable
 */
@NotThreadSafe("Session需要记录内部的状态，所以不是线程安全的")
public interface Session extends AutoCloseable
{
	Session addParameter(Parameter param);

	Session clearParameters();

	Session setStartRowIndex(int startRowIndex);

	Session setMaximumRows(int maximumRows);

	Session setFetchSize(int fetchSize);

	Session setAutoKey(String keyName);

	<T> List<T> query(String sql, Mapper<T> mapper);

	<T> Optional<T> querySingle(String sql, Mapper<T> mapper);

	int update(String sql);

	<T> List<T> queryProc(String procedure, Mapper<T> mapper);

	<T> Optional<T> querySingleProc(String procedure, Mapper<T> mapper);

	int updateProc(String procedure);

	void commit();

	<T> T getLastRowId(Class<? extends T> expectedType);
}
