package org.xx.armory.db.tools.autodb;

import org.xx.armory.objectparser.LineInfo;

/**
 * 静态语句文本。
 */
public final class DbStaticText extends DbText {
    /**
     * 语句文本。
     */
    private final String text;

    /**
     * 构建新对象。
     *
     * @param lineInfo 行列信息。
     * @param index 索引号。
     * @param text 语句文本。
     */
    public DbStaticText(final LineInfo lineInfo, final int index, final String text) {
        super(lineInfo, index);
        this.text = text;
    }

    /**
     * 返回语句文本。
     *
     * @return 语句文本。
     */
    public String getText() {
        return this.text;
    }
}
