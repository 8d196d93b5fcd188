package org.xx.armory.logging;

import java.io.Closeable;

/**
 * 日志记录器。
 */
public interface LogWriter extends Closeable {

	/**
	 * 取得记录器当前级别。
	 *
	 * @return 记录器当前级别。
	 */
	LogLevel getLevel();

	/**
	 * 写入日志内容。
	 *
	 * @param text						文本内容
	 */
	void write(String text);

	/**
	 * 写入日志内容。
	 *
	 * @param level						日志级别
	 * @param text						文本内容
	 */
	void write(LogLevel level, String text);
}
