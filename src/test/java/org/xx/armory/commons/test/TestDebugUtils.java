package org.xx.armory.commons.test;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.commons.DebugUtils;

/**
 * 测试字符串调试.
 */
public class TestDebugUtils {

  /**
   * 测试比较字符串.
   */
  @Test
  public void testCompareString () {

    String s1 = "abc";
    String s2 = "a\u0006bc";
    String s3 = "\u0006abc";
    String s4 = "ab\u0006c";
    String s5 = "abc";

    System.out.println(DebugUtils.compareString("abc", "a\u0006bc"));
    System.out.println(DebugUtils.compareString("abc", "\u0006abc"));
    System.out.println(DebugUtils.compareString("abc", "ab\u0006c"));
    System.out.println(DebugUtils.compareString("abc", "abc"));

    Assert.assertFalse(DebugUtils.compareString("abc", "a\u0006bc").isSame());
    Assert.assertFalse(DebugUtils.compareString("abc", "\u0006abc").isSame());
    Assert.assertFalse(DebugUtils.compareString("abc", "ab\u0006c").isSame());
    Assert.assertTrue(DebugUtils.compareString("abc", "abc").isSame());
  }

  /**
   * 测试输出字符串.
   */
  @Test
  public void testDumpString () {

    String s1 = null;
    String s2 = "";
    String s3 = "\ufbef\u7734";
    String s4 = "abcdefghijklmnopqrst";

    Assert.assertEquals("[null]", DebugUtils.dumpString(s1));
    Assert.assertEquals("[size=0,]", DebugUtils.dumpString(s2));
    Assert.assertEquals("[size=2,\\ufbef\\u7734]", DebugUtils.dumpString(s3));
    Assert.assertEquals("[size=20,\\u0061\\u0062\\u0063\\u0064\\u0065\\u0066\\u0067\\u0068\\u0069\\u006a...]",
                        DebugUtils.dumpString(s4));
  }
}
