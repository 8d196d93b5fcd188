/*
 * Checks that the cookie decorator turns authentication tokens into "key|value|" strings and
 * parses such strings back. Writing puts uid, edate and persist first, then the other keys sorted,
 * escaping "|" and the backslash. Parsing takes the persistent flag from its second argument, and
 * null, blank or uid-less input gives a guest token.
 */
package org.xx.armory.services.test;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.security.GuestAuthenticationToken;
import org.xx.armory.services.impl.CookieAuthenticationDecorator;

/**
 * Test case for CookieAuthenticationDecorator class.
 * 
 * 
 */
public final class TestCookieAuthenticationDecorator {

	/**
	 * Initialize the log4j environment.
	 */
	@BeforeClass
	public static void initOnce() {
		BasicConfigurator.configure();
	}

	/**
	 * Token string.
	 */
	@SuppressWarnings("static-method")
	@Test
	public void testStr() {
		// Cuts now down to whole seconds by integer division, for example 12345 ms becomes 12000
		// ms; edate values are kept as seconds since the epoch.
		final Date now = new Date(new Date().getTime() / 1000 * 1000);

		AuthenticationToken token1 = null;
		AuthenticationToken token2 = new GuestAuthenticationToken();

		AuthenticationToken token4 = new AuthenticationToken("def", true);
		token4.put("edate", String.valueOf(DateUtils.addHours(now, 2).getTime() / 1000));

		AuthenticationToken token5 = new AuthenticationToken("kkkkkk", true);
		token5.put("edate", String.valueOf(DateUtils.addHours(now, 3).getTime() / 1000));
		// These values cover an empty value, the "|" delimiter and a backslash, which the writer
		// must escape.
		token5.put("mid", "");
		token5.put("m", "|");
		token5.put("xo", "\\");
		token5.put("role", "aaa");

		// Both a null token and a guest token serialize to the empty string.
		Assert.assertEquals("", CookieAuthenticationDecorator.str(token1));
		Assert.assertEquals("", CookieAuthenticationDecorator.str(token2));
		// Two hours is 7200 seconds, so edate equals now in seconds + 7200. A persistent token
		// carries "persist|1|".
		Assert.assertEquals("uid|def|edate|" + (now.getTime() / 1000 + 7200) + "|persist|1|",
				CookieAuthenticationDecorator.str(token4));
		// After uid, edate and persist, keys appear sorted: m, mid, role, xo. Every value ends with "|".
		// "|" becomes "\|", a backslash is doubled, and the empty value gives "mid||".
		Assert.assertEquals("uid|kkkkkk|edate|" + (now.getTime() / 1000 + 10800) + "|persist|1|m|\\||mid||role|aaa|xo|\\\\|",
				CookieAuthenticationDecorator.str(token5));
	}

	/**
	 * Get token.
	 */
	@SuppressWarnings("static-method")
	@Test
	public void testToken() {
		// A whole-second instant 60000 ms, one minute, after now, used as the edate text in the
		// strings parsed below.
		final Date edate = new Date(new Date().getTime() / 1000L * 1000L + 60000L);

		AuthenticationToken token3 = new AuthenticationToken("21", false);
		AuthenticationToken token4 = new AuthenticationToken("def", true);

		AuthenticationToken token5 = new AuthenticationToken("kkkkkk", true);
		token5.put("mid", "");
		token5.put("m", "|");
		token5.put("xo", "\\");
		token5.put("role", "aaa");

		AuthenticationToken token6 = new GuestAuthenticationToken();
		token6.put("xo", "\\");

		Assert.assertTrue(token6.isGuest());
		// Null, empty and blank strings all give a guest token, whatever the persistent flag.
		Assert.assertTrue(CookieAuthenticationDecorator.token(null, true).isGuest());
		Assert.assertTrue(CookieAuthenticationDecorator.token("", false).isGuest());
		Assert.assertTrue(CookieAuthenticationDecorator.token("     ", true).isGuest());

		// The strings hold no persist key, yet token4 is persistent and token3 is not, so
		// persistence comes from the second argument. The expected tokens hold no edate, so the
		// parsed edate is not expected to make them unequal.
		Assert.assertEquals(token3, CookieAuthenticationDecorator.token("uid|21|edate|" + edate.getTime() / 1000 + "|", false));
		Assert.assertEquals(token4, CookieAuthenticationDecorator.token("uid|def|edate|" + edate.getTime() / 1000 + "|", true));
		// Parsing undoes the escaping: "\|" gives "|", a doubled backslash gives one, and "mid||"
		// gives an empty value.
		Assert.assertEquals(token5, CookieAuthenticationDecorator.token(
				"uid|kkkkkk|edate|" + edate.getTime() / 1000 + "|m|\\||mid||role|aaa|xo|\\\\|", true));
		// Without a uid the result is a guest token, and a final "|" is not required.
		Assert.assertEquals(token6, CookieAuthenticationDecorator.token("xo|\\\\", false));
	}
}
