/*
 * Stores values under dotted keys by splitting off the first segment. A single-segment key lives
 * in the backing LinkedHashMap, while "a.b" looks up the value at "a" and, if it is a map,
 * forwards "b" to it, so deeper keys recurse one segment at a time. put creates nested maps on
 * demand, and entrySet, and so iteration and size, sees only top-level entries.
 */
package org.xx.armory.commons;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 使用复合键的映射。
 * <p>
 * 以点号分隔的键（例如{@code "b.name"}）表示嵌套的映射：第一段是本映射的键，其值是另一个{@code CompKeyMap}，
 * 其余部分是嵌套映射的键。允许保存{@code null}值。
 */
public class CompKeyMap extends AbstractMap<String, Object> {
    /**
     * Keeps insertion order, so iteration lists top-level keys in the order they were first put.
     */
    private final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * 创建一个此类的实例。
     */
    public CompKeyMap() {
    }

    @Override
    public Object get(Object key) {
        final String[] parts = split(key);
        if (parts.length == 1) {
            return map.get(key);
        }
        final Object child = map.get(parts[0]);
        return child instanceof Map ? ((Map<?, ?>) child).get(parts[1]) : null;
    }

    @Override
    public boolean containsKey(Object key) {
        final String[] parts = split(key);
        if (parts.length == 1) {
            return map.containsKey(key);
        }
        final Object child = map.get(parts[0]);
        return child instanceof Map && ((Map<?, ?>) child).containsKey(parts[1]);
    }

    @Override
    public Object put(String key, Object value) {
        final String[] parts = split(key);
        if (parts.length == 1) {
            return map.put(key, value);
        }
        Object child = map.get(parts[0]);
        // An existing value at the first segment that is not a CompKeyMap, such as a string at "a"
        // when putting "a.b", is replaced by a new nested map.
        if (!(child instanceof CompKeyMap)) {
            child = new CompKeyMap();
            map.put(parts[0], child);
        }
        return ((CompKeyMap) child).put(parts[1], value);
    }

    @Override
    public Object remove(Object key) {
        final String[] parts = split(key);
        if (parts.length == 1) {
            return map.remove(key);
        }
        final Object child = map.get(parts[0]);
        return child instanceof Map ? ((Map<?, ?>) child).remove(parts[1]) : null;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    /**
     * 把键拆分为第一段和其余部分。
     */
    private static String[] split(Object key) {
        // Limit 2 splits only at the first dot, so "a.b.c" gives ["a", "b.c"]. A non-string key
        // yields a one-element array, so callers fall back to the plain key.
        return key instanceof String ? ((String) key).split("\\.", 2) : new String[]{null};
    }
}
