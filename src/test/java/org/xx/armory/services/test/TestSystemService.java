package org.xx.armory.services.test;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.services.SystemService;

/**
 * Test case for SystemService class, which answers the built-in routes; /!threads and /!exception
 * are run through the servlet filter by TestCoreDispatcher.
 */
public class TestSystemService {

	/**
	 * /!system-info.
	 */
	@Test
	public void testInfo() {
		Assert.assertEquals(System.getProperty("java.version"), new SystemService().info().get("java.version"));
	}
}
