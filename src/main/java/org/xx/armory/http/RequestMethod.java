package org.xx.armory.http;

/**
 * HTTP请求方法。
 *
 * <p>
 * 无法识别的方法都归为{@link #UNKNOWN}，它不会匹配任何路由。
 */
public enum RequestMethod {
    GET,
    POST,
    PUT,
    DELETE,
    HEAD,
    UNKNOWN;
}
