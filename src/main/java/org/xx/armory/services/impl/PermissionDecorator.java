/*
 * Blocks a service call unless the current user holds the permissions listed on the route stored
 * in the context. execute() reads the route and checks whether it lists any permission ids. If it
 * does, execute() builds a provider from providerName and the context's session factory and asks
 * whether the token's user id is permitted. Only then does the chain continue.
 */
package org.xx.armory.services.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.security.UserPermProvider;
import org.xx.armory.security.impl.OracleUserPermProvider;
import org.xx.armory.services.Decorator;
import org.xx.armory.services.Invocation;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.ServiceNotAccessibleException;
import org.xx.armory.web.RpcHandler;
import org.xx.armory.web.routing.Route;

/**
 * <p>
 * 实现按照路由设置进行动作权限检查的服务拦截器。
 * </p>
 * <h4>权限检查</h4>
 * <p>
 * 系统已经提供了基于Oracle的权限检查缺省实现。
 * 方法请参考 {@link org.xx.armory.security.impl.OracleUserPermProvider}。
 * </p>
 * <p>
 * 这里依赖了当前上下文中的身份认证令牌，这个令牌由认证拦截器（例如{@link CookieAuthenticationDecorator}）设置到服务上下文中，所以在这里可以直接使用。
 * 如果项目中有其他的自定义的令牌拦截处理，则请务必要按照规范填写身份认证令牌，否则这个权限拦截是会失败的。
 * </p>
 *
 * @see Route
 * @see org.xx.armory.security.AuthenticationToken
 */
public class PermissionDecorator implements Decorator {
    private Log log = LogFactory.getLog(PermissionDecorator.class);

    private String providerName;        // 提供者的名称。提供者目前支持"oracle"。

    /**
     * 根据配置，创建一个权限检查的服务提供者。
     * 使用工厂方法可以方便的利用其它的扩展进行替换。
     *
     * @param ctx 当前的服务上下文。
     * @return 权限服务提供者的接口。
     */
    private UserPermProvider createUserPermProvider(ServiceContext ctx) {
        Validators.notNull(ctx, "ctx");

        // providerName must be set first, because switching on a null string throws
        // NullPointerException. Any name other than "oracle" ends the call with
        // ServiceNotAccessibleException.
        switch (providerName) {
            case "oracle":
                // A new provider on the context's factory is built for every call that needs a check.
                SessionFactory factory = ctx.getSessionFactory();
                OracleUserPermProvider op = new OracleUserPermProvider();
                op.setSessionFactory(factory);
                return op;
            default:
                if (log.isWarnEnabled()) log.warn("unknown provider: " + providerName);

                throw new ServiceNotAccessibleException("cannot create UserPermProvider");
        }
    }

    public final String getProviderName() {
        return providerName;
    }

    public final void setProviderName(String providerName) {
        // Names are trimmed and lower-cased, so " Oracle " selects the "oracle" case.
        this.providerName = Validators.notBlank(providerName, "providerName").trim().toLowerCase();
    }

    /**
     * 检查用户动作权限拦截的主要逻辑。
     */
    @Override
    public Object execute(Invocation invocation) throws Throwable {
        Validators.notNull(invocation, "invocation");

        // 从上下文中读取路由信息，如果有权限设置才需要实现权限检查。
        Route route = MiscUtils.tryCast(invocation.getContext().get(RpcHandler.ROUTE), Route.class);
        if (route != null) {
            int[] perms = route.getPermissions();
            // A route with an empty permission array, or no route at all, skips both the check and
            // the provider creation.
            if (perms.length > 0) {
                ServiceContext ctx = invocation.getContext();
                // Depends on an earlier decorator having put a token in the context. A refusal
                // throws before invocation.execute(), so later decorators and the bean never run.
                if (!createUserPermProvider(ctx).isPermitted(ctx.getToken().getUserId(), perms)) throw new ServiceNotAccessibleException();
            }
        }

        return invocation.execute();
    }
}
