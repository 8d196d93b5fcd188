/*
 * Exercises the static helpers of MiscUtils through JUnit 4 tests, each one calling a helper
 * directly and comparing its result with fixed expected values. Log4j is configured once before
 * any test runs, so logging from the helpers has an appender. Apart from that setup the tests
 * share no state, and each builds its own inputs. The hash tests only assert that differing
 * arguments give differing results, and print the values for inspection.
 */
package org.xx.armory.commons.test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.Decimal24;
import org.xx.armory.commons.MiscUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.xx.armory.commons.ObjectDumper.dump;

/**
 * Unit test for {@link org.xx.armory.commons.MiscUtils}
 */
public final class TestMiscUtils {

    /**
     * Do common initialization job only once for all test cases.
     */
    @BeforeClass
    public static void initOnce() {
        // BasicConfigurator.configure adds a console appender to the root logger each time it is
        // called, so running it in @BeforeClass keeps it to one call per class.
        BasicConfigurator.configure();
    }

    @Test
    public void testConcat() {
        // Empty strings contribute nothing and no separator is inserted, so "a","","b","","c"
        // joins to "abc".
        assertEquals("abc", MiscUtils.concat("a", "", "b", "", "c"));
    }

    @Test
    public void testSplit() {
        String s1 = "1";
        String s2 = "1,abc,6";
        String s3 = "1,abc,6,";
        String s4 = ",abc  def, km ,  ,6,";

        // Null, empty and whitespace-only input are all expected to yield an empty list rather
        // than throw.
        assertArrayEquals(new String[]{}, MiscUtils.split(null).toArray());

        assertArrayEquals(new String[]{}, MiscUtils.split("").toArray());

        assertArrayEquals(new String[]{}, MiscUtils.split("  ").toArray());

        assertArrayEquals(new String[]{"1"}, MiscUtils.split("1").toArray());

        assertArrayEquals(new String[]{"1", "abc", "6"}, MiscUtils.split("1,abc,6").toArray());

        // A trailing comma must not produce a trailing empty element.
        assertArrayEquals(new String[]{"1", "abc", "6"}, MiscUtils.split("1,abc,6,").toArray());

        // Each token is trimmed (" km " becomes "km") and blank tokens are dropped, but the inner
        // spaces of "abc  def" survive.
        assertArrayEquals(new String[]{"abc  def", "km", "6"}, MiscUtils.split(",abc  def, km ,  ,6,").toArray());
    }

    @Test
    public void testReadAll() throws IOException {

        // Mixes CJK characters with ASCII so that the round trip covers multi-byte UTF-8
        // sequences.
        String s1 = "一段测ab试32用def的文字";

        // The cast selects the InputStream overload; a null stream is expected to read as the
        // empty string.
        assertEquals("", MiscUtils.readString((InputStream) null));

        // The bytes are encoded and decoded with the same charset name, so the text must come back
        // unchanged.
        assertEquals("一段测ab试32用def的文字",
                MiscUtils.readString(new ByteArrayInputStream(s1.getBytes("utf-8")), "utf-8"));
    }

    @Test
    public void testMerge() {
        Set<String> s1 = new HashSet<>();
        Set<String> s2 = new HashSet<>();
        Set<String> s3 = new HashSet<>();
        Set<String> s4 = new HashSet<>();

        s1.add("i1");
        s1.add("i2");
        s1.add(null);
        s1.add("i3");

        s2.add("i3");
        s2.add("i4");
        s2.add("i5");
        s1.add(null);

        s3.add("i1");
        s3.add("i2");
        s3.add("i3");
        s3.add("i4");
        s3.add("i5");
        s3.add(null);

        // Merging with null on either side is expected to equal the other set, and two nulls give
        // an empty set, matching the empty s4.
        assertEquals(s1, MiscUtils.merge(s1, null));
        assertEquals(s2, MiscUtils.merge(null, s2));
        assertEquals(s4, MiscUtils.merge(null, null));
        // s3 is the union of both sets, so the null element must be kept and the shared "i3" must
        // appear once.
        assertEquals(s3, MiscUtils.merge(s1, s2));
    }

    /**
     * MergeBean1 and MergeBean2 share the property p1 with different types, to show which source
     * wins on overlap.
     */
    private class MergeBean1 {

        private int    p1;
        private String p2;

        public MergeBean1(int p1, String p2) {
            this.p1 = p1;
            this.p2 = p2;
        }

        public int getP1() {
            return p1;
        }

        public String getP2() {
            return p2;
        }
    }

    private class MergeBean2 {

        private String p1;
        private String p3;

        public MergeBean2(String p1, String p3) {
            this.p1 = p1;
            this.p3 = p3;
        }

        public String getP1() {
            return p1;
        }

        public String getP3() {
            return p3;
        }
    }

    @Test
    public void testMerge2() {
        MergeBean1 bean1 = new MergeBean1(25, "abc");
        MergeBean2 bean2 = new MergeBean2("def", "--X");

        // Properties of both beans are expected in one map keyed by property name; p1 occurs in
        // both, so the map has three entries.
        Map<String, Object> m1 = MiscUtils.merge(bean1, bean2);

        assertEquals(3, m1.size());
        // "def" from bean2 replaces 25 from bean1, so for a shared key the second argument wins.
        assertEquals("def", m1.get("p1"));
        assertEquals("abc", m1.get("p2"));
        assertEquals("--X", m1.get("p3"));
    }

    @Test
    public void testUniqueHash() {
        // The same three arguments in reverse order must hash differently, so argument order
        // matters; the call with no arguments must give a third distinct value.
        String hash1 = MiscUtils.uniqueHash(7, 6, "abc");
        String hash2 = MiscUtils.uniqueHash();
        String hash3 = MiscUtils.uniqueHash("abc", 6, 7);

        System.out.println("Hash1: " + hash1);

        assertNotEquals(hash1, hash2);
        assertNotEquals(hash1, hash3);
        assertNotEquals(hash2, hash3);
    }

    @Test
    public void testUniqueHashBytes() {
        byte[] hash1 = MiscUtils.uniqueHashBytes(7, 6, "abc");
        byte[] hash2 = MiscUtils.uniqueHashBytes();
        byte[] hash3 = MiscUtils.uniqueHashBytes("abc", 6, 7);

        System.out.println(dump(hash1));
        System.out.println(dump(hash2));
        System.out.println(dump(hash3));

        // Arrays.equals compares contents, whereas assertNotEquals on two arrays would compare
        // only their references.
        assertFalse(Arrays.equals(hash1, hash2));
        assertFalse(Arrays.equals(hash1, hash3));
        assertFalse(Arrays.equals(hash2, hash3));
    }

    @Test
    public void testCopyTo() {
        // Decimal24 declares static final constants besides its value; those are not written.
        Decimal24 dst = Decimal24.of(0);
        // copyTo takes the class whose fields are copied, a source and a destination; dst starts
        // at 0 and must end equal to 12.5.
        MiscUtils.copyTo(Decimal24.class, Decimal24.of("12.5"), dst);

        assertEquals(Decimal24.of("12.5"), dst);
    }

}
