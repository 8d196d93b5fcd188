/*
 * Gives each service bean that is a FileSystemContext a virtual file system provider before the
 * call runs. execute() checks the bean's type, builds a provider from providerName with the
 * context's session factory, injects it, and then continues the chain.
 */
package org.xx.armory.services.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.services.Decorator;
import org.xx.armory.services.Invocation;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.ServiceNotAccessibleException;
import org.xx.armory.vfs.FileSystemContext;
import org.xx.armory.vfs.FileSystemProvider;
import org.xx.armory.vfs.impl.OracleFileSystemProvider;

public class VFSDecorator implements Decorator {
    private Log log = LogFactory.getLog(VFSDecorator.class);

    private String providerName;        // 提供者的名称。提供者目前支持"oracle"。

    public final String getProviderName() {
        return providerName;
    }

    public final void setProviderName(String providerName) {
        // Trimmed and lower-cased, so "ORACLE" matches the "oracle" case below.
        this.providerName = Validators.notBlank(providerName, "providerName").trim().toLowerCase();
    }

    /**
     * 根据配置，创建虚文件系统的访问接口对象。
     *
     * @param ctx 当前的服务上下文。
     * @return 虚文件系统的访问接口对象。
     */
    private FileSystemProvider createFileSystemProvider(ServiceContext ctx) {
        // providerName must be set before the first call with a FileSystemContext bean, since a
        // null string in a switch throws NullPointerException. Unknown names throw
        // ServiceNotAccessibleException and stop the call.
        switch (providerName) {
            case "oracle":
                // A new provider on the context's factory is built for every call.
                OracleFileSystemProvider op = new OracleFileSystemProvider();
                op.setSessionFactory(ctx.getSessionFactory());
                return op;
            default:
                if (log.isWarnEnabled()) log.warn("unknown provider: " + providerName);

                throw new ServiceNotAccessibleException("cannot create FileSystemProvider");
        }
    }

    /**
     * 向目标服务类依赖注入虚文件系统相关的对象。
     * 此处允许一个服务类可以混合使用数据库的功能和文件系统的功能。
     */
    @Override
    public Object execute(Invocation invocation) throws Throwable {
        Validators.notNull(invocation, "invocation");

        FileSystemContext vfsBean = MiscUtils.tryCast(invocation.getBean(), FileSystemContext.class);
        // Every FileSystemContext bean is given the result of createFileSystemProvider, and this
        // replaces any provider it held. Other beans are left untouched.
        if (vfsBean != null) vfsBean.setFileSystemProvider(createFileSystemProvider(invocation.getContext()));
        // Runs for every bean, after any injection, so the bean already holds its provider when
        // its method is invoked.
        return invocation.execute();
    }
}
