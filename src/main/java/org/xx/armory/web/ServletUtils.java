/*
 * Static helpers that adapt servlet objects to the RPC layer: they wrap requests and responses,
 * create or reuse the per-request service context, read form bodies, and normalize paths and
 * header values. createContext caches its context as a request attribute keyed by the context
 * class name, so repeated calls within one request share one context. The request wrapper uses
 * getPathInfo and getHeaderAsString for its path and header fields.
 */
package org.xx.armory.web;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.services.ServiceContext;

/**
 * Servlet的辅助方法
 *
 */
public class ServletUtils {

    /**
     * 私有构造，禁止工具类被构造
     */
    private ServletUtils() {}

    /**
     * 从ServletRequest读取内容并以KV编码形式解析为Map
     *
     * @param request 请求对象
     *
     * @return 解析结果
     *
     * @throws IOException 读取失败
     */
    public static Map<String, String> decodeFormEncoded(final ServletRequest request) throws IOException {
        Validators.notNull(request, "request");

        // Reads the whole input stream as UTF-8 before decoding, so the body is consumed by this
        // call.
        var s = MiscUtils.readString(request.getInputStream(), "UTF-8");
        return HttpUtils.decodeFormEncoded(s);
    }

    /**
     * 将ServletRequest对象包装为RpcRequest对象
     *
     * @param request ServletRequest对象
     *
     * @return 生成的RpcRequest包装对象
     */
    public static RpcRequest createRequest(final ServletRequest request) {
        return new ServletRpcRequestImpl(request);
    }

    /**
     * 将ServletResponse对象包装为RpcResponse对象
     *
     * @param response ServletResponse对象
     *
     * @return 生成的RpcResponse对象
     */
    public static RpcResponse createResponse(final ServletResponse response) {
        return new ServletRpcResponseImpl(response);
    }

    /**
     * 从Servlet的request中创建ServiceContext
     *
     * @param request Servlet的请求对象
     * @param response Servlet的响应对象
     *
     * @return 创建的ServiceContext
     */
    public static ServiceContext createContext(final ServletRequest request, final ServletResponse response) {
        Validators.notNull(request, "request");
        Validators.notNull(response, "response");

        // An attribute of any other type under this key is ignored and replaced by a new context.
        var obj = request.getAttribute(ServiceContextKey.VALUE);

        if ( obj instanceof ServletServiceContextImpl ) {
            return (ServiceContext) obj;
        }

        var ctx = new ServletServiceContextImpl(request, response);
        request.setAttribute(ServiceContextKey.VALUE, ctx);

        return ctx;
    }

    /**
     * 获取请求路径（包括servlet path和request path）
     *
     * @param request HttpServletRequest对象
     *
     * @return 返回request path信息
     *
     * @throws IllegalArgumentException 如果request为null
     */
    public static String getPathInfo(final HttpServletRequest request) {
        Validators.notNull(request, "request");

        String result;
        // Example: servlet path /api with path info /users/ gives /api/users/, then /api/users
        // once the trailing slash is removed. A servlet path of "" with no path info becomes "/"
        // and then "".
        if ( ( result = request.getPathInfo() ) == null ) {
            result = request.getServletPath();
        } else {
            result = request.getServletPath() + result;
        }
        result = StringUtils.prependIfMissing(result, "/");
        // Only one trailing slash is removed, so the root path ends up as an empty string rather
        // than "/".
        result = StringUtils.removeEnd(result, "/");

        return result;
    }

    /**
     * 获取HTTP头字段的值（可在唯一的情况下）
     *
     * @param request HTTP请求
     * @param headerName 头名
     *
     * @return 返回对应头的值，如果不存在返回空字符串
     *
     * @throws IllegalArgumentException 如果request为null、headerName为null或空字符串
     */
    public static String getHeaderAsString(final HttpServletRequest request, final String headerName) {
        Validators.notNull(request, "request");
        Validators.notBlank(headerName, "headerName");
        // The header name is trimmed before lookup, and an absent header comes back as an empty
        // string, never null.
        return StringUtils.trimToEmpty(request.getHeader(headerName.trim()));
    }

    /**
     * Service Context Key
     */
    private static class ServiceContextKey {
        /**
         * Attribute key shared by every createContext call for the per-request context cache.
         */
        public static final String VALUE = ServletServiceContextImpl.class.getName();
    }
}
