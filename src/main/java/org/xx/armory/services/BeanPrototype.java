/*
 * Describes one configured bean and makes it on demand: createInstance loads the class by name the
 * first time, calls its no-argument constructor, then applies each string property through
 * ReflectUtils.setProperty. Singleton prototypes cache the first finished bean and return it
 * afterwards. Ordering uses name then class name, while equality also compares the singleton flag
 * and properties.
 */
package org.xx.armory.services;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.ReflectUtils;
import org.xx.armory.commons.Validators;

/**
 * <p>
 * Bean的原型，记录了创建Bean所需的名字、类名、是否单例以及属性。
 * </p>
 * <p>
 * 类名在创建Bean的时候才加载。属性通过setter设置，属性名可以用连字符分隔单词，例如 {@code all-balance}。
 * </p>
 * <p>
 * 原型之间按照名字排序。
 * </p>
 */
public class BeanPrototype implements Comparable<BeanPrototype> {
    private final Log log = LogFactory.getLog(BeanPrototype.class);

    private final String name;
    private final String className;
    private final boolean singleton;
    private final Map<String, String> properties;
    /**
     * Null until the first createInstance loads it by name, unless the Class constructor has set
     * it.
     */
    private Class<?> clazz;
    /**
     * The cached singleton bean; stays null for non-singleton prototypes.
     */
    private Object instance;

    /**
     * 构建Bean的原型。
     *
     * @param name       Bean的名字。
     * @param className  Bean的类名。
     * @param singleton  Bean是否单例。
     * @param properties Bean的属性，可以是null。
     */
    public BeanPrototype(String name, String className, boolean singleton, Map<String, String> properties) {
        this.name = name;
        this.className = className;
        this.singleton = singleton;
        // Copied into a TreeMap, so later changes to the caller's map do not reach this prototype
        // and properties are applied in name order.
        this.properties = (properties != null) ? new TreeMap<>(properties) : new TreeMap<>();
    }

    /**
     * 构建Bean的原型。
     *
     * @param name       Bean的名字。
     * @param clazz      Bean的类。
     * @param singleton  Bean是否单例。
     * @param properties Bean的属性，可以是null。
     */
    public BeanPrototype(String name, Class<?> clazz, boolean singleton, Map<String, String> properties) {
        this(name, Validators.notNull(clazz, "clazz").getName(), singleton, properties);
        // Set after the delegated call, so createInstance uses this class directly instead of
        // Class.forName.
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public boolean isSingleton() {
        return singleton;
    }

    /**
     * 判断名字是否相同，区分大小写。
     *
     * @param name 待比较的名字。
     * @return 名字相同时返回true。
     * @throws NullPointerException     如果参数{@code name}是null。
     * @throws IllegalArgumentException 如果参数{@code name}只包含空白字符。
     */
    public boolean nameEquals(String name) {
        return this.name.equals(Validators.notBlank(name, "name"));
    }

    /**
     * 创建Bean并设置属性。没有setter的属性被忽略。单例的Bean只创建一次。
     *
     * @return 创建的Bean。
     * @throws ReflectiveOperationException 如果无法加载类、创建实例或者设置属性。
     */
    public synchronized Object createInstance() throws ReflectiveOperationException {
        // Being synchronized makes this check and the caching below one step, so concurrent
        // callers of a singleton get one instance.
        if (singleton && instance != null) return instance;

        if (clazz == null) clazz = Class.forName(className);
        Object bean = clazz.getDeclaredConstructor().newInstance();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            try {
                // Only NoSuchMethodException is skipped, at debug level; any other reflective
                // failure propagates to the caller.
                ReflectUtils.setProperty(bean, entry.getKey(), entry.getValue());
            } catch (NoSuchMethodException ex) {
                log.debug("ignore unknown property \"" + entry.getKey() + "\" of " + this);
            }
        }

        // Cached only after every property is set, so a failed attempt leaves nothing cached and
        // the next call starts again.
        if (singleton) instance = bean;
        return bean;
    }

    @Override
    public int compareTo(BeanPrototype other) {
        if (other == null) return 1;

        int ret = name.compareTo(other.name);
        // Since TreeSet uses this order, two prototypes with the same name and class name but
        // different properties count as one in BeanPrototypeCollection and the later add is
        // dropped.
        return (ret != 0) ? ret : className.compareTo(other.className);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BeanPrototype)) return false;

        BeanPrototype other = (BeanPrototype) obj;
        return name.equals(other.name) && className.equals(other.className) && singleton == other.singleton
                && properties.equals(other.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, className, singleton, properties);
    }

    @Override
    public String toString() {
        return "BeanPrototype{name=" + name + ", className=" + className + ", singleton=" + singleton
                + ", properties=" + properties + "}";
    }
}
