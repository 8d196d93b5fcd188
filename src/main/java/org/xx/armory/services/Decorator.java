package org.xx.armory.services;

/**
 * <p>
 * 拦截器。拦截一次服务调用，在调用前后进行处理。
 * </p>
 */
public interface Decorator {
    /**
     * 初始化拦截器，在设置完所有属性之后调用。缺省不做任何处理。
     */
    default void init() {
    }

    /**
     * 拦截调用。调用 {@link Invocation#execute()} 继续后面的调用。
     *
     * @param invocation 被拦截的调用。
     * @return 调用的结果。
     * @throws Throwable 调用过程中出现的异常。
     */
    Object execute(Invocation invocation) throws Throwable;
}
