/*
 * Unit tests for the static helpers in Converter. They cover date parsing in several text forms,
 * hex and byte conversion, clamped narrowing of longs, conversion of number lists to primitive
 * arrays, reading getters into a map, lookup by enum code, number parsing with a fallback default,
 * quoting, and camel-casing. initOnce runs once before all tests, setting up log4j and setting the
 * JVM default time zone; testParseDate depends on that zone not being at offset zero.
 * testParseDate also switches the default locale for one call and then sets it back.
 */
package org.xx.armory.commons.test;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.ValueEnum;

public final class TestConverter {

    // 让log4j自动产生一个基本的Appender和Logger.
    @BeforeClass
    public static void initOnce() {
        BasicConfigurator.configure();
        // The dates below are read in this default zone, which is not at offset zero.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @Test
    public void testParseDate() {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Calendar months are zero-based, so 2 means March. c1 is midnight on 5 March 2009 in the
        // default zone, and c2 is the same wall time in GMT.
        c1.set(2009, 2, 5, 0, 0, 0);
        // set leaves the millisecond field at the current time taken by getInstance, so it is
        // zeroed for exact Date equality.
        c1.set(Calendar.MILLISECOND, 0);
        c2.set(2009, 2, 5, 0, 0, 0);
        c2.set(Calendar.MILLISECOND, 0);

        // "/" 分隔日期的格式.
        Date d1 = Converter.parseDate("2009/3/5");
        // The padded and unpadded month and day must give the same instant.
        Date d3 = Converter.parseDate("2009/03/05");
        Assert.assertEquals(c1.getTime(), d1);
        Assert.assertEquals(c1.getTime(), d3);
        // Slash dates are read in the default time zone, which is not at offset zero.
        Assert.assertNotEquals(c2.getTime(), d1);

        // parses the date in ISO8601 format.
        Date d2 = Converter.parseDate("2009-03-05T00:00:00+00");
        // The epoch milliseconds of c2 are written as a decimal string, so a plain digit string
        // must parse back to the same instant.
        Date d4 = Converter.parseDate(String.valueOf(c2.getTime().getTime()));
        Assert.assertEquals(c2.getTime(), d2);
        Assert.assertEquals(c2.getTime(), d4);
        // Same reason as above: the default time zone is not at offset zero.
        Assert.assertNotEquals(c1.getTime(), d2);

        // RFC822 day and month names are English whatever the default locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        Assert.assertEquals(c2.getTime(), Converter.parseDate("Thu, 05 Mar 2009 00:00:00 +0000"));
        Locale.setDefault(locale);

        // 数字当时间.
        Date d5 = Converter.parseDate("1234567890");
        // A digit string counts as milliseconds since the epoch, not seconds, so 1234567890 is
        // about 14.3 days after the epoch.
        Assert.assertEquals(new Date(1234567890L), d5);

        // 错误的日期.
        Date d6 = Converter.parseDate("abcd");
        // Text in no known format yields null rather than an exception; null and "" below do the
        // same.
        Assert.assertNull(d6);

        // null
        Date d7 = Converter.parseDate(null);
        Assert.assertNull(d7);

        // 空字符串.
        Date d8 = Converter.parseDate("");
        Assert.assertNull(d8);
    }

    @Test
    public void testToDate() {
        Date d1 = Converter.toDate(1234567890L);
        // toDate takes a boxed Long of epoch milliseconds, and a null Long gives a null Date.
        Assert.assertEquals(new Date(1234567890L), d1);

        // null.
        Date d2 = Converter.toDate(null);
        Assert.assertNull(d2);
    }

    @Test
    public void testToHexString() {
        byte[] b1 = null;
        byte[] b2 = new byte[0];
        byte[] b3 = new byte[] { 0x45, 0x02, (byte) 0xab };
        // null and an empty array both give "", not null. Each byte becomes two lowercase hex
        // digits, so 0x02 is padded to "02" and 0xab becomes "ab".
        Assert.assertEquals("", Converter.formatHexString(b1));
        Assert.assertEquals("", Converter.formatHexString(b2));
        Assert.assertEquals("4502ab", Converter.formatHexString(b3));
    }

    @Test
    public void testTruncToInt() {
        long l1 = Long.MAX_VALUE;
        long l2 = Long.MIN_VALUE;
        long l3 = Long.MAX_VALUE - 1L;
        long l4 = Long.MIN_VALUE + 1L;
        long l5 = Integer.MAX_VALUE - 1L;
        long l6 = Integer.MIN_VALUE + 1L;
        System.out.println(String.format("%d,%d,%d,%d,%d,%d", Long.MAX_VALUE, Long.MIN_VALUE, Long.MAX_VALUE - 1L,
                Long.MIN_VALUE + 1L, Integer.MAX_VALUE - 1L, Integer.MIN_VALUE + 1L));
        // These are the values a plain (int) cast would give for the four long extremes: -1, 0, -2
        // and 1. They are printed for contrast with the clamped results asserted below.
        System.out.println(String.format("%d,%d,%d,%d,%d,%d", -1, 0, -2, 1, Integer.MAX_VALUE - 1, Integer.MIN_VALUE + 1));
        // truncToInt saturates instead of keeping the low 32 bits. Anything above
        // Integer.MAX_VALUE becomes 2147483647, anything below Integer.MIN_VALUE becomes
        // -2147483648, and values in range pass through unchanged. For example, Long.MAX_VALUE - 1
        // gives 2147483647 where a plain cast would give -2.
        Assert.assertEquals(Integer.MAX_VALUE, Converter.truncToInt(Long.MAX_VALUE));
        Assert.assertEquals(Integer.MIN_VALUE, Converter.truncToInt(Long.MIN_VALUE));
        Assert.assertEquals(Integer.MAX_VALUE, Converter.truncToInt(Long.MAX_VALUE - 1L));
        Assert.assertEquals(Integer.MIN_VALUE, Converter.truncToInt(Long.MIN_VALUE + 1L));
        Assert.assertEquals(Integer.MAX_VALUE - 1, Converter.truncToInt(Integer.MAX_VALUE - 1L));
        Assert.assertEquals(Integer.MIN_VALUE + 1, Converter.truncToInt(Integer.MIN_VALUE + 1L));
    }

    @Test
    public void testTruncToByte() {
        long l1 = Long.MAX_VALUE;
        long l2 = Long.MIN_VALUE;
        long l3 = Long.MAX_VALUE - 1L;
        long l4 = Long.MIN_VALUE + 1L;
        long l5 = Byte.MAX_VALUE - 1L;
        long l6 = Byte.MIN_VALUE + 1L;
        System.out.println(String.format("%d,%d,%d,%d,%d,%d", Long.MAX_VALUE, Long.MIN_VALUE, Long.MAX_VALUE - 1L,
                Long.MIN_VALUE + 1L, Byte.MAX_VALUE - 1L, Byte.MIN_VALUE + 1L));
        System.out.println(String.format("%d,%d,%d,%d,%d,%d", (byte) -1, (byte) 0, (byte) -2, (byte) 1, Byte.MAX_VALUE - 1,
                Byte.MIN_VALUE + 1));
        // truncToByte saturates the same way, to 127 and -128. In-range values such as 126 and
        // -127 are kept.
        Assert.assertEquals(Byte.MAX_VALUE, Converter.truncToByte(Long.MAX_VALUE));
        Assert.assertEquals(Byte.MIN_VALUE, Converter.truncToByte(Long.MIN_VALUE));
        Assert.assertEquals(Byte.MAX_VALUE, Converter.truncToByte(Long.MAX_VALUE - 1L));
        Assert.assertEquals(Byte.MIN_VALUE, Converter.truncToByte(Long.MIN_VALUE + 1L));
        Assert.assertEquals(Byte.MAX_VALUE - 1, Converter.truncToByte(Byte.MAX_VALUE - 1L));
        Assert.assertEquals(Byte.MIN_VALUE + 1, Converter.truncToByte(Byte.MIN_VALUE + 1L));
    }

    @Test
    public void testToBytes() {
        String s1 = null;
        String s2 = "4502ab";
        String s3 = "9cF23";
        String s4 = "45 F  2";
        // A null string gives an empty array, not null.
        Assert.assertArrayEquals(new byte[] {}, Converter.toBytes(s1));
        Assert.assertArrayEquals(new byte[] { 0x45, 0x02, (byte) 0xab }, Converter.toBytes(s2));
        // Hex digits are read in either case and paired from the left. "9cF23" yields 0x9c and
        // 0xF2, and the unpaired trailing 3 produces no byte.
        Assert.assertArrayEquals(new byte[] { (byte) 0x9c, (byte) 0xF2 }, Converter.toBytes(s3));
        // Spaces are skipped before the digits are paired, so "45 F  2" reads as 45F2 and yields
        // 0x45 and 0xF2.
        Assert.assertArrayEquals(new byte[] { 0x45, (byte) 0xF2 }, Converter.toBytes(s4));
    }

    @Test
    public void testToList() {
        String[] s1 = { "a", "b", "c", "d" };
        Long[] s2 = { 102345L, 44798L, -27L };
        // The cast to List<String> picks the List overload; a null list gives an empty list, not
        // null.
        Assert.assertArrayEquals(new String[] {}, Converter.toList((List<String>) null).toArray(new String[0]));
        // The array overload keeps element order, whether the array is a variable or built inline.
        Assert.assertArrayEquals(s1, Converter.toList(s1).toArray());
        Assert.assertArrayEquals(s1, Converter.toList(new String[] { "a", "b", "c", "d" }).toArray());
        Assert.assertArrayEquals(s2, Converter.toList(s2).toArray());
    }

    @Test
    public void testToByteArray() {
        List<Integer> c1 = null;
        List<Integer> c2 = new ArrayList<Integer>();
        List<Integer> c3 = new ArrayList<Integer>();
        c3.add(2);
        c3.add(3);
        c3.add(5);
        List<Long> c4 = new ArrayList<Long>();
        c4.add(2L);
        c4.add(3L);
        c4.add(5L);
        List<Double> c5 = new ArrayList<Double>();
        c5.add(25.79d);
        c5.add(78.33d);

        // A null list and an empty list both give an empty array. Integer, Long and Double
        // elements are all accepted, and doubles are truncated toward zero, so 25.79 becomes 25
        // and 78.33 becomes 78.
        Assert.assertArrayEquals(new byte[] {}, Converter.toByteArray(c1));
        Assert.assertArrayEquals(new byte[] {}, Converter.toByteArray(c2));
        Assert.assertArrayEquals(new byte[] { 2, 3, 5 }, Converter.toByteArray(c3));
        Assert.assertArrayEquals(new byte[] { 2, 3, 5 }, Converter.toByteArray(c4));
        Assert.assertArrayEquals(new byte[] { 25, 78 }, Converter.toByteArray(c5));
    }

    @Test
    public void testToIntegerArray() {
        List<Integer> c1 = null;
        List<Integer> c2 = new ArrayList<Integer>();
        List<Integer> c3 = new ArrayList<Integer>();
        c3.add(2);
        c3.add(3);
        c3.add(5);
        List<Long> c4 = new ArrayList<Long>();
        c4.add(2L);
        c4.add(3L);
        c4.add(5L);
        List<Double> c5 = new ArrayList<Double>();
        c5.add(25.79d);
        c5.add(78.33d);

        // Same rules as toByteArray, with int elements: doubles are truncated, so 25.79 gives 25.
        Assert.assertArrayEquals(new int[] {}, Converter.toIntegerArray(c1));
        Assert.assertArrayEquals(new int[] {}, Converter.toIntegerArray(c2));
        Assert.assertArrayEquals(new int[] { 2, 3, 5 }, Converter.toIntegerArray(c3));
        Assert.assertArrayEquals(new int[] { 2, 3, 5 }, Converter.toIntegerArray(c4));
        Assert.assertArrayEquals(new int[] { 25, 78 }, Converter.toIntegerArray(c5));
    }

    @Test
    public void testToLongArray() {
        List<Integer> c1 = null;
        List<Integer> c2 = new ArrayList<Integer>();
        List<Integer> c3 = new ArrayList<Integer>();
        c3.add(2);
        c3.add(3);
        c3.add(5);
        List<Long> c4 = new ArrayList<Long>();
        c4.add(2L);
        c4.add(3L);
        c4.add(5L);
        List<Double> c5 = new ArrayList<Double>();
        c5.add(25.79d);
        c5.add(78.33d);

        // Same rules with long elements: 78.33 gives 78.
        Assert.assertArrayEquals(new long[] {}, Converter.toLongArray(c1));
        Assert.assertArrayEquals(new long[] {}, Converter.toLongArray(c2));
        Assert.assertArrayEquals(new long[] { 2, 3, 5 }, Converter.toLongArray(c3));
        Assert.assertArrayEquals(new long[] { 2, 3, 5 }, Converter.toLongArray(c4));
        Assert.assertArrayEquals(new long[] { 25, 78 }, Converter.toLongArray(c5));
    }

    @Test
    public void testToDoubleArray() {
        List<Integer> c1 = null;
        List<Integer> c2 = new ArrayList<Integer>();
        List<Integer> c3 = new ArrayList<Integer>();
        c3.add(2);
        c3.add(3);
        c3.add(5);
        List<Long> c4 = new ArrayList<Long>();
        c4.add(2L);
        c4.add(3L);
        c4.add(5L);
        List<Double> c5 = new ArrayList<Double>();
        c5.add(25.79d);
        c5.add(78.33d);

        // Doubles keep their fraction here and are compared within 0.0001; integer and long
        // elements widen exactly.
        Assert.assertArrayEquals(new double[] {}, Converter.toDoubleArray(c1), 0.0001);
        Assert.assertArrayEquals(new double[] {}, Converter.toDoubleArray(c2), 0.0001);
        Assert.assertArrayEquals(new double[] { 2, 3, 5 }, Converter.toDoubleArray(c3), 0.0001);
        Assert.assertArrayEquals(new double[] { 2, 3, 5 }, Converter.toDoubleArray(c4), 0.0001);
        Assert.assertArrayEquals(new double[] { 25.79, 78.33 }, Converter.toDoubleArray(c5), 0.0001);
    }

    // 测试Converter.toMap所使用的示范类.
    private static class SampleBean {

        /**
         * Five public no-argument getters follow, mixing get and is prefixes with primitive and
         * boxed return types.
         */
        public int getCount() {
            return 0;
        }

        public long getPId() {
            return 254L;
        }

        public String getMark() {
            return "abcd";
        }

        public boolean isBbc() {
            return false;
        }

        public Boolean getDdh() {
            return true;
        }

        // 带参数的get方法.
        @SuppressWarnings("unused")
        public int getCount(int a) {
            return a;
        }
    }

    @Test
    public void testToMap() {
        // toMap on null gives an empty map, not null.
        Map<String, Object> map1 = Converter.toMap(null);
        Map<String, Object> map2 = Converter.toMap(new SampleBean());
        Assert.assertNotNull(map1);
        Assert.assertEquals(0, map1.size());
        Assert.assertNotNull(map2);
        // Only the five no-argument getters count; getCount(int) takes a parameter and adds no
        // entry, so the size is 5, not 6.
        Assert.assertEquals(5, map2.size());
        Assert.assertEquals(0, map2.get("count"));
        // getPId maps to the key "pId": the prefix is dropped and only the first letter is
        // lowercased, even though the next letter is uppercase.
        Assert.assertEquals(254L, map2.get("pId"));
        Assert.assertEquals("abcd", map2.get("mark"));
        // A primitive boolean getter named with "is" gives the key "bbc"; the boxed Boolean getDdh
        // below uses "get" and gives "ddh".
        Assert.assertEquals(false, map2.get("bbc"));
        Assert.assertEquals(true, map2.get("ddh"));
    }

    /**
     * A test enum whose constants carry the codes 17, 255 and 276; longValue widens the same code
     * to long.
     */
    enum TValueEnum implements ValueEnum {
        CASE17(17), CASE255(255), CASE276(276);

        private final int value;

        TValueEnum(int value) {
            this.value = value;
        }

        @Override
        public int value() {
            return value;
        }

        @Override
        public long longValue() {
            return value();
        }
    }

    /**
     * joinEnums writes each constant's value() code, not its name, separated by commas with no
     * spaces.
     */
    @Test
    public void testJoinEnums() {
        // 一个元素.
        Assert.assertEquals("17", Converter.joinEnums(TValueEnum.CASE17));
        // 两个元素.
        Assert.assertEquals("17,255", Converter.joinEnums(TValueEnum.CASE17, TValueEnum.CASE255));
        // 三个元素, 保持原有顺序.
        Assert.assertEquals("255,17,276", Converter.joinEnums(TValueEnum.CASE255, TValueEnum.CASE17, TValueEnum.CASE276));
    }

    @Test
    public void testConverter() {
        // toValueEnum finds the constant whose value() equals the code. No constant has 18, so
        // that lookup gives null.
        Assert.assertNull(Converter.toValueEnum(TValueEnum.class, 18));
        Assert.assertEquals(TValueEnum.CASE17, Converter.toValueEnum(TValueEnum.class, 17));
        Assert.assertEquals(TValueEnum.CASE255, Converter.toValueEnum(TValueEnum.class, 255));
    }

    @Test
    public void testToLong() {
        Integer i1 = new Integer(25);
        BigInteger i2 = BigInteger.valueOf(3345L);
        Date d1 = new Date();
        // toLong accepts any Number, such as Integer or BigInteger, reads a Date as its epoch
        // milliseconds, and parses numeric strings. For text that is not a number, such as "abc",
        // it returns the given default 1934.
        Assert.assertEquals(25, Converter.toLong(i1, 0L));
        Assert.assertEquals(3345, Converter.toLong(i2, 0L));
        Assert.assertEquals(d1.getTime(), Converter.toLong(d1, 0L));
        Assert.assertEquals(789, Converter.toLong("789", 0L));
        Assert.assertEquals(1934, Converter.toLong("abc", 1934L));
    }

    @Test
    public void testToInt() {
        Long l1 = new Long(25);
        BigInteger l2 = BigInteger.valueOf(3345L);
        // toInt follows the same rules as toLong, narrowing a Long or BigInteger in range and
        // falling back to the default for "abc".
        Assert.assertEquals(25, Converter.toInt(l1, 0));
        Assert.assertEquals(3345, Converter.toInt(l2, 0));
        Assert.assertEquals(789, Converter.toInt("789", 0));
        Assert.assertEquals(1934, Converter.toInt("abc", 1934));
    }

    @Test
    public void testQuote1() {
        // The given character is put on both sides. A null string is treated as empty, so the
        // result is just two quote characters.
        Assert.assertEquals("'abc'", Converter.quote("abc", '\''));
        Assert.assertEquals("#abc#", Converter.quote("abc", '#'));
        Assert.assertEquals("''", Converter.quote(null, '\''));
        Assert.assertEquals("##", Converter.quote(null, '#'));
    }

    @Test
    public void testQuote2() {
        // Without a quote character the text is wrapped in double quotes, and null gives two
        // double quotes.
        Assert.assertEquals("\"abc\"", Converter.quote("abc"));
        Assert.assertEquals("\"\"", Converter.quote(null));
    }

    @Test
    public void testToCamel() {
        // null and "" both give "". Each hyphen is dropped and the letter after it is uppercased,
        // so "a-b-c" becomes a, B, C, giving "aBC".
        Assert.assertEquals("", Converter.camel(null));
        Assert.assertEquals("", Converter.camel(""));
        Assert.assertEquals("nameName", Converter.camel("name-name"));
        Assert.assertEquals("aBC", Converter.camel("a-b-c"));
    }

}
