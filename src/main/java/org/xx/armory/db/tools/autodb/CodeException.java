package org.xx.armory.db.tools.autodb;

import org.xx.armory.objectparser.LineInfo;

/**
 * 生成代码时的异常。
 */
public final class CodeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * 构造新对象。
	 *
	 * @param msg 异常消息。
	 */
	public CodeException(final String msg) {
		super(msg);
	}

	/**
	 * 构造新对象。
	 *
	 * @param msg 异常消息。
	 * @param lineInfo 定位信息。
	 */
	public CodeException(final String msg, final LineInfo lineInfo) {
		// Appends the source location, for example " at a.xml(3:7).", and lineInfo must not be
		// null or building the message throws NullPointerException.
		super(msg + String.format(" at %s(%d:%d).", lineInfo.getPath(), lineInfo.getRowNumber(), lineInfo.getColNumber()));
	}
}
