package org.xx.armory.commons;

/**
 * 带有整数值的枚举。
 */
public interface ValueEnum {
    /**
     * 返回枚举值。
     *
     * @return 枚举值。
     */
    int value();

    /**
     * 返回长整数形式的枚举值。
     *
     * @return 长整数形式的枚举值。
     */
    long longValue();
}
