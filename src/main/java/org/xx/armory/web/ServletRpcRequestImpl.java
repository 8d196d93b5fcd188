/*
 * Wraps an HTTP servlet request as an RpcRequest. The constructor reads the path, query string,
 * Content-Type, Accept, client address and method once and keeps them in final fields. It also
 * fetches the body stream up front, and the contentRead flag lets getBody or getInputStream take
 * that stream once between them; a second call to either throws IllegalStateException. The
 * character set is always UTF-8, and the content range is always the null range.
 */
package org.xx.armory.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.http.RequestMethod;

/**
 * HttpServletRequest消息的包装类，方便获取消息内容
 *
 * <br><b>Design Patterns Applied:</b>
 * <ul>
 * <li>Decorator Pattern: {@linkplain javax.servlet.http.HttpServletRequest}</li>
 * </ul>
 */
final class ServletRpcRequestImpl implements RpcRequest {

    /**
     * These verbs are matched without regard to case by getMethod; any other verb maps to
     * RequestMethod.UNKNOWN.
     */
    private static final String HTTP_GET = "GET";
    private static final String HTTP_POST = "POST";
    private static final String HTTP_PUT = "PUT";
    private static final String HTTP_DELETE = "DELETE";
    private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    // Instance members
    private final String contentType;
    private final String path;
    private final String queryString;
    private final String accept;
    private final Charset charset;
    private final InetAddress remoteHost;
    private final RequestMethod method;
    private InputStream stream;

    /**
     * Set by whichever of getBody or getInputStream first finds a stream; both check it first, so
     * the body can be consumed only once and the flag is never reset.
     */
    private boolean contentRead;

    /**
     * 构造一个request包装对象
     *
     * @param request request对象
     *
     * @throws IllegalArgumentException 如果request为null
     */
    public ServletRpcRequestImpl(final ServletRequest request) {
        Validators.notNull(request, "request");

        // The cast runs after the null check, so a null argument is rejected by Validators, while
        // a non-HTTP ServletRequest fails here with ClassCastException.
        var req
            = (HttpServletRequest) request;
        this.contentRead = false;
        this.path = ServletUtils.getPathInfo(req);
        this.queryString = StringUtils.trimToEmpty(req.getQueryString());
        // getHeaderAsString turns an absent header into an empty string, so these fields are never
        // null; lower-casing lets callers compare media types without regard to case.
        this.contentType = ServletUtils.getHeaderAsString(req, "Content-Type").toLowerCase();
        this.accept = ServletUtils.getHeaderAsString(req, "Accept").toLowerCase();
        this.remoteHost = getRemoteHost(req);
        this.method = getMethod(req);

        // 固定使用默认字符集
        this.charset = DEFAULT_CHARSET;

        // If the container cannot supply the stream, the IOException is swallowed and stream stays
        // null, so getBody returns an empty string and getInputStream returns null.
        InputStream is = null;
        try {
            is = request.getInputStream();
        } catch (IOException ignore) {
        }
        this.stream = is;
    }

    private final InetAddress getRemoteHost(final HttpServletRequest request) {
        String host = request.getRemoteAddr();
        if ( StringUtils.isBlank(host) ) {
            host = request.getHeader("X-Real-IP");
        }
        if ( !StringUtils.isBlank(host) ) {
            try {
                return InetAddress.getByName(host);
            } catch (UnknownHostException ex) {
                return null;
            }
        }
        return null;
    }

    private final RequestMethod getMethod(final HttpServletRequest request) {
        // Example: " post " is trimmed and upper-cased to POST and yields RequestMethod.POST; a
        // null or empty method becomes "" and falls through to UNKNOWN.
        String method = StringUtils.trimToEmpty(request.getMethod()).toUpperCase();

        if ( StringUtils.equalsIgnoreCase(method, HTTP_GET) ) return RequestMethod.GET;
        if ( StringUtils.equalsIgnoreCase(method, HTTP_POST) ) return RequestMethod.POST;
        if ( StringUtils.equalsIgnoreCase(method, HTTP_PUT) ) return RequestMethod.PUT;
        if ( StringUtils.equalsIgnoreCase(method, HTTP_DELETE) ) return RequestMethod.DELETE;

        return RequestMethod.UNKNOWN;
    }

    @Override
    public final InetAddress getRemoteHost() {
        return this.remoteHost;
    }

    @Override
    public RequestMethod getMethod() {
        return this.method;
    }

    @Override
    public String getContentType() {
        return this.contentType;
    }

    @Override
    public String getAccept() {
        return this.accept;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public String getQueryString() {
        return this.queryString;
    }

    @Override
    public String getBody() {
        // Reads the whole remaining stream as a UTF-8 string. A read failure is rethrown as
        // IllegalStateException with the IOException as its cause, and the flag stays set, so the
        // body cannot be retried.
        if ( this.stream != null ) {
            if ( contentRead ) {
                throw new IllegalStateException("content has been read");
            }
            this.contentRead = true;
            try {
                return MiscUtils.readString(this.stream, charset.name());
            } catch (IOException ex) {
                throw new IllegalStateException("cannot read from input stream", ex);
            }
        }
        return "";
    }

    @Override
    public InputStream getInputStream() {
        // Hands the raw stream to the caller and marks it consumed, so any later getBody or
        // getInputStream call throws.
        if ( this.stream != null )  {
            if ( this.contentRead ) {
                throw new IllegalStateException("content has been read");
            }
            this.contentRead = true;
            return this.stream;
        }
        return null;
    }

    @Override
    public ContentRange getContentRange() {
        return ContentRange.nullRange();
    }
}
