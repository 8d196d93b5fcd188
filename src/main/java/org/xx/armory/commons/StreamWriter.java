package org.xx.armory.commons;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 向输出流写入内容。
 */
@FunctionalInterface
public interface StreamWriter {
    /**
     * 向输出流写入内容。
     *
     * @param out
     *         输出流。
     * @throws IOException
     *         如果写入时出错。
     */
    void writeTo(OutputStream out) throws IOException;
}
