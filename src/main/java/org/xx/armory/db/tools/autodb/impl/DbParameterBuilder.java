/*
 * Holds a parameter's name, type, match mode and size, each set by a chained setter, and build
 * passes them with the parser line info to a new DbParameter.
 */
package org.xx.armory.db.tools.autodb.impl;

import org.xx.armory.db.tools.autodb.DbParameter;
import org.xx.armory.db.tools.autodb.DbParameterMatch;
import org.xx.armory.db.tools.autodb.DbParameterType;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * <code>DbParameter</code>生成使用的构建器。
 */
final class DbParameterBuilder
	extends ParsedObjectBuilder<DbParameter> {
	/** 参数名。*/
	private String name;

	/** 参数类型。*/
	private DbParameterType type;

	/** 参数匹配模式。*/
	private DbParameterMatch match;

	/** 参数尺寸。*/
	private int size;

	public DbParameterBuilder() {
	}

	public DbParameterBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public DbParameterBuilder setType(DbParameterType type) {
		this.type = type;
		return this;
	}

	public DbParameterBuilder setMatch(DbParameterMatch match) {
		this.match = match;
		return this;
	}

	public DbParameterBuilder setSize(int size) {
		this.size = size;
		return this;
	}

	@Override
	public DbParameter build() {
		// Unset fields arrive as defaults: size 0, and null for name, type and match. No value is
		// checked here.
		return new DbParameter(this.getLineInfo(), this.name, this.type,
							   this.match,
							   this.size);
	}
}
