/*
 * Chooses a parser for a source file type: both XML and UNKNOWN get the XML parser, with the log
 * context passed through.
 */
package org.xx.armory.db.tools.autodb;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.impl.XMLSourceFileParser;
import org.xx.armory.logging.LogContext;
import org.xx.armory.objectparser.SourceFileParser;

/**
 * 源文件解析器工厂类。
 */
public abstract class SourceFileParserFactory {
	/**
	 * 创建源文件解析器。
	 *
	 * @param sType 源文件类型。
	 * @param logContext 日志生成器。
	 *
	 * @return 源文件解析器。
	 */
	public static SourceFileParser<DbModule> newParser(final SourceFileType sType, final LogContext logContext) {
		Validators.notNull(sType, "sType");
		switch (sType) {
		case XML:
		case UNKNOWN:
			return new XMLSourceFileParser(logContext);
		default:
			// Any other type goes to Validators.invalidate; null is returned if that call comes
			// back.
			Validators.invalidate(sType, "sType");
			return null;
		}
	}
}
