/*
 * Checks Decimal24 arithmetic on values built from decimal strings, where 2.0 - 1.1 must come out
 * as exactly 0.9. The division case expects a quotient with 23 digits after the point, so a change
 * in the precision Decimal24 keeps breaks it.
 */
package org.xx.armory.commons.test;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.commons.Decimal24;

/**
 * 测试 {@link org.xx.armory.commons.Decimal24} .
 */
public final class TestDecimal24 {

  /**
   * 测试减法.
   */
  @Test
  public void testSubtract () {

    Assert.assertEquals(Decimal24.of("0.9"),
                        Decimal24.of("2.0").subtract(Decimal24.of("1.1")));
  }

  /**
   * 测试乘法.
   */
  @Test
  public void testMultiply () {

    Assert.assertEquals(Decimal24.of("2.20"),
                        Decimal24.of("2.0").multiply(Decimal24.of("1.1")));
  }

  /**
   * 测试除法.
   */
  @Test
  public void testDivide () {

    Decimal24 result = Decimal24.of("2.0").divide(Decimal24.of("1.1"));
    Assert.assertEquals(Decimal24.of("1.81818181818181818181818"), result);
  }
}
