/*
 * Checks CurrencyFormatter.toHz, which spells a BigDecimal amount in Chinese capital numerals with
 * 元 for the integer part and 角 and 分 for the first two decimal places. The cases cover null, zero,
 * zeros inside and across four-digit groups, fraction-only amounts and a twelve-digit amount.
 */
package org.xx.armory.commons.test;

import java.math.BigDecimal;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.commons.CurrencyFormatter;

/**
 * 测试 {@link org.xx.armory.commons.CurrencyFormatter} .
 */
public class TestCurrencyFormatter {

  /**
   * 测试金额转汉字 1.
   */
  @Test
  public void testToHz1 () {

    // Null gives an empty string, and zero gives 零元 without the 整 that whole amounts end with.
    Assert.assertEquals("", CurrencyFormatter.toHz((BigDecimal) null));
    Assert.assertEquals("零元", CurrencyFormatter.toHz(BigDecimal.ZERO));
    Assert.assertEquals("壹佰元整", CurrencyFormatter.toHz(BigDecimal.valueOf(100)));
    Assert.assertEquals("壹仟元整", CurrencyFormatter.toHz(BigDecimal.valueOf(1000)));
    Assert.assertEquals("壹万元整", CurrencyFormatter.toHz(BigDecimal.valueOf(10000)));
    Assert.assertEquals("壹佰零贰元整", CurrencyFormatter.toHz(BigDecimal.valueOf(102)));
    Assert.assertEquals("壹仟零贰元整", CurrencyFormatter.toHz(BigDecimal.valueOf(1002)));
    Assert.assertEquals("壹万零贰元整", CurrencyFormatter.toHz(BigDecimal.valueOf(10002)));
    Assert.assertEquals("壹万壹仟零贰元整", CurrencyFormatter.toHz(BigDecimal.valueOf(11002)));
    // An all-zero group of four digits gets no 万.
    Assert.assertEquals("壹亿元整", CurrencyFormatter.toHz(BigDecimal.valueOf(100000000)));
    // A fraction-only amount has no 元 part and no 整 suffix: 0.3 gives only 叁角.
    Assert.assertEquals("叁角", CurrencyFormatter.toHz(new BigDecimal("0.3")));
    Assert.assertEquals("叁分", CurrencyFormatter.toHz(new BigDecimal("0.03")));
    Assert.assertEquals("叁角叁分", CurrencyFormatter.toHz(new BigDecimal("0.33")));
    Assert.assertEquals("玖角柒分", CurrencyFormatter.toHz(new BigDecimal("0.97")));
    Assert
      .assertEquals("壹万零壹拾贰元壹角贰分", CurrencyFormatter.toHz(new BigDecimal("10012.12")));
    // 20000020.01: the group 2000 takes 万, the zeros before 20 collapse to one 零, and the zero 角
    // is dropped, so 壹分 follows 元 directly.
    Assert
      .assertEquals("贰仟万零贰拾元壹分", CurrencyFormatter.toHz(new BigDecimal("20000020.01")));
    Assert
      .assertEquals("壹仟贰佰叁拾肆亿伍仟陆佰柒拾玖万壹仟贰佰叁拾肆元捌角叁分",
                    CurrencyFormatter.toHz(new BigDecimal("123456791234.83")));
  }
}
