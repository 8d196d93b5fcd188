package org.xx.armory.db;

import javax.sql.DataSource;

/**
 * 通用的SQL Session工厂，调用方可以直接使用{@link #newSession()}方法、{@link #newParameter(String)}方法和{@link Session}接口进行
 * 数据访问操作。
 *
 * @see AutoCloseable
 * @see Session
 */
public interface SessionFactory extends AutoCloseable
{
	/**
	 * The factory is AutoCloseable and must be closed after use.
	 */
	DataSource getDataSource();

	void setDataSource(DataSource dataSource);

	/**
	 * Sessions are meant to be obtained only through this method.
	 */
	Session newSession();

	ParameterBuilder newParameter(String name);

	void beginTransaction(boolean readOnly);

	void commitTransaction();

	void endTransaction();

	SessionFactory fork();
}
