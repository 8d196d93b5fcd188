/*
 * Holds a user id and a persist flag, and also acts as a string map of extra entries by forwarding
 * every map operation to one backing map, so AbstractMap's size, iteration and other methods work
 * through entrySet. Equality and hash use only the id and the flag.
 */
package org.xx.armory.security;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * <p>
 * 身份认证访问令牌。记录了用户标识、是否持久化，以及其它附加的信息。
 * </p>
 * <p>
 * 附加信息的key不区分大小写，并且按照key排序。
 * </p>
 * <p>
 * 比较两个令牌时只比较用户标识和是否持久化，不比较附加信息。
 * </p>
 */
public class AuthenticationToken extends AbstractMap<String, String> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String userId;
    private final boolean persist;
    /**
     * Backing map for the extra entries; the public constructors use a case-insensitive TreeMap,
     * so get("Role") finds a value stored as "role".
     */
    private final Map<String, String> entries;

    /**
     * 构建一个不持久化的访问令牌。
     *
     * @param userId 用户标识。
     */
    public AuthenticationToken(String userId) {
        this(userId, false);
    }

    /**
     * 构建访问令牌。
     *
     * @param userId  用户标识，null或者空字符串表示游客。
     * @param persist 访问令牌是否持久化。
     */
    public AuthenticationToken(String userId, boolean persist) {
        this(userId, persist, new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * 构建访问令牌。
     *
     * @param userId  用户标识，null或者空字符串表示游客。
     * @param persist 访问令牌是否持久化。
     * @param entries 保存附加信息的集合。
     */
    protected AuthenticationToken(String userId, boolean persist, Map<String, String> entries) {
        this.userId = userId;
        this.persist = persist;
        // The map is kept as passed, so a subclass that holds on to it sees and changes the same
        // entries as this token.
        this.entries = entries;
    }

    /**
     * 获得一个新的游客访问令牌。
     *
     * @return 游客访问令牌，每次调用都返回新的实例。
     */
    public static AuthenticationToken guest() {
        return new GuestAuthenticationToken();
    }

    public String getUserId() {
        return userId;
    }

    public boolean isPersist() {
        return persist;
    }

    /**
     * @return 用户标识为null或者空字符串时是游客。
     */
    public boolean isGuest() {
        // Only null and "" count as a guest, so an id of " " is not a guest.
        return userId == null || userId.isEmpty();
    }

    /**
     * 读取附加信息。
     *
     * @param key          附加信息的key。
     * @param defaultValue 附加信息不存在时返回的值。
     * @return 附加信息的值。
     */
    public String get(String key, String defaultValue) {
        String value = entries.get(key);
        // A key mapped to null also yields defaultValue, the same as a missing key.
        return value != null ? value : defaultValue;
    }

    @Override
    public String get(Object key) {
        return entries.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return entries.containsKey(key);
    }

    @Override
    public String put(String key, String value) {
        return entries.put(key, value);
    }

    @Override
    public String remove(Object key) {
        return entries.remove(key);
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        // Returns the live entry set, so removing through it, or through AbstractMap's keySet and
        // clear, changes the token.
        return entries.entrySet();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AuthenticationToken)) return false;

        AuthenticationToken other = (AuthenticationToken) obj;
        // This replaces AbstractMap's entry-by-entry comparison; hashCode below uses the same two
        // fields to stay consistent with it.
        return Objects.equals(userId, other.userId) && persist == other.persist;
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, persist);
    }
}
