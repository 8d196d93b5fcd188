package org.xx.armory.db;

/**
 * 参数匹配方式。常量的名字与 {@link org.xx.armory.db.tools.autodb.DbParameterMatch} 相同。
 *
 */
public enum MatchType
{
	EXACT,
	STARTS_WITH,
	ENDS_WITH,
	CONTAINS
}
