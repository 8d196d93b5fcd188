/*
 * Groups flat configuration keys by the id before their first dot and turns each group into a
 * BeanPrototype, taking the class name and singleton flag out of the group and passing the rest on
 * as properties.
 */
package org.xx.armory.services;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 从配置中加载Bean的原型。
 * </p>
 * <p>
 * 配置的key的格式是 {@code <id>.<属性名>}，其中属性 {@code class-name} 是Bean的类名，
 * 属性 {@code singleton} 表示Bean是否单例（缺省为true），其它的属性是Bean的属性。
 * </p>
 */
public final class BeanLoader {
    private static final String CLASS_NAME = "class-name";
    private static final String SINGLETON = "singleton";

    private BeanLoader() {
    }

    /**
     * 从配置中加载Bean的原型。没有 {@code .} 的key被忽略。
     *
     * @param config 配置。
     * @return 按照id排序的原型集合。
     */
    public static BeanPrototypeCollection loadPrototypes(Map<String, String> config) {
        Map<String, Map<String, String>> groups = new HashMap<>();
        for (Map.Entry<String, String> entry : config.entrySet()) {
            String key = entry.getKey();
            int p = key.indexOf('.');
            if (p < 0) continue;

            // For example "db.class-name"="x.Y", "db.pool.size"="5" and "db.singleton"="no" form
            // group db; the split is at the first dot only, so the property is "pool.size".
            groups.computeIfAbsent(key.substring(0, p).trim(), id -> new HashMap<>())
                    .put(key.substring(p + 1).trim(), entry.getValue());
        }

        BeanPrototypeCollection ret = new BeanPrototypeCollection();
        for (Map.Entry<String, Map<String, String>> group : groups.entrySet()) {
            Map<String, String> properties = group.getValue();
            String className = StringUtils.trim(properties.remove(CLASS_NAME));
            // A missing singleton key means true; otherwise BooleanUtils accepts values such as
            // "true", "yes" or "on", and anything else gives false, so "no" makes db a
            // non-singleton.
            String singleton = properties.remove(SINGLETON);
            ret.add(new BeanPrototype(group.getKey(), className, singleton == null || BooleanUtils.toBoolean(singleton.trim()),
                    properties));
        }

        return ret;
    }
}
