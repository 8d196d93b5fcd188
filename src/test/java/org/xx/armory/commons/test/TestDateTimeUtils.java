/*
 * Checks DateTimeUtils: building calendars in the default zone or in GMT from 0-based month
 * fields, days per month, zone conversion, copying with selected fields replaced, and day and
 * month differences between dates. Several expectations depend on the JVM default time zone, which
 * is why testGMTAndLocalDate branches on the zone offset and the diffDays2 cases use local dates.
 */
package org.xx.armory.commons.test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.commons.DateTimeUtils;

/**
 * 测试 {@link org.xx.armory.commons.DateTimeUtils} .
 */
public final class TestDateTimeUtils {

  /**
   * 测试创建指定的本地时间.
   */
  @Test
  public void testCreateLocalDate () {

    // Month 10 is November; the hour, minute and second given here are read back unchanged in the
    // default zone.
    Calendar c1 = DateTimeUtils.createLocalDate(2001, 10, 5, 6, 52, 33);

    Assert.assertEquals(2001, c1.get(Calendar.YEAR));
    Assert.assertEquals(10, c1.get(Calendar.MONTH)); // 注意月份从 0 开始.
    Assert.assertEquals(5, c1.get(Calendar.DATE));
    Assert.assertEquals(6, c1.get(Calendar.HOUR_OF_DAY));
    Assert.assertEquals(52, c1.get(Calendar.MINUTE));
    Assert.assertEquals(33, c1.get(Calendar.SECOND));
    Assert.assertEquals(TimeZone.getDefault(), c1.getTimeZone());

    // The three-argument form sets the time of day to midnight.
    Calendar c2 = DateTimeUtils.createLocalDate(1998, 7, 26);

    Assert.assertEquals(1998, c2.get(Calendar.YEAR));
    Assert.assertEquals(7, c2.get(Calendar.MONTH)); // 注意月份从 0 开始.
    Assert.assertEquals(26, c2.get(Calendar.DATE));
    Assert.assertEquals(0, c2.get(Calendar.HOUR_OF_DAY));
    Assert.assertEquals(0, c2.get(Calendar.MINUTE));
    Assert.assertEquals(0, c2.get(Calendar.SECOND));
    Assert.assertEquals(TimeZone.getDefault(), c2.getTimeZone());
  }

  /**
   * 测试创建指定的格林威治时间.
   */
  @Test
  public void testCreateGMTDate () {

    Calendar c1 = DateTimeUtils.createGMTDate(2001, 10, 5, 6, 52, 33);

    Assert.assertEquals(2001, c1.get(Calendar.YEAR));
    Assert.assertEquals(10, c1.get(Calendar.MONTH)); // 注意月份从 0 开始.
    Assert.assertEquals(5, c1.get(Calendar.DATE));
    Assert.assertEquals(6, c1.get(Calendar.HOUR_OF_DAY));
    Assert.assertEquals(52, c1.get(Calendar.MINUTE));
    Assert.assertEquals(33, c1.get(Calendar.SECOND));
    Assert.assertEquals(TimeZone.getTimeZone("GMT"), c1.getTimeZone());

    Calendar c2 = DateTimeUtils.createGMTDate(1998, 7, 26);

    Assert.assertEquals(1998, c2.get(Calendar.YEAR));
    Assert.assertEquals(7, c2.get(Calendar.MONTH)); // 注意月份从 0 开始.
    Assert.assertEquals(26, c2.get(Calendar.DATE));
    Assert.assertEquals(0, c2.get(Calendar.HOUR_OF_DAY));
    Assert.assertEquals(0, c2.get(Calendar.MINUTE));
    Assert.assertEquals(0, c2.get(Calendar.SECOND));
    Assert.assertEquals(TimeZone.getTimeZone("GMT"), c2.getTimeZone());
  }

  /**
   * 测试月份中天数.
   */
  @Test
  public void testDaysOfMonth () {

    // Months are 0-based, so month 1 is February: 2000 is a leap year but 1900, a century not
    // divisible by 400, is not.
    Assert.assertEquals(31, DateTimeUtils.daysOfMonth(2000, 0));
    Assert.assertEquals(29, DateTimeUtils.daysOfMonth(2000, 1));
    Assert.assertEquals(28, DateTimeUtils.daysOfMonth(2001, 1));
    Assert.assertEquals(28, DateTimeUtils.daysOfMonth(1900, 1));
    Assert.assertEquals(31, DateTimeUtils.daysOfMonth(2000, 2));
    Assert.assertEquals(30, DateTimeUtils.daysOfMonth(2000, 3));
    Assert.assertEquals(30, DateTimeUtils.daysOfMonth(2000, 8));
  }

  /**
   * 测试 GMT 和 Local 时间.
   */
  @Test
  public void testGMTAndLocalDate () {

    Calendar c1 = DateTimeUtils.createGMTDate(2001, 10, 5, 6, 52, 33);
    Calendar c2 = DateTimeUtils.createLocalDate(2001, 10, 5, 6, 52, 33);

    // The same wall-clock fields name the same instant only when the default zone has no offset
    // from GMT on that date.
    if (c2.getTimeZone().getOffset(c2.getTimeInMillis()) == 0) {
      Assert.assertEquals(c1.getTime(), c2.getTime());
    } else {
      Assert.assertNotEquals(c1.getTime(), c2.getTime());
    }
  }

  /**
   * Only checks that now() returns a value; the time itself varies from run to run.
   */
  @Test
  public void testNow () {

    Assert.assertNotNull(DateTimeUtils.now());
  }

  /**
   * 测试转为格林威治时间.
   */
  @Test
  public void testToGMT () {

    Calendar c1 = Calendar.getInstance();
    // toGMT keeps the instant and changes only the zone, so the millisecond values must match.
    Calendar d1 = DateTimeUtils.toGMT(c1);

    Assert.assertEquals(TimeZone.getTimeZone("GMT"), d1.getTimeZone());
    Assert.assertEquals(c1.getTime().getTime(), d1.getTime().getTime());
  }

  /**
   * 测试转为本地时间.
   */
  @Test
  public void testToLocal () {

    Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    // toLocal is the reverse: same instant, default zone.
    Calendar d1 = DateTimeUtils.toLocal(c1);

    Assert.assertEquals(TimeZone.getDefault(), d1.getTimeZone());
    Assert.assertEquals(c1.getTime().getTime(), d1.getTime().getTime());
  }

  /**
   * 测试复制日期.
   */
  @Test
  public void testCopy () {

    Calendar c1 = Calendar.getInstance();
    // A field of -1 keeps the source's value, so year, month and date come from c1 while the time
    // becomes 21:05:43.
    Calendar c2 = DateTimeUtils.copy(c1, -1, -1, -1, 21, 5, 43);

    Assert.assertEquals(c1.get(Calendar.YEAR), c2.get(Calendar.YEAR));
    Assert.assertEquals(c1.get(Calendar.MONTH), c2.get(Calendar.MONTH));
    Assert.assertEquals(c1.get(Calendar.DATE), c2.get(Calendar.DATE));
    Assert.assertEquals(21, c2.get(Calendar.HOUR_OF_DAY));
    Assert.assertEquals(5, c2.get(Calendar.MINUTE));
    Assert.assertEquals(43, c2.get(Calendar.SECOND));

    Calendar c3 = Calendar.getInstance();

    try {
      // Month 1 is February, so day 30 is invalid; getTime() forces the fields to be computed, so
      // the expected IllegalArgumentException may come from copy or from this call.
      DateTimeUtils.copy(c3, 1997, 1, 30, 5, 26, 32).getTime();
      Assert.fail("Cannot copy a illegal date.");
    } catch (IllegalArgumentException ignored) {
    }
  }

  /**
   * diffDays returns first minus second in fractional days: 5 Dec against 7 Dec 12:00 is -2.5, and
   * GMT dates keep the result free of local offset changes.
   */
  @Test
  public void testDiffDays () {

    Date d1 = DateTimeUtils.createGMTDate(1997, 11, 5).getTime();
    Date d2 = DateTimeUtils.createGMTDate(1997, 11, 6).getTime();
    Date d3 = DateTimeUtils.createGMTDate(1997, 11, 4).getTime();
    Date d4 = DateTimeUtils.createGMTDate(1997, 11, 7, 12, 0, 0).getTime();

    Assert.assertEquals(-1, DateTimeUtils.diffDays(d1, d2), 0.001);
    Assert.assertEquals(1, DateTimeUtils.diffDays(d1, d3), 0.001);
    Assert.assertEquals(-2.5, DateTimeUtils.diffDays(d1, d4), 0.001);
  }

  /**
   * diffDays2 counts whole calendar days and ignores time of day: 5 Dec 12:33 against 5 Dec 05:16
   * is 0, and against 7 Dec 12:00 is -2.
   */
  @Test
  public void testDiffDays2 () {

    Date d1 = DateTimeUtils.createLocalDate(1997, 11, 5, 12, 33, 54).getTime();
    Date d2 = DateTimeUtils.createLocalDate(1997, 11, 5, 5, 16, 57).getTime();
    Date d3 = DateTimeUtils.createLocalDate(1997, 11, 4, 2, 16, 12).getTime();
    Date d4 = DateTimeUtils.createLocalDate(1997, 11, 7, 12, 0, 0).getTime();

    Assert.assertEquals(0, DateTimeUtils.diffDays2(d1, d2), 0.001);
    Assert.assertEquals(1, DateTimeUtils.diffDays2(d1, d3), 0.001);
    Assert.assertEquals(-2, DateTimeUtils.diffDays2(d1, d4), 0.001);

    // Days before 1970 count the same way: 1970-01-01 01:00 against 1969-12-31 23:00 is 1.
    Date d5 = DateTimeUtils.createLocalDate(1970, 0, 1, 1, 0, 0).getTime();
    Date d6 = DateTimeUtils.createLocalDate(1969, 11, 31, 23, 0, 0).getTime();
    Assert.assertEquals(1, DateTimeUtils.diffDays2(d5, d6), 0.001);
  }

  /**
   * diffMonths2 counts calendar months and ignores the day: 1 Dec 1997 against 31 Dec is 0,
   * against 30 Nov 23:59:59 is 1, and against 4 Mar 1998 is -3.
   */
  @Test
  public void testDiffMonths2 () {

    Date d1 = DateTimeUtils.createLocalDate(1997, 11, 1, 0, 0, 0).getTime();
    Date d2 = DateTimeUtils.createLocalDate(1997, 11, 31, 5, 16, 57).getTime();
    Date d3 = DateTimeUtils.createLocalDate(1998, 2, 4, 2, 16, 12).getTime();
    Date d4 = DateTimeUtils.createLocalDate(1997, 10, 30, 23, 59, 59).getTime();

    Assert.assertEquals(0, DateTimeUtils.diffMonths2(d1, d2));
    Assert.assertEquals(1, DateTimeUtils.diffMonths2(d1, d4));
    Assert.assertEquals(-3, DateTimeUtils.diffMonths2(d1, d3));
  }
}
