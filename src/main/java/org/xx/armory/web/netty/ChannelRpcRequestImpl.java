/*
 * Adapts a Netty FullHttpRequest to RpcRequest, parsing everything once in the constructor:
 * method, decoded path, raw query string, remote address, charset, MIME type, Accept and the first
 * byte range. The body is kept as a duplicate of the request buffer, which shares its bytes but
 * has its own indexes. It can be taken once, through getBody or getInputStream; contentRead makes
 * any second call throw.
 */
package org.xx.armory.web.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.http.RequestMethod;
import org.xx.armory.web.ContentRange;
import org.xx.armory.web.RpcRequest;

final class ChannelRpcRequestImpl implements RpcRequest {

    /**
     * Used to decode the path, and as the body charset when the request declares none.
     */
    private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private final RequestMethod  method;
    private final String         path;
    private final String         queryString;
    private final InetAddress    remoteHost;
    private final String         contentType;
    private final Charset        charset;
    private final String         accept;
    private final ContentRange   range;

    private final ByteBuf content;
    private boolean              contentRead;

    ChannelRpcRequestImpl(final FullHttpRequest request, final ChannelHandlerContext ctx) {
        Validators.notNull(request, "request");
        this.contentRead = false;

        this.method = this.getMethod(request);

        final String uri = StringUtils.trimToEmpty(request.uri());
        // The URI is split at the first '?'; only the path is URL-decoded, so "/a%20b?x=%41" gives
        // path "/a b" and query "x=%41".
        final int questIndex = uri.indexOf('?');
        String path;
        if (questIndex != -1) {
            path = StringUtils.substring(uri, 0, questIndex).trim();
            this.queryString = StringUtils.substring(uri, questIndex + 1).trim();
        }
        else {
            path = uri;
            this.queryString = "";
        }
        try {
            // URLDecoder also turns '+' into a space in the path.
            path = URLDecoder.decode(path, DEFAULT_CHARSET.name());
        }
        catch (final UnsupportedEncodingException ex) {
            // UTF-8 is always supported, so this branch is not expected; if taken, the path stays
            // undecoded.
            ex.printStackTrace();
        }
        this.path = path;
        // ctx is used without a null check, so it must not be null.
        this.remoteHost = this.getRemoteHost(request, ctx.channel().remoteAddress());
        this.charset = HttpUtil.getCharset(request, DEFAULT_CHARSET);
        final CharSequence contentType = HttpUtil.getMimeType(request);
        // With no Content-Type header the request is treated as form-encoded.
        this.contentType = contentType != null ? contentType.toString() : "application/x-www-form-urlencoded";
        this.accept = this.getHeaderAsString(request, HttpHeaderNames.ACCEPT);
        this.range = this.getContentRange(request);
        this.content = request.content().duplicate();
    }

    /**
     * 取得請求的方式
     *
     * @param request
     *     the request to get
     *
     * @return 請求的方式
     */
    private RequestMethod getMethod(final HttpRequest request) {
        // Only GET, POST, PUT, DELETE and HEAD are mapped; OPTIONS or PATCH, for example, become
        // UNKNOWN.
        final HttpMethod method = request.method();
        if (HttpMethod.GET.equals(method)) {
            return RequestMethod.GET;
        }
        else if (HttpMethod.POST.equals(method)) {
            return RequestMethod.POST;
        }
        else if (HttpMethod.PUT.equals(method)) {
            return RequestMethod.PUT;
        }
        else if (HttpMethod.DELETE.equals(method)) {
            return RequestMethod.DELETE;
        }
        else if (HttpMethod.HEAD.equals(method)) {
            return RequestMethod.HEAD;
        }
        else {
            return RequestMethod.UNKNOWN;
        }
    }

    /**
     * 取得指定作為字串
     *
     * @param request
     *     請求
     * @param headerName
     *     標頭名稱
     *
     * @return 指定之標頭
     */
    private String getHeaderAsString(final HttpRequest request, final CharSequence headerName) {
        Validators.notNull(request, "request");
        // A missing header gives "", so callers never see null.
        return StringUtils.trimToEmpty(request.headers().get(headerName, ""));
    }

    /**
     * 取得取用主機的IP
     *
     * @param request
     *     the request to read
     * @param address
     *     the address of the channel's peer
     *
     * @return the remote host of the request
     */
    private InetAddress getRemoteHost(final HttpRequest request, final SocketAddress address) {
        Validators.notNull(request, "request");
        // The channel's peer address wins; X-Real-IP is read only when the peer is not an
        // InetSocketAddress, and null comes back if that header is blank or cannot be resolved.
        if (address instanceof InetSocketAddress) {
            return ((InetSocketAddress) address).getAddress();
        }
        final String remoteAddress = this.getHeaderAsString(request, "X-Real-IP");
        if (!StringUtils.isBlank(remoteAddress)) {
            try {
                return InetAddress.getByName(remoteAddress);
            }
            catch (final UnknownHostException ex) {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * 取得傳送內容的範圍
     *
     * @param request
     *     the request to parse
     *
     * @return the range data
     */
    private ContentRange getContentRange(final HttpRequest request) {
        Validators.notNull(request, "request");
        // The "bytes=" prefix is stripped and only the first range of a comma list is kept, so
        // "bytes=0-9,20-29" becomes "0-9".
        String range = this.getHeaderAsString(request, HttpHeaderNames.RANGE);
        if (range.startsWith("bytes=")) {
            range = StringUtils.substring(range, 6).trim();
        }
        final int commaIndex = range.indexOf(',');
        if (commaIndex != -1) {
            range = StringUtils.left(range, commaIndex);
        }
        if (!range.isEmpty()) {
            final long start, end;
            // The true length is unknown, so Integer.MAX_VALUE stands as the total: "-500" gives
            // start 2147483147 and end 2147483646.
            if (range.startsWith("-")) {
                //後端N個位元組: 總長未知，故取總長上限的最後N個
                end = Integer.MAX_VALUE - 1;
                start = Integer.MAX_VALUE - NumberUtils.toLong(StringUtils.substring(range, 1));
            }
            else if (range.endsWith("-")) {
                // "100-" gives start 100 and end 2147483646.
                start = NumberUtils.toLong(StringUtils.substring(range, 0, -1));
                //後端只到最大值
                end = Integer.MAX_VALUE - 1;
            }
            else if (range.contains("-")) {
                // "0-499" gives start 0 and end 499; text that is not a number parses as 0.
                final int dashIndex = range.indexOf('-');
                start = NumberUtils.toLong(StringUtils.substring(range, 0, dashIndex));
                end = NumberUtils.toLong(StringUtils.substring(range, dashIndex + 1));
            }
            else {
                // With no dash the end is 0, so only "0" passes the check below, giving the range
                // 0..0.
                start = NumberUtils.toLong(range);
                end = 0L;
            }
            // Negative starts, reversed bounds and ends at the assumed total all give the null
            // range.
            if (start >= 0L && end < Integer.MAX_VALUE && end >= start) {
                return ContentRange.range(start, end, Integer.MAX_VALUE);
            }
            else {
                return ContentRange.nullRange();
            }
        }
        else {
            return ContentRange.nullRange();
        }
    }

    @Override
    public final InetAddress getRemoteHost() {
        return this.remoteHost;
    }

    @Override
    public final RequestMethod getMethod() {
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
        if (!this.contentRead) {
            this.contentRead = true;
            // The flag is set before decoding, so even a failed decode uses up the body.
            return this.content.toString(this.charset);
        }
        else {
            throw new IllegalStateException("content has been read");
        }
    }

    @Override
    public InputStream getInputStream() {
        if (!this.contentRead) {
            this.contentRead = true;
            // Reading the stream moves the duplicate's reader index, not the original request's.
            return new ByteBufInputStream(this.content);
        }
        else {
            throw new IllegalStateException("content has been read");
        }
    }

    @Override
    public ContentRange getContentRange() {
        return this.range;
    }

    @Override
    public final String toString() {
        return "(" + this.method + ") " + this.path;
    }
}
