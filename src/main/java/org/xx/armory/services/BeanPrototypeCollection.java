/*
 * Sorted set of prototypes whose take scans in order for an exact, case-sensitive name match after
 * trimming the argument; null is searched as "" and no match returns null.
 */
package org.xx.armory.services;

import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Bean原型的集合，按照原型的名字排序。
 */
public class BeanPrototypeCollection extends TreeSet<BeanPrototype> {
    private static final long serialVersionUID = 1L;

    /**
     * 按照名字查找原型。
     *
     * @param name 原型的名字，首尾的空白字符被忽略。
     * @return 找到的原型，找不到时返回null。
     */
    public BeanPrototype take(String name) {
        name = StringUtils.trimToEmpty(name);
        for (BeanPrototype prototype : this) {
            if (prototype.getName().equals(name)) return prototype;
        }

        return null;
    }
}
