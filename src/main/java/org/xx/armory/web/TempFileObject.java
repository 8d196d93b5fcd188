/*
 * Holds an uploaded file's name and bytes. The name must not be blank and is trimmed, and null
 * content is replaced by an empty array so the size is always defined. getContent returns the very
 * array the object holds, and NONE is a shared instance named dummy with no bytes.
 */
package org.xx.armory.web;

import org.xx.armory.commons.Validators;

/**
 * 从Servlet端POST的文件对象。
 *
 */
public final class TempFileObject {

    private final String   name;
    private final byte[]   content;

    /**
     * 构造一个无内容文件对象
     */
    public static final TempFileObject NONE = new TempFileObject("dummy", null);

    /**
     * 构造一个文件对象
     *
     * @param fileName 文件名
     * @param content 文件内容
     */
    public TempFileObject(final String fileName, final byte[] content) {
        this.name = Validators.notBlank(fileName, "fileName").trim();
        // With content replaced by a zero-length array when null, getSize of NONE returns 0.
        this.content = content != null ? content : new byte[0];
    }

    /**
     * 获取文件名
     *
     * @return 获取文件名
     */
    public final String getName() {
        return this.name;
    }

    /**
     * 获取文件内容
     *
     * @return 文件内容
     */
    public final byte[] getContent() {
        return this.content;
    }

    /**
     * 获取文件大小
     *
     * @return 文件大小
     */
    public final long getSize() {
        return this.content.length;
    }
}
