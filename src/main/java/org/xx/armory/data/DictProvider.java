package org.xx.armory.data;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

/**
 * 字典信息的提供者。
 */
public interface DictProvider {

    /**
     * 键的最大长度
     */
    int MAX_KEY_SIZE = 200;

    /**
     * 值的最大长度
     */
    int MAX_VALUE_SIZE = 2000;

    /**
     * 添加指定分类的字典项。
     *
     * @param categoryId 分类。
     * @param item       待添加的字典项。
     */
    void put(int categoryId, DictItem item);


    /**
     * 查询指定分类中指定键字的字典项。
     *
     * @param categoryId 分类。
     * @param key        键值。
     * @return 指定字典项的值。
     */
    Optional<DictItem> get(int categoryId, String key);


    /**
     * 获取指定分类中的所有字典项。
     *
     * @param categoryId 字典分类。
     * @return 字典项列表。
     */
    Collection<DictItem> getAll(int categoryId);

    /**
     * 删除指定分类和键对应的字典项。
     * <p>
     * 如果指定的字典项不存在，不报错。
     * </p>
     *
     * @param categoryId 字典分类。
     * @param key        字典键值。
     */
    void delete(int categoryId, String key);


    /**
     * 获取指定分类的最后写入时间。
     *
     * @param categoryId 字典分类。
     * @return 最后写入时间。
     */
    Date getLastWriteTime(int categoryId);
}
