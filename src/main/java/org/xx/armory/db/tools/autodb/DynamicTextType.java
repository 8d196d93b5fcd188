package org.xx.armory.db.tools.autodb;

/**
 * 动态语句类别。
 */
public enum DynamicTextType {
	/**
	 * IS NULL。
	 */
	IS_NULL,
	/**
	 * IS NOT NULL。
	 */
	IS_NOT_NULL,
	/**
	 * IS EMPTY。
	 */
	IS_EMPTY,
	/**
	 * IS NOT EMPTY。
	 */
	IS_NOT_EMPTY,
	/**
	 * IS NULL OR IS EMPTY。
	 */
	IS_NULL_OR_EMPTY,
	/**
	 * =。
	 */
	EQUALS,
	/**
	 * !=
	 */
	NOT_EQUALS,
	/**
	 * IN
	 */
	IN,
	/**
	 * NOT IN
	 */
	NOT_IN;
}
