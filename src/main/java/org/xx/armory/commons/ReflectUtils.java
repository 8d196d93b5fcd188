/*
 * Reads and writes bean properties by name through public accessor methods. The name is passed
 * through Converter.camel and capitalized to build the method name, and setProperty converts the
 * supplied text to the setter's parameter type via convert.
 */
package org.xx.armory.commons;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 通过属性名读写JavaBean属性的工具。
 */
public final class ReflectUtils {
    private ReflectUtils() {
    }

    /**
     * 通过getter读取属性值。
     *
     * @param bean
     *         JavaBean。
     * @param name
     *         属性名，可以用连字符分隔单词，例如{@code date-point}。
     * @return 属性值。
     * @throws ReflectiveOperationException
     *         如果找不到getter或者调用失败。
     */
    public static Object getProperty(Object bean, String name) throws ReflectiveOperationException {
        final Class<?> clazz = Validators.notNull(bean, "bean").getClass();
        final String suffix = StringUtils.capitalize(Converter.camel(name));
        Method getter;
        try {
            // Tries the get prefix first and falls back to is. If both are missing, the
            // NoSuchMethodException from the second lookup propagates.
            getter = clazz.getMethod("get" + suffix);
        } catch (NoSuchMethodException ex) {
            getter = clazz.getMethod("is" + suffix);
        }
        return getter.invoke(bean);
    }

    /**
     * 通过setter设置属性值，文本被转换为setter的参数类型。
     *
     * @param bean
     *         JavaBean。
     * @param name
     *         属性名，可以用连字符分隔单词，例如{@code date-point}。
     * @param value
     *         属性值的文本。
     * @throws ReflectiveOperationException
     *         如果找不到setter或者调用失败。
     */
    public static void setProperty(Object bean, String name, String value) throws ReflectiveOperationException {
        final String setterName = "set" + StringUtils.capitalize(Converter.camel(name));
        // getMethods lists only public methods, inherited ones included, in no fixed order. With
        // overloaded one-argument setters, the first one met is used.
        for (final Method setter : Validators.notNull(bean, "bean").getClass().getMethods()) {
            if (setter.getName().equals(setterName) && setter.getParameterCount() == 1) {
                setter.invoke(bean, convert(value, setter.getParameterTypes()[0]));
                return;
            }
        }
        throw new NoSuchMethodException(bean.getClass().getName() + "." + setterName);
    }

    private static Object convert(String value, Class<?> type) {
        // A null value passes through unchanged for every target type.
        if (value == null || type == String.class) {
            return value;
        } else if (type == int.class || type == Integer.class) {
            // Non-numeric text fails with NumberFormatException.
            return Integer.valueOf(value.trim());
        } else if (type == BigDecimal.class) {
            return new BigDecimal(value.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            final String s = value.trim().toLowerCase();
            // After trimming and lower-casing, only true, yes, on and 1 give true. For example, "
            // Yes " is true, while "no" or "2" is false.
            return "true".equals(s) || "yes".equals(s) || "on".equals(s) || "1".equals(s);
        } else if (type == Date.class) {
            return Converter.parseDate(value.trim());
        } else {
            throw new IllegalArgumentException("cannot convert \"" + value + "\" to " + type.getName());
        }
    }
}
