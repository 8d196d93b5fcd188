/*
 * Unit tests that drive CompKeyMap only through the Map interface: put, get, remove, size, clear
 * and equals on flat keys, a timed bulk insert, and dotted keys that put expands into nested maps.
 * The expanded form is visible through get on a key prefix and through keySet. Each test builds
 * its own maps, so the only shared state is the log4j setup done once before all tests.
 */
package org.xx.armory.commons.test;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.CompKeyMap;

/** {@link CompKeyMap}的单元测试用例.
 */
public final class TestCompKeyMap {

    // 让log4j自动产生一个基本的Appender和Logger.
    @BeforeClass
    public static void initOnce() {
        BasicConfigurator.configure();
    }

    @Test
    public void testBasic() {
        Map<String, Object> m1 = new CompKeyMap();
        Map<String, Object> m2 = new CompKeyMap();
        Map<String, Object> m3 = new CompKeyMap();
        Assert.assertTrue(m1.isEmpty());
        Assert.assertEquals(0, m1.size());
        Assert.assertFalse(m1.containsKey("a"));
        Assert.assertNotNull(m1.toString());

        Assert.assertNull(m1.put("a", 1));
        // put hands back the value it replaced, so the second put on "a" returns the earlier 1.
        Assert.assertEquals(1, (int) m1.put("a", 2));
        Assert.assertEquals(2, (int) m1.get("a"));
        Assert.assertEquals(1, m1.size());
        Assert.assertEquals(2, (int) m1.remove("a"));
        Assert.assertEquals(0, m1.size());

        m2.put("a", 1);
        Assert.assertEquals(1, m2.size());
        m2.put("b", 2);
        Assert.assertEquals(2, m2.size());
        m2.put("c", 3);
        Assert.assertEquals(3, m2.size());
        Assert.assertEquals(1, (int) m2.get("a"));
        Assert.assertEquals(2, (int) m2.get("b"));
        Assert.assertEquals(3, (int) m2.get("c"));

        m3.put("a", 1);
        m3.put("b", 2);
        m3.put("c", 3);
        m3.clear();
        Assert.assertEquals(0, m3.size());
        // After clear, keys that were present read back as null, as if never stored.
        Assert.assertEquals(null, m3.get("a"));
        Assert.assertEquals(null, m3.get("b"));
        Assert.assertEquals(null, m3.get("c"));
    }

    // 用于性能测试的大循环次数.
    private static int LOAD_COUNT = 50000;

    // 对CompKeyMap进行性能测试, 输出写入所花费的时间.
    @Test
    public void testSpeed() {
        long t0 = System.currentTimeMillis();
        Map<String, Object> m1 = new CompKeyMap();
        // Keys "a0" to "a49999" are all distinct, so the map ends with LOAD_COUNT entries; nothing
        // is asserted, and only the elapsed time is printed.
        for (int i = 0; i < LOAD_COUNT; i++) {
            m1.put("a" + i, i);
        }
        long t1 = System.currentTimeMillis();
        System.out.println(CompKeyMap.class.getCanonicalName() + " " + (t1 - t0) + "ms");
    }

    @Test
    public void testEquals() {
        Map<String, Object> m1 = new CompKeyMap();
        m1.put("a", "one");
        m1.put("b", "two");
        m1.put("c", "three");

        Map<String, Object> m2 = new CompKeyMap();
        m2.put("a", "one");
        m2.put("b", "two");
        m2.put("c", "three");
        Assert.assertTrue(m1.equals(m2));

        m2.put("c", "four");
        Assert.assertFalse(m1.equals(m2));

        // A null value for "c" still differs from "four", so the maps stay unequal.
        m1.put("c", null);
        Assert.assertFalse(m1.equals(m2));

        // With "c" null in both maps, equals treats the two null values as matching and the maps
        // become equal again.
        m2.put("c", null);
        Assert.assertTrue(m1.equals(m2));

        // 现在m2.d不为m1所有.也不相等.
        m2.put("d", "four");
        Assert.assertFalse(m1.equals(m2));
    }

    @Test
    public void testPutAndGet() {
        String[] items = new String[] { "o", "z", "d" };
        Map<String, Object> m1 = new CompKeyMap();
        m1.put("a", 1);
        m1.put("b.items", items);
        m1.put("b.name", "ccc");
        m1.put("d.rc.q.f", "ro");

        Assert.assertEquals(1, (int) m1.get("a"));
        Assert.assertArrayEquals(items, (String[]) m1.get("b.items"));
        Assert.assertEquals("ccc", (String) m1.get("b.name"));
        Assert.assertEquals("ro", (String) m1.get("d.rc.q.f"));

        Map<String, Object> smap1 = new HashMap<String, Object>();
        smap1.put("name", "ccc");
        smap1.put("items", items);
        // "b.items" and "b.name" were grouped under "b" as a sub-map with keys "items" and "name".
        // It compares equal to a plain HashMap holding the same entries.
        Assert.assertEquals(smap1, m1.get("b"));

        // "d.rc.q.f" nests one map level per dot: d, then rc, then q, with "ro" stored under f.
        Assert.assertTrue(m1.get("d") instanceof Map);
        Assert.assertTrue(((Map<?, ?>) m1.get("d")).get("rc") instanceof Map);

        Set<String> ss1 = new HashSet<String>();
        ss1.add("a");
        ss1.add("b");
        ss1.add("d");
        // keySet holds only the first segment of each dotted key, so four puts yield three keys:
        // a, b, d.
        Assert.assertEquals(ss1, m1.keySet());
    }

}
