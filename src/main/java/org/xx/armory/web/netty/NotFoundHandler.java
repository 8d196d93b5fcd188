/*
 * Answers each HTTP request that reaches this handler with an empty 404 response, then keeps the
 * connection open or closes it according to the request's keep-alive state. Messages that are not
 * requests, such as body chunks, get no reply. Every message is released here and never passed
 * further down the pipeline. The handler holds no state, so it is marked sharable and one instance
 * can serve every channel.
 */
package org.xx.armory.web.netty;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

/**
 * 未找到处理器，对所有未被路由的请求应答 404。
 */
@ChannelHandler.Sharable
public final class NotFoundHandler extends ChannelInboundHandlerAdapter {
    /**
     * 应答 404 并释放请求。
     *
     * @param ctx 通道上下文。
     * @param msg HTTP 请求消息。
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The finally block releases the message even when building or writing the response
        // throws.
        try {
            if (msg instanceof HttpRequest) {
                // The keep-alive flag is read before the message is released in finally. HTTP/1.1
                // requests count as keep-alive unless they send Connection: close, and HTTP/1.0
                // requests only when they send keep-alive.
                final boolean keepAlive = HttpUtil.isKeepAlive((HttpRequest) msg);
                final FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                        HttpResponseStatus.NOT_FOUND);
                // A zero Content-Length tells the client that the body is empty, so it does not
                // wait for the connection to close before reusing it.
                response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, 0);
                if (keepAlive) {
                    response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
                    ctx.writeAndFlush(response);
                } else {
                    // The CLOSE listener closes the channel only after the write completes, so the
                    // 404 is flushed first.
                    ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
                }
            }
        } finally {
            // Releasing here ends the message's life because it is never forwarded with
            // fireChannelRead.
            ReferenceCountUtil.release(msg);
        }
    }
}
