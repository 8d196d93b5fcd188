/*
 * Parameter kinds: scalars, binary data, start and end year, month or date bounds, and result
 * sets.
 */
package org.xx.armory.db;

/**
 * 参数类型。常量的名字与 {@link org.xx.armory.db.tools.autodb.DbParameterType} 相同，生成的代码按名字引用。
 *
 */
public enum ParameterType
{
	STRING,
	INTEGER,
	DECIMAL,
	DOUBLE,
	DATETIME,
	BOOLEAN,
	BINARY,
	START_YEAR,
	START_MONTH,
	START_DATE,
	END_YEAR,
	END_MONTH,
	END_DATE,
	RESULT_SET
}
