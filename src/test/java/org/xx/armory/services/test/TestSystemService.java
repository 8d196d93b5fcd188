package org.xx.armory.services.test;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.services.ServiceException;
import org.xx.armory.services.SystemService;

/**
 * Test case for SystemService class, which answers the built-in routes.
 */
public class TestSystemService {

	/**
	 * /!system-info and /!threads.
	 */
	@Test
	public void testInfoAndThreads() {
		final SystemService service = new SystemService();
		Assert.assertEquals(System.getProperty("java.version"), service.info().get("java.version"));
		final Thread current = Thread.currentThread();
		Assert.assertTrue(service.threads().contains(current.getName() + " #" + current.getId() + " RUNNABLE"));
	}

	/**
	 * /!exception always throws a ServiceException, which RpcHandler answers with 500.
	 */
	@Test(expected = ServiceException.class)
	public void testException() {
		new SystemService().exception();
	}
}
