package org.xx.armory.commons;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 封装了关于时间操作的操作。
 */
public final class DateTimeUtils
{

    private static final String GMT_TIMEZONE_ID       = "GMT";

    private static final Date   MIN_VALUE             = new Date(0);

    private static final Date   MAX_VALUE             = new Date(32503852800000L);

    private static final long   HOURS_PER_DAY         = 24;

    private static final long   MINUTES_PER_HOUR      = 60;

    private static final long   SECONDS_PER_MINUTE    = 60;

    private static final long   MILISECONDS_PER_SECOND   = 1000;

    private static final long   MILISECONDS_PER_DAY   = MILISECONDS_PER_SECOND * SECONDS_PER_MINUTE * MINUTES_PER_HOUR * HOURS_PER_DAY;

    // 禁止实例。
    private DateTimeUtils()
    {

        assert false;
    }

    /**
     * 获取最小的日期时间。
     * 
     * @return 返回最小的日期时间({@code 1970-01-01})。
     */
    public static Date minValue()
    {

        return MIN_VALUE;
    }

    /**
     * 获取最大的日期时间。
     * 
     * @return 返回最大的日期时间。
     */
    public static Date maxValue()
    {

        return MAX_VALUE;
    }

    /**
     * 创建一个本地(使用系统时区)的日历对象，用于表示{@code Date}值。
     * <p>
     * 毫秒和时间部分将被清零。
     * 
     * @param year
     *            年 {@code YYYY}。
     * @param month
     *            月 {@code MM}。
     * @param day
     *            日 {@code DD}。
     * @return 返回新创建的日历。
     */
    public static Calendar createLocalDate(int year, int month, int day)
    {

        return createLocalDate(year, month, day, 0, 0, 0);
    }

    /**
     * 创建一个本地(使用系统时区)的日历对象，用于表示{@code Date Time}值。
     * <p>
     * 毫秒部分将被清零。
     * 
     * @param year
     *            年 {@code YYYY}。
     * @param month
     *            月 {@code MM}。
     * @param day
     *            日 {@code DD}。
     * @param hour
     *            时 {@code hh}。
     * @param minute
     *            分 {@code mm}。
     * @param second
     *            秒 {@code ss}。
     * @return 返回新创建的日历。
     */
    public static Calendar createLocalDate(int year, int month, int day, int hour, int minute, int second)
    {

        final Calendar c = Calendar.getInstance();
        c.setLenient(false);
        c.set(year, month, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * 创建一个GMT时区的日历对象，用于表示{@code Date}值。
     * <p>
     * 毫秒和时间部分将被清零。
     * 
     * @param year
     *            年 {@code YYYY}。
     * @param month
     *            月 {@code MM}。
     * @param day
     *            日 {@code DD}。
     * @return 返回新创建的日历。
     */
    public static Calendar createGMTDate(int year, int month, int day)
    {

        return createGMTDate(year, month, day, 0, 0, 0);
    }

    /**
     * 创建一个GMT时区的日历对象，用于表示{@code Date Time}值。
     * <p>
     * 毫秒部分将被清零。
     * 
     * @param year
     *            年 {@code YYYY}。
     * @param month
     *            月 {@code MM}。
     * @param day
     *            日 {@code DD}。
     * @param hour
     *            时 {@code hh}。
     * @param minute
     *            分 {@code mm}。
     * @param second
     *            秒 {@code ss}。
     * @return 返回新创建的日历。
     */
    public static Calendar createGMTDate(int year, int month, int day, int hour, int minute, int second)
    {

        final Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(GMT_TIMEZONE_ID));
        c.setLenient(false);
        c.set(year, month, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * 创建一个本地(使用系统时区)的日历对象，用于表示{@code Date Time Millisecond}值。
     * 
     * @param year
     *            年 {@code YYYY}。
     * @param month
     *            月 {@code MM}。
     * @param day
     *            日 {@code DD}。
     * @param hour
     *            时 {@code hh}。
     * @param minute
     *            分 {@code mm}。
     * @param second
     *            秒 {@code ss}。
     * @param mills
     *            毫秒 {@code SSS}。
     * @return 返回新创建的日历。
     */
    public static Calendar createLocalDate(int year, int month, int day, int hour, int minute, int second, int mills)
    {

        final Calendar c = Calendar.getInstance();
        c.setLenient(false);
        c.set(year, month, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, mills);
        return c;
    }

    /**
     * 获取当前时间的日历对象。
     * <p>
     * 毫秒部分将被清零。
     * 
     * @return 语义上表示当前时间的日历对象。
     */
    public static Calendar now()
    {

        final Calendar c = Calendar.getInstance();
        c.setLenient(false);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * 将指定的日历转化到本地日历。
     * <p>
     * 本操作通过转换{@code Milliseconds}的方式实现日历语义上的转换。
     * 
     * @param c
     *            转换前的日历。
     * @return 返回转换之后的日历。
     */
    public static Calendar toLocal(Calendar c)
    {

        Validators.notNull(c, "c");

        final Calendar rc = Calendar.getInstance();
        rc.setLenient(false);
        rc.setTime(c.getTime());
        return rc;
    }

    /**
     * 将指定的日历转化到GMT时区的日历。
     * <p>
     * 本操作通过转换{@code Milliseconds}的方式实现日历语义上的转换。
     * 
     * @param c
     *            转换前的日历。
     * @return 返回转换之后的日历。
     */
    public static Calendar toGMT(Calendar c)
    {

        Validators.notNull(c, "c");

        final Calendar rc = Calendar.getInstance(TimeZone.getTimeZone(GMT_TIMEZONE_ID));
        rc.setLenient(false);
        rc.setTime(c.getTime());
        return rc;
    }

    /**
     * 将指定的日历转换到{@code java.sql.Timestamp}对象。
     * 
     * @param c
     *            转换前的日历。
     * @return 返回转换之后的{@code java.sql.Timestamp}对象
     */
    public static Timestamp toTimestamp(Calendar c)
    {

        Validators.notNull(c, "c");

        return new Timestamp(c.getTime().getTime());
    }

    /**
     * 获取指定月份的天数。
     * 
     * @param year
     *            年份。
     * @param month
     *            月份。
     * @return 返回指定年份的月份的天数。
     */
    public static int daysOfMonth(int year, int month)
    {

        final Calendar c = Calendar.getInstance();
        c.set(year, month, 1, 0, 0, 0);
        return c.getActualMaximum(Calendar.DATE);
    }

    /**
     * 获取指定日期的月份的天数。
     * 
     * @param d
     *            需要获取天数的日期。
     * @return 返回指定日期的月份的天数。
     */
    public static int daysOfMonth(Date d)
    {

        if (d == null) {
            throw new NullPointerException();
        }

        final Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.getActualMaximum(Calendar.DATE);
    }

    /**
     * 利用一个日历对象创建一个新的日历对象，如果参数非法，则抛出异常。
     * 
     * @param c
     *            用于复制的源日历对象，如果传递{@code null}，将被解释为当前日期对象。
     * @param year
     *            年份 {@code YYYY}，如果传递为 {@code -1}则使用 {@code c}的值。
     * @param month
     *            月份 {@code MM}，如果传递为 {@code -1}则使用 {@code c}的值。
     * @param day
     *            日期 {@code DD}，如果传递为 {@code -1}则使用 {@code c}的值。
     * @param hour
     *            时 {@code hh}，如果传递为 {@code -1}则使用 {@code c}的值。
     * @param minute
     *            分 {@code mm}，如果传递为 {@code -1}则使用 {@code c}的值。
     * @param second
     *            秒 {@code ss}，如果传递为 {@code -1}则使用 {@code c}的值。
     * @return 复制并且指定了时间参数的新日历对象。
     */
    public static Calendar copy(Calendar c, int year, int month, int day, int hour, int minute, int second)
    {

        return copy(c, year, month, day, hour, minute, second, 0);
    }

    /**
     * 利用一个日历对象创建一个新的日历对象，如果参数非法，则抛出异常。
     * 
     * @param c
     *            用于复制的源日历对象，如果传递{@code null}，将被解释为当前日期对象。
     * @param year
     *            年份 {@code YYYY}，如果传递为 {@code -1}则使用 {@code c}的值。
     * @param month
     *            月份 {@code MM}，如果传递为 {@code -1}则使用 {@code c}的值。
     * @param day
     *            日期 {@code DD}，如果传递为 {@code -1}则使用 {@code c}的值。
     * @param hour
     *            时 {@code hh}，如果传递为 {@code -1}则使用 {@code c}的值。
     * @param minute
     *            分 {@code mm}，如果传递为 {@code -1}则使用 {@code c}的值。
     * @param second
     *            秒 {@code ss}，如果传递为 {@code -1}则使用 {@code c}的值。
     * @param mills
     *            毫秒 {@code SSS}。
     * @return 复制并且指定了时间参数的新日历对象。
     */
    public static Calendar copy(Calendar c, int year, int month, int day, int hour, int minute, int second, int mills)
    {

        final Calendar cc = (c == null) ? Calendar.getInstance() : c;
        final Calendar rc = Calendar.getInstance(cc.getTimeZone());

        rc.setLenient(false);
        rc.set((year == -1) ? cc.get(Calendar.YEAR) : year,
                (month == -1) ? cc.get(Calendar.MONTH) : month,
                (day == -1) ? cc.get(Calendar.DATE) : day,
                (hour == -1) ? cc.get(Calendar.HOUR_OF_DAY) : hour,
                (minute == -1) ? cc.get(Calendar.MINUTE) : minute,
                (second == -1) ? cc.get(Calendar.SECOND) : second);
        rc.set(Calendar.MILLISECOND, mills);

        return rc;
    }

    /**
     * 计算两个日期时间之间相差的天数。
     * 
     * @param d1
     *            前面的日期时间。
     * @param d2
     *            后面的日期时间。
     * @return 返回两个日期时间之间相差的天数，负数表示前面的日期小于后面的日期。
     */
    public static double diffDays(Date d1, Date d2)
    {

        Validators.notNull(d1, "d1");
        Validators.notNull(d2, "d2");

        return (double)(d1.getTime() - d2.getTime()) / (double)MILISECONDS_PER_DAY;
    }

    /**
     * 计算两个日期时间之间相差的天数。
     * 
     * @param d1
     *            前面的日期时间。
     * @param d2
     *            后面的日期时间。
     * @return 返回两个日期时间之间相差的天数，负数表示前面的日期小于后面的日期。
     */
    public static double diffDays2(Date d1, Date d2)
    {

        Validators.notNull(d1, "d1");
        Validators.notNull(d2, "d2");

        final TimeZone tz = TimeZone.getDefault();
        final long oft1 = tz.getOffset(d1.getTime());
        final long oft2 = tz.getOffset(d2.getTime());

        return Math.floorDiv(d1.getTime() + oft1, MILISECONDS_PER_DAY) - Math.floorDiv(d2.getTime() + oft2, MILISECONDS_PER_DAY);
    }

    /**
     * 计算两个日期时间之间相差的月数。
     * 
     * @param d1
     *            前面的日期时间。
     * @param d2
     *            后面的日期时间。
     * @return 返回两个日期时间之间相差的月数，负数表示前面的日期小于后面的日期。
     */
    public static int diffMonths2(Date d1, Date d2)
    {

        Validators.notNull(d1, "d1");
        Validators.notNull(d2, "d2");

        final Calendar cal = Calendar.getInstance();

        cal.setTime(d1);
        final int year1 = cal.get(Calendar.YEAR);
        final int month1 = cal.get(Calendar.MONTH);

        cal.setTime(d2);
        final int year2 = cal.get(Calendar.YEAR);
        final int month2 = cal.get(Calendar.MONTH);

        return ((year1 - year2) * 12) + month1 - month2;
    }
}
