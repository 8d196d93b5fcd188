/*
 * Holds per-call key/value data in a context that can fall back to a parent. Lookups (get,
 * getSessionFactory, keySet) check this context first and then walk up the parent chain. put and
 * computeIfAbsent write only to this context, so a child can shadow but never alter its parent's
 * entries.
 */
package org.xx.armory.services.impl;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.NotThreadSafe;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.services.ServiceContext;

/**
 * <p>
 * 这是服务上下文的一个基础实现，可以用来参考或者直接继承。
 * 上下文的实现类可以设置父级的上下文用于构建级联。
 * 具体内部属性就交给继承类来进行实现。
 * </p>
 * <p>
 * 注意上下文非线程安全。
 * 上下文传递了安全信息等关键数据，所以使用过程中禁止跨线程使用。
 * 如果需要跨线程使用上下文需要在上下文内部进行数据的拷贝。
 * </p>
 */
@NotThreadSafe("上下文不能跨线程使用")
public abstract class BasicServiceContext implements ServiceContext {
    private Log log = LogFactory.getLog(BasicServiceContext.class);

    /**
     * A TreeMap keeps keys in sorted order and, with natural ordering, rejects a null key; put and
     * get already refuse blank keys before reaching it.
     */
    private Map<String, Object> data = new TreeMap<>();
    private ServiceContext parent = null;
    private SessionFactory sessionFactory = null;

    /**
     * 只提供保护的构造方法，实例不允许直接创建。
     */
    protected BasicServiceContext() {
    }

    /**
     * 读取数据库会话工厂对象。
     * 自己没有设置时从父级上下文中获取。
     *
     * @return 数据库的会话工厂对象。
     */
    @Override
    public SessionFactory getSessionFactory() {
        if (sessionFactory != null) return sessionFactory;          // 有自己的对象，使用自己的就好。
        if (parent != null) return parent.getSessionFactory();      // 自己没有则从父级进行获取。

        return null;
    }

    /**
     * 从上下文集合和上级上下文集合获得所有的key。
     *
     * @return 用于列出所有Key的Set，这里得到的是一个TreeSet，也就是说和传入的Key的顺序是不一样的。
     */
    @Override
    public final Set<String> keySet() {
        Set<String> ret = new TreeSet<>(data.keySet());

        // 如果有父级上下文，那么就将父级上下文的数据获取并合并后，再返回给用户。
        // 底层的数据由于被复制了，那么即使在返回的集合中进行增减操作也不会影响到原始数据。
        if (getParent() != null) ret.addAll(getParent().keySet());

        return ret;
    }

    /**
     * 设置到当前上下文中，不影响父级上下文。
     */
    @Override
    public final Object put(String key, Object value) {
        Validators.notBlank(key, "key");

        return data.put(key, value);
    }

    /**
     * 首先从当前上下文中获取，如果没有则从父级上下文中获取。
     */
    @Override
    public final Object get(String key) {
        Validators.notBlank(key, "key");

        Object value = data.get(key);
        // A null value counts as absent: a key put here with null still resolves to the parent's
        // value, if the parent has one.
        if ((value == null) && (getParent() != null)) value = getParent().get(key);

        return value;
    }

    @Override
    public final Object computeIfAbsent(String key, Supplier<?> supplier) {
        Validators.notBlank(key, "key");

        // Because get() also searches the parent, a value found in any ancestor is returned
        // without calling the supplier, and a newly computed value is stored only in this context.
        // If the supplier returns null, null is stored and the supplier runs again on the next
        // call.
        Object value = get(key);
        if (value == null) {
            value = supplier.get();
            put(key, value);
        }

        return value;
    }

    @Override
    public ServiceContext getParent() {
        return parent;
    }

    @Override
    public void setParent(ServiceContext parent) {
        this.parent = parent;
    }

    /**
     * 在该类中默认不做处理。如果有资源需要在这里处理的话，那么应该在继承类中重新实现。
     */
    @Override
    public void destroy() {
    }
}
