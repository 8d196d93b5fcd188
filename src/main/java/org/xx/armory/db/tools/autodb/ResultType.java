package org.xx.armory.db.tools.autodb;

/**
 * 结果类型。
 */
public enum ResultType {
	/**
	 * 实体列表
	 */
	ENTITIES,
	/**
	 * 实体
	 */
	ENTITY,
	/**
	 * 文字列
	 */
	STRING,
	/**
	 * 整数。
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
	 * 日期
	 */
	DATETIME,
	/**
	 * 布尔型
	 */
	BOOLEAN,
	/**
	 * 二进制
	 */
	BINARY,
	/**
	 * 结果集
	 */
	OBJECTS,
	/**
	 * 结果一览文字列
	 */
	LIST_STRING,
	/**
	 * 结果一览整数。
	 */
	LIST_INTEGER,
	/**
	 * 结果一览小数
	 */
	LIST_DECIMAL,
	/**
	 * 结果一览日期
	 */
	LIST_DATE,
	/**
	 * 结果一览浮点数
	 */
	LIST_DOUBLE,
	/**
	 * 结果一览布尔型
	 */
	LIST_BOOLEAN,
	/**
	 * 结果一览二进制
	 */
	LIST_BINARY,
	/**
	 * 结果一览结果集
	 */
	LIST_OBJECTS,
	/**
	 * 更新件数
	 */
	UPDATED_COUNT;
}
