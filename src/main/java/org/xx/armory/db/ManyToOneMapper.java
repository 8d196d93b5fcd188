/*
 * Folds consecutive rows that describe the same object into one result. execute builds a candidate
 * with executeOne and compares it with the previous object through isSame. It then either merges
 * the row into the previous object or starts a new object.
 */
package org.xx.armory.db;

/**
 * 将多行数据映射成一个JavaBean的模板方法类。
 * 连续的多行如果对应同一个JavaBean，只返回第一次出现的对象，其余行通过{@link #executeMany}追加到该对象上。
 *
 * @see Mapper
 */
public abstract class ManyToOneMapper<T> implements Mapper<T>
{
	/**
	 * This field is kept across calls, so a reused instance compares the first row of a new query
	 * against the last object of the previous query.
	 */
	private T curT = null;

	@Override
	public final T execute(DbRow row)
	{
		T t = executeOne(row);
		if (t == null) throw new NullPointerException();
		if ((curT != null) && isSame(t, curT))
		{
			executeMany(row, curT);
			// Null tells the caller that the row was merged into an object already returned.
			return null;
		}
		curT = t;
		executeMany(row, curT);
		return curT;
	}

	public abstract T executeOne(DbRow row);

	protected abstract void executeMany(DbRow row, T target);

	protected abstract boolean isSame(T target, T target2);
}
