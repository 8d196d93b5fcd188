package org.xx.armory.db.tools.autodb;

/**
 * 参数匹配方式。
 */
public enum DbParameterMatch {
	/**
	 * 完全匹配
	 */
	EXACT,
	/**
	 * 前方一致
	 */
	STARTS_WITH,
	/**
	 * 后方一致
	 */
	ENDS_WITH,
	/**
	 * 前后方一致
	 */
	CONTAINS;
}
