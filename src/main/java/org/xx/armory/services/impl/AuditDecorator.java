package org.xx.armory.services.impl;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.xx.armory.commons.MapFormatter;
import org.xx.armory.commons.Validators;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.services.Decorator;
import org.xx.armory.services.Invocation;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.web.RpcHandler;
import org.xx.armory.web.routing.AuditTemplate;
import org.xx.armory.web.routing.Route;

/**
 * <p>
 * 实现按照路由的设置进行审计。
 * 审计的结果可以记录到数据库，可以记录到日志文件，也可以做其它的处理。
 * 需要继承并重新实现记录审计的方法。具体的审计方法并不是这里要处理的。
 * </p>
 * <p>
 * 路由从服务上下文的 {@code "__route__"} 中读取，身份访问令牌从服务上下文中获取。
 * </p>
 *
 * @see Route
 */
public abstract class AuditDecorator implements Decorator {
    /**
     * Wraps the rest of the chain with a pre and a post audit record. With no route or no audit
     * template, the call passes through and nothing is logged.
     */
    @Override
    public Object execute(Invocation invocation) throws Throwable {
        Validators.notNull(invocation, "invocation");

        ServiceContext sctx = invocation.getContext();
        Route route = (Route)sctx.get(RpcHandler.ROUTE);
        AuthenticationToken token = sctx.getToken();

        if ((route == null) || (route.getAuditTemplate() == null)) return invocation.execute();               // 不需要进行审计的情况。执行后直接返回。

        Throwable error = null;
        Object ret = null;

        AuditTemplate template = route.getAuditTemplate();
        // The remark is built once from the call parameters before execution, so both records
        // carry the same text even if the service changes its parameters.
        String remark = MapFormatter.format(template.getFormat(), invocation::getParam);      // 格式化审计日志的文本，使用调用的参数。

        // logPre sits inside the try, so an exception from it skips the service call but is still
        // passed to logPost and rethrown.
        try {
            Date opDate1 = new Date();
            logPre(token, opDate1, template.getCategory(), template.getAction(), remark, template.getKeywords());

            ret = invocation.execute();
        } catch (Throwable ex) {
            // Throwable is caught, Errors included, so the post record is written for every
            // outcome.
            error = ex;
        }

        // Taken after execution, so the gap to opDate1 covers the call.
        Date opDate2 = new Date();
        logPost(token, opDate2, template.getCategory(), template.getAction(), remark, template.getKeywords(), error);

        // The original throwable is rethrown unchanged once auditing is done.
        if (error != null) throw error;

        return ret;
    }

    /**
     * <p>
     * 完成审计前记录的记录日志的方法。
     * 继承类可以重新实现这个方法，将审计日志记录到需要的地方。
     * </p>
     * <p>
     * 其它的一些信息可以从服务上下文中获取，比如当前用户的IP、设备等等。
     * 但是这些并不是所有的应用场景都会去填写，所以在抽象方法中没有给出。
     * </p>
     *
     * @param token          用户身份访问令牌。
     * @param opDate         审计操作的时间。
     * @param category       审计的日志分类的标识。
     * @param action         审计的行为分类的标识。
     * @param remark         审计日志的消息文本。
     * @param keywords       审计的关键字信息。
     */
    protected void logPre(AuthenticationToken token, Date opDate, long category, long action, String remark, Collection<String> keywords) {
        System.out.println(String.format("PRE %s [%s] %s.%s - %s", DateFormatUtils.format(opDate, "yyyy-MM-dd HH:mm:ss"), token.getUserId(), category, action, remark));
    }

    /**
     * <p>
     * 完成审计后记录的记录日志的方法。
     * 继承类可以重新实现这个方法，将审计日志记录到需要的地方。
     * </p>
     * <p>
     * 其它的一些信息可以从服务上下文中获取，比如当前用户的IP、设备等等。
     * 但是这些并不是所有的应用场景都会去填写，所以在抽象方法中没有给出。
     * </p>
     * <p>
     * 这个方法会得到本次访问是否执行成功。
     * 如果执行不成功可以得到一个Throwable错误。
     * 注意如果出现了Throwable异常，在审计完成后还是会把这个异常传递给调用者的。
     * </p>
     *
     * @param token    用户身份访问令牌。
     * @param opDate   审计操作的时间。
     * @param category 审计的日志分类的标识。
     * @param action   审计的行为分类的标识。
     * @param remark   审计日志的消息文本。
     * @param keywords 审计的关键字信息。
     * @param error    处理异常。如果处理成功，这个参数将是null。执行失败的话，这个参数将传递异常下来。
     */
    protected void logPost(AuthenticationToken token, Date opDate, long category, long action, String remark, Collection<String> keywords, Throwable error) {
        if (error == null)
            System.out.println(String.format("POST %s [%s] %s.%s - %s", DateFormatUtils.format(opDate, "yyyy-MM-dd HH:mm:ss"), token.getUserId(), category, action, remark));
        else
            System.out.println(String.format("%s [%s] %s.%s - %s | %s", DateFormatUtils.format(opDate, "yyyy-MM-dd HH:mm:ss"), token.getUserId(), category, action, remark, error));
    }
}
