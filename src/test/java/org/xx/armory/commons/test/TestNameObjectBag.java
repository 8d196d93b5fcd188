/*
 * Checks that NameObjectBag trims and lower-cases keys in Map's default methods as well as in put
 * and get, so all spellings reach one entry.
 */
package org.xx.armory.commons.test;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.commons.NameObjectBag;

/**
 * 测试 {@link org.xx.armory.commons.NameObjectBag} .
 */
public final class TestNameObjectBag {

    /**
     * Map's default methods reach the same entry as put and get: keys are trimmed and lower-cased.
     */
    @Test
    public void testDefaultMethodsNormalizeKeys() {
        NameObjectBag bag = new NameObjectBag();
        bag.put(" UserName ", "a");

        Assert.assertEquals("a", bag.getOrDefault("USERNAME", "d"));
        // putIfAbsent returns the existing "a" and keeps it, because "userName" and " UserName "
        // normalize to the same key.
        Assert.assertEquals("a", bag.putIfAbsent("userName", "b"));
        Assert.assertEquals("a", bag.computeIfAbsent("UserName", k -> "c"));
        Assert.assertEquals("a1", bag.computeIfPresent("UserName", (k, v) -> v + "1"));
        // The trailing space is trimmed, so compute sees "a1" and stores "a12".
        Assert.assertEquals("a12", bag.compute("USERNAME ", (k, v) -> v + "2"));
        bag.putAll(Collections.singletonMap(" Mode", "x"));
        Assert.assertEquals("x", bag.get("mode"));
        // The five spellings of the user name share a single entry, and "mode" is the second one.
        Assert.assertEquals(2, bag.size());
    }
}
