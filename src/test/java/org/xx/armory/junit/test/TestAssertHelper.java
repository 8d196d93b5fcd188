/*
 * Checks that AssertHelper passes objects whose fields hold equal values and fails when any field
 * differs. It covers both single objects and arrays compared element by element.
 */
package org.xx.armory.junit.test;

import org.junit.Test;
import org.xx.armory.junit.AssertHelper;

/**
 * 对象比较测试。
 */
public final class TestAssertHelper {

	/** 模拟对象。 */
	private class MockObject {
		private final String f1;
		private final int    f2;
		private final double f3;

		public MockObject(String f1, int f2, double f3) {
			this.f1 = f1;
			this.f2 = f2;
			this.f3 = f3;
		}

		public final String getF1() {
			return f1;
		}

		public final int getF2() {
			return f2;
		}

		public final double getF3() {
			return f3;
		}
	}

	/**
	 * Two distinct instances with equal fields must pass, since the comparison looks at field
	 * values rather than identity.
	 */
	@Test
	public void testAssertObjectEquals() {
		MockObject m1 = new MockObject("25", 34, 75);
		MockObject m2 = new MockObject("25", 34, 75);

		AssertHelper.assertObjectEquals(m1, m2);
	}

	@Test(expected = AssertionError.class)
	public void testAssertObjectNotEquals1() {
		// Here f1 and f3 both differ, and the assertion fails on whichever of them is checked
		// first.
		MockObject m1 = new MockObject("25a", 34, 75);
		MockObject m3 = new MockObject("25", 34, 745);

		AssertHelper.assertObjectEquals(m1, m3);
	}

	@Test(expected = AssertionError.class)
	public void testAssertObjectNotEquals2() {
		// Only f2 differs, 34 against 324, so the int branch has to catch it.
		MockObject m1 = new MockObject("25", 34, 75);
		MockObject m4 = new MockObject("25", 324, 75);

		AssertHelper.assertObjectEquals(m1, m4);
	}

	@Test(expected = AssertionError.class)
	public void testAssertObjectNotEquals3() {
		MockObject m1 = new MockObject("25", 34, 75);
		MockObject m5 = new MockObject("235", 324, 75);

		AssertHelper.assertObjectEquals(m1, m5);
	}

	@Test
	public void testAssertObjectArrayEquals() {
		MockObject m1 = new MockObject("25", 34, 75);
		MockObject m2 = new MockObject("26", 384, 75);
		MockObject m3 = new MockObject("27", 24, 765);
		MockObject m4 = new MockObject("25", 34, 75);
		MockObject m5 = new MockObject("26", 384, 75);
		MockObject m6 = new MockObject("27", 24, 765);

		// Arrays are matched by position: m1 pairs with m4, m2 with m5 and m3 with m6, and each
		// pair has equal fields.
		AssertHelper.assertObjectArrayEquals(new MockObject[] { m1, m2, m3 }, new MockObject[] { m4, m5, m6 });
	}

	@Test(expected = AssertionError.class)
	public void testAssertObjectArrayNotEquals() {
		MockObject m1 = new MockObject("25", 34, 75);
		// Only the second pair differs, with f1 "27" against "26", so the failure comes from the
		// element check rather than the length.
		MockObject m2 = new MockObject("27", 384, 75);
		MockObject m3 = new MockObject("27", 24, 765);
		MockObject m4 = new MockObject("25", 34, 75);
		MockObject m5 = new MockObject("26", 384, 75);
		MockObject m6 = new MockObject("27", 24, 765);

		AssertHelper.assertObjectArrayEquals(new MockObject[] { m1, m2, m3 }, new MockObject[] { m4, m5, m6 });
	}
}
