package org.xx.armory.db.tools.autodb;

import java.util.Objects;

import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * SQL语句或存储过程的参数。
 */
public final class DbParameter extends ParsedObject {
    /**
     * 参数名，即SQL中<code>#name#</code>的名字。
     */
    private final String name;
    /**
     * 参数类型。
     */
    private final DbParameterType type;
    /**
     * 匹配模式。
     */
    private final DbParameterMatch match;
    /**
     * 尺寸，0表示不限。
     */
    private final int size;

    /**
     * 构建新对象。
     *
     * @param lineInfo 行列信息。
     * @param name 参数名。
     * @param type 参数类型。
     * @param match 匹配模式。
     * @param size 尺寸。
     */
    public DbParameter(final LineInfo lineInfo, final String name, final DbParameterType type, final DbParameterMatch match, final int size) {
        super(lineInfo);
        this.name = name;
        this.type = type;
        this.match = match;
        this.size = size;
    }

    /**
     * 返回参数名。
     *
     * @return 参数名。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回参数类型。
     *
     * @return 参数类型。
     */
    public DbParameterType getType() {
        return this.type;
    }

    /**
     * 返回匹配模式。
     *
     * @return 匹配模式。
     */
    public DbParameterMatch getMatch() {
        return this.match;
    }

    /**
     * 返回尺寸。
     *
     * @return 尺寸。
     */
    public int getSize() {
        return this.size;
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
        return Objects.equals(this.name, ((DbParameter) obj).name);
    }
}
