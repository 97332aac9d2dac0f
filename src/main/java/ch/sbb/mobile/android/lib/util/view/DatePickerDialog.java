package ch.sbb.mobile.android.lib.util.view;

import android.content.Context;

import java.util.Calendar;

/**
 * Date picker dialog whose selectable range can be limited with calendars.
 */
public class DatePickerDialog extends android.app.DatePickerDialog {

    public DatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    /**
     * Earliest selectable day (the time of day is ignored).
     */
    public void setMinDate(Calendar minDate) {
        // Cloned so the caller's calendar keeps its time. The clone keeps its time zone, so
        // midnight is midnight in that zone.
        Calendar day = (Calendar) minDate.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        getDatePicker().setMinDate(day.getTimeInMillis());
    }

    /**
     * Latest selectable day (the time of day is ignored).
     */
    public void setMaxDate(Calendar maxDate) {
        Calendar day = (Calendar) maxDate.clone();
        // Set to the end of the day, 23:59:59.999 of the same date, so the whole last day stays
        // selectable.
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        day.set(Calendar.SECOND, 59);
        day.set(Calendar.MILLISECOND, 999);
        getDatePicker().setMaxDate(day.getTimeInMillis());
    }
}
