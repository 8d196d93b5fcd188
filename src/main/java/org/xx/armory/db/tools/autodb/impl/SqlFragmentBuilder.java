package org.xx.armory.db.tools.autodb.impl;

import org.xx.armory.db.tools.autodb.SqlFragment;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * <code>SqlFragment</code>使用的构建器。
 */
final class SqlFragmentBuilder
    extends ParsedObjectBuilder<SqlFragment> {
    /** 片段名。*/
    private String name;

    /** 片段文本。*/
    private String text;

    public SqlFragmentBuilder() {
    }

    /**
     * 设置片段名。
     *
     * @param name 片段名。
     * @return 本实例。
     */
    public SqlFragmentBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * 在已设置的文本后加上指定文本。
     *
     * @param text 准备加入的文本。
     * @return 本实例。
     */
    public SqlFragmentBuilder addText(String text) {
        // SAX may split one run of text, and a nested sqlRef appends its value, so pieces are
        // joined with no separator.
        this.text = (this.text == null) ? text : (this.text + text);
        return this;
    }

    /**
     * 构建<code>SqlFragment</code>实例。
     *
     * @return <code>SqlFragment</code>实例。
     */
    @Override
    public SqlFragment build() {
        return new SqlFragment(this.getLineInfo(), this.name, (this.text == null) ? "" : this.text);
    }
}
