/*
 * Carries one reflective service call through a chain of decorators. The constructor takes the
 * target bean, method, bound parameters and context. execute() pops the next decorator and hands
 * itself to it, and each decorator continues the chain by calling execute() again on the same
 * object until the queue is empty and the method is invoked. Decorators share the context
 * reference and can read or change parameters through getParam and setParam before the final call.
 */
package org.xx.armory.services.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.NotThreadSafe;
import org.xx.armory.commons.Validators;
import org.xx.armory.services.Decorator;
import org.xx.armory.services.Invocation;
import org.xx.armory.services.ServiceContext;

/**
 * <p>
 * 调用的通用实现。此处设计上没有考虑的跨线程使用的情况。
 * </p>
 * <p>
 * {@link #BasicInvocation(java.lang.Object, java.lang.reflect.Method, org.xx.armory.bindings.BoundParamCollection, java.util.Collection, org.xx.armory.services.ServiceContext)} 方法会复制参数确保在调用过程中不会受到其它代码的干扰。
 * </p>
 * <p>
 * 其中，拦截器的列表使用了 {@link java.util.Deque} ，这样在拦截调用的时候，就可以方便的使用 {@link java.util.Deque#poll()} 这个方法。
 * 每次调用的时候就可以自动的调用下一个拦截类了。这样，大家根本不用关心调用Decorator顺序的问题。
 * </p>
 * <p>
 * 参数的设置是使用 {@link org.xx.armory.bindings.BoundParamCollection} 来记录的，所以支持的参数类型也不会局限于字符串或者其它特定的数据类型。
 * </p>
 * <p>
 * 调用时所能访问到的上下文使用了引用（没有克隆）。这样就可以进行动态的控制一些调用的细节。
 * </p>
 */
@NotThreadSafe("调用器记录了调用线程的信息，所以不能跨线程使用")
public class BasicInvocation implements Invocation {
    /**
     * execute() drains this queue, and a polled decorator is gone, so the chain runs once per
     * instance; a later execute() goes straight to the method.
     */
    private final Deque<Decorator> decorators;
    private final Object bean;
    private final Method method;
    private final BoundParamCollection params;
    private ServiceContext sctx;

    /**
     * 构造方法。完成对参数的构建。需要一个调用的目标方法，调用拦截的列表，以及当前的服务上下文。
     *
     * @param bean       准备调用的对象。
     * @param method     对象上的具体调用方法。
     * @param params     对应的方法调用的参数。
     * @param decorators 拦截这次访问的所有拦截器。
     * @param sctx       当前调用的服务上下文信息。
     */
    public BasicInvocation(Object bean, Method method, BoundParamCollection params, Collection<Decorator> decorators, ServiceContext sctx) {
        this.bean = Validators.notNull(bean, "bean");
        this.method = Validators.notNull(method, "method");
        // A null collection yields an empty one, so a method with no arguments can be called
        // without supplying params.
        this.params = (params != null) ? new BoundParamCollection(params) : new BoundParamCollection();
        this.sctx = Validators.notNull(sctx, "sctx");

        // 这里要专门的创建一个Deque，目的是可以使用poll()方法取出元素。
        // 在使用这个Decorators进行处理的时候，poll()方法会自动的按照顺序取到后面的设置，比较方便实现代码的处理。
        // 而在转换的过程中，可以简单的把代码都按照加入顺序来进行运行。
        this.decorators = (decorators != null) ? new ArrayDeque<>(decorators) : new ArrayDeque<>(0);
    }

    @Override
    public Object execute() throws Throwable {
        // 如果有Decorator则调用Decorator来拦截处理，否则就直接调用后面的代码。
        Decorator decoration = decorators.poll();
        // With decorators [A, B], execute() polls A and calls A.execute(this). When A calls
        // execute(), B is polled. When B calls execute(), the queue is empty and control falls
        // through to the reflective call below.
        if (decoration != null) return decoration.execute(this);

        try {
            // Arguments are passed in the order values() yields them, so that order must match the
            // method's parameter list.
            return method.invoke(bean, params.values().toArray());           // 由于invoke方法的参数，可以使用集合的toArray方法直接转换成可变参数。
        } catch (InvocationTargetException ex) {
            // 在内部调用方法出现了异常的情况下，原则上是应该要把内部异常抛出来的。
            // 但是如果直接使用invocationTargetException外部是无法识别的。
            // 相比之下，直接抛出内部的异常是可以的。这种情况下就按照真实异常来处理是合适的。
            throw ex.getTargetException();
        }
    }

    @Override
    public ServiceContext getContext() {
        return sctx;
    }

    @Override
    public Object getBean() {
        return bean;
    }

    @Override
    public Object getParam(String name) {
        return params.get(name);
    }

    @Override
    public void setParam(String name, Object value) {
        // 此处并未对参数进行检查。
        params.put(name, value);
    }
}
