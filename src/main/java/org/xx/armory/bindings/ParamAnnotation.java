package org.xx.armory.bindings;

import java.lang.annotation.Annotation;

import org.xx.armory.commons.Validators;

/**
 * 参数{@link Param @Param}注解的实例包装，封装了参数注解的细节。同时负责从方法参数上提取注解信息。
 * 
 */
public final class ParamAnnotation {

    /**
     * 参数名，可能为空字符串。
     */
    private final String name;

    /**
     * 指示参数是否按文本处理。
     */
    private final boolean text;

    /**
     * 通过指定的{@link Param @Param}注解构造新对象，私有方法不可访问。
     * 
     * @param p
     *            指定的注解，不可为{@code null}。
     *            参数名会被截去前后空格，可能为空字符串({@code ""})。
     */
    private ParamAnnotation(Param p) {
        Validators.notNull(p, "p");
        // Trimming turns a whitespace-only name into "", which isBindable treats as not bindable.
        this.name = p.value().trim();
        this.text = p.text();
    }

    /**
     * 返回参数是否按文本处理的标志。
     * 
     * @return 指定{@link #isBindable()}为{@code true}时的内容。
     */
    public final boolean isText() {
        return this.text;
    }

    /**
     * 搜索给定的参数注解组，并返回找到的第一个{@link Param @Param}注解。
     * 注意参数名称可能为空字符串({@code ""})，且与返回的结果为{@code null}不同，
     * 要指示找到目标，必须用{@link #isBindable() isBindable}方法。
     * 
     * @param annos
     *            指定需要查找的注解组，不可为{@code null}。
     * @return 找到参数注解包装，可能为{@code null}。
     */
    public static ParamAnnotation of(Annotation[] annos) {
        Validators.notNull(annos, "annos");
        // Only the first @Param in the array is used; later ones are ignored.
        for (Annotation anno : annos) {
            if (anno instanceof Param) {
                return new ParamAnnotation((Param) anno);
            }
        }
        // Null means no @Param at all, which differs from a present @Param with an empty name.
        return null;
    }

    /**
     * 返回该注解的参数名称，该参数名称将用于绑定。
     * 必须和{@link #isBindable()}方法进行返回值的判断，避免使用不需绑定参数的情况。
     * 
     * @return 经过处理的参数名，可能为{@code ""}。
     */
    public final String getName() {
        return this.name;
    }

    /**
     * 返回该注解的参数是否可以绑定，即参数名称不为空字符串。
     * 
     * @return 如果该参数可以绑定返回{@code true}。
     * @see #getName()
     */
    public final boolean isBindable() {
        // True only when the trimmed name has at least one character.
        return !name.isEmpty();
    }
}
