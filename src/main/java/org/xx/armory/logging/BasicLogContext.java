/*
 * Sends each log call to every registered writer whose level admits it. The text is formatted once
 * per call and then prefixed with the padded level name. Info and verbose lines are first indented
 * by the shared indent count. Good, warn, error and title reset that count to zero.
 */
package org.xx.armory.logging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * 基础日志上下文。
 */
public final class BasicLogContext implements LogContext {

	/** 默认缩进字符。 */
	private static final String INDENT_CHARS = "  ";

	/** 记录器集合。 */
	private final Map<String, LogWriter> writers = new HashMap<String, LogWriter>();

	/** 缩进量。 */
	private int indentCount;

	//-------------------------------------------------------------------
	// 内部方法
	//-------------------------------------------------------------------

	/**
	 * 取得记录器集合。
	 *
	 * @return 记录器集合。
	 */
	private Map<String, LogWriter> getWriters() {
		return writers;
	}

	/**
	 * 取得缩进值。
	 *
	 * @return 缩进值。
	 */
	private int getIndentCount() {
		return indentCount;
	}

	/**
	 * 设置缩进值。
	 *
	 * @param indentCount				缩进值
	 */
	private void setIndentCount(int indentCount) {
		this.indentCount = indentCount;
	}

	@Override
	public void close() throws IOException {
		// Each writer is closed quietly, so one IOException does not stop the rest. The map keeps
		// its entries.
		for (LogWriter writer : getWriters().values())
			if (writer != null)
				IOUtils.closeQuietly(writer);
	}

	@Override
	public void addWriter(String name, LogWriter writer) {
		getWriters().put(name, writer);
	}

	@Override
	public void removeWriter(String name) {
		getWriters().remove(name);
	}

	@Override
	public void good(String fmt, Object... params) {
		resetIndent();

		write(LogLevel.GOOD, fmt, params);
	}

	@Override
	public void warn(String fmt, Object... params) {
		resetIndent();

		write(LogLevel.WARN, fmt, params);
	}

	@Override
	public void error(String fmt, Object... params) {
		resetIndent();

		write(LogLevel.ERROR, fmt, params);
	}

	@Override
	public void title(String fmt, Object... params) {
		resetIndent();

		write(LogLevel.TITLE, fmt, params);
	}

	@Override
	public void info(String fmt, Object... params) {
		writeIndentChars(LogLevel.INFO);

		write(LogLevel.INFO, fmt, params);
	}

	@Override
	public void verbose(String fmt, Object... params) {
		writeIndentChars(LogLevel.VERBOSE);

		write(LogLevel.VERBOSE, fmt, params);
	}

	@Override
	public void indent() {
		int c = getIndentCount();

		setIndentCount(c + 1);
	}

	@Override
	public void unIndent() {
		int c = getIndentCount();

		// The count never drops below zero, so extra unIndent calls have no effect.
		setIndentCount(c > 0 ? c - 1 : 0);
	}

	/**
	 * 打印输出缩进字符。
	 *
	 * @param level						日志级别
	 */
	private void writeIndentChars(LogLevel level) {
		StringBuilder sb = new StringBuilder();

		// Each level adds two spaces, so an indent count of 2 writes four spaces before the
		// bracketed line.
		for (int i = 0; i < this.getIndentCount(); i++)
			sb.append(INDENT_CHARS);

		String s = sb.toString();

		// This uses the same level filter as write, so the indent only reaches writers that will
		// also receive the line.
		for (LogWriter writer : getWriters().values())
			if (writer != null && writer.getLevel().compareTo(level) >= 0)
				writer.write(s);
	}

	/**
	 * 输出日志内容。
	 *
	 * @param level   			日志级别
	 * @param fmt				内容
	 * @param params			内容格式化参数
	 */
	private void write(LogLevel level, String fmt, Object... params) {
		// The text is formatted before the loop, so a bad pattern throws before any writer gets
		// output.
		String t = String.format(fmt, params);

		// The enum order is ERROR, GOOD, TITLE, WARN, INFO, VERBOSE. A writer set to WARN receives
		// the first four levels and skips INFO and VERBOSE. %-7s pads the level name, giving [INFO
		// ] text.
		for (LogWriter writer : getWriters().values())
			if (writer != null && writer.getLevel().compareTo(level) >= 0)
				writer.write(level, String.format("[%-7s] %s\n", level, t));
	}

	/** 重置缩进值。 */
	private void resetIndent() {
		setIndentCount(0);
	}
}
