/*
 * Renders any object as debug text by recursive dispatch. The public dump starts a StringBuilder,
 * and the private dump picks a format by type in a fixed order, recursing into array elements and
 * map values. Anything unmatched falls back to dumpFields, which prints each instance field
 * through reflection and recurses into its value.
 */
package org.xx.armory.commons;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * 把对象的内容输出为便于调试的文本。
 */
public final class ObjectDumper {
    private ObjectDumper() {
    }

    /**
     * 输出对象的内容。
     * <p>
     * 数字和布尔值按{@code toString}输出，字符串加双引号，字符加单引号，数组输出为{@code 元素类型(size=n)[...]}，
     * 映射输出为{@code 类名{键:值,...}}，日期输出为{@code Date"..."}和{@code Calendar"..."}，
     * 其它对象按声明顺序输出所有实例字段：{@code 类名{字段:值,...}}。
     *
     * @param obj
     *         要输出的对象，可以是{@code null}。
     * @return 对象的内容。
     */
    public static String dump(Object obj) {
        final StringBuilder sb = new StringBuilder();
        dump(sb, obj);
        return sb.toString();
    }

    private static void dump(StringBuilder sb, Object obj) {
        // Checked first, so null, boxed numbers and booleans print via toString. Primitive array
        // elements arrive here already boxed by Array.get.
        if (obj == null || obj instanceof Number || obj instanceof Boolean) {
            sb.append(obj);
        } else if (obj instanceof CharSequence) {
            sb.append('"').append(obj).append('"');
        } else if (obj instanceof Character) {
            sb.append('\'').append(obj).append('\'');
        } else if (obj instanceof Date) {
            sb.append("Date\"").append(obj).append('"');
        } else if (obj instanceof Calendar) {
            sb.append("Calendar\"").append(((Calendar) obj).getTime()).append('"');
        } else if (obj.getClass().isArray()) {
            final Class<?> elementType = obj.getClass().getComponentType();
            final int size = Array.getLength(obj);
            // A BigDecimal element type prints as "decimal". For example, new int[]{1,2} gives
            // int(size=2)[1,2].
            sb.append(elementType == BigDecimal.class ? "decimal" : elementType.getSimpleName())
              .append("(size=").append(size).append(")[");
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                dump(sb, Array.get(obj, i));
            }
            sb.append(']');
        } else if (obj instanceof Map) {
            sb.append(obj.getClass().getSimpleName()).append('{');
            boolean first = true;
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                // Keys are appended with their own toString, not dumped, so a string key prints
                // without quotes: a LinkedHashMap of a to "x" gives LinkedHashMap{a:"x"}.
                sb.append(entry.getKey()).append(':');
                dump(sb, entry.getValue());
            }
            sb.append('}');
        } else {
            dumpFields(sb, obj);
        }
    }

    private static void dumpFields(StringBuilder sb, Object obj) {
        sb.append(obj.getClass().getSimpleName()).append('{');
        boolean first = true;
        // getDeclaredFields covers only the object's own class, so inherited fields are left out.
        // Static and synthetic fields are skipped.
        for (final Field field : obj.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(field.getName()).append(':');
            // A field that cannot be made accessible, or whose read fails, prints as ?, so one
            // hidden field does not abort the whole dump.
            if (field.trySetAccessible()) {
                try {
                    dump(sb, field.get(obj));
                } catch (IllegalAccessException ex) {
                    sb.append('?');
                }
            } else {
                sb.append('?');
            }
        }
        sb.append('}');
    }
}
