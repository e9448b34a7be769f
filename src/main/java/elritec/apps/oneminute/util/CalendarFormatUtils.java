/*
 * Labels a date relative to the device's current local day as TODAY, YESTERDAY, or month/day
 * otherwise.
 */
package elritec.apps.oneminute.util;

import java.util.Calendar;
import java.util.Date;

public class CalendarFormatUtils {
    public static String getDayString(Calendar targetDate) {
        String dayStr;
        Calendar current = Calendar.getInstance();
        long targetMilliSeconds = targetDate.getTimeInMillis();

        final Date todayStartTime = getStartOfDay(current);
        final Date tomorrowStartTime = getStartOfDay(addTime(current, Calendar.DAY_OF_MONTH, 1));
        final Date yesterdayStartTime = getStartOfDay(addTime(current, Calendar.DAY_OF_MONTH, -1));

        // Day windows are half-open, from one day start up to the next; with now at 5 March 10:00,
        // a target at 4 March 23:30 falls in yesterday's window, and 3 March gives "3/3" because
        // MONTH is zero-based and 1 is added.
        if (todayStartTime.getTime() <= targetMilliSeconds && targetMilliSeconds < tomorrowStartTime.getTime()) {
            //today
            dayStr = "TODAY";
        } else if (yesterdayStartTime.getTime() <= targetMilliSeconds && targetMilliSeconds < todayStartTime.getTime()) {
            //yesterday
            dayStr = "YESTERDAY";
        } else {
            // Also used for tomorrow and later dates, and for other years, since no year is
            // printed.
            dayStr = String.format("%s/%s", targetDate.get(Calendar.MONTH) + 1, targetDate.get(Calendar.DAY_OF_MONTH));
        }
        return dayStr;
    }

    private static Calendar addTime(Calendar targetDate, int field, int delta) {
        // Cloning keeps the caller's calendar unchanged, so current stays the base for all three
        // day starts.
        Calendar clone = (Calendar) targetDate.clone();
        clone.add(field, delta);
        return clone;
    }

    private static Date getStartOfDay(Calendar current) {
        Calendar clone = (Calendar) current.clone();
        clone.set(Calendar.HOUR_OF_DAY, 0);
        clone.set(Calendar.MINUTE, 0);
        clone.set(Calendar.SECOND, 0);
        clone.set(Calendar.MILLISECOND, 0);
        return clone.getTime();
    }
}
