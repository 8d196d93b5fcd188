package org.xx.armory.objectparser;

/**
 * 用于在解析过程中创建{@link ParsedObject}的构造器。
 *
 * @param <T>
 *         被创建的对象的类型。
 */
public abstract class ParsedObjectBuilder<T extends ParsedObject> {
    private LineInfo lineInfo;

    /**
     * 创建一个此类的实例。
     */
    protected ParsedObjectBuilder() {
    }

    /**
     * 设置开始解析当前对象的位置。
     *
     * @param lineInfo
     *         开始解析当前对象的位置。
     * @return 此构造器。
     */
    public ParsedObjectBuilder<T> setLineInfo(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
        return this;
    }

    /**
     * 返回开始解析当前对象的位置。
     *
     * @return 开始解析当前对象的位置，如果未设置则返回{@code null}。
     */
    public LineInfo getLineInfo() {
        return lineInfo;
    }

    /**
     * 创建对象。
     *
     * @return 新创建的对象。
     */
    public abstract T build();
}
