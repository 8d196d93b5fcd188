package org.xx.armory.logging;

/**
 * 日志等级。
 */
public enum LogLevel {

	/** ERROR型错误。 */
	ERROR,

	/** GOOD型正确。 */
	GOOD,

	/** TITLE型标题。 */
	TITLE,

	/** WARN型警告。 */
	WARN,

	/** INFO型信息。 */
	INFO,

	/** VERBOSE型详细信息。 */
	VERBOSE
}
