/*
 * Gathers a data module's name, package, description, entities and statements, and creates the
 * DbModule in build. Before creating it, build expands entity references such as {User} or {*}
 * into column lists. Only static text segments of DbStatement instances with result type ENTITIES,
 * ENTITY or UPDATED_COUNT are rewritten; all other statements pass through unchanged. build looks
 * references up in the entity list, so every referenced entity must be added before build is
 * called.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.DbAbstractStatement;
import org.xx.armory.db.tools.autodb.DbModule;
import org.xx.armory.db.tools.autodb.DbStatement;
import org.xx.armory.db.tools.autodb.DbStaticText;
import org.xx.armory.db.tools.autodb.DbText;
import org.xx.armory.db.tools.autodb.Entity;
import org.xx.armory.db.tools.autodb.Field;
import org.xx.armory.db.tools.autodb.ResultType;
import org.xx.armory.objectparser.ParsedObjectBuilder;
import org.xx.armory.objectparser.ParserException;

/**
 * <code>DbModule</code>生成使用的构建器。
 */
final class DbModuleBuilder
	extends ParsedObjectBuilder<DbModule> {

	/** 语句文本中的实体引用，形如<code>{实体名}</code>或<code>{*}</code>。*/
	private static final Pattern
		ENTITY_REF =
		Pattern.compile("\\{(([a-zA-Z_][a-zA-Z0-9_]*)|(\\*))\\}",
						Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.DOTALL);

	/** 数据模块名。*/
	private String name;

	/** 包限定名。*/
	private String package_;

	/** 数据模块说明。*/
	private String description;

	/** 模块中的实体。*/
	private Collection<Entity> entities;

	/** 模块中的Sql语句。*/
	private Collection<DbAbstractStatement> statements;

	public DbModuleBuilder() {
		this.entities = new ArrayList<>();
		this.statements = new ArrayList<>();
	}

	public final DbModuleBuilder setName(String name) {
		this.name = Validators.notBlank(name, "name").trim();
		return this;
	}

	/**
	 * A null or blank package becomes the empty string, and any other value is trimmed.
	 */
	public final DbModuleBuilder setPackage(String package_) {
		this.package_ = StringUtils.trimToEmpty(package_);
		return this;
	}

	public final DbModuleBuilder setDescription(String description) {
		this.description = StringUtils.trimToEmpty(description);
		return this;
	}

	/**
	 * Duplicates are not checked, so adding the same entity twice keeps both copies.
	 */
	public final DbModuleBuilder add(Entity e) {
		Validators.notNull(e, "e");
		this.entities.add(e);
		return this;
	}

	public final DbModuleBuilder add(DbAbstractStatement statement) {
		Validators.notNull(statement, "statement");
		this.statements.add(statement);
		return this;
	}

	/**
	 * A null argument yields false without reaching the list; otherwise ArrayList.contains decides
	 * by equals.
	 */
	public final boolean contains(Entity entity) {
		return (entity == null) ? false : this.entities.contains(entity);
	}

	public final boolean contains(DbAbstractStatement statement) {
		return (statement == null) ? false : this.statements.contains(statement);
	}

	/**
	 * A column name is the field name in upper case, e.g. field userId gives USERID.
	 */
	private static String columnNameOfField(Field field) {
		Validators.notNull(field, "field");
		return field.getName().toUpperCase();
	}

	/**
	 * 构建本数据模块对象。
	 * 语句文本中的实体引用会被替换为该实体的列名列表。
	 *
	 * @return 本数据模块对象。
	 */
	@Override
	public final DbModule build() {
		// The statements are mapped in a parallel stream, but collecting to a list keeps their
		// original order.
		Collection<DbAbstractStatement>
			stmts =
			this.statements.parallelStream()
				.map(stmt -> {
					if (stmt instanceof DbStatement) {
						String autoKey = ((DbStatement) stmt).getAutoKey();
						ResultType resultType = ((DbStatement) stmt).getResultType();
						// Statements with any other result type skip the rewrite and are returned
						// as they are at the end.
						if (resultType == ResultType.ENTITIES ||
							resultType == ResultType.ENTITY ||
							resultType == ResultType.UPDATED_COUNT) {
							Collection<DbText>
								texts =
								((DbStatement) stmt).getTexts().stream()
									.map(t -> {
										// Segments other than DbStaticText are not searched for
										// references and are kept unchanged.
										if (t instanceof DbStaticText) {
											DbStaticText st = (DbStaticText) t;
											Matcher
												matcher =
												ENTITY_REF.matcher(st.getText());
											// appendReplacement copies the text before each match
											// plus its replacement into sb.
											StringBuffer sb = new StringBuffer();
											while (matcher.find()) {
												// The reference is compared ignoring case, so
												// "{User}" and "{user}" both match an entity named
												// "User".
												String
													eName =
													matcher.group(1)
														.toLowerCase();
												Optional<Entity> entity;
												// {*} resolves to the statement's own entity name,
												// compared case-sensitively. A named reference is
												// matched against every entity name ignoring case.
												// If several entities share a name, findAny may
												// return any of them.
												if (Objects.equals(eName, "*"))
													entity =
														this.entities.parallelStream()
															.filter(ei -> ei !=
																		  null &&
																		  Objects
																			  .equals(
																				  stmt.getEntityName(),
																				  ei.getName()))
															.findAny();
												else
													entity =
														this.entities.parallelStream()
															.filter(ei -> ei !=
																		  null &&
																		  eName
																			  .equalsIgnoreCase(
																				  ei.getName()))
															.findAny();
												// An unknown name, or {*} in a statement whose
												// entity name matches no entity, aborts the whole
												// build with the segment's line info.
												if (!entity.isPresent())
													throw new ParserException(t.getLineInfo());

												// The reference becomes the comma-joined column
												// names of the entity's non-null fields. For
												// example, with fields id and name, SELECT {User}
												// FROM T becomes SELECT ID,NAME FROM T. An entity
												// with no fields leaves an empty string.
												matcher
													.appendReplacement(sb,
																	   String
																		   .join(",",
																				 entity.get()
																					 .getFields()
																					 .stream()
																					 .filter(Objects::nonNull)
																					 .map(
																						 DbModuleBuilder::columnNameOfField)
																					 .collect(
																						 Collectors.toList())));
											}
											// Without this the text after the last reference would
											// be lost; with no match at all, the whole text is
											// copied unchanged.
											matcher.appendTail(sb);
											// The new segment keeps the original index and line
											// info, so the text order and error positions stay the
											// same.
											return new DbStaticText(
												t.getLineInfo(), t.getIndex(),
												sb.toString());
										}
										return t;
									})
									.collect(Collectors.toList());
							return new DbStatement(
								stmt.getLineInfo(), stmt.getName(),
								stmt.isReadonly(), stmt.isAllowPaging(),
								stmt.getResultType(), stmt.getEntityName(),
								autoKey,
								stmt.getDescription(), texts,
								stmt.getParameters());
						}
					}
					return stmt;
				})
				.collect(Collectors.toList());
		// The module gets the builder's entity collection and the rewritten statements, not the
		// statements as they were added.
		return new DbModule(this.getLineInfo(), this.name, this.package_,
							this.description,
							this.entities, stmts);
	}
}
