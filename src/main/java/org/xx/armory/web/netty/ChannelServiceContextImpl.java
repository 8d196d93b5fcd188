/*
 * Service context that carries one Netty request and response pair, which the cookie decorator
 * reaches through getRequest and getResponse. It starts with the "__auth__" key set to null.
 * destroy releases the request's reference count, so the request must not be used after it.
 */
package org.xx.armory.web.netty;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.ReferenceCountUtil;

import org.xx.armory.commons.Validators;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.impl.BasicServiceContext;

public final class ChannelServiceContextImpl extends BasicServiceContext implements ServiceContext {
    private final FullHttpRequest  request;
    private final FullHttpResponse response;

    public ChannelServiceContextImpl(final FullHttpRequest request, final FullHttpResponse response) {
        super.put("__auth__", null);
        this.request = Validators.notNull(request, "request");
        this.response = Validators.notNull(response, "response");
    }

    public final FullHttpRequest getRequest() {
        return this.request;
    }

    public final FullHttpResponse getResponse() {
        return this.response;
    }

    @Override
    public final void destroy() {
        ReferenceCountUtil.release(this.request);
    }
}
