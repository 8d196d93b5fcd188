/*
 * Holds the attributes shared by parsed SQL statements and stored procedures: a name, flags,
 * result type, entity name, description and parameters. The constructor validates and trims them
 * once, and the getters then expose them unchanged, with parameters as a read-only view. Paging is
 * reported as usable only when the flag is set and the result type is a list-like one. Equality
 * and hashing depend on the trimmed name and the runtime class alone.
 */
package org.xx.armory.db.tools.autodb;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.xx.armory.commons.Converter;
import org.xx.armory.commons.Validators;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * SQL语句抽象基类。
 */
public abstract class DbAbstractStatement extends ParsedObject {
	/**
	 * 语句名。
	 */
	private final String name;
	/**
	 * 是否为只读语句。
	 */
	private final boolean readonly;
	/**
	 * 是否支持分页查询。
	 */
	private final boolean allowPaging;
	/**
	 * 结果类型。
	 */
	private final ResultType resultType;
	/**
	 * 实体名。
	 */
	private final String entityName;
	/**
	 * 说明。
	 */
	private final String description;
	/**
	 * 参数。
	 */
	private final Collection<DbParameter> parameters;

	/**
	 * 构建新对象。
	 *
	 * @param lineInfo 行列信息。
	 * @param name 语句名。
	 * @param readonly 是否为只读语句。
	 * @param allowPaging 是否支持分页查询。
	 * @param resultType 结果类型。
	 * @param entityName 实体名。
	 * @param description 说明。
	 * @param parameters 参数映射。
	 */
	protected DbAbstractStatement(final LineInfo lineInfo, final String name, final boolean readonly, final boolean allowPaging, final ResultType resultType, final String entityName,
			final String description, final Iterable<? extends DbParameter> parameters) {
		super(lineInfo);
		// The checks run before the trim calls below, which would otherwise fail on a null
		// argument; an empty entity name or description is allowed, but a blank name is not.
		Validators.notBlank(name, "name");
		Validators.notNull(resultType, "resultType");
		Validators.notNull(entityName, "entityName");
		Validators.notNull(description, "description");

		this.name = name.trim();
		this.readonly = readonly;
		this.allowPaging = allowPaging;
		this.resultType = resultType;
		this.entityName = entityName.trim();
		this.description = description.trim();
		// Parameters are kept as a list in the order given, so getParameters can hand out an
		// unmodifiable view without exposing the stored collection.
		this.parameters = Converter.toList(parameters);
	}

	/**
	 * 返回语句名。
	 *
	 * @return 语句名。
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * 是否支持分页查询。
	 *
	 * @return 如果支持，则返回true。
	 */
	public final boolean isAllowPaging() {
		return this.allowPaging;
	}

	/**
	 * 返回该语句对象是否可用分页查询。
	 *
	 * @return 如果可用，则返回true。
	 */
	public final boolean canUsePaging() {
		final var rt = getResultType();
		// Both conditions must hold: with allowPaging true, ENTITIES or LIST_STRING gives true,
		// while ENTITY, UPDATED_COUNT or LIST_OBJECTS gives false; with allowPaging false, the
		// result is always false.
		return isAllowPaging() && (rt == ResultType.ENTITIES || rt == ResultType.LIST_BINARY || rt == ResultType.LIST_BOOLEAN || rt == ResultType.LIST_DATE || rt == ResultType.LIST_DECIMAL
				|| rt == ResultType.LIST_DOUBLE || rt == ResultType.LIST_INTEGER || rt == ResultType.LIST_STRING);
	}

	/**
	 * 是否为只读语句。
	 *
	 * @return 如果为只读语句，则返回true。
	 */
	public final boolean isReadonly() {
		return this.readonly;
	}

	/**
	 * 返回结果类型。
	 *
	 * @return 结果类型。
	 */
	public final ResultType getResultType() {
		return this.resultType;
	}

	/**
	 * 返回实体名。
	 *
	 * @return 实体名。
	 */
	public final String getEntityName() {
		return this.entityName;
	}

	/**
	 * 返回说明。
	 *
	 * @return 说明。
	 */
	public final String getDescription() {
		return this.description;
	}

	/**
	 * 返回参数数据。
	 *
	 * @return 参数数据。
	 */
	public final Collection<DbParameter> getParameters() {
		return Collections.unmodifiableCollection(this.parameters);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		var result = 1;
		// Only the name feeds the hash, matching equals, so statements differing in other fields
		// still share a bucket.
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing runtime classes means a DbStatement and a DbProcedure with the same name are
		// never equal.
		if (getClass() != obj.getClass()) {
			return false;
		}

		final var other = (DbAbstractStatement)obj;
		return Objects.equals(this.name, other.name);
	}
}
