package org.xx.armory.db.tools.autodb.impl;

import java.util.ArrayList;
import java.util.Collection;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.Entity;
import org.xx.armory.db.tools.autodb.Field;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * <code>Entity</code>生成使用的构建器。
 */
final class EntityBuilder
	extends ParsedObjectBuilder<Entity> {
	/** 实体名称。*/
	private String name;

	/** 字段集合。*/
	private Collection<Field> fields;

	public EntityBuilder() {
		this.fields = new ArrayList<>();
	}

	/**
	 * 设置本实体的名称。
	 * 默认值为<code>null</code>。
	 *
	 * @param name 本实体的名称。
	 * @return 本实例。
	 */
	public EntityBuilder setName(String name) {
		// A blank name is rejected, and the stored name is trimmed. Named references are
		// lower-cased before they are compared with this name.
		Validators.notBlank(name, "name");
		this.name = name.trim();
		return this;
	}

	/**
	 * 添加一个字段。
	 *
	 * @param field 字段。
	 * @return 字段添加成功则返回<code>true</code>，否则返回<code>false</code>。
	 */
	public final boolean add(Field field) {
		Validators.notNull(field, "field");
		// A null field is rejected, but duplicates are kept. The order in which fields are added
		// is the column order used when references are expanded.
		return this.fields.add(field);
	}

	/**
	 * 检索指定字段是否在集合之内。
	 *
	 * @param field 准备检索的字段。
	 * @return 指定字段在集合之内时返回<code>true</code>，否则返回<code>false</code>。
	 */
	public final boolean contains(Field field) {
		// A null field reports false.
		return (field == null) ? false : this.fields.contains(field);
	}

	/**
	 * 生成本实体。
	 *
	 * @return 本实体。
	 */
	@Override
	public final Entity build() {
		return new Entity(this.getLineInfo(), this.name, this.fields);
	}
}
