package org.xx.armory.security;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 用户，包括用户名、是否可用和用户自己的属性。
 */
public final class User {
    private final String name;

    private final boolean enabled;

    private final Map<String, Object> properties = new LinkedHashMap<>();

    /**
     * 构建一个用户。
     *
     * @param name    用户名。
     * @param enabled 是否可用。
     * @param source  从中复制属性的用户，{@code null} 表示没有属性。
     */
    public User(String name, boolean enabled, User source) {
        this.name = name;
        this.enabled = enabled;
        if (source != null) {
            this.properties.putAll(source.properties);
        }
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 设置用户的属性。
     * <p>
     * 没有属性的用户从数据库读出时带有一个键为 {@code null} 的行，这样的键被忽略。
     * </p>
     *
     * @param key   属性名。
     * @param value 属性值。
     * @return 此属性原来的值。
     */
    public Object put(String key, Object value) {
        if (key == null) {
            return null;
        }
        return properties.put(key, value);
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        return properties.entrySet();
    }

    @Override
    public String toString() {
        return "User{name=" + name + ", enabled=" + enabled + ", properties=" + properties + "}";
    }
}
