/*
 * Formats and parses dates and times for display, pinning most conversions to the Europe/Zurich
 * zone held in TIME_ZONE_ZURICH. The formatting methods copy only the instant of an incoming
 * calendar into a Zurich calendar or formatter, so the text shows Zurich wall-clock time whatever
 * the device zone. Most parsing methods read text with SimpleDateFormat in the device zone, then
 * copy the parsed fields into a Zurich calendar. Several parse and validate methods fall back to
 * the current time when input is missing or unreadable. Duration reuses
 * convertToStringWithLeadingZeros for its zero padding.
 */
package ch.sbb.mobile.android.lib.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateFormatUtil {
    public static final String DATE_FORMAT_DOTS_INVERSE = "dd.MM.yyyy";
    public static final String TIME_FORMAT_DEFAULT = "HH:mm";
    public static final String TIME_FORMAT_WITH_SECONDDS = "HH:mm:ss";
    public static final String DATE_FORMAT_DEFAULT = "yyyy-MM-dd";

    /**
     * Every Zurich-based formatting and parsing step here shares this zone, so changing it moves
     * every displayed and parsed time.
     */
    public static final TimeZone TIME_ZONE_ZURICH = TimeZone.getTimeZone("Europe/Zurich");

    public static String formatTime(final GregorianCalendar time) {
        // Only the instant is taken from the argument, so the argument's own zone does not matter;
        // e.g. 12:05 UTC in winter prints "13:05".
        GregorianCalendar swissTime = new GregorianCalendar(TIME_ZONE_ZURICH);
        swissTime.setTimeInMillis(time.getTimeInMillis());

        String result = convertToStringWithLeadingZeros(swissTime.get(GregorianCalendar.HOUR_OF_DAY),2)
                      + ":"
                      + convertToStringWithLeadingZeros(swissTime.get(GregorianCalendar.MINUTE),2);

        return result;
    }

    public static String formatDate(final GregorianCalendar date) {
    	    GregorianCalendar swissDate = new GregorianCalendar(TIME_ZONE_ZURICH);
    	    swissDate.setTimeInMillis(date.getTimeInMillis());

    	    // MONTH is zero-based, hence the +1; e.g. 8 March 2024 gives "08.03.2024".
    	    String result = convertToStringWithLeadingZeros(swissDate.get(GregorianCalendar.DAY_OF_MONTH), 2)
    					    + "."
    					    + convertToStringWithLeadingZeros(swissDate.get(GregorianCalendar.MONTH) + 1, 2)
    					    + "."
        				    + convertToStringWithLeadingZeros(swissDate.get(GregorianCalendar.YEAR),4);
    	
    	    return result;
    	}

    public static String formatDateShort(final GregorianCalendar date) {
    		GregorianCalendar local = new GregorianCalendar(TIME_ZONE_ZURICH);
    		local.setTimeInMillis(date.getTimeInMillis());

    		// The year is padded to two digits and then cut to characters 2 and 3, so 2024 becomes
    		// "24" and 8 March 2024 prints "08.03.24".
    		String result = convertToStringWithLeadingZeros(local.get(GregorianCalendar.DAY_OF_MONTH), 2)				
    						+ "."
    						+ convertToStringWithLeadingZeros(local.get(GregorianCalendar.MONTH) + 1, 2)
    						+ "."
    						+ convertToStringWithLeadingZeros(local.get(GregorianCalendar.YEAR),2).substring(2, 4);

    		return result;
    	}

    public static String formatDate(final GregorianCalendar date, final String format){
        // A null date yields this empty string, not an exception.
        String input = "";

        if (date == null){
            return input;
        }
        GregorianCalendar swissTime = new GregorianCalendar(TIME_ZONE_ZURICH);
        swissTime.setTimeInMillis(date.getTimeInMillis());


        SimpleDateFormat dateFormat;

        // A pattern that SimpleDateFormat rejects falls back to yyyy-MM-dd instead of failing.
        try {
            dateFormat = new SimpleDateFormat(format);
        } catch (Exception e) {
            dateFormat = new SimpleDateFormat(DATE_FORMAT_DEFAULT);
        }
        // The formatter's zone decides the output, because the Date passed to it carries only the
        // instant; setting Zurich here is what makes the text Zurich wall-clock time.
        dateFormat.setTimeZone(TIME_ZONE_ZURICH);
        input = dateFormat.format(swissTime.getTime());

        return input;

    }

    /**
     * Weekday and date come from date while the clock time comes from the separate time calendar,
     * e.g. a weekday resource string followed by ", 08.03.2024 14:30".
     */
    public static String formatDateWithLongWeekdayAndTime(final GregorianCalendar date, final GregorianCalendar time, Context ctx) {
        String result = formatWeekdayLong(date, ctx)
            					+ ", "
            					+ formatDate(date)
            					+ " "
            					+ formatTime(time);
        return result;
    }

    private static String formatWeekdayLong(final GregorianCalendar date, Context ctx) {
        String weekdayText = "";
    		GregorianCalendar local = new GregorianCalendar(TIME_ZONE_ZURICH);
        local.setTimeInMillis(date.getTimeInMillis());

        // The weekday is read in Zurich time, matching the date that formatDate prints; each
        // Calendar day constant maps to a localized string resource.
        int weekday = local.get(GregorianCalendar.DAY_OF_WEEK);
        if (weekday == Calendar.MONDAY) {
            weekdayText = ctx.getString(R.string.monday);
        } else if (weekday == Calendar.TUESDAY) {
            weekdayText = ctx.getString(R.string.tuesday);
        } else if (weekday == Calendar.WEDNESDAY) {
            weekdayText = ctx.getString(R.string.wednesday);
        } else if (weekday == Calendar.THURSDAY) {
            weekdayText = ctx.getString(R.string.thursday);
        } else if (weekday == Calendar.FRIDAY) {
            weekdayText = ctx.getString(R.string.friday);
        } else if (weekday == Calendar.SATURDAY) {
            weekdayText = ctx.getString(R.string.saturday);
        } else if (weekday == Calendar.SUNDAY) {
            weekdayText = ctx.getString(R.string.sunday);
        }

        return weekdayText;
    }

    public static GregorianCalendar parseDateTime(final String date, final String time) throws NumberFormatException {
        // input date: dd.MM.yyyy
        // input time: HH:mm
        String[] dateparts = date.split("\\.");
        String[] timeparts = time.split(":");
        // Field counts are checked before parsing; non-numeric parts still raise
        // NumberFormatException from Integer.parseInt.
        if(dateparts.length != 3) {
            throw new NumberFormatException("Date has not format: dd.MM.yyyy");
        }
        if(timeparts.length != 2) {
            throw new NumberFormatException("Time has not format: HH:mm");
        }

        // year, month-1, day, hour, minutes
        int year = Integer.parseInt(dateparts[2]);
        int month = Integer.parseInt(dateparts[1])-1;
        int day = Integer.parseInt(dateparts[0]);
        int hour = Integer.parseInt(timeparts[0]);
        int minute = Integer.parseInt(timeparts[1]);

        // Unlike the other parsers this calendar uses the device default zone and is lenient, so
        // "08.03.2024" and "14:30" give 8 March 2024 14:30 device time, and a day such as 32 rolls
        // into the next month.
        GregorianCalendar result = new GregorianCalendar(year, month, day, hour, minute);
        return result;
    }

    public static GregorianCalendar parseDateTime(final String dateTime, final SimpleDateFormat sdf) {

        // clear() unsets every field, so when parsing fails the cleared calendar is returned
        // rather than the current time; on success the instant depends on the zone set in sdf.
        final GregorianCalendar swissCal = new GregorianCalendar(); // Swiss Time
        swissCal.clear();
        try {
            swissCal.setTime(sdf.parse(dateTime));

            // The input is parsed a second time only to build this debug message.
            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                Log.d("DateFormatUtil", "Input Time: " + dateTime + " Input Time: " + sdf.parse(dateTime).toString());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return swissCal;                  
    }

    /**
     * Copies hour and minute of time onto today's date in Zurich and adds oneHourAheadTime hours;
     * the lenient calendar rolls over, so "23:30" with 1 becomes 00:30 the next day.
     */
    public static GregorianCalendar parseTime(final String time, final String format, int oneHourAheadTime) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        GregorianCalendar swissTime = new GregorianCalendar(TIME_ZONE_ZURICH);
        // getCurrentTime supplies today's date and is also the result when parsing fails.
        swissTime.setTimeInMillis(getCurrentTime());

        try {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(sdf.parse(time));

            swissTime.set(GregorianCalendar.HOUR_OF_DAY, cal.get(GregorianCalendar.HOUR_OF_DAY) + oneHourAheadTime);
            swissTime.set(GregorianCalendar.MINUTE, cal.get(GregorianCalendar.MINUTE));
            swissTime.set(GregorianCalendar.SECOND, 0);
            swissTime.set(GregorianCalendar.MILLISECOND, 0);

            // Reading the millis forces the calendar to recompute and normalize the fields just
            // set.
            swissTime.getTimeInMillis();

        } catch (ParseException e) {
            // fallback in case of parsing error: return Current Time

        }
        return swissTime;
    }

    public static GregorianCalendar parseTime(final String time){
        return parseTime(time, TIME_FORMAT_DEFAULT, 0);
    }

    /**
     * Returns the parsed date at 02:00 Zurich through parseDateNoFallback, or the value of
     * getCurrentTime when the text is null or unreadable.
     */
    public static GregorianCalendar parseDate(final String date, final String format){
        GregorianCalendar swissTime;
        try {
            swissTime = parseDateNoFallback(date, format);
        } catch (ParseException e) {
            // fallback in case of parsing error: return Current Time
            swissTime = new GregorianCalendar(TIME_ZONE_ZURICH);
            swissTime.setTimeInMillis(getCurrentTime());
        }
        return swissTime;
    }
    
    /**
     * Same fallback as parseDate, but the parsed hour, minute and second are kept.
     */
    public static GregorianCalendar parseDateTimeWithFormat(final String date, final String format){
        GregorianCalendar swissTime;
        try {
            swissTime = parseDateTimeNoFallback(date, format);
        } catch (ParseException e) {
            // fallback in case of parsing error: return Current Time
            swissTime = new GregorianCalendar(TIME_ZONE_ZURICH);
            swissTime.setTimeInMillis(getCurrentTime());
        }
        return swissTime;
    }

    private static GregorianCalendar parseDateNoFallback(final String date, final String format)
            throws ParseException {
        // Null is turned into a ParseException so the fallback callers handle it like unreadable
        // text.
        if (date == null) {
            throw new ParseException("date is null", 0);
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        GregorianCalendar swissTime = new GregorianCalendar(TIME_ZONE_ZURICH);

        GregorianCalendar cal = new GregorianCalendar();
        // The parsed value is read back in the device zone, so day, month and year are the ones
        // written in the text.
        cal.setTime(sdf.parse(date));

        // The time of day is fixed at 02:00 Zurich before the date fields are overwritten; e.g.
        // "2024-03-08" with yyyy-MM-dd gives 8 March 2024 02:00 Zurich.
        swissTime.set(GregorianCalendar.HOUR_OF_DAY, 2); //set 2am
        swissTime.set(GregorianCalendar.MINUTE, 0);
        swissTime.set(GregorianCalendar.SECOND, 0);
        swissTime.set(GregorianCalendar.MILLISECOND, 0);
        swissTime.set(GregorianCalendar.DATE, cal.get(GregorianCalendar.DATE));
        swissTime.set(GregorianCalendar.MONTH, cal.get(GregorianCalendar.MONTH));
        swissTime.set(GregorianCalendar.YEAR, cal.get(GregorianCalendar.YEAR));

        swissTime.getTimeInMillis();

        return swissTime;
    }
    
    private static GregorianCalendar parseDateTimeNoFallback(final String date, final String format)
            throws ParseException {
        if (date == null) {
            throw new ParseException("date is null", 0);
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        GregorianCalendar swissTime = new GregorianCalendar(TIME_ZONE_ZURICH);

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(sdf.parse(date));

        swissTime.set(GregorianCalendar.HOUR_OF_DAY, cal.get(GregorianCalendar.HOUR_OF_DAY));
        swissTime.set(GregorianCalendar.MINUTE, cal.get(GregorianCalendar.MINUTE));
        swissTime.set(GregorianCalendar.SECOND, cal.get(GregorianCalendar.SECOND));
        // Milliseconds are zeroed; the date fields are then copied as in parseDateNoFallback.
        swissTime.set(GregorianCalendar.MILLISECOND, 0);
        swissTime.set(GregorianCalendar.DATE, cal.get(GregorianCalendar.DATE));
        swissTime.set(GregorianCalendar.MONTH, cal.get(GregorianCalendar.MONTH));
        swissTime.set(GregorianCalendar.YEAR, cal.get(GregorianCalendar.YEAR));

        swissTime.getTimeInMillis();

        return swissTime;
    }

    public static GregorianCalendar parseDateDefault(final String date){
        return parseDate(date, DATE_FORMAT_DEFAULT);
    }
    
    /**
     * Goes through parseDateNoFallback, so only the date part of dateTime reaches the result and
     * the millis are those of 02:00 Zurich on that day; parse failures propagate as
     * ParseException.
     */
    public static long getTimestamp(String dateTime, String dateTimeFormat) throws ParseException {
        GregorianCalendar cal = parseDateNoFallback(dateTime, dateTimeFormat);
        return cal.getTimeInMillis();
    }
    
    public static String validateTimeOrGetCurrentTime(final String stringTime, int oneHourAheadTime) {
        if (Log.isLoggable("sbbmobile", Log.DEBUG)){
            Log.v("DateFormatUtil", stringTime);
        }

        SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT_DEFAULT);
        if(!TKTUtils.isBlank(stringTime)) {
            Date d;
            try {
                d = formatter.parse(stringTime);
                long dMillis = d.getTime();
                // The offset is added in milliseconds and only HH:mm is formatted, so the hour
                // wraps: "23:30" with 1 becomes "00:30".
                d.setTime(dMillis+(3600*1000*oneHourAheadTime));
                return formatter.format(d);
            } catch (ParseException e) {
                // Parse Error
            }
        }
        // Blank or unreadable input yields the current device-local time as HH:mm.
        GregorianCalendar localTime = new GregorianCalendar();
        return formatter.format(localTime.getTime());
    }

    public static String validateAndFormatDateString(final String stringDate, final String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);

        Date d;
        if(!TKTUtils.isBlank(stringDate)) {
            try {
                d = formatter.parse(stringDate);
                // Lenient parsing normalizes rather than rejects: "2024-02-30" with yyyy-MM-dd
                // comes back as "2024-03-01".
                return formatter.format(d);
            } catch (ParseException e) {
                // Return current Date
            }
        }
        // Blank or unreadable input yields today's date in the device zone.
        GregorianCalendar localTime = new GregorianCalendar();
        return formatter.format(localTime.getTime());
    }

    public static String convertToStringWithLeadingZeros(final int number, final int desiredLength) {
        String numberString = Integer.toString(number);
        return addLeadingZeros(numberString, desiredLength);
    }

    public static String addLeadingZeros(final String current, final int desiredLength) {
        String out = current;
        // The bound uses the length of the unchanged input, so exactly desiredLength minus that
        // length zeros are added; e.g. "7" with 2 gives "07", and longer strings come back
        // unchanged.
        for (int i = 0; i < desiredLength - current.length(); i++) {
            out = "0" + out;
        }
        return out;
    }

    /**
     * The millis come from the shifted calendar built below, not directly from the system clock.
     */
    public static long getCurrentTime() {
        Calendar swissTime = getCurrentLocalTimeInSwissTimezone();

        return swissTime.getTimeInMillis();
    }

    public static Calendar getCurrentLocalTimeInSwissTimezone() {

        GregorianCalendar localNow = new GregorianCalendar();
        GregorianCalendar swissNow = new GregorianCalendar(TIME_ZONE_ZURICH);
        // Copies the device wall-clock hour and date into a Zurich calendar that keeps Zurich's
        // minutes and seconds, so the resulting instant shows the device-local hour and date when
        // read in Zurich time, and matches the real current instant only when the device offset
        // equals Zurich's.
        swissNow.set(GregorianCalendar.HOUR_OF_DAY, localNow.get(GregorianCalendar.HOUR_OF_DAY));
        swissNow.set(GregorianCalendar.DATE, localNow.get(GregorianCalendar.DATE));
        swissNow.set(GregorianCalendar.MONTH, localNow.get(GregorianCalendar.MONTH));
        swissNow.set(GregorianCalendar.YEAR, localNow.get(GregorianCalendar.YEAR));
        return swissNow;
    }

    /**
     * Returns the currentSwissTime.
     * @return currentSwissTime
     */
    public static long getCurrentSwissTime() {
        // The zone does not change the millis, so this is the system clock's current instant.
        GregorianCalendar cal = new GregorianCalendar(TIME_ZONE_ZURICH);
        return cal.getTimeInMillis();
    }
    
    public static boolean isTimeValid(String time) {
        return isDateTimeValid(time, TIME_FORMAT_DEFAULT);
    }
    
    public static boolean isDateValid(String date) {
        return isDateTimeValid(date, DATE_FORMAT_DEFAULT);
    }
    
    private static boolean isDateTimeValid(String dateTime, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        boolean valid = false;
        try{
            // Only checks that parsing succeeds; with lenient parsing and trailing text ignored,
            // e.g. "25:99" passes as HH:mm.
            formatter.parse(dateTime);
            valid = true;
        } catch(ParseException e2) {
            // Input was invalid
        }
        return valid;
    }

    /**
     * @return short weekday followed by the localized long date
     */
    public static String formatDateWithWeekday(final Calendar swissCal, final Context context) {
        String weekday = formatWeekdayShort(swissCal, context);
        GregorianCalendar localCal = new GregorianCalendar();
        // Only day, month and year are copied into a device-zone calendar so the system long date
        // format shows the same calendar day as swissCal, while the weekday was read from the
        // instant in Zurich time.
        localCal.set(GregorianCalendar.DATE, swissCal.get(GregorianCalendar.DATE));
        localCal.set(GregorianCalendar.MONTH, swissCal.get(GregorianCalendar.MONTH));
        localCal.set(GregorianCalendar.YEAR, swissCal.get(GregorianCalendar.YEAR));
        String formattedDate = DateFormat.getLongDateFormat(context).format(localCal.getTime());
        String completeDate = weekday + ", " + formattedDate;
        return completeDate;
    }

    /**
     * Formats a date into a short weekday
     */
    private static String formatWeekdayShort(final Calendar date, Context ctx) {
        GregorianCalendar local = new GregorianCalendar(TIME_ZONE_ZURICH);
        local.setTimeInMillis(date.getTimeInMillis());

        String weekdayText = "";
        // Read in Zurich time like formatWeekdayLong, but mapped to the short weekday resources.
        int weekday = local.get(Calendar.DAY_OF_WEEK);
        if (weekday == Calendar.MONDAY) {
            weekdayText = ctx.getString(R.string.monday_short);
        } else if (weekday == Calendar.TUESDAY) {
            weekdayText = ctx.getString(R.string.tuesday_short);
        } else if (weekday == Calendar.WEDNESDAY) {
            weekdayText = ctx.getString(R.string.wednesday_short);
        } else if (weekday == Calendar.THURSDAY) {
            weekdayText = ctx.getString(R.string.thursday_short);
        } else if (weekday == Calendar.FRIDAY) {
            weekdayText = ctx.getString(R.string.friday_short);
        } else if (weekday == Calendar.SATURDAY) {
            weekdayText = ctx.getString(R.string.saturday_short);
        } else if (weekday == Calendar.SUNDAY) {
            weekdayText = ctx.getString(R.string.sunday_short);
        }

        return weekdayText;
    }
    
    public static String getAndroidDateFormat(Context context) {
        ContentResolver cv = context.getContentResolver();
        String strDateFormat = Settings.System.getString(cv, Settings.System.DATE_FORMAT);
        // A missing or empty system date format setting falls back to dd.MM.yyyy.
        if(strDateFormat == null || "".equals(strDateFormat)) {
            strDateFormat = DATE_FORMAT_DOTS_INVERSE; // uses SimpleDateFormat syntax
        }
        return strDateFormat;
    }
}
