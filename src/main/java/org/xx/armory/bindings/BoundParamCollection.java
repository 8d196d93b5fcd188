/*
 * An ordered list of name/value BoundParam entries exposed as a Collection. Lookups by name
 * through containsName and get trim the name and return the first match, so earlier entries shadow
 * later ones. put appends without checking for duplicates, while add refuses a param whose name is
 * already present. names and values build fresh lists, and the other Collection methods delegate
 * to the backing ArrayList.
 */
package org.xx.armory.bindings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;

/**
 * 实现了绑定参数集合，它允许同时存在多个具有相同名称的参数，单约定第一个为有效，后续的都被忽略。
 * 何时使用{@link java.util.Map}：集合中不存在相同名称的参数，优先考虑使用它。
 * 
 */
public final class BoundParamCollection implements Collection<BoundParam> {

    /**
     * Backing list in insertion order; it can hold several entries with the same name when they
     * are added through put.
     */
    private List<BoundParam> params;

    /**
     * 创建空集合。
     */
    public BoundParamCollection() {
        this.params = new ArrayList<>();
    }

    /**
     * 创建一个拷贝集合。
     * 
     * @param other
     *            不能为空。
     */
    public BoundParamCollection(BoundParamCollection other) {
        Validators.notNull(other, "other");
        // The copy gets its own list, so later puts on either collection do not show up in the
        // other; the BoundParam objects themselves are shared.
        this.params = new ArrayList<>(other.params);
    }

    /**
     * 判断绑定参数中是否包含指定的 {@code name}。
     * 
     * @param name
     *             要判断的绑定参数名称(大小写敏感)
     * @return 如果包含则返回 {@code true}，否则返回 {@code false}
     */
    public final boolean containsName(String name) {
        // The argument is trimmed and null becomes an empty string, the same way put stores names;
        // for example, containsName(" id ") finds an entry stored by put as "id".
        name = StringUtils.trimToEmpty(name);
        for (BoundParam param : this.params) {
            if (MiscUtils.stringEquals(param.getName(), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 返回指定 {@code name} 的值。
     * 
     * @param name
     *             绑定参数名称，大小写敏感
     * @return 如果指定名称绑定参数存在，则返回它的值；否则返回 {@code null}
     */
    public final Object get(String name) {
        name = StringUtils.trimToEmpty(name);
        for (BoundParam param : this.params) {
            if (MiscUtils.stringEquals(param.getName(), name)) {
                return param.getValue();
            }
        }
        return null;
    }

    /**
     * 返回绑定参数中所有名称。
     * 
     * @return 实际为新构造的列表，而不是基于原始集合的视图。
     */
    public final Collection<String> names() {
        return this.params.stream()
                .map(BoundParam::getName).collect(Collectors.toList());
    }

    /**
     * 返回绑定参数中所有值。
     * 
     * @return 实际为新构造的列表，而不是基于原始集合的视图。
     */
    public final Collection<Object> values() {
        return this.params.stream()
                .map(BoundParam::getValue).collect(Collectors.toList());
    }

    /**
     * 新加绑定参数到该集合中。
     * 
     * <p>
     * 允许放入相同名称的值，但查找时只返回先放入的值，后放入的值会被忽略。
     * 
     * @param name
     *            绑定参数名称
     * @param value
     *            绑定参数值，可以为 {@code null}
     */
    public final void put(String name, Object value) {
        name = StringUtils.trimToEmpty(name);
        // No duplicate check: put("a", 1) then put("a", 2) keeps both entries, and get("a")
        // returns 1.
        this.params.add(new BoundParam(name, value));
    }

    @Override
    public final int size() {
        return this.params.size();
    }

    @Override
    public final boolean isEmpty() {
        return this.params.isEmpty();
    }

    /**
     * @see BoundParamCollection#containsName(String)
     */
    @Override
    public final boolean contains(Object o) {
        // Delegates to List.contains, which compares whole BoundParam objects with equals rather
        // than names.
        return this.params.contains(o);
    }

    /**
     * @see Collection#iterator()
     */
    @Override
    public final Iterator<BoundParam> iterator() {
        return this.params.iterator();
    }

    /**
     * @see Collection#toArray()
     */
    @Override
    public final Object[] toArray() {
        return this.params.toArray();
    }

    @SuppressWarnings({ "unchecked", "hiding" })
    @Override
    public <T> T[] toArray(T[] a) {
        return this.params.toArray(a);
    }

    /**
     * 加入新的{@link BoundParam}绑定参数。
     * 
     * @param newParam
     *            参数为 {@code null} 时不会放入任何内容，{@link BoundParam#getValue()} 可以为 {@code null}。
     * @return 返回 {@code true} 表示放入了绑定参数或参数为 {@code null}，
     *            只有当已经存在同名的绑定参数时才会被忽略并返回 {@code false}。
     */
    @Override
    public final boolean add(BoundParam newParam) {
        if (newParam != null) {
            for (BoundParam param : this.params) {
                // Unlike put, the incoming name is compared as given, without trimming.
                if (MiscUtils.stringEquals(param.getName(), newParam.getName())) {
                    return false;
                }
            }
            return this.params.add(newParam);
        } else {
            // A null param is not stored but still reports true.
            return true;
        }
    }

    /**
     * 移除指定的{@link BoundParam}绑定参数。
     * 
     * <p>
     * 如果放入了多个逻辑相同的绑定参数，则只移除第一个。
     * 
     * @see Collection#remove(Object)
     */
    @Override
    public final boolean remove(Object o) {
        // List.remove drops only the first element equal to o.
        return this.params.remove(o);
    }

    /**
     * @see Collection#containsAll(java.util.Collection)
     */
    @Override
    public final boolean containsAll(Collection<?> c) {
        return this.params.containsAll(c);
    }

    /**
     * 该方法永远返回 {@code false}，你应该使用 {@link #add(BoundParam)} 来添加绑定参数。
     * 
     * @see Collection#addAll(Collection)
     */
    @Override
    public final boolean addAll(Collection<? extends BoundParam> c) {
        // Ignores c and adds nothing; callers must add items one at a time through add.
        return false;
    }

    @Override
    public final boolean removeAll(Collection<?> c) {
        // Matches elements by equals and removes every match, not only the first.
        return this.params.removeAll(c);
    }

    @Override
    public final boolean retainAll(Collection<?> c) {
        return this.params.retainAll(c);
    }

    @Override
    public final void clear() {
        this.params.clear();
    }

}
