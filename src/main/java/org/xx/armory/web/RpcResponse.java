package org.xx.armory.web;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

import org.xx.armory.commons.StreamWriter;

/**
 * {@code RpcResponse} defines several methods to handle response of HTTP
 * request.
 *
 */
public interface RpcResponse {
    /**
     * Writes a brief content data back to client.
     *
     * @param range
     *            content range.
     * @param modifiedDate
     *            last modified date.
     * @param contentType
     *            content type string.
     * @param charset
     *            character set.
     * @throws IOException
     *             if I/O exception occurs.
     */
    void brief(ContentRange range, Date modifiedDate, String contentType, Charset charset)
            throws IOException;

    /**
     * Writes a content data with content-type to client.
     *
     * @param range
     *            content range.
     * @param modifiedDate
     *            last modified date.
     * @param contentType
     *            content type string.
     * @param charset
     *            character set.
     * @param writer
     *            stream writer.
     * @throws IOException
     *             if I/O exception occurs.
     */
    void content(ContentRange range, Date modifiedDate, String contentType, Charset charset, StreamWriter writer)
            throws IOException;

    /**
     * Writes a 404-error to the response stream.
     *
     * @throws IOException
     *             if I/O exception occurs.
     */
    void notFound() throws IOException;

    /**
     * Writes a 403-error to the response stream.
     *
     * @throws IOException
     *             if I/O exception occurs.
     */
    void accessDenied() throws IOException;

    /**
     * Writes the exception contents.
     *
     * @param ex
     *            exception instance.
     * @throws IOException
     *             if I/O exception occurs.
     */
    void exception(Throwable ex) throws IOException;

    /**
     * Abandons the response because of the specified exception.
     *
     * @param ex
     *            exception instance.
     */
    void abandon(Throwable ex);
}
