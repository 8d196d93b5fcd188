/*
 * Writes log text unchanged to standard output through a PrintWriter. The level passed to write is
 * ignored, and its own level only matters to callers that filter on getLevel.
 */
package org.xx.armory.logging;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * 控制台日志记录器。
 */
public class ConsoleLogWriter implements LogWriter {

	/** 日志记录级别。 */
	private LogLevel level;

	/** 控制台写入设备。 */
	private PrintWriter writer;

	/** 创建记录器实例。 */
	public ConsoleLogWriter() {
		setLevel(LogLevel.VERBOSE);
		// PrintWriter's autoflush applies only to println, printf and format, so the print calls
		// below stay buffered until close flushes them. close does not close System.out.
		setWriter(new PrintWriter(System.out, true));
	}

	//-------------------------------------------------------------------
	// 内部方法
	//-------------------------------------------------------------------

	/**
	 * 取得控制台写入设备。
	 *
	 * @return 控制台写入设备。
	 */
	private PrintWriter getWriter() {
		return writer;
	}

	/**
	 * 设置控制台写入设备。
	 *
	 * @param writer					写入设备
	 */
	private void setWriter(PrintWriter writer) {
		this.writer = writer;
	}

	@Override
	public LogLevel getLevel() {
		return level;
	}

	/**
	 * 设置记录级别。
	 *
	 * @param level   日志级别
	 */
	public void setLevel(LogLevel level) {
		this.level = level;
	}

	@Override
	public void write(String s) {
		if (getWriter() != null)
			getWriter().print(s);
	}

	@Override
	public void write(LogLevel level, String s) {
		if (getWriter() != null)
			getWriter().print(s);
	}

	@Override
	public void close() throws IOException {
		if (getWriter() != null)
			getWriter().flush();
	}
}
