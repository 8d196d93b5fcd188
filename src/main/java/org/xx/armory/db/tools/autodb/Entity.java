/*
 * Immutable parsed entity: a name plus its fields in column order, with line info kept by
 * ParsedObject. Fields go through Converter.toList and come out as a read-only view.
 */
package org.xx.armory.db.tools.autodb;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.xx.armory.commons.Converter;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * 实体。
 */
public final class Entity extends ParsedObject {
    /**
     * 实体名。
     */
    private final String name;
    /**
     * 字段。
     */
    private final Collection<Field> fields;

    /**
     * 构建新对象。
     *
     * @param lineInfo 行列信息。
     * @param name 实体名。
     * @param fields 字段，其顺序即为列的顺序。
     */
    public Entity(final LineInfo lineInfo, final String name, final Iterable<? extends Field> fields) {
        super(lineInfo);
        this.name = name;
        // The iterable's order is kept, because it gives the column order.
        this.fields = Converter.toList(fields);
    }

    /**
     * 返回实体名。
     *
     * @return 实体名。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回字段。
     *
     * @return 字段，按定义顺序。
     */
    public Collection<Field> getFields() {
        // A read-only view: callers cannot change the field list through it.
        return Collections.unmodifiableCollection(this.fields);
    }

    /**
     * Identity is the name alone.
     */
    @Override
    public int hashCode() {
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
        // Identity is by name only, so two entities with the same name but different fields are
        // equal and collapse into one in a hash set.
        return Objects.equals(this.name, ((Entity) obj).name);
    }
}
