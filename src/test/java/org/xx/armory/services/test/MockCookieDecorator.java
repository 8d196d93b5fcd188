package org.xx.armory.services.test;

import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.impl.CookieAuthenticationDecorator;

/**
 * Cookie decorator for unit test: the cookie text is kept in the context
 * under "cookie", encrypted like the web decorators do.
 * 
 * 
 */
public class MockCookieDecorator extends CookieAuthenticationDecorator {

	@Override
	protected AuthenticationToken readCookie(final ServiceContext ctx) {
		final String value = (String) ctx.get("cookie");
		return value != null ? token(getCrypto().decrypt(value), false)
				: AuthenticationToken.guest();
	}

	@Override
	protected void writeCookie(final ServiceContext ctx,
			final AuthenticationToken authToken) {
		ctx.put("cookie", getCrypto().encrypt(str(authToken)));
	}
}
