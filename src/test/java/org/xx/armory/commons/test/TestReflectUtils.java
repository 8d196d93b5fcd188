/*
 * Tests reading and writing bean properties by name through ReflectUtils, using TestBean, a plain
 * bean with getters and setters. Reads expect the stored typed value back, while writes pass every
 * value as a string and expect it converted to the setter's parameter type. The property
 * date-point is backed by a field named date, so the tests expect lookup to follow the accessors
 * rather than the field names.
 */
package org.xx.armory.commons.test;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.Test;
import org.xx.armory.commons.ReflectUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Unit test for {@link org.xx.armory.commons.ReflectUtils}.
 */
public final class TestReflectUtils {
    /**
     * Every property has a public getter and setter; the boolean property uses the "is" prefix for
     * its getter.
     */
    public static class TestBean {
        private int index;       // Property 'index'.
        private String title;     // Property 'title'.
        private BigDecimal price;  // Property 'price'.
        private Date date;        // Property 'datePoint'.
        private boolean enabled;    // Property 'enabled'.

        public final int getIndex() {
            return index;
        }

        public final void setIndex(int index) {
            this.index = index;
        }

        public final String getTitle() {
            return title;
        }

        public final void setTitle(String title) {
            this.title = title;
        }

        public final BigDecimal getPrice() {
            return price;
        }

        public final void setPrice(BigDecimal price) {
            this.price = price;
        }

        public final Date getDatePoint() {
            return date;
        }

        public final void setDatePoint(Date datePoint) {
            this.date = datePoint;
        }

        public final boolean isEnabled() {
            return enabled;
        }

        public final void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Test property-get function.
     * @throws ReflectiveOperationException Something happened.
     */
    @Test
    public void testGetProperty() throws ReflectiveOperationException {

        Date now = new Date();

        TestBean bean1 = new TestBean();
        bean1.setIndex(23);
        bean1.setPrice(new BigDecimal("5678.43"));
        bean1.setTitle("test-title-1");
        bean1.setEnabled(true);
        bean1.setDatePoint(now);

        // The int 23 is boxed to Integer for comparison, so getProperty must return an Integer,
        // not a Long.
        assertEquals(23, ReflectUtils.getProperty(bean1, "index"));
        assertEquals(new BigDecimal("5678.43"), ReflectUtils.getProperty(bean1, "price"));
        assertEquals("test-title-1", ReflectUtils.getProperty(bean1, "title"));
        assertTrue((Boolean) ReflectUtils.getProperty(bean1, "enabled"));
        // The hyphenated name "date-point" must resolve to getDatePoint.
        assertEquals(now, ReflectUtils.getProperty(bean1, "date-point"));
    }

    /**
     * Test property-set function.
     * @throws ReflectiveOperationException Something happened.
     */
    @Test
    public void testSetProperty() throws ReflectiveOperationException {
        // Truncating to the day drops the time of day, so the "yyyy-MM-dd" string can parse back
        // to an equal Date.
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);

        TestBean bean1 = new TestBean();

        ReflectUtils.setProperty(bean1, "index", "73");
        ReflectUtils.setProperty(bean1, "price", "978923.245");
        ReflectUtils.setProperty(bean1, "title", "test-title-2");
        // The string "yes" must be converted to true for the boolean property.
        ReflectUtils.setProperty(bean1, "enabled", "yes");
        ReflectUtils.setProperty(bean1, "date-point", DateFormatUtils.format(today, "yyyy-MM-dd"));

        // The int from getIndex is widened to long here, so 73L compares against 73.
        assertEquals(73L, bean1.getIndex());
        assertEquals(new BigDecimal("978923.245"), bean1.getPrice());
        assertEquals("test-title-2", bean1.getTitle());
        assertTrue(bean1.isEnabled());
        assertEquals(today, bean1.getDatePoint());
    }

}
