/*
 * Checks that values put into a service context come back by key with their type and value
 * unchanged, then destroys the context.
 */
package org.xx.armory.services.test;

import java.math.BigDecimal;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.services.impl.BasicServiceContext;

/**
 * Test case for BasicServiceContext class.
 * 
 * 
 */
public class TestBasicServiceContext {
	/**
	 * Initialize the log4j environment.
	 */
	@BeforeClass
	public static void initOnce() {
		BasicConfigurator.configure();
	}

	/**
	 * Get/set property.
	 */
	@SuppressWarnings("static-method")
	@Test
	public void testGetSetProperty() {
		final BasicServiceContext ctx = new MockServiceContext();
		ctx.put("abc", 2);
		ctx.put("def", "long word");
		// The int 2 is boxed to an Integer on put, so the expected value must also be an Integer
		// for equals to match.
		Assert.assertEquals(Integer.valueOf(2), ctx.get("abc"));
		Assert.assertEquals("long word", ctx.get("def"));
		ctx.put("kkk", new BigDecimal("1003.20"));
		// BigDecimal equals also compares scale, so "1003.20" would not match "1003.2".
		Assert.assertEquals(new BigDecimal("1003.20"), ctx.get("kkk"));
		ctx.destroy();
	}
}
