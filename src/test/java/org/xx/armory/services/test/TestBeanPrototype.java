/*
 * Checks the accessors, ordering, name matching and instance creation of bean prototypes built
 * from a class and string properties. Both prototypes are rebuilt before each test, so no test
 * sees another test's changes.
 */
package org.xx.armory.services.test;

import java.math.BigDecimal;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.MapBuilder;
import org.xx.armory.junit.AssertHelper;
import org.xx.armory.services.BeanPrototype;

/**
 * Test case for BeanPrototype class.
 * 
 * 
 */
public class TestBeanPrototype {

	/**
	 * BP1.
	 */
	private BeanPrototype bp1;

	/**
	 * BP2.
	 */
	private BeanPrototype bp2;

	/**
	 * Initialize the log4j environment.
	 */
	@BeforeClass
	public static void initOnce() {
		BasicConfigurator.configure();
	}

	/**
	 * Initialize two prototypes.
	 */
	@Before
	public void init() {
		// All property values are strings; the test expects them to be turned into the int age and
		// the BigDecimal balance, and expects the extra "fake" entry not to stop creation.
		this.bp1 = new BeanPrototype("acc", MockAccount.class, false,
				new MapBuilder().put("name", "Robot").put("age", "73")
						.put("allBalance", "1092.9").put("fake", "0.0")
						.buildHashMap());
		// The hyphenated key "all-balance" is expected to fill the same balance that "allBalance"
		// fills in bp1, as testCreateInstance checks.
		this.bp2 = new BeanPrototype("accn", MockNamedAddressAccount.class,
				true, new MapBuilder().put("name", "Ben").put("age", "2")
						.put("all-balance", "775.34").buildHashMap());
	}

	/**
	 * Return true if the bean can be created along with singleton pattern.
	 */
	@Test
	public void testIsSingleton() {
		Assert.assertFalse(this.bp1.isSingleton());
		Assert.assertTrue(this.bp2.isSingleton());
	}

	/**
	 * Return the specified class name.
	 */
	@Test
	public void testClassName() {
		Assert.assertEquals(MockAccount.class.getName(),
				this.bp1.getClassName());
		Assert.assertEquals(MockNamedAddressAccount.class.getName(),
				this.bp2.getClassName());
	}

	/**
	 * Name must match.
	 */
	@Test
	public void testName() {
		Assert.assertEquals("acc", this.bp1.getName());
		Assert.assertEquals("accn", this.bp2.getName());
	}

	/**
	 * Compare between two prototypes.
	 */
	@Test
	public void testCompareTo() {
		// bp3 shares bp1's name and class but has null properties; it still compares as 0 with
		// bp1, so properties take no part in the ordering.
		final BeanPrototype bp3 = new BeanPrototype("acc", MockAccount.class,
				false, null);
		// Any prototype sorts after null, and "acc" sorts before "accn", which is the order of
		// comparing the names as strings.
		Assert.assertTrue(this.bp1.compareTo(null) > 0);
		Assert.assertTrue(this.bp2.compareTo(null) > 0);
		Assert.assertTrue(bp3.compareTo(this.bp1) == 0);
		Assert.assertTrue(this.bp1.compareTo(this.bp2) < 0);
		Assert.assertTrue(bp3.compareTo(this.bp2) < 0);
		Assert.assertTrue(this.bp2.compareTo(this.bp1) > 0);
		Assert.assertTrue(this.bp2.compareTo(bp3) > 0);
	}

	/**
	 * Compare names.
	 */
	@Test
	public void testNameEquals() {
		Assert.assertTrue(this.bp1.nameEquals("acc"));
		Assert.assertTrue(this.bp2.nameEquals("accn"));
		Assert.assertFalse(this.bp1.nameEquals("bacc"));
		// Matching is case-sensitive, so "AccN" does not match "accn".
		Assert.assertFalse(this.bp2.nameEquals("AccN"));
	}

	/**
	 * Do not accept null parameter.
	 */
	@Test(expected = NullPointerException.class)
	public void testNameEqualsNull() {
		// A null name throws NullPointerException and a blank name throws
		// IllegalArgumentException, instead of either returning false.
		Assert.assertTrue(this.bp1.nameEquals(null));
	}

	/**
	 * Do not accept blank parameter.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void testNameEqualsBlank() {
		Assert.assertTrue(this.bp1.nameEquals("  "));
	}

	/**
	 * Create instance.
	 * 
	 * @throws ReflectiveOperationException
	 *             Any error occurred while create the instances.
	 */
	@Test
	public void testCreateInstance() throws ReflectiveOperationException {
		// bp1 is not a singleton and bp2 is, but both are expected to yield objects equal to
		// accounts built directly from the same values.
		AssertHelper.assertObjectEquals(new MockAccount("Robot", 73,
				new BigDecimal("1092.9")), this.bp1.createInstance());
		AssertHelper.assertObjectEquals(new MockNamedAddressAccount("Ben", 2,
				new BigDecimal("775.34")), this.bp2.createInstance());
	}
}
