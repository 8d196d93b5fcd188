package org.xx.armory.commons;

import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 参数检查工具。
 */
public final class Validators {
    private Validators() {
    }

    /**
     * 检查参数不是{@code null}。
     *
     * @param value
     *         待检查的值。
     * @param name
     *         参数名。
     * @return 参数值本身。
     * @throws NullPointerException
     *         如果参数{@code value}是{@code null}。
     */
    public static <T> T notNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name);
        }
        return value;
    }

    /**
     * 检查字符串参数不是{@code null}也不只包含空白。
     *
     * @param value
     *         待检查的值。
     * @param name
     *         参数名。
     * @return 参数值本身（未经修剪）。
     * @throws NullPointerException
     *         如果参数{@code value}是{@code null}。
     * @throws IllegalArgumentException
     *         如果参数{@code value}只包含空白。
     */
    public static String notBlank(String value, String name) {
        if (StringUtils.isBlank(notNull(value, name))) {
            throw new IllegalArgumentException(name + " cannot be blank");
        }
        return value;
    }

    /**
     * 检查参数大于或等于下限。
     *
     * @param value
     *         待检查的值。
     * @param name
     *         参数名。
     * @param min
     *         下限。
     * @return 参数值本身。
     * @throws IllegalArgumentException
     *         如果参数{@code value}小于{@code min}。
     */
    public static int greaterThanOrEqual(int value, String name, int min) {
        if (value < min) {
            throw new IllegalArgumentException(name + " must be greater than or equal to " + min + ": " + value);
        }
        return value;
    }

    /**
     * 检查参数大于或等于下限。
     *
     * @param value
     *         待检查的值。
     * @param name
     *         参数名。
     * @param min
     *         下限。
     * @return 参数值本身。
     * @throws IllegalArgumentException
     *         如果参数{@code value}小于{@code min}。
     */
    public static long greaterThanOrEqual(long value, String name, long min) {
        if (value < min) {
            throw new IllegalArgumentException(name + " must be greater than or equal to " + min + ": " + value);
        }
        return value;
    }

    /**
     * 检查参数大于下限。
     *
     * @param value
     *         待检查的值。
     * @param name
     *         参数名。
     * @param min
     *         下限。
     * @return 参数值本身。
     * @throws IllegalArgumentException
     *         如果参数{@code value}小于或等于{@code min}。
     */
    public static long greaterThan(long value, String name, long min) {
        if (value <= min) {
            throw new IllegalArgumentException(name + " must be greater than " + min + ": " + value);
        }
        return value;
    }

    /**
     * 检查参数是有效的下标。
     *
     * @param index
     *         待检查的下标。
     * @param name
     *         参数名。
     * @return 参数值本身。
     * @throws IndexOutOfBoundsException
     *         如果参数{@code index}小于0。
     */
    public static int validIndex(int index, String name) {
        if (index < 0) {
            throw new IndexOutOfBoundsException(name + " must not be negative: " + index);
        }
        return index;
    }

    /**
     * 检查条件成立。
     *
     * @param condition
     *         条件。
     * @param description
     *         条件的描述。
     * @throws IllegalStateException
     *         如果条件不成立。
     */
    public static void satisfy(boolean condition, String description) {
        if (!condition) {
            throw new IllegalStateException("not satisfied: " + description);
        }
    }

    /**
     * 总是抛出异常，表示参数的值无效。
     *
     * @param value
     *         无效的值。
     * @param name
     *         参数名。
     * @throws IllegalArgumentException
     *         总是抛出。
     */
    public static void invalidate(Object value, String name) {
        throw new IllegalArgumentException("invalid " + name + ": " + value);
    }

    /**
     * 判断整个字符串是否匹配正则表达式。
     *
     * @param pattern
     *         正则表达式。
     * @param value
     *         待判断的字符串。
     * @return 如果{@code value}不是{@code null}并且整个匹配{@code pattern}则返回{@code true}。
     */
    public static boolean test(Pattern pattern, String value) {
        return value != null && notNull(pattern, "pattern").matcher(value).matches();
    }

    /**
     * 检查日期不早于另一个日期。
     *
     * @param value
     *         待检查的日期。
     * @param bound
     *         下限。
     * @param valueName
     *         参数名。
     * @param boundName
     *         下限的名字。
     * @return 参数值本身。
     * @throws IllegalArgumentException
     *         如果{@code value}早于{@code bound}。
     */
    public static Date afterOrEqual(Date value, Date bound, String valueName, String boundName) {
        if (notNull(value, valueName).before(notNull(bound, boundName))) {
            throw new IllegalArgumentException(valueName + " must be after or equal to " + boundName);
        }
        return value;
    }
}
