package org.xx.armory.db.tools.autodb;

import org.xx.armory.commons.Validators;
import org.xx.armory.objectparser.LineInfo;

/**
 * 数据库存储过程。
 */
public final class DbProcedure extends DbAbstractStatement {
	/**
	 * 调用语句。
	 */
	private final String text;

	/**
	 * 构建新对象。
	 *
	 * @param lineInfo 行列信息。
	 * @param name 语句名。
	 * @param text 调用语句。
	 * @param readonly 是否为只读模式。
	 * @param allowPaging 是否支持分页查询。
	 * @param resultType 结果类型。
	 * @param entityName 实体名。
	 * @param description 说明。
	 * @param parameters 参数映射。
	 */
	public DbProcedure(final LineInfo lineInfo, final String name, final String text, final boolean readonly, final boolean allowPaging, final ResultType resultType, final String entityName,
			final String description, final Iterable<? extends DbParameter> parameters) {
		super(lineInfo, name, readonly, allowPaging, resultType, entityName, description, parameters);
		// The call text must be non-blank and is stored trimmed. It is checked after the base
		// constructor, so a bad name or result type is reported first.
		Validators.notBlank(text, "text");
		this.text = text.trim();
	}

	/**
	 * 返回SQL语句文本。
	 *
	 * @return SQL语句文本。
	 */
	public String getText() {
		return this.text;
	}

	@Override
	public String toString() {
		return "DbProcedure [name=" + getName() + ", text=" + getText() + ", readonly=" + isReadonly() + ", resultType=" + getResultType() + ", entityName=" + getEntityName()
				+ ", description=" + getDescription() + "]";
	}
}
