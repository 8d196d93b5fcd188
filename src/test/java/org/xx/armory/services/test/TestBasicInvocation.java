/*
 * Builds a reflective call of dump on a mock account, wrapped by an audit decorator and a printing
 * decorator, and checks the string it returns. The route with its audit template reaches the
 * invocation through the service context, and the bound parameter collection supplies the factor
 * argument.
 */
package org.xx.armory.services.test;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.services.Decorator;
import org.xx.armory.services.Invocation;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.impl.AuditDecorator;
import org.xx.armory.services.impl.BasicInvocation;
import org.xx.armory.web.routing.AuditTemplate;
import org.xx.armory.web.routing.Route;

/**
 * Test case for BasicInvocation class.
 * 
 * 
 */
public class TestBasicInvocation {

	/**
	 * Initialize the log4j environment.
	 */
	@BeforeClass
	public static void initOnce() {
		BasicConfigurator.configure();
	}

	/**
	 * Execute the invocation.
	 * 
	 * @throws Throwable
	 *             Any error occurred in the invocation.
	 */
	@SuppressWarnings("static-method")
	@Test
	public void testExecute() throws Throwable {
		final Account account1 = new MockAccount("Jack", 29, new BigDecimal(
				"1001.20"));
		final Method method = Account.class.getDeclaredMethod("dump",
				BigDecimal.class);
		// Account is package-private, so reflective calls from classes in another package would
		// otherwise fail Java's access check.
		method.setAccessible(true);
		final AuditTemplate audit1 = new AuditTemplate(null, 202L, 20L,
				"factor is ${factor}!", null);
		final Route route1 = new Route(null, "test", "/test/${factor}",
				MockAccount.class.getName(), "dump", null, null, null, null,
				audit1);
		final BoundParamCollection params1 = new BoundParamCollection();
		params1.put("factor", new BigDecimal("23.45"));
		final Collection<Decorator> decorators1 = new ArrayList<Decorator>();
		decorators1.add(new AuditDecorator() {
			// Empty.
		});
		decorators1.add(new MockDummyDecorator());
		final ServiceContext ctx1 = new MockServiceContext("newuser1");
		// The route travels in the context under the key "__route__"; its audit text uses
		// ${factor}, the same key that is bound in params1.
		ctx1.put("__route__", route1);
		final Invocation invocation1 = new BasicInvocation(account1, method,
				params1, decorators1, ctx1);
		final Object ret1 = invocation1.execute();
		// The expected balance is 1001.20 × 23.45 = 23478.14, with scale 2 + 2 = 4 as
		// BigDecimal.multiply gives, hence "23478.1400".
		Assert.assertEquals("Jack,29,23478.1400", ret1);
	}
}
