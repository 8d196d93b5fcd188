package org.xx.armory.commons;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个类型不是线程安全的。
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NotThreadSafe {
    /**
     * 返回不是线程安全的原因。
     *
     * @return 不是线程安全的原因。
     */
    String value() default "";
}
