package org.xx.armory.db.tools.autodb;

/**
 * 源文件类型。
 */
public enum SourceFileType {
	/**
	 * 未知
	 */
	UNKNOWN,
	/**
	 * XML
	 */
	XML;
}
