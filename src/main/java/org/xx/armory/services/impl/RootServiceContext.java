/*
 * Top of a context chain: getParent always returns null, so every lookup inherited from the base
 * class stops at this context's own data.
 */
package org.xx.armory.services.impl;

import org.xx.armory.services.ServiceContext;

/**
 * <p>
 * 根服务上下文。这是上下文的根，没有父级上下文。
 * </p>
 */
public class RootServiceContext extends BasicServiceContext implements ServiceContext {
    public RootServiceContext() {
    }

    /**
     * 这是一个不允许进行重新实现的方法。
     *
     * @return 没有父服务对象，所以返回null。
     */
    @Override
    public final ServiceContext getParent() {
        return null;
    }

    @Override
    public final void setParent(ServiceContext parent) {
        throw new UnsupportedOperationException();
    }
}
