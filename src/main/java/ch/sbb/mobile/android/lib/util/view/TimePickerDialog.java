package ch.sbb.mobile.android.lib.util.view;

import android.content.Context;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Time picker dialog whose selectable times can be limited: a time outside the range is moved
 * to the nearest limit while the user picks.
 */
public class TimePickerDialog extends android.app.TimePickerDialog {

    // minutes of the day, -1 when not limited
    private int mMinMinutes = -1;
    private int mMaxMinutes = -1;
    private int mHour;
    private int mMinute;

    public TimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
        mHour = hourOfDay;
        mMinute = minute;
    }

    /**
     * Earliest selectable time of the day (hour and minute of the calendar).
     */
    public void setMinTime(GregorianCalendar minTime) {
        mMinMinutes = minTime.get(Calendar.HOUR_OF_DAY) * 60 + minTime.get(Calendar.MINUTE);
        // Re-applies the limits to the current time so it meets the new minimum at once.
        clamp(mHour, mMinute);
    }

    /**
     * Latest selectable time of the day (hour and minute of the calendar).
     */
    public void setMaxTime(GregorianCalendar maxTime) {
        mMaxMinutes = maxTime.get(Calendar.HOUR_OF_DAY) * 60 + maxTime.get(Calendar.MINUTE);
        // Re-applies the limits to the current time so it meets the new maximum at once.
        clamp(mHour, mMinute);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);
        clamp(hourOfDay, minute);
    }

    private void clamp(int hourOfDay, int minute) {
        // Minutes of the day, e.g. 14:30 gives 870. With a minimum of 900 (15:00), the time is
        // moved to 15:00.
        int minutes = hourOfDay * 60 + minute;
        int clamped = minutes;
        if (mMinMinutes >= 0 && clamped < mMinMinutes) {
            clamped = mMinMinutes;
        }
        // The maximum is applied after the minimum, so if the minimum is later than the maximum,
        // the maximum wins.
        if (mMaxMinutes >= 0 && clamped > mMaxMinutes) {
            clamped = mMaxMinutes;
        }
        mHour = clamped / 60;
        mMinute = clamped % 60;
        // Only a moved time is written back to the picker, so a time inside the limits causes no
        // update.
        if (clamped != minutes) {
            updateTime(mHour, mMinute);
        }
    }
}
