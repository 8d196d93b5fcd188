/*
 * Records a text segment's index and text, and build turns them, with the parser line info, into a
 * DbStaticText.
 */
package org.xx.armory.db.tools.autodb.impl;

import org.xx.armory.db.tools.autodb.DbStaticText;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * <code>DbStaticText</code>使用的构建器。
 */
final class DbStaticTextBuilder
	extends ParsedObjectBuilder<DbStaticText> {
	/** 文本分段序号。*/
	private int index;

	/** 静态文本。*/
	private String text;

	public DbStaticTextBuilder() {
	}

	public DbStaticTextBuilder setIndex(int index) {
		this.index = index;
		return this;
	}

	/**
	 * 设置文本段的文本。
	 * 默认值为<code>null</code>。
	 *
	 * @param text 文本段的文本。
	 * @return 本实例。
	 */
	public DbStaticTextBuilder setText(String text) {
		this.text = text;
		return this;
	}

	/**
	 * 生成<code>DbStaticText</code>实例。
	 *
	 * @return <code>DbStaticText</code>实例。
	 */
	@Override
	public DbStaticText build() {
		// An unset index is 0 and an unset text is null; both are passed on without checks.
		return new DbStaticText(this.getLineInfo(), this.index, this.text);
	}
}
