/*
 * Base for parsed objects that records where parsing of each one began, using a placeholder
 * position when none is given.
 */
package org.xx.armory.objectparser;

/**
 * 顶级的解析后的数据结构，在解析开始后用于追踪解析当前所在的文件。
 */
public abstract class ParsedObject {
	private LineInfo lineInfo;

	protected ParsedObject(LineInfo lineInfo) {
		this.lineInfo = lineInfo == null ? new LineInfo("?", 0, 0) : lineInfo;
	}

	/**
	 * 返回开始解析当前对象的位置。
	 * 
	 * @return 开始解析当前对象的位置。
	 */
	public final LineInfo getLineInfo() {
		return lineInfo;
	}
}
