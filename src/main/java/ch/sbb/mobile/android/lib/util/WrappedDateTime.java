/*
 * Holds a calendar date and a time string and combines them into a full GregorianCalendar in the
 * Europe/Zurich zone each time get() is called. The string is either "<days>d<HH>:<mm>:<ss>",
 * whose day count is added to the date, or "<HH>:<mm>" on the same date. Because parsing happens
 * only in get(), a bad string shows up only when get() runs, and then the stored base calendar
 * itself is returned unchanged.
 */
package ch.sbb.mobile.android.lib.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class WrappedDateTime implements Serializable {

    private static final long serialVersionUID = 378405155626343011L;
    /**
     * Only its year, month and day are read, and its time fields are ignored.
     */
    private final GregorianCalendar mSwissBaseDate;
    /**
     * Parsed again on every get() call and never cached.
     */
    private final String mSwissTime;

    public WrappedDateTime(GregorianCalendar dateInSwissTimeZoneNoTime, String swissTimeWithOffset) {

        mSwissBaseDate = dateInSwissTimeZoneNoTime;
        mSwissTime = swissTimeWithOffset;
    }

    public GregorianCalendar get() {
        return parseTime(mSwissBaseDate, mSwissTime);
    }

    /**
     * With a base of 2 March, "01d00:15:00" gives 3 March 00:15:00 and "14:05" gives 2 March
     * 14:05:00, because the seconds stay 0 from the date-only constructor. A string with a "d" but
     * not three numeric time parts ends at the final return.
     */
    private GregorianCalendar parseTime(GregorianCalendar dateInSwissZoneNoTime, String swissTimeWithOffset){
        
        // split drops trailing empty strings, so "1d" yields one part, goes to the colon branch,
        // and ends with the base date.
        String[] splitParts = swissTimeWithOffset.split("d");

        if (splitParts.length == 2) {
            String[] splitTime = splitParts[1].split(":");
            if (splitTime.length == 3) {
                try {
                    int day = Integer.parseInt(splitParts[0]);
                    int hour = Integer.parseInt(splitTime[0]);
                    int min = Integer.parseInt(splitTime[1]);
                    int sec = Integer.parseInt(splitTime[2]);

                    GregorianCalendar cal = new GregorianCalendar(dateInSwissZoneNoTime.get(Calendar.YEAR), dateInSwissZoneNoTime.get(Calendar.MONTH), dateInSwissZoneNoTime.get(Calendar.DAY_OF_MONTH));

                    cal.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
                    // Calendar.add rolls over month and year ends, so 31 January plus 1 day
                    // becomes 1 February.
                    cal.add(Calendar.DAY_OF_MONTH, day);
                    // Hours are set, not added, and the lenient calendar normalises values above
                    // 23 into the next day, so "0d25:00:00" ends at 01:00 on the following day.
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, min);
                    cal.set(Calendar.SECOND, sec);

                    return cal;
                } catch (NumberFormatException e) {
                }
            }
        } else {
            splitParts = swissTimeWithOffset.split(":");
            if (splitParts.length == 2) {

                try {
                    int hour = Integer.parseInt(splitParts[0]);
                    int min = Integer.parseInt(splitParts[1]);

                    GregorianCalendar cal = new GregorianCalendar(dateInSwissZoneNoTime.get(Calendar.YEAR), dateInSwissZoneNoTime.get(Calendar.MONTH), dateInSwissZoneNoTime.get(Calendar.DAY_OF_MONTH));
                    cal.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, min);

                    return cal;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

        }
        // This is the caller's original calendar object, not a copy, so changing the result also
        // changes this instance's base date.
        return dateInSwissZoneNoTime;
    }

}
