/*
 * Checks the text that ObjectDumper.dump produces for null, scalars, arrays, maps and a plain
 * object with private fields. The expected strings pin down the format: strings in double quotes,
 * chars in single quotes, arrays as an element type plus size and bracketed values, and maps and
 * objects as a simple class name with braces around key:value pairs. Dates and calendars appear as
 * their type name followed by their quoted text form.
 */
package org.xx.armory.commons.test;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.xx.armory.commons.ObjectDumper.dump;

/**
 * Unit test for {@link org.xx.armory.commons.ObjectDumper}.
 */
public final class TestObjectDumper {

    // A sample object for testing.
    private static final class SampleObject {

        /**
         * The five fields cover int, String, Date, BigDecimal and Calendar, so one dump exercises
         * each formatting case.
         */
        private int        f1;
        private String     f2;
        private Date       f3;
        private BigDecimal f4;
        private Calendar   f5;

        public SampleObject(int f1, String f2, Date f3) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            // f4 is f1 times 0.5; with f1 = 0 it is zero, which the expected text prints as "0".
            this.f4 = new BigDecimal(f1 * 0.5);

            Calendar c = Calendar.getInstance();
            c.setTime(f3);
            // f5 is f3 moved two years later, which is why 1997 in f3 becomes 1999 in f5.
            c.add(Calendar.YEAR, 2);
            this.f5 = c;
        }
    }

    /**
     * Do common initialization job only once for all test cases.
     */
    @BeforeClass
    public static void initOnce() {
        BasicConfigurator.configure();
    }

    @Test
    public void testNull() {
        assertEquals("null", dump(null));
    }

    @Test
    public void testPrimitive() {
        assertEquals("1", dump(1));
        assertEquals("15.25", dump(15.25));
        assertEquals("\"abc\"", dump("abc"));
        assertEquals("'d'", dump('d'));
        assertEquals("true", dump(true));
    }

    @Test
    public void testArray() {
        // The element type is printed first; BigDecimal elements are labelled "decimal" rather
        // than by their class name.
        assertEquals("int(size=4)[2,3,4,5]", dump(new int[]{2, 3, 4, 5}));

        assertEquals("String(size=4)[\"om\",\"dddk\",\"rui\",\"abas.\"]",
                dump(new String[]{"om", "dddk", "rui", "abas."}));

        assertEquals("decimal(size=3)[25.34,56.21,1009.2352365]",
                dump(new BigDecimal[]{new BigDecimal("25.34"), new BigDecimal("56.21"), new BigDecimal("1009.2352365")}));
    }

    @Test
    public void testMap() {
        // LinkedHashMap keeps insertion order, so the expected text can list a, b, 35 in that
        // order; keys print bare, while String values keep their quotes.
        Map<Object, Object> map1 = new LinkedHashMap<>();

        map1.put("a", 25L);
        map1.put("b", "def");
        map1.put(35, new BigDecimal("775.335"));

        assertEquals("LinkedHashMap{a:25,b:\"def\",35:775.335}", dump(map1));
    }

    @Test
    public void testObject() {
        Calendar c1 = Calendar.getInstance();
        // Calendar months are zero-based, so 5 means June.
        c1.set(1997, 5, 25, 12, 41, 40);
        // The six-argument set leaves the millisecond field from getInstance untouched, so it is
        // cleared separately.
        c1.set(Calendar.MILLISECOND, 0);

        SampleObject so1 = new SampleObject(0, "This is a comment", c1.getTime());

        assertEquals("SampleObject{f1:0,f2:\"This is a comment\"" +
                        ",f3:Date\"Wed Jun 25 12:41:40 CST 1997\"" +
                        ",f4:0" +
                        ",f5:Calendar\"Fri Jun 25 12:41:40 CST 1999\"" +
                        "}",
                dump(so1));
    }

}
