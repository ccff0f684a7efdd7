/*
 * Formats epoch milliseconds with fixed patterns in the Chinese locale and the default time zone,
 * and builds the millisecond value for the start of a calendar day.
 */
package cn.fenbedex.corelib.core.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化. Times are epoch milliseconds in the device's time zone.
 */
public class DateUtils {

    private static String format(String pattern, long time) {
        // A new SimpleDateFormat is made on each call, so threads never share a formatter
        // instance.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /**
     * e.g. 2018-05-01
     */
    public static String formatDate(long time) {
        return format("yyyy-MM-dd", time);
    }

    /**
     * e.g. 14:05
     */
    public static String formatTime(long time) {
        return format("HH:mm", time);
    }

    /**
     * e.g. 05-01 14:05
     */
    public static String formatShortTime(long time) {
        return format("MM-dd HH:mm", time);
    }

    /**
     * e.g. 2018-05-01 14:05
     */
    public static String formatDateTime(long time) {
        return format("yyyy-MM-dd HH:mm", time);
    }

    /**
     * Start of the given day; month is one-based.
     */
    public static long toMillis(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the hour, minute, second and millisecond, so the result is midnight
        // rather than the current time of day.
        calendar.clear();
        // Calendar months count from 0, so month 5 is stored as 4; out-of-range values roll over
        // under the default lenient calendar.
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }
}
