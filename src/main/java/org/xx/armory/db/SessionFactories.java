/*
 * Picks a SessionFactory implementation from a provider name.
 */
package org.xx.armory.db;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.impl.DerbySessionFactory;
import org.xx.armory.db.impl.OracleSessionFactory;

/**
 * 用于取得SessionFactory接口的工厂。
 *
 * @see SessionFactory
 */
public final class SessionFactories
{
	private SessionFactories()
	{
	}

	public static SessionFactory createFactory(String providerName)
	{
		// The name is trimmed and lower-cased first, so " Oracle " selects the Oracle factory.
		// Blank names are rejected by Validators, and unknown names throw
		// IllegalArgumentException.
		providerName = Validators.notBlank(providerName, "providerName").trim().toLowerCase();
		switch (providerName)
		{
			case "oracle":
			{
				return new OracleSessionFactory();
			}
			case "derby":
			{
				return new DerbySessionFactory();
			}
			default:
			{
				throw new IllegalArgumentException("unknown provider: " + providerName);
			}
		}
	}
}
