/*
 * Read access to one result row by column index, with typed getters and a column count used to
 * copy the whole row.
 */
package org.xx.armory.db;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 数据库表格中的一行，封装了一些数据访问、取值的操作。
 *
 */
public interface DbRow
{
	String getString(int index);

	Integer getInteger(int index);

	Long getLong(int index);

	BigDecimal getDecimal(int index);

	Double getDouble(int index);

	Date getDate(int index);

	Boolean getBoolean(int index);

	byte[] getBinary(int index);

	Object getObject(int index);

	/**
	 * Mapper.toObjects uses this as the column count and reads indexes 0 through length()-1.
	 */
	int length();
}
