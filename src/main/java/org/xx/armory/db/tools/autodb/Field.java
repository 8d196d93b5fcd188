package org.xx.armory.db.tools.autodb;

import java.util.Objects;

import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * 实体的字段。
 */
public final class Field extends ParsedObject {
    /**
     * 字段名。
     */
    private final String name;
    /**
     * 字段类型。
     */
    private final FieldType type;
    /**
     * 是否为键。
     */
    private final boolean key;
    /**
     * 说明。
     */
    private final String description;
    /**
     * 默认值。
     */
    private final String defaultValue;

    /**
     * 构建新对象。
     *
     * @param lineInfo 行列信息。
     * @param name 字段名。
     * @param type 字段类型。
     * @param key 是否为键。
     * @param description 说明。
     * @param defaultValue 默认值。
     */
    public Field(final LineInfo lineInfo, final String name, final FieldType type, final boolean key, final String description, final String defaultValue) {
        super(lineInfo);
        this.name = name;
        this.type = type;
        this.key = key;
        this.description = description;
        this.defaultValue = defaultValue;
    }

    /**
     * 返回字段名。
     *
     * @return 字段名。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回字段类型。
     *
     * @return 字段类型。
     */
    public FieldType getType() {
        return this.type;
    }

    /**
     * 是否为键。
     *
     * @return 如果是键，则返回true。
     */
    public boolean isKey() {
        return this.key;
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
     * 返回默认值。
     *
     * @return 默认值，未设置时为空字符串。
     */
    public String getDefaultValue() {
        return this.defaultValue;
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
        return Objects.equals(this.name, ((Field) obj).name);
    }
}
