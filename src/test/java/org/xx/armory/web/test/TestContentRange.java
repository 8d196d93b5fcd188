/*
 * Tests ContentRange for a partial range, a full range, an empty full range, an explicitly empty
 * range and the null range. Each case checks the RFC-style "bytes start-end/total" string, which
 * is "" whenever the range holds no bytes. It also checks start, end, size, total and the valid,
 * full and empty flags.
 */
package org.xx.armory.web.test;

import junit.framework.TestCase;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.web.ContentRange;

public class TestContentRange {

    @Test
    public void testRange () {
        // The end is inclusive: 0 to 1048576 gives size 1048577. The range is not full because the
        // total is 7721447.
        ContentRange r1 = ContentRange.range (0l , 1048576l , 7721447l);

        Assert.assertEquals("bytes 0-1048576/7721447" , r1.toRFCString ());
        Assert.assertEquals (0l , r1.getStart ());
        Assert.assertEquals (1048576l , r1.getEnd ());
        Assert.assertTrue (r1.isValid ());
        TestCase.assertFalse (r1.isFull ());
        TestCase.assertFalse (r1.isEmpty ());
        Assert.assertEquals (1048577l , r1.size ());
        Assert.assertEquals (7721447l , r1.getTotal ());
    }

    @Test
    public void testFullRange () {
        // fullRange(7721447) covers offsets 0 to 7721446, one less than the total.
        ContentRange r1 = ContentRange.fullRange (7721447l);

        Assert.assertEquals("bytes 0-7721446/7721447" , r1.toRFCString ());
        Assert.assertEquals (0l , r1.getStart ());
        Assert.assertEquals (7721446l , r1.getEnd ());
        Assert.assertTrue (r1.isValid ());
        Assert.assertTrue (r1.isFull ());
        TestCase.assertFalse (r1.isEmpty ());
        Assert.assertEquals (7721447l , r1.size ());
        Assert.assertEquals (7721447l , r1.getTotal ());
    }

    @Test
    public void testAllEmptyRange () {
        // A total of 0 gives end -1 and size 0. The range is still valid and full, and its RFC
        // string is empty.
        ContentRange r1 = ContentRange.fullRange (0l);

        Assert.assertEquals("" , r1.toRFCString ());
        Assert.assertEquals (0l , r1.getStart ());
        Assert.assertEquals (-1l , r1.getEnd ());
        Assert.assertTrue (r1.isValid ());
        Assert.assertTrue (r1.isFull ());
        Assert.assertTrue (r1.isEmpty ());
        Assert.assertEquals (0l , r1.size ());
        Assert.assertEquals (0l , r1.getTotal ());
    }

    @Test
    public void testEmptyRange () {
        // An end one below the start means no bytes: the range is valid and empty but not full,
        // and it keeps its total of 77457.
        ContentRange r1 = ContentRange.range (0l , -1l , 77457l);

        Assert.assertEquals ("" , r1.toRFCString ());
        Assert.assertEquals (0l , r1.getStart ());
        Assert.assertEquals (-1l , r1.getEnd ());
        Assert.assertTrue (r1.isValid ());
        TestCase.assertFalse (r1.isFull ());
        Assert.assertTrue (r1.isEmpty ());
        Assert.assertEquals (0l , r1.size ());
        Assert.assertEquals (77457l , r1.getTotal ());
    }

    @Test
    public void testNullRange () {
        // The null range has start and end -1, size and total 0, and is neither valid, full nor
        // empty.
        ContentRange r1 = ContentRange.nullRange ();

        Assert.assertEquals ("" , r1.toRFCString ());
        Assert.assertEquals (-1 , r1.getStart ());
        Assert.assertEquals (-1 , r1.getEnd ());
        TestCase.assertFalse (r1.isValid ());
        TestCase.assertFalse (r1.isFull ());
        TestCase.assertFalse (r1.isEmpty ());
        Assert.assertEquals (0l , r1.size ());
        Assert.assertEquals (0l , r1.getTotal ());
    }
}
