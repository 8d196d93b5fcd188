package org.xx.armory.db.tools.autodb.impl;

import java.util.ArrayList;
import java.util.List;

import org.xx.armory.db.tools.autodb.DbParameter;
import org.xx.armory.db.tools.autodb.DbStatement;
import org.xx.armory.db.tools.autodb.DbText;
import org.xx.armory.db.tools.autodb.ResultType;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * <code>DbStatement</code>生成使用的构建器。
 */
final class DbStatementBuilder
	extends ParsedObjectBuilder<DbStatement> {
	/** 陈述名称。 */
	private String name;

	/** 是否允许陈述自动构建分页查询。 */
	private boolean allowPaging;

	/** 是否只读。 */
	private boolean readonly;

	/** 本陈述查询数据库时返回的结果类别。 */
	private ResultType resultType;

	/** 对于返回数据行或对应实例类型，陈述中涉及到的实体类型。 */
	private String entityName;

	/** 陈述中关联的自增主键名。 */
	private String autoKey;

	/** 陈述的说明。 */
	private String description;

	/** 本陈述所有的文本段落。 */
	private final List<DbText> texts;

	/**
	 * 参数的集合。
	 */
	private final List<DbParameter> parameters;

	/**
	 * The text and parameter lists keep insertion order, which is also the order in which module
	 * build rewrites the texts.
	 */
	public DbStatementBuilder() {
		this.texts = new ArrayList<>();
		this.parameters = new ArrayList<>();
	}

	/**
	 * 设置陈述的名称。
	 * 默认值为<code>null</code>。
	 *
	 * @param name 陈述的名称。
	 * @return 本实例。
	 */
	public final DbStatementBuilder setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * 设置本陈述是否可按分页参数执行。
	 *
	 * @param allowPaging 本陈述是否可按分页参数执行。
	 * @return 本实例。
	 */
	public final DbStatementBuilder setAllowPaging(boolean allowPaging) {
		this.allowPaging = allowPaging;
		return this;
	}

	/**
	 * 设置陈述是否为只读属性。
	 * 默认情况下，这一属性的值为<code>false</code>。
	 *
	 * @param readonly 陈述是否只读。
	 * @return 本实例。
	 */
	public final DbStatementBuilder setReadonly(boolean readonly) {
		this.readonly = readonly;
		return this;
	}

	/**
	 * 设置本陈述执行后返回的结果类型。
	 *
	 * @param resultType 本陈述执行后返回的结果类型。
	 * @return 本实例。
	 */
	public final DbStatementBuilder setResultType(ResultType resultType) {
		this.resultType = resultType;
		return this;
	}

	/**
	 * 设置对于返回数据行或对应实例类型，陈述中涉及到的实体类型。
	 * 默认值为<code>null</code>。
	 *
	 * @param entityName 对于返回数据行或对应实例类型，陈述中涉及到的实体类型。
	 * @return 本实例。
	 */
	public final DbStatementBuilder setEntityName(String entityName) {
		// The "{*}" references in static texts resolve against this name, which must exactly equal
		// an entity's name.
		this.entityName = entityName;
		return this;
	}

	/**
	 * 设置陈述中涉及的自增主键名。
	 * 默认值为<code>null</code>。
	 *
	 * @param autoKey 陈述中涉及的自增主键名。
	 * @return 本实例。
	 */
	public final DbStatementBuilder setAutoKey(String autoKey) {
		// Module build carries this value unchanged into the rebuilt statement.
		this.autoKey = autoKey;
		return this;
	}

	/**
	 * 设置陈述的说明。
	 * 默认值为<code>null</code>。
	 *
	 * @param description 陈述的说明。
	 * @return 本实例。
	 */
	public final DbStatementBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * 加入一个文本段落。
	 *
	 * @param txt 文本段落。
	 * @return 如果加入成功则返回<code>true</code>，否则返回<code>false</code>。
	 */
	public final boolean add(DbText txt) {
		// Text segments keep the order in which they are added. Null and duplicate segments are
		// both accepted, and the result is always true.
		return this.texts.add(txt);
	}

	/**
	 * 加入一个参数。
	 *
	 * @param parameter 参数。
	 * @return 如果加入成功则返回<code>true</code>，否则返回<code>false</code>。
	 */
	public final boolean add(DbParameter parameter) {
		// Null and duplicate parameters are both accepted here, and the result is always true. Use
		// contains to avoid duplicates.
		return this.parameters.add(parameter);
	}

	/**
	 * 检查集合以判断指定参数是否存在。
	 *
	 * @param parameter 准备检查的参数。
	 * @return 查找到指定参数则返回<code>true</code>，否则返回<code>false</code>。
	 */
	public final boolean contains(DbParameter parameter) {
		// This uses the equals method of DbParameter.
		return this.parameters.contains(parameter);
	}

	@Override
	public final DbStatement build() {
		// Any string that was never set is passed as null, and both flags default to false.
		return new DbStatement(this.getLineInfo(), this.name, this.readonly,
							   this.allowPaging,
							   this.resultType, this.entityName, this.autoKey,
							   this.description, this.texts, this.parameters);
	}
}
