/*
 * Checks that flat "id.property" configuration entries are grouped into bean prototypes, and that
 * a prototype collection finds entries by name.
 */
package org.xx.armory.services.test;

import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.MapBuilder;
import org.xx.armory.services.BeanLoader;
import org.xx.armory.services.BeanPrototype;
import org.xx.armory.services.BeanPrototypeCollection;

/**
 * Test case for BeanLoader class.
 * 
 * 
 */
public class TestBeanLoader {

	/**
	 * Setup log4j environment.
	 */
	@BeforeClass
	public static void setUpOnce() {
		BasicConfigurator.configure();
	}

	/**
	 * Load prototypes.
	 */
	@Test
	public void testLoadBeanPrototypes() {
		// Keys take the form "<id>.<property>": "class-name" sets the class, "singleton" sets the
		// flag, and the remaining keys become properties without the id prefix. Ids 1 and 3 have
		// no singleton key and are expected to be singletons, and the empty value stays "".
		final Map<String, String> config1 = new MapBuilder<String, String>()
				.put("1.class-name", "Apple").put("1.abc", "")
				.put("2.class-name", "Pear").put("2.singleton", "false")
				.put("1.color", "red").put("2.weight", "74")
				.put("2.rootLength", "3").put("3.class-name", "Fuxx")
				.put("3.min-bonus", "65").buildHashMap();
		// The input is a hash map with no order, yet the expected array runs 1, 2, 3, so the test
		// relies on loadPrototypes returning prototypes in that order.
		Assert.assertArrayEquals(new BeanPrototype[] {
				new BeanPrototype("1", "Apple", true, new MapBuilder()
						.put("abc", "").put("color", "red").buildHashMap()),
				new BeanPrototype("2", "Pear", false, new MapBuilder()
						.put("weight", "74").put("rootLength", "3")
						.buildHashMap()),
				new BeanPrototype("3", "Fuxx", true, new MapBuilder().put(
						"min-bonus", "65").buildHashMap()) }, BeanLoader
				.loadPrototypes(config1).toArray());
	}

	/**
	 * Take a bean definition.
	 */
	@Test
	public void testTake() {
		BeanPrototypeCollection c = new BeanPrototypeCollection();
		c.add(new BeanPrototype("a1", "Apple", true, new MapBuilder().put("abc",
				"").put("color", "red").buildHashMap()));
		c.add(new BeanPrototype("b2", "Fuxx", true, new MapBuilder().put(
				"min-bonus", "65").buildHashMap()));
		// An unknown name gives null rather than an exception.
		Assert.assertNull(c.take("d3"));
		// Surrounding blanks are expected to be ignored, so " b2 " finds the prototype named "b2".
		final BeanPrototype b2 = c.take(" b2 ");
		Assert.assertNotNull(b2);
		Assert.assertEquals("Fuxx", b2.getClassName());
	}
}
