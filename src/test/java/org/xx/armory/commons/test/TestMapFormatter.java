/*
 * Checks MapFormatter.format, which replaces each ${name} in a template with the value the mapping
 * function returns for that name.
 */
package org.xx.armory.commons.test;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.commons.MapFormatter;

/**
 * 测试 {@link org.xx.armory.commons.MapFormatter} .
 */
public class TestMapFormatter {

  /**
   * 测试用 Map 格式化字符串 1.
   */
  @Test
  public void testFormat1 () {

    Map<String, Object> data = new HashMap<>();
    data.put("a1", 25);
    data.put("A2", "abc");
    data.put("b-3", true);
    data.put("5", 1002);

    // Null and empty templates both give an empty string, and text with no placeholder comes back
    // unchanged.
    Assert.assertEquals("", MapFormatter.format(null, data::get));
    Assert.assertEquals("", MapFormatter.format("", data::get));
    Assert.assertEquals("abc", MapFormatter.format("abc", data::get));
    Assert.assertEquals("(abc.1002)", MapFormatter.format("(${A2}.${5})", data::get));
    // kk and zz are not in the map, so HashMap.get returns null and those placeholders become
    // empty; names may contain '-' and may be all digits.
    Assert.assertEquals("  -25/true  ", MapFormatter.format("  ${kk}-${a1}/${b-3}  ${zz}", data::get));
  }

  /**
   * 测试映射函数为 null.
   */
  @Test(expected = NullPointerException.class)
  public void testNullMappingFunction () {

    // The null function is rejected even though "abc" has no placeholder to look up.
    MapFormatter.format("abc", null);
  }
}
