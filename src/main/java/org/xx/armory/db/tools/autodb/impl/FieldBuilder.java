/*
 * Collects a field's name, type, key flag, description and default value, normalizing the strings
 * as they are set. build creates a Field that also carries the parser line info.
 */
package org.xx.armory.db.tools.autodb.impl;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.Field;
import org.xx.armory.db.tools.autodb.FieldType;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * <code>Field</code>的构建器。
 */
final class FieldBuilder
	extends ParsedObjectBuilder<Field> {
	/** 字段名称。*/
	private String name;

	/** 字段类型。*/
	private FieldType type;

	/** 是否为键。*/
	private boolean key;

	/** 字段意义描述。*/
	private String description;

	/** 字段默认值描述。*/
	private String defaultValue;

	public FieldBuilder() {
	}

	public FieldBuilder setName(String name) {
		// The name goes through Validators.notBlank and is then trimmed, so " id " is stored as
		// "id".
		this.name = Validators.notBlank(name, "name").trim();
		return this;
	}

	public FieldBuilder setType(FieldType type) {
		Validators.notNull(type, "type");
		this.type = type;
		return this;
	}

	public FieldBuilder setKey(boolean key) {
		this.key = key;
		return this;
	}

	public FieldBuilder setDescription(String description) {
		// Null or blank text is stored as the empty string, and other text is trimmed; the default
		// value setter below works the same way.
		this.description = StringUtils.trimToEmpty(description);
		return this;
	}

	public FieldBuilder setDefaultValue(String defaultValue) {
		this.defaultValue = StringUtils.trimToEmpty(defaultValue);
		return this;
	}

	@Override
	public Field build() {
		// A name or type that was never set reaches Field as null, because only the setters check
		// their input.
		return new Field(this.getLineInfo(), this.name, this.type, this.key,
						 this.description, this.defaultValue);
	}
}
