/*
 * Collects the index, prefix, suffix, joint text and clause items of a dynamic SQL text segment,
 * and build passes them to a new DbDynamicText along with the line info kept by
 * ParsedObjectBuilder. Every setter and add returns the builder, so calls can be chained. Items
 * keep the order in which add was called.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.util.ArrayList;
import java.util.List;

import org.xx.armory.db.tools.autodb.DbDynamicText;
import org.xx.armory.db.tools.autodb.DbDynamicTextItem;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * <code>DbDynamicText</code>使用的构建器。
 */
final class DbDynamicTextBuilder
	extends ParsedObjectBuilder<DbDynamicText> {
	/** 文本分段序号。*/
	private int index;

	/** 前缀文本。*/
	private String prepend;

	/** 后缀文本。*/
	private String append;

	/** 多个子句之间可采用的连接文本。*/
	private String joint;

	/** 子句信息。*/
	private List<DbDynamicTextItem> items = new ArrayList<>();

	public DbDynamicTextBuilder() {
	}

	public DbDynamicTextBuilder setIndex(int index) {
		this.index = index;
		return this;
	}

	public DbDynamicTextBuilder setPrepend(String prepend) {
		this.prepend = prepend;
		return this;
	}

	public DbDynamicTextBuilder setAppend(String append) {
		this.append = append;
		return this;
	}

	public DbDynamicTextBuilder setJoint(String joint) {
		this.joint = joint;
		return this;
	}

	/**
	 * Nothing is checked here, so null items and duplicates are kept.
	 */
	public DbDynamicTextBuilder add(DbDynamicTextItem item) {
		this.items.add(item);
		return this;
	}

	/**
	 * 创建<code>DbDynamicText</code>实例。
	 *
	 * @return <code>DbDynamicText</code>实例。
	 */
	@Override
	public DbDynamicText build() {
		// Fields that were never set reach the constructor as defaults: 0 for index and null for
		// prepend, append and joint.
		return new DbDynamicText(this.getLineInfo(), this.index, this.prepend,
								 this.append, this.joint, this.items);
	}
}
