package org.xx.armory.db.tools.autodb;

/**
 * 实体属性数据类型。
 */
public enum FieldType {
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
	 * 货币
	 */
	MONEY,
	/**
	 * 浮点数
	 */
	DOUBLE,
	/**
	 * 日期型
	 */
	DATETIME,
	/**
	 * 布尔型
	 */
	BOOLEAN,
	/**
	 * 二进制
	 */
	BINARY;
}
