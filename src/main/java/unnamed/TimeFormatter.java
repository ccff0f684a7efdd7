/*
 * Turns epoch-millisecond timestamps into short Chinese display strings. formatDate chooses a full
 * date, a month-day, "yesterday" or "today HH:mm" by comparing the time with calendar boundaries.
 * formatRelativeTime and formatRelativeDateTime give minutes, hours or days ago for recent times;
 * otherwise they fall back to formatTimeAgo and formatDate respectively. All formatting uses the
 * default time zone and locale.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeFormatter {
    public static String formatDate(Long ts) {
        if (ts == null || ts < 1000) {
            return "";
        }

        Date date = null;
        try {
            date = new Date(ts);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar curCalendar = Calendar.getInstance();
        Calendar todayStart = Calendar.getInstance();//今天

        todayStart.set(Calendar.YEAR, curCalendar.get(Calendar.YEAR));
        todayStart.set(Calendar.MONTH, curCalendar.get(Calendar.MONTH));
        todayStart.set(Calendar.DAY_OF_MONTH, curCalendar.get(Calendar.DAY_OF_MONTH));
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);

        // On the first of a month the day becomes 0, which the lenient Calendar rolls back to the
        // last day of the previous month.
        Calendar yesterdayStart = Calendar.getInstance();//昨天
        yesterdayStart.set(Calendar.YEAR, curCalendar.get(Calendar.YEAR));
        yesterdayStart.set(Calendar.MONTH, curCalendar.get(Calendar.MONTH));

        int dd = curCalendar.get(Calendar.DAY_OF_MONTH);
        dd--;
        yesterdayStart.set(Calendar.DAY_OF_MONTH, dd);
        yesterdayStart.set(Calendar.HOUR_OF_DAY, 0);
        yesterdayStart.set(Calendar.MINUTE, 0);
        yesterdayStart.set(Calendar.SECOND, 0);

        Calendar yearStart = Calendar.getInstance();//今年
        yearStart.set(Calendar.YEAR, curCalendar.get(Calendar.YEAR));
        yearStart.set(Calendar.MONTH, 0);
        yearStart.set(Calendar.DAY_OF_MONTH, 1);
        yearStart.set(Calendar.HOUR_OF_DAY, 0);
        yearStart.set(Calendar.MINUTE, 0);
        yearStart.set(Calendar.SECOND, 0);

        Calendar valueCalendar = Calendar.getInstance();
        valueCalendar.setTime(date);

        // The year check runs first, so on January 1 a time from December 31 shows as yyyy-MM-dd
        // rather than yesterday.
        if (valueCalendar.before(yearStart)) {
            return new SimpleDateFormat("yyyy-MM-dd").format(date);
        } else if (valueCalendar.after(todayStart)) {
            return "今天" + formatHourMinute(ts);
        } else if (valueCalendar.before(todayStart) && valueCalendar.after(yesterdayStart)) {
            return "昨天";
        } else {
            return new SimpleDateFormat("MM-dd").format(date);
        }
    }

    //相对时间添加单位
    public static String formatRelativeTime(Long timestamp, boolean isTimeOut) {
        // Counts whole seconds elapsed. Each branch needs its unit count to be at least 1, so a
        // time under 60 seconds ago, or in the future, falls through to formatTimeAgo. Example: 90
        // minutes ago gives 5400 seconds; 90 fails the minute test and 1 passes the hour test, so
        // the result reads one hour ago.
        Long timeNow = Calendar.getInstance().getTimeInMillis(); //得到millisecond
        Long second = (timeNow - timestamp) / 1000;
        if (second / 60 > 0 && second / 60 < 60) {
            return second / 60 + "分钟前";
        }
        if (second / (60 * 60) > 0 && second / (60 * 60) < 24) {
            return second / (60 * 60) + "小时前";
        }
        if (second / (60 * 60 * 24) > 0 && second / (60 * 60 * 24) < 3) {
            return second / (60 * 60 * 24) + "天前";
        }
        return formatTimeAgo(timestamp, isTimeOut);
    }


    /**
     * Months count as 31 days and years as 372. With isTimeOut, anything over 31 days returns an
     * empty string instead of year or month text. Shorter spans give: one day, yesterday; two to
     * six days, this week; seven or more, this month; over a minute, today; otherwise, just now. A
     * future ts also gives just now.
     */
    public static String formatTimeAgo(Long ts, boolean isTimeOut/*更加年份或者月份时是否隐藏*/) {
        if (ts == null) {
            return "";
        }

        Date nowDate = new Date();
        long interval = nowDate.getTime() - ts;

        if (isTimeOut) {
            if (interval > 31 * 24 * 60 * 60 * 1000L) {
                return "";
            }
        } else {
            if (interval > 12 * 31 * 24 * 60 * 60 * 1000L) {
                return interval / (12 * 31 * 24 * 60 * 60 * 1000L) + "年前";
            }

            if (interval > 31 * 24 * 60 * 60 * 1000L) {
                long month = interval / (31 * 24 * 60 * 60 * 1000L);
                if (month < 2) {
                    return "上个月";
                } else {
                    return month + "月前";
                }
            }
        }

        if (interval > 24 * 60 * 60 * 1000L) {
            long day = interval / (24 * 60 * 60 * 1000L);
            if (day < 2) {
                return "昨天";
            } else if (day < 7) {
                return "本周";
            } else {
                return "本月";
            }
        }

        if (interval > 60 * 60 * 1000L) {
            return "今天";
        }

        if (interval > 60 * 1000L) {
            return "今天";
        }

        return "刚刚";
    }

    public static String formatHourMinute(Long ts) {
        return new SimpleDateFormat("HH:mm").format(new Date(ts));
    }

    public static String formatDateTime(Long ts) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ts));
    }

    //相对时间
    public static String formatRelativeDateTime(Long timestamp) {
        // Uses the same thresholds as formatRelativeTime with the longer suffix, but older and
        // sub-minute times fall back to formatDate. So 30 seconds ago usually shows as today with
        // its HH:mm.
        Long timeNow = Calendar.getInstance().getTimeInMillis(); //得到millisecond
        Long second = (timeNow - timestamp) / 1000;
        if (second / 60 > 0 && second / 60 < 60) {
            return second / 60 + "分钟之前";
        }
        if (second / (60 * 60) > 0 && second / (60 * 60) < 24) {
            return second / (60 * 60) + "小时之前";
        }
        if (second / (60 * 60 * 24) > 0 && second / (60 * 60 * 24) < 3) {
            return second / (60 * 60 * 24) + "天之前";
        }
        return formatDate(timestamp);
    }
}
