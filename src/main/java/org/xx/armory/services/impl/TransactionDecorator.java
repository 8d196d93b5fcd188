package org.xx.armory.services.impl;

import org.xx.armory.db.DbContext;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.services.Decorator;
import org.xx.armory.services.Invocation;

/**
 * <p>
 * 实现事务操作的服务拦截器。
 * 事务的配置会依赖服务的类的配合。如果一个服务类没有实现事务接口，那么也没必要进行事务处理。
 * 这个事务操作（目前）只从属于数据库的事务。
 * </p>
 * <h4>关于事务</h4>
 * <p>
 * 目前的事务细化到了数据库级别。
 * 目前来说，事务在数据库会话工厂 {@link org.xx.armory.db.SessionFactory}的地方实现。
 * </p>
 * <p>
 * 关于具体事务的开启和关闭，是通过规范的接口 {@link DbContext} 完成的。
 * 服务的类在需要进行事务处理的时候，可以通过实现这个接口完成配合。
 * </p>
 * <h4>关于异常</h4>
 * <p>
 * 如果抛出了异常，那么事务不会被提交，但是在这里也不会进行回滚。
 * 无论是否出现异常，都会结束事务。
 * </p>
 */
public class TransactionDecorator implements Decorator {
    @Override
    public Object execute(Invocation invocation) throws Throwable {
        // Only beans that implement DbContext and have a non-null factory get a transaction; all
        // other calls run unchanged.
        if (invocation.getBean() instanceof DbContext) {
            SessionFactory factory = ((DbContext)invocation.getBean()).getSessionFactory();          // 获取数据访问接口，必须是一个DbContext才能够这样。

            // 如果服务类没有提供SessionFactory，那么就不启用事务处理，直接完成后面的操作。
            if (factory != null) {
                factory.beginTransaction(false);

                // 下面的这个try语句块负责在发生异常的时候，结束已经打开的事务。
                // 具体的事务回滚并不会在这里进行。
                try {
                    Object ret = invocation.execute();
                    // Reached only when the call returns normally. On an exception the commit is
                    // skipped, and endTransaction still runs.
                    factory.commitTransaction();
                    return ret;
                } finally {
                    factory.endTransaction();         // 无论是否成功都结束事务。
                }
            } else return invocation.execute();

        } else return invocation.execute();
    }
}
