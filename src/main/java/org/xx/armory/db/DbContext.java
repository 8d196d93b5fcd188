/*
 * Declares a getter and a setter for an injectable SessionFactory.
 */
package org.xx.armory.db;

/**
 * 可以注入数据库会话工厂的对象。
 *
 */
public interface DbContext
{
	SessionFactory getSessionFactory();

	void setSessionFactory(SessionFactory sessionFactory);
}
