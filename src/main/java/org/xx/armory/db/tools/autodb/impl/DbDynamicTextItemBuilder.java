package org.xx.armory.db.tools.autodb.impl;

import org.xx.armory.db.tools.autodb.DbDynamicTextItem;
import org.xx.armory.db.tools.autodb.DynamicTextType;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * <code>DbDynamicTextItem</code>使用的构建器。
 */
final class DbDynamicTextItemBuilder
	extends ParsedObjectBuilder<DbDynamicTextItem> {
	/** 参数名。 */
	private String parameterName;

	/** 值。 */
	private String value;

	/** 该子句的动态文本类型。 */
	private DynamicTextType dynamicType;

	/** 子句中正文的文本。 */
	private String text;

	public DbDynamicTextItemBuilder() {
	}

	/**
	 * 设置陈述的参数名。
	 *
	 * @param parameterName 参数名。
	 * @return 本实例。
	 */
	public DbDynamicTextItemBuilder setParameterName(String parameterName) {
		this.parameterName = parameterName;
		return this;
	}

	/**
	 * 设置表达式的值。
	 *
	 * @param value 值。
	 * @return 本实例。
	 */
	public DbDynamicTextItemBuilder setValue(String value) {
		this.value = value;
		return this;
	}

	/**
	 * 设置动态文本项目的类型。
	 *
	 * @param dynamicType 动态文本项目的类型。
	 * @return 本实例。
	 */
	public DbDynamicTextItemBuilder setDynamicType(
		DynamicTextType dynamicType) {
		this.dynamicType = dynamicType;
		return this;
	}

	/**
	 * 在已设置的SQL文本后加上指定文本。
	 *
	 * @param text 准备加入的SQL文本。
	 * @return 本实例。
	 */
	public DbDynamicTextItemBuilder addText(String text) {
		// The first call stores the text as given, and later calls append with no separator: "a "
		// followed by "b" gives "a b". A null passed after some text becomes the string "null".
		this.text = (this.text == null) ? text : (this.text + text);
		return this;
	}

	/**
	 * 构建<code>DbDynamicTextItem</code>实例。
	 *
	 * @return <code>DbDynamicTextItem</code>实例。
	 */
	@Override
	public DbDynamicTextItem build() {
		// Any field that was never set reaches the constructor as null.
		return new DbDynamicTextItem(this.getLineInfo(), this.parameterName,
									 this.value, this.dynamicType, this.text);
	}
}
