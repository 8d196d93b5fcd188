package org.xx.armory.services.test;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.config.ConfigurationProvider;
import org.xx.armory.config.PropertiesConfigurationProvider;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.security.impl.DefaultAuthenticationCrypto;
import org.xx.armory.services.BeanLoader;
import org.xx.armory.services.BeanPrototypeCollection;
import org.xx.armory.services.Decorator;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.impl.BasicInvocation;
import org.xx.armory.services.impl.CookieAuthenticationDecorator;

/**
 * Decorators loaded from configuration, and the cookie token round trip.
 */
public class TestDecoratorChain {

	/**
	 * Initialize the log4j environment.
	 */
	@BeforeClass
	public static void initOnce() {
		BasicConfigurator.configure();
	}

	/**
	 * Load the decorators as CoreHandler does and run a call through them.
	 */
	@Test
	public void testLoadAndExecute() throws Throwable {
		final Properties props = new Properties();
		props.load(new StringReader("service.decorators=auth, tx\n"
				+ "decorators.tx.class-name=org.xx.armory.services.impl.TransactionDecorator\n"
				+ "decorators.auth.class-name=" + MockCookieDecorator.class.getName() + "\n"
				+ "decorators.auth.path=admin\n"));
		final ConfigurationProvider config = PropertiesConfigurationProvider.load(props);
		final BeanPrototypeCollection prototypes = BeanLoader.loadPrototypes(config.getSection("decorators"));
		final List<Decorator> decorators = new ArrayList<>();
		for (String name : MiscUtils.split(config.getSection("service").get("decorators"))) {
			final Decorator decorator = (Decorator) prototypes.take(name).createInstance();
			decorator.init();
			decorators.add(decorator);
		}
		// Listed order, and the property reached its setter.
		Assert.assertEquals("/admin", ((CookieAuthenticationDecorator) decorators.get(0)).getPath());

		final DefaultAuthenticationCrypto crypto = new DefaultAuthenticationCrypto();
		final String cookie = "uid|jack|edate|" + (System.currentTimeMillis() / 1000 + 600) + "|persist|1|";
		final ServiceContext ctx = new MockServiceContext();
		ctx.put("cookie", crypto.encrypt(cookie));
		final BoundParamCollection params = new BoundParamCollection();
		params.put("factor", new BigDecimal("2"));
		final Object ret = new BasicInvocation(new MockAccount("Jack", 29, new BigDecimal("1.5")),
				MockAccount.class.getMethod("dump", BigDecimal.class), params, decorators, ctx).execute();

		Assert.assertEquals("Jack,29,3.0", ret);
		// The call ran with the cookie's token, and the cookie was written back.
		Assert.assertEquals(new AuthenticationToken("jack", true), ctx.getToken());
		Assert.assertEquals(cookie, crypto.decrypt((String) ctx.get("cookie")));
	}

	/**
	 * A persistent token read back from its cookie text is still persistent.
	 */
	@Test
	public void testPersistRoundTrip() {
		final String edate = String.valueOf(System.currentTimeMillis() / 1000 + 600);
		final AuthenticationToken token1 = new AuthenticationToken("a|b\\c", true);
		token1.put("edate", edate);
		final AuthenticationToken token2 = new AuthenticationToken("d", false);
		token2.put("edate", edate);

		// The cookie decorators read with persist false; the flag comes from the text.
		final AuthenticationToken back1 = CookieAuthenticationDecorator.token(CookieAuthenticationDecorator.str(token1), false);
		Assert.assertTrue(back1.isPersist());
		Assert.assertEquals("a|b\\c", back1.getUserId());
		Assert.assertFalse(CookieAuthenticationDecorator.token(CookieAuthenticationDecorator.str(token2), false).isPersist());
	}
}
