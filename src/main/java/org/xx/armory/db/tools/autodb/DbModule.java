/*
 * Immutable parsed description of a data module: its name, package, description, entities and
 * statements, with source line info kept by ParsedObject. The constructor turns both iterables
 * into lists with Converter.toList, and the getters hand them out as read-only views. Equality and
 * hashing use the name only.
 */
package org.xx.armory.db.tools.autodb;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.xx.armory.commons.Converter;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * 数据模块，包含实体和SQL语句。
 */
public final class DbModule extends ParsedObject {
    /**
     * 模块名。
     */
    private final String name;
    /**
     * 包名。
     */
    private final String package_;
    /**
     * 说明。
     */
    private final String description;
    /**
     * 实体。
     */
    private final Collection<Entity> entities;
    /**
     * SQL语句和存储过程。
     */
    private final Collection<DbAbstractStatement> statements;

    /**
     * 构建新对象。
     *
     * @param lineInfo 行列信息。
     * @param name 模块名。
     * @param package_ 包名。
     * @param description 说明。
     * @param entities 实体。
     * @param statements SQL语句和存储过程。
     */
    public DbModule(final LineInfo lineInfo, final String name, final String package_, final String description, final Iterable<? extends Entity> entities,
            final Iterable<? extends DbAbstractStatement> statements) {
        super(lineInfo);
        this.name = name;
        this.package_ = package_;
        this.description = description;
        // Entities and statements keep the order the iterables supply, which the getters expose as
        // definition order.
        this.entities = Converter.toList(entities);
        this.statements = Converter.toList(statements);
    }

    /**
     * 返回模块名。
     *
     * @return 模块名。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回包名。
     *
     * @return 包名。
     */
    public String getPackage() {
        return this.package_;
    }

    /**
     * 返回说明。
     *
     * @return 说明。
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * 返回实体。
     *
     * @return 实体，按定义顺序。
     */
    public Collection<Entity> getEntities() {
        // An unmodifiable view: callers cannot add or remove entities through it, but it reflects
        // this object's list.
        return Collections.unmodifiableCollection(this.entities);
    }

    /**
     * 返回SQL语句和存储过程。
     *
     * @return SQL语句和存储过程，按定义顺序。
     */
    public Collection<DbAbstractStatement> getStatements() {
        return Collections.unmodifiableCollection(this.statements);
    }

    /**
     * Identity is the name alone.
     */
    @Override
    public int hashCode() {
        // Must stay consistent with equals. A null name hashes to 0.
        return Objects.hashCode(this.name);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Two modules with the same name are equal even if their entities or statements differ, so
        // a hash set keeps one module per name. Two null names are also equal.
        return Objects.equals(this.name, ((DbModule) obj).name);
    }
}
