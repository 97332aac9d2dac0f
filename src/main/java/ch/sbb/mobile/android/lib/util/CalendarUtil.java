package ch.sbb.mobile.android.lib.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Date and time texts of the HAFAS timetable requests and responses, always in Swiss time.
 */
public class CalendarUtil {

    /**
     * Request date, e.g. "20140521".
     */
    public static String generatePostDate(GregorianCalendar cal) {
        return format(cal, "yyyyMMdd");
    }

    /**
     * Request time, e.g. "08:05".
     */
    public static String generatePostTime(GregorianCalendar cal) {
        return format(cal, "HH:mm");
    }

    private static String format(GregorianCalendar cal, String pattern) {
        // Locale.US keeps the digits ASCII whatever the device locale. A new formatter is made per
        // call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        // the instant is written as Swiss wall-clock time, whatever zone the calendar has
        sdf.setTimeZone(DateFormatUtil.TIME_ZONE_ZURICH);
        return sdf.format(cal.getTime());
    }

    /**
     * Parses a response date "yyyyMMdd" into a Swiss calendar at 00:00.
     * 
     * @return the date, or null if the text is no such date
     */
    public static GregorianCalendar parseDate(String date) {
        if (date == null) {
            return null;
        }
        String s = date.trim();
        // Only exactly 8 characters after trimming are accepted; "2014521" gives null.
        if (s.length() != 8) {
            Log.w("CalendarUtil", "Invalid date: " + date);
            return null;
        }
        try {
            int year = Integer.parseInt(s.substring(0, 4));
            int month = Integer.parseInt(s.substring(4, 6));
            int day = Integer.parseInt(s.substring(6, 8));
            GregorianCalendar cal = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
            // clear() drops the fields of the current time, so only the parsed date and midnight
            // remain.
            cal.clear();
            // The month is 1-based in the text. The calendar is lenient, so "20141301" rolls over
            // to 1 January 2015.
            cal.set(year, month - 1, day, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal;
        } catch (NumberFormatException e) {
            Log.w("CalendarUtil", "Invalid date: " + date);
            return null;
        }
    }
}
