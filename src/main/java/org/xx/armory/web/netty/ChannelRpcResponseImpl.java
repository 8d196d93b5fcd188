/*
 * Builds one Netty FullHttpResponse for an RPC call and sends it. Each outcome method (brief,
 * content, notFound, accessDenied, exception) sets status and headers, fills the body if it has
 * one, then calls writeAndFlush. An atomic flag lets that send happen once per instance, and a
 * second outcome call throws IllegalStateException. The write always runs on the channel's event
 * loop, and without keep-alive the channel is closed after it. abandon sends nothing and passes
 * the error down the pipeline.
 */
package org.xx.armory.web.netty;

import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.AsciiString;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.StreamWriter;
import org.xx.armory.commons.Validators;
import org.xx.armory.web.ContentRange;
import org.xx.armory.web.RpcResponse;

final class ChannelRpcResponseImpl implements RpcResponse {

    private static final AsciiString ACCEPT_RANGES  = AsciiString.of("Accept-Ranges");
    private static final AsciiString CONNECTION     = AsciiString.of("Connection");
    private static final AsciiString CONTENT_LENGTH = AsciiString.of("Content-Length");
    private static final AsciiString CONTENT_RANGE  = AsciiString.of("Content-Range");
    private static final AsciiString CONTENT_TYPE   = AsciiString.of("Content-Type");
    private static final AsciiString DATE           = AsciiString.of("Date");
    private static final AsciiString KEEP_ALIVE     = AsciiString.of("keep-alive");
    private static final AsciiString LAST_MODIFIED  = AsciiString.of("Last-Modified");

    /**
     * The two states of contentWritten.
     */
    private static final long NOT_WRITTEN = 0L;
    private static final long WRITTEN = 1L;

    /** byte to MB */
    private static final long MBYTES = 1024 * 1024;

    private final Log                   log;
    private final ChannelHandlerContext ctx;
    private final FullHttpResponse      response;
    private final boolean               keepAlive;

    /** 原子鎖 */
    private final AtomicLong contentWritten;

    ChannelRpcResponseImpl(final FullHttpResponse response, final ChannelHandlerContext ctx, final boolean keepAlive) {
        this.log = LogFactory.getLog(ChannelRpcResponseImpl.class);
        this.ctx = Validators.notNull(ctx, "ctx");
        this.response = Validators.notNull(response, "response");
        this.keepAlive = keepAlive;
        this.contentWritten = new AtomicLong(ChannelRpcResponseImpl.NOT_WRITTEN);
    }

    /**
     * Sends headers only, with Content-Length set to the range's total size and no body.
     */
    @Override
    public void brief(ContentRange range, final Date date, String contentType, final Charset charset)
            throws IOException {
        contentType = Validators.notBlank(contentType, "contentType").trim();
        Validators.notNull(range, "range");
        // Invalid ranges are rejected before any header is touched, so the response stays
        // unchanged.
        if (!range.isValid()) {
            throw new IllegalArgumentException("range: " + range + " is not valid");
        }

        this.response.setStatus(HttpResponseStatus.OK);
        this.response.headers().add(ChannelRpcResponseImpl.DATE, new Date());
        if (date != null) {
            this.response.headers().add(ChannelRpcResponseImpl.LAST_MODIFIED, date);
        }
        if (charset != null) {
            // For example, "text/html" with UTF-8 becomes "text/html;charset=UTF-8".
            contentType = contentType + ";charset=" + charset.name();
        }
        this.response.headers().add(ChannelRpcResponseImpl.CONTENT_TYPE, contentType);
        if (this.keepAlive) {
            this.response.headers().add(ChannelRpcResponseImpl.CONNECTION, ChannelRpcResponseImpl.KEEP_ALIVE);
        }
        this.response.headers().add(ChannelRpcResponseImpl.CONTENT_LENGTH, range.getTotal());
        // Ranges are offered only above 2 MB (2097152 bytes): a 3 MB total sends "bytes", a 1 MB
        // total sends "none".
        if (range.getTotal() > 2 * ChannelRpcResponseImpl.MBYTES) {
            this.response.headers().add(ChannelRpcResponseImpl.ACCEPT_RANGES, "bytes");
        }
        else {
            this.response.headers().add(ChannelRpcResponseImpl.ACCEPT_RANGES, "none");
        }

        this.writeAndFlush();
    }

    @Override
    public void content(ContentRange range, final Date date, String contentType, final Charset charset,
                        final StreamWriter writer) throws IOException {
        contentType = Validators.notBlank(contentType, "contentType").trim();
        Validators.notNull(range, "range");
        Validators.notNull(writer, "writer");
        if (!range.isValid()) {
            throw new IllegalArgumentException("range: " + range + " is not valid");
        }

        // A full range answers 200 and a partial one 206; Content-Length is the size of this
        // slice, and Content-Range is added only for a partial range.
        this.response.setStatus(range.isFull() ? HttpResponseStatus.OK : HttpResponseStatus.PARTIAL_CONTENT);
        this.response.headers().add(ChannelRpcResponseImpl.DATE, new Date());
        if (date != null) {
            this.response.headers().add(ChannelRpcResponseImpl.LAST_MODIFIED, date);
        }
        if (charset != null) {
            contentType = contentType + ";charset=" + charset.name();
        }
        this.response.headers().add(ChannelRpcResponseImpl.CONTENT_TYPE, contentType);
        if (this.keepAlive) {
            this.response.headers().add(ChannelRpcResponseImpl.CONNECTION, ChannelRpcResponseImpl.KEEP_ALIVE);
        }
        this.response.headers().add(ChannelRpcResponseImpl.CONTENT_LENGTH, range.size());
        if (!range.isFull()) {
            this.response.headers().add(ChannelRpcResponseImpl.ACCEPT_RANGES, "bytes");
            this.response.headers().add(ChannelRpcResponseImpl.CONTENT_RANGE, range.toRFCString());
        }
        // The body has to be in the response buffer before the single send below.
        this.contentBody(writer);

        this.writeAndFlush();
    }

    @Override
    public void notFound() throws IOException {
        this.response.setStatus(HttpResponseStatus.NOT_FOUND);
        // The body is empty and no Content-Type is set.
        this.response.headers().add(ChannelRpcResponseImpl.CONTENT_LENGTH, 0);

        this.writeAndFlush();
    }

    @Override
    public void accessDenied() throws IOException {
        this.response.setStatus(HttpResponseStatus.FORBIDDEN);
        this.response.headers().add(ChannelRpcResponseImpl.CONTENT_LENGTH, 0);

        this.writeAndFlush();
    }

    @Override
    public void exception(final Throwable t) throws IOException {
        final byte[] bytes;
        if (t != null) {
            // A null message also gives an empty body, through encodeUtf8.
            bytes = this.encodeUtf8(t.getLocalizedMessage());
        }
        else {
            bytes = new byte[0];
        }

        this.response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
        this.response.headers().add(ChannelRpcResponseImpl.CONTENT_TYPE, "text/plain;charset=utf-8");
        // Content-Length counts bytes, not characters: three Chinese characters are 9 bytes in
        // UTF-8.
        this.response.headers().add(ChannelRpcResponseImpl.CONTENT_LENGTH, bytes.length);
        this.response.content().writeBytes(bytes);

        this.writeAndFlush();
    }

    @Override
    public final void abandon(final Throwable t) {
        if (t != null) {
            this.log.fatal("response was abandoned", t);
        }
        // This fires even when t is null, and the written flag is left as it was.
        this.ctx.fireExceptionCaught(t);
    }

    /**
     * 寫入內容本體
     *
     * @param writer
     *     the stream writer
     */
    private void contentBody(final StreamWriter writer) throws IOException {
        Validators.notNull(writer, "writer");
        // Writes land in the response's own content buffer, and the stream is closed when the
        // writer returns or throws.
        try (final OutputStream out = new ByteBufOutputStream(this.response.content())) {
            writer.writeTo(out);
            out.flush();
        }
    }

    /**
     * 寫入並刷新內容
     */
    private void writeAndFlush() {
        // Debug logging lists each header name with its first value.
        if (this.contentWritten.compareAndSet(ChannelRpcResponseImpl.NOT_WRITTEN, ChannelRpcResponseImpl.WRITTEN)) {
            if (this.log.isDebugEnabled()) {
                final StringBuilder buffer = new StringBuilder("response headers:\n");
                for (final String name : this.response.headers().names()) {
                    buffer.append(String.format("> %s:%s\n", name, this.response.headers().get(name)));
                }
                this.log.debug(buffer);
            }
            // Off the event loop, the flush is queued there, so this method returns before the
            // write happens.
            if (this.ctx.executor().inEventLoop()) {
                this.doFlush();
            }
            else {
                this.ctx.executor().execute(this::doFlush);
            }
        }
        else {
            throw new IllegalStateException("content has been written");
        }
    }

    /**
     * 將S字串轉換為byte陣列儲存
     *
     * @param s
     *     the string to convert
     *
     * @return the result byte array
     */
    private byte[] encodeUtf8(final String s) {
        if (s != null) {
            return s.getBytes(StandardCharsets.UTF_8);
        }
        else {
            return new byte[0];
        }
    }

    /**
     * 執行flush
     */
    private void doFlush() {
        final ChannelFuture cf = this.ctx.writeAndFlush(this.response);
        if (!this.keepAlive) {
            // Without keep-alive, CLOSE shuts the channel once the write finishes, whether it
            // succeeded or failed.
            cf.addListener(ChannelFutureListener.CLOSE);
        }
    }
}
