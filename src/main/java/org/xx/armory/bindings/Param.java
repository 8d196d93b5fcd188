package org.xx.armory.bindings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记需要绑定的方法参数。
 *
 * @see ParamAnnotation
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Param {
    /**
     * 绑定的参数名，空字符串表示不绑定。
     *
     * @return 参数名。
     */
    String value();

    /**
     * 参数是否按文本处理，即保留前后空白。
     *
     * @return 按文本处理时返回{@code true}。
     */
    boolean text() default false;
}
