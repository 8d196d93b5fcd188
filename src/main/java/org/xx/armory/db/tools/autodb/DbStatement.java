package org.xx.armory.db.tools.autodb;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.Converter;
import org.xx.armory.objectparser.LineInfo;

/**
 * SQL语句。
 */
public final class DbStatement extends DbAbstractStatement {
	/**
	 * 自动生成键语句。
	 */
	private final String autoKey;
	/**
	 * 文本段落。
	 */
	private final Collection<? extends DbText> texts;

	/**
	 * 构建新对象。
	 *
	 * @param lineInfo 行列信息。
	 * @param name 语句名。
	 * @param readonly 是否为只读语句。
	 * @param allowPaging 是否支持分页查询。
	 * @param resultType 结果类型。
	 * @param entityName 实体名。
	 * @param autoKey 自动生成键语句。
	 * @param description 说明。
	 * @param texts 文本段落。
	 * @param parameters 参数映射。
	 */
	public DbStatement(final LineInfo lineInfo, final String name, final boolean readonly, final boolean allowPaging, final ResultType resultType, final String entityName, final String autoKey,
			final String description, final Iterable<? extends DbText> texts, final Iterable<? extends DbParameter> parameters) {
		super(lineInfo, name, readonly, allowPaging, resultType, entityName, description, parameters);
		// autoKey is optional. Null or blank becomes an empty string, so callers test for
		// emptiness rather than null.
		this.autoKey = StringUtils.trimToEmpty(autoKey);
		this.texts = Converter.toList(texts);
	}

	/**
	 * 返回自动生成键语句。
	 *
	 * @return 自动生成键语句。
	 */
	public String getAutoKey() {
		return this.autoKey;
	}

	/**
	 * 返回文本段落。
	 *
	 * @return 文本段落。
	 */
	public Collection<DbText> getTexts() {
		return Collections.unmodifiableCollection(this.texts);
	}

	/**
	 * autoKey and the text segments are left out of this string, so two different statements can
	 * print alike.
	 */
	@Override
	public String toString() {
		return "DbStatement [name=" + getName() + ", readonly=" + isReadonly() + ", allowPaging=" + isAllowPaging() + ", resultType=" + getResultType() + ", entityName=" + getEntityName()
				+ ", description=" + getDescription() + "]";
	}
}
