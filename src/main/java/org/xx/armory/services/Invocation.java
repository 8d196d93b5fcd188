package org.xx.armory.services;

/**
 * <p>
 * 一次服务调用。调用时依次经过所有的拦截器（{@link Decorator}），最后调用目标方法。
 * </p>
 */
public interface Invocation {
    /**
     * 执行调用。如果还有拦截器则交给下一个拦截器，否则调用目标方法。
     *
     * @return 调用的结果。
     * @throws Throwable 调用过程中出现的异常。
     */
    Object execute() throws Throwable;

    /**
     * @return 当前调用的服务上下文。
     */
    ServiceContext getContext();

    /**
     * @return 准备调用的对象。
     */
    Object getBean();

    /**
     * 读取调用的参数。
     *
     * @param name 参数名。
     * @return 参数值。
     */
    Object getParam(String name);

    /**
     * 设置调用的参数。
     *
     * @param name  参数名。
     * @param value 参数值。
     */
    void setParam(String name, Object value);
}
