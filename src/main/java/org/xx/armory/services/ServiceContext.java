package org.xx.armory.services;

import java.util.Set;
import java.util.function.Supplier;

import org.xx.armory.db.SessionFactory;
import org.xx.armory.security.AuthenticationToken;

/**
 * <p>
 * 服务上下文。保存一次调用过程中需要共享的数据，例如身份认证访问令牌和数据库会话工厂。
 * </p>
 * <p>
 * 上下文可以设置父级上下文，自己没有的数据从父级上下文中获取。
 * </p>
 */
public interface ServiceContext {
    /**
     * 读取数据库会话工厂对象。
     *
     * @return 数据库的会话工厂对象。
     */
    SessionFactory getSessionFactory();

    /**
     * 列出所有的key，包括父级上下文中的key。
     *
     * @return 所有的key。
     */
    Set<String> keySet();

    /**
     * 设置数据。
     *
     * @param key   数据的key。
     * @param value 数据的值。
     * @return 原来的值。
     */
    Object put(String key, Object value);

    /**
     * 读取数据。
     *
     * @param key 数据的key。
     * @return 数据的值，不存在时返回null。
     */
    Object get(String key);

    /**
     * 读取数据，不存在时使用supplier创建并保存。
     *
     * @param key      数据的key。
     * @param supplier 用于创建数据的方法。
     * @return 数据的值。
     */
    Object computeIfAbsent(String key, Supplier<?> supplier);

    ServiceContext getParent();

    void setParent(ServiceContext parent);

    /**
     * 销毁上下文，释放上下文占用的资源。
     */
    void destroy();

    /**
     * 读取身份认证访问令牌，令牌保存在key "__auth__" 下。
     *
     * @return 身份认证访问令牌，没有设置时返回null。
     */
    default AuthenticationToken getToken() {
        return (AuthenticationToken) get("__auth__");
    }

    /**
     * 设置身份认证访问令牌，令牌保存在key "__auth__" 下。
     *
     * @param token 身份认证访问令牌。
     */
    default void setToken(AuthenticationToken token) {
        put("__auth__", token);
    }
}
