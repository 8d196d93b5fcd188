package org.xx.armory.web;

import java.io.InputStream;
import java.net.InetAddress;

import org.xx.armory.http.RequestMethod;

/**
 * {@code RpcRequest} represents a single request for RpcHandler to handle.
 *
 */
public interface RpcRequest {
    /**
     * Gets the remote host.
     *
     * @return the remote host address.
     */
    InetAddress getRemoteHost();

    /**
     * Gets incoming HTTP method.
     *
     * @return HTTP method.
     */
    RequestMethod getMethod();

    /**
     * Gets the content-type of the body.
     *
     * @return content-type string.
     */
    String getContentType();

    /**
     * Gets the allowed media types for response.
     *
     * @return media type string.
     */
    String getAccept();

    /**
     * Gets request URL path.
     *
     * @return path.
     */
    String getPath();

    /**
     * Gets query string of the URL.
     *
     * @return query string.
     */
    String getQueryString();

    /**
     * Gets input stream for read.
     *
     * @return input stream.
     */
    InputStream getInputStream();

    /**
     * Gets incoming request body for read.
     *
     * @return body string.
     */
    String getBody();

    /**
     * Gets client requested content range.
     *
     * @return content range or null.
     */
    ContentRange getContentRange();

}
