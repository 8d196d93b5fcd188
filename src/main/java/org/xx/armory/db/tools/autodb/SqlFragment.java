package org.xx.armory.db.tools.autodb;

import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * 可被<code>sqlRef</code>引用的SQL片段。
 */
public class SqlFragment extends ParsedObject {
    /**
     * 片段名。
     */
    private final String name;
    /**
     * 片段文本。
     */
    private final String value;

    /**
     * 构建新对象。
     *
     * @param lineInfo 行列信息。
     * @param name 片段名。
     * @param value 片段文本。
     */
    public SqlFragment(final LineInfo lineInfo, final String name, final String value) {
        super(lineInfo);
        this.name = name;
        this.value = value;
    }

    /**
     * 返回片段名。
     *
     * @return 片段名。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回片段文本。
     *
     * @return 片段文本。
     */
    public String getValue() {
        return this.value;
    }
}
