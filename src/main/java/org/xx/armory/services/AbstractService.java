/*
 * Base for services that keeps the session factory passed to setSessionFactory and returns it from
 * getSessionFactory; it stays null until set, and null means no database.
 */
package org.xx.armory.services;

import org.xx.armory.db.DbContext;
import org.xx.armory.db.SessionFactory;

/**
 * 服务的基类，保存数据库会话工厂。
 */
public abstract class AbstractService implements DbContext {
    private SessionFactory sessionFactory;

    public AbstractService() {
    }

    @Override
    public SessionFactory getSessionFactory() {
        return this.sessionFactory;
    }

    /**
     * 设置数据库会话工厂，可以是{@code null}（不使用数据库）。
     */
    @Override
    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
