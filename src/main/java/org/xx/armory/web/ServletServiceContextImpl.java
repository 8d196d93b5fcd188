/*
 * Holds the servlet request and response for one call as a service context built on
 * BasicServiceContext, with an __auth__ entry set to null at creation. ServletUtils.createContext
 * makes at most one per request by caching it in a request attribute. destroy closes the request's
 * input stream and the response's output stream and ignores IOExceptions from either, which ends
 * the exchange.
 */
package org.xx.armory.web;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.NotThreadSafe;
import org.xx.armory.commons.Validators;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.impl.BasicServiceContext;

/**
 * ServiceContext的Servlet实现
 *
 */
@NotThreadSafe("与ServletContext绑定，不能跨线程使用")
public final class ServletServiceContextImpl
    extends BasicServiceContext
    implements ServiceContext {

    /**
     * 日志持有者
     */
    private Log log = LogFactory.getLog(ServletServiceContextImpl.class);

    private HttpServletRequest request;
    private HttpServletResponse response;

    ServletServiceContextImpl(final ServletRequest request, final ServletResponse response) {
        super();
        // Seeds the __auth__ key with a null value before the request and response are stored.
        super.put("__auth__", null);
        this.request = (HttpServletRequest) Validators.notNull(request, "request");
        this.response = (HttpServletResponse) Validators.notNull(response, "response");
    }

    public final HttpServletRequest getRequest() {
        return this.request;
    }

    public final HttpServletResponse getResponse() {
        return this.response;
    }

    @Override
    public final void destroy() {
        try {
            // Each close sits in its own try, so a failure on the request side still lets the
            // response stream be closed.
            this.request.getInputStream().close();
        } catch (IOException ignore) {
        }

        try {
            this.response.getOutputStream().close();
        } catch (IOException ignore) {
        }
    }
}
