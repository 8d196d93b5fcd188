package org.xx.armory.db.tools.autodb;

/**
 * 参数类型。
 */
public enum DbParameterType {
	/**
	 * 文字列
	 */
	STRING,
	/**
	 * 整数
	 */
	INTEGER,
	/**
	 * 小数
	 */
	DECIMAL,
	/**
	 * 浮点数
	 */
	DOUBLE,
	/**
	 * 日期型
	 */
	DATETIME,
	/**
	 * 论理型
	 */
	BOOLEAN,
	/**
	 * 二进制
	 */
	BINARY,
	/**
	 * 时间范围起始年
	 */
	START_YEAR,
	/**
	 * 时间范围起始月
	 */
	START_MONTH,
	/**
	 * 时间范围起始日
	 */
	START_DATE,
	/**
	 * 时间范围终了年
	 */
	END_YEAR,
	/**
	 * 时间范围终了月
	 */
	END_MONTH,
	/**
	 * 时间范围终了日
	 */
	END_DATE,
	/**
	 * 输出参数
	 */
	RESULT_SET;
}
