/*
 * Base for SQL text segments, each carrying a non-negative index set once in the constructor and
 * read through a final getter.
 */
package org.xx.armory.db.tools.autodb;

import org.xx.armory.commons.Validators;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * SQL语句文本抽象类。
 */
public abstract class DbText extends ParsedObject {
	/**
	 * 索引号。
	 */
	private int index;

	protected DbText(final LineInfo lineInfo, final int index) {
		super(lineInfo);
		// Negative indexes are rejected; zero is the lowest accepted value.
		Validators.greaterThanOrEqual(index, "index", 0);
		this.index = index;
	}

	/**
	 * 返回索引号。
	 *
	 * @return 索引号。
	 */
	public final int getIndex() {
		return this.index;
	}
}
