package org.xx.armory.objectparser;

/**
 * 由解析器抛出的表示运行失败的异常。
 */
public class ParserException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * 创建一个此类的实例。
	 * 
	 * @param message
	 *            异常消息。
	 */
	public ParserException(String message) {
		super(message);
	}

	/**
	 * 创建一个此类的实例。
	 * 
	 * @param lineInfo
	 *            当发生错误时正被处理的对象的信息。
	 */
	public ParserException(LineInfo lineInfo) {
		// lineInfo must not be null. The message reads like "Failed to parse file at a.xml(3:7)."
		super(String.format("Failed to parse file at %s(%d:%d).", lineInfo.getPath(),
				lineInfo.getRowNumber(), lineInfo.getColNumber()));
	}

	/**
	 * 创建一个此类的实例。
	 * 
	 * @param lineInfo
	 *            当发生错误时正被处理的对象的信息。
	 * @param cause
	 *            由解析器抛出的异常。
	 */
	public ParserException(LineInfo lineInfo, Throwable cause) {
		super(String.format("Failed to parse file at %s(%d:%d).", lineInfo.getPath(),
				lineInfo.getRowNumber(), lineInfo.getColNumber()), cause);
	}

	/**
	 * 创建一个此类的实例。
	 * 
	 * @param cause
	 *            由解析器抛出的异常。
	 */
	public ParserException(Throwable cause) {
		// Used when no position is known. The message carries no file name.
		super("Failed to parse file.", cause);
	}
}
