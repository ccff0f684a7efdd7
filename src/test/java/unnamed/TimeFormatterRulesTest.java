/*
 * Checks the labels of TimeFormatter.formatDate against the current clock. Today gives 今天 plus the
 * hour and minute, yesterday gives 昨天, earlier dates in this year give MM-dd, and dates in earlier
 * years give yyyy-MM-dd. Small helpers build past timestamps and compare the years of two
 * timestamps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.junit.Test;

/** formatDate's labels: today with the time, yesterday, this year without the year, older with it. */
public class TimeFormatterRulesTest {

    /**
     * Calendar months are zero-based, and set leaves the milliseconds of now untouched, so the
     * result is exact only to the second.
     */
    private static long at(int yearsBack, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR) - yearsBack, month, day, hour, 0, 0);
        return c.getTimeInMillis();
    }

    private static boolean sameYear(long a, long b) {
        return new SimpleDateFormat("yyyy").format(new Date(a)).equals(new SimpleDateFormat("yyyy").format(new Date(b)));
    }

    private static String full(long ts) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ts));
    }

    @Test
    public void recentTimesGetTodayYesterdayAndThisYearLabels() {
        long now = System.currentTimeMillis();
        assertEquals("今天" + TimeFormatter.formatHourMinute(now), TimeFormatter.formatDate(now));
        long yesterday = now - 24 * 3600 * 1000L;
        // The expected label depends on whether the date falls in the current year, so the test
        // still holds on January 1, when yesterday needs last year's full date.
        assertEquals(sameYear(yesterday, now) ? "昨天" : full(yesterday), TimeFormatter.formatDate(yesterday));
        long earlier = now - 3 * 24 * 3600 * 1000L;
        assertEquals(sameYear(earlier, now) ? new SimpleDateFormat("MM-dd").format(new Date(earlier)) : full(earlier),
                TimeFormatter.formatDate(earlier));
        // A timestamp of 999 ms, inside the first second of the epoch, is expected to give an
        // empty string.
        assertEquals("", TimeFormatter.formatDate(999L));
    }

    @Test
    public void timesBeforeThisYearShowTheirYear() {
        // Noon on December 31 of last year lies before this year whatever today's date is, so the
        // full date with its year is expected.
        long lastNewYearsEve = at(1, Calendar.DECEMBER, 31, 12);
        assertEquals(full(lastNewYearsEve), TimeFormatter.formatDate(lastNewYearsEve));
        assertEquals(full(at(3, Calendar.MARCH, 5, 9)), TimeFormatter.formatDate(at(3, Calendar.MARCH, 5, 9)));
    }
}
