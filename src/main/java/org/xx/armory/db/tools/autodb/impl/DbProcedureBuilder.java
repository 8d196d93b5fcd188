package org.xx.armory.db.tools.autodb.impl;

import java.util.ArrayList;
import java.util.List;

import org.xx.armory.db.tools.autodb.DbParameter;
import org.xx.armory.db.tools.autodb.DbProcedure;
import org.xx.armory.db.tools.autodb.ResultType;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * <code>DbProcedure</code>生成使用的构建器。
 */
final class DbProcedureBuilder
	extends ParsedObjectBuilder<DbProcedure> {
	/** 陈述名称。 */
	private String name;

	/** 陈述文本。 */
	private String text;

	/** 是否只读。 */
	private boolean readonly;

	/** 是否允许陈述自动构建分页查询。 */
	private boolean allowPaging;

	/** 本陈述查询数据库时返回的结果类别。 */
	private ResultType resultType;

	/** 对于返回数据行或对应实例类型，陈述中涉及到的实体类型。 */
	private String entityName;

	/** 陈述的说明。 */
	private String description;

	/**
	 * 参数的集合。
	 */
	private final List<DbParameter> parameters;

	/**
	 * The parameter list is created once and keeps parameters in the order they are added.
	 */
	public DbProcedureBuilder() {
		this.parameters = new ArrayList<>();
	}

	/**
	 * 设置陈述的名称。
	 * 默认值为<code>null</code>。
	 *
	 * @param name 陈述的名称。
	 * @return 本实例。
	 */
	public final DbProcedureBuilder setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * 设置陈述文本。
	 * 默认值为<code>null</code>。
	 *
	 * @param text 陈述文本。
	 * @return 本实例。
	 */
	public final DbProcedureBuilder setText(String text) {
		this.text = text;
		return this;
	}

	/**
	 * 设置陈述是否为只读属性。
	 * 默认情况下，这一属性的值为<code>false</code>。
	 *
	 * @param readonly 陈述是否只读。
	 * @return 本实例。
	 */
	public final DbProcedureBuilder setReadonly(boolean readonly) {
		this.readonly = readonly;
		return this;
	}

	/**
	 * 设置本陈述是否可按分页参数执行。
	 *
	 * @param allowPaging 本陈述是否可按分页参数执行。
	 * @return 本实例。
	 */
	public final DbProcedureBuilder setAllowPaging(boolean allowPaging) {
		// This defaults to false when it is not called.
		this.allowPaging = allowPaging;
		return this;
	}

	/**
	 * 设置本陈述执行后返回的结果类型。
	 *
	 * @param resultType 本陈述执行后返回的结果类型。
	 * @return 本实例。
	 */
	public final DbProcedureBuilder setResultType(ResultType resultType) {
		// The result type stays null if it is never set.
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
	public final DbProcedureBuilder setEntityName(String entityName) {
		this.entityName = entityName;
		return this;
	}

	/**
	 * 设置陈述的说明。
	 * 默认值为<code>null</code>。
	 *
	 * @param description 陈述的说明。
	 * @return 本实例。
	 */
	public final DbProcedureBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * 加入一个参数。
	 *
	 * @param parameter 参数。
	 * @return 如果加入成功则返回<code>true</code>，否则返回<code>false</code>。
	 */
	public final boolean add(DbParameter parameter) {
		// ArrayList.add always returns true, so null and duplicate parameters are both accepted.
		// Call contains first to avoid duplicates.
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
	public final DbProcedure build() {
		// Any name, text, result type, entity name or description that was never set is passed as
		// null, and both flags default to false.
		return new DbProcedure(this.getLineInfo(), this.name, this.text,
							   this.readonly,
							   this.allowPaging, this.resultType,
							   this.entityName,
							   this.description, this.parameters);
	}
}
