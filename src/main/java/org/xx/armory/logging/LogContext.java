package org.xx.armory.logging;

import java.io.Closeable;

/**
 * 日志上下文。
 */
public interface LogContext extends Closeable {

	/**
	 * 添加一个记录器。
	 *
	 * @param key						键名
	 * @param writer					记录器
	 */
	void addWriter(String key, LogWriter writer);

	/**
	 * 移除一个记录器。
	 *
	 * @param key						键名
	 */
	void removeWriter(String key);

	/**
	 * 记录显示正确信息。
	 *
	 * @param fmt						内容
	 * @param params					内容格式化参数
	 */
	void good(String fmt, Object... params);

	/**
	 * 记录显示警告信息。
	 *
	 * @param fmt						内容
	 * @param params					内容格式化参数
	 */
	void warn(String fmt, Object... params);

	/**
	 * 记录显示错误信息。
	 *
	 * @param fmt						内容
	 * @param params					内容格式化参数
	 */
	void error(String fmt, Object... params);

	/**
	 * 记录显示内容标题。
	 *
	 * @param fmt						内容
	 * @param params					内容格式化参数
	 */
	void title(String fmt, Object... params);

	/**
	 * 记录显示一般信息。
	 *
	 * @param fmt						内容
	 * @param params					内容格式化参数
	 */
	void info(String fmt, Object... params);

	/**
	 * 记录显示详细内容。
	 *
	 * @param fmt						内容
	 * @param params					内容格式化参数
	 */
	void verbose(String fmt, Object... params);

	/**
	 * 缩进显示。
	 */
	void indent();

	/**
	 * 取消缩进显示。
	 */
	void unIndent();
}
