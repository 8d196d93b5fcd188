/*
 * Prints log text to the console through native methods that take a foreground and a background
 * color. The color pair is chosen from the message level. Indent text arrives through the
 * one-argument write and prints without a color pair.
 */
package org.xx.armory.logging;

import java.io.IOException;

/**
 * 彩色控制台日志记录器。
 */
public final class ColorConsoleLogWriter implements LogWriter {

	/** 黑色。 */
	private static final int BLACK        =  0;

	/** 蓝色。 */
	private static final int BLUE         =  1;

	/** 绿色。 */
	private static final int GREEN        =  2;

	/** 红色。 */
	private static final int RED          =  4;

	/** 青色。 */
	private static final int CYAN         =  3;

	/** 洋红色。 */
	private static final int MAGENTA      =  5;

	/** 棕色。 */
	private static final int BROWN        =  6;

	/** 灰色。 */
	private static final int LIGHTGRAY    =  7;

	/** 深灰色。 */
	private static final int DARKGRAY     =  8;

	/** 淡蓝色。 */
	private static final int LIGHTBLUE    =  9;

	/** 淡绿色。 */
	private static final int LIGHTGREEN   = 10;

	/** 淡红色。 */
	private static final int LIGHTRED     = 12;

	/** 淡青色。 */
	private static final int LIGHTCYAN    = 11;

	/** 淡洋红色。 */
	private static final int LIGHTMAGENTA = 13;

	/** 黄色。 */
	private static final int YELLOW       = 14;

	/** 白色。 */
	private static final int WHITE        = 15;

	/*
	 * 加载本地库。
	 */
	static {
		// This runs when the class is first initialized. If the library cannot be found,
		// UnsatisfiedLinkError is thrown and the native printf methods cannot be used.
		System.loadLibrary("colorcon");
	}

	/**
	 * 打印输出字符串。
	 *
	 * @param text						要输出的文本
	 */
	private native static void printf(String text);

	/**
	 * 打印输出字符串。
	 *
	 * @param fcolor					字符颜色
	 * @param bcolor					字符背景色
	 * @param text						要输出的文本
	 */
	private native static void printf(int fcolor, int bcolor, String text);

	/** 日志记录级别。 */
	private LogLevel level;

	/** 创建记录器实例。 */
	public ColorConsoleLogWriter() {
		// VERBOSE is last in LogLevel, so under BasicLogContext's filter this writer receives
		// every level until setLevel lowers it.
		setLevel(LogLevel.VERBOSE);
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
	public LogLevel getLevel() {
		return this.level;
	}

	@Override
	public void close() throws IOException {
		// 无实现
	}

	@Override
	public void write(String s) {
		printf(s);
	}

	@Override
	public void write(LogLevel level, String s) {
		switch (level) {
		case ERROR:
			// Errors stand out as red on a light gray background. Every other level is drawn on
			// black.
			printf(RED, LIGHTGRAY, s);
			break;

		case WARN:
			printf(YELLOW, BLACK, s);
			break;

		case GOOD:
			printf(LIGHTGREEN, BLACK, s);
			break;

		case TITLE:
			printf(LIGHTCYAN, BLACK, s);
			break;

		case INFO:
			printf(LIGHTGRAY, BLACK, s);
			break;

		case VERBOSE:
			printf(DARKGRAY, BLACK, s);
			break;

		// This branch is reached only by a level not listed above, which falls back to the INFO
		// colors.
		default:
			printf(LIGHTGRAY, BLACK, s);
		}
	}
}
