/*
 * Holds a length of time as a millisecond count and derives total hours, total minutes and
 * minutes-within-the-hour from it. It can be built from raw milliseconds, from separate
 * day-to-millisecond fields, or from text such as "4d13:50:00". The text form goes through
 * parseDuration, which uses getDurationInMillis and yields 0 for null or malformed input.
 * toStringHoursMinutes joins getTotalHours with getMinutes padded by DateFormatUtil.
 */
package ch.sbb.mobile.android.lib.util;

import android.util.Log;

import java.io.Serializable;

public class Duration implements Serializable{
    
    private static final String TAG = Duration.class.getName();
    private static final long serialVersionUID = -4422576804271666599L;
    /**
     * The only state; every getter divides it, and it is not changed after construction.
     */
    private final long mMiliseconds;
    
    public Duration(long miliseconds) {
        mMiliseconds = miliseconds;
    }
    
    /**
     * @param duration in the format days 'd' hours:minutes:seconds, e.g. 4d13:50:00
     */
    public Duration(String duration) {
        mMiliseconds = parseDuration(duration);
    }
    
    public Duration(int days, int hours, int minutes, int seconds, int miliseconds) {
        mMiliseconds = getDurationInMillis(days, hours, minutes, seconds, miliseconds);
    }
    
    public int getMinutes() {
        // Minutes within the current hour: 5,400,000 ms is 1 h 30 min, so the remainder 1,800,000
        // gives 30.
        return (int) ((mMiliseconds % (60 * 60 * 1000)) / (60 * 1000));
    }
    
    public int getTotalMinutes() {
        return (int) (mMiliseconds / (60 * 1000));
    }
    
    public long getTotalHours() {
        return (mMiliseconds / (60 * 60 * 1000));
    }
    
    public String toStringHoursMinutes() {
        String hours = new Long(getTotalHours()).toString();
        // Hours are totals, neither padded nor capped at 24, so 4d13:50:00 prints "109:50".
        hours = hours + ':' + DateFormatUtil.convertToStringWithLeadingZeros(getMinutes(), 2); 
            
        return hours;
    }
    
    private int getDurationInMillis(int days, int hours, int minutes, int seconds, int miliseconds) {
        // Summed in int, so totals above Integer.MAX_VALUE (about 24.8 days) wrap before being
        // stored in the long field.
        return miliseconds + (seconds * 1000) + (minutes * 60 * 1000) + (hours * 60 * 60 * 1000) + (days * 24 * 60 * 60 *1000);
    }
    
    private int parseDuration(String duration) {
        if (duration == null) return 0;
        int delta, dateDelta, hoursDelta, minutesDelta, secondsDelta;
        
        // Expected time format: 4d13:50:00 => 4 days, 13:50 hours
        String[] dateAndTimeDelta = duration.split("d");
        // "4d13:50:00" splits into "4" and "13:50:00"; text without a d, or ending in d, gives
        // fewer than two parts and thus 0.
        if (dateAndTimeDelta.length != 2) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Invalid Time Format: " + duration);
            }
            return 0;
        }
        
        // Expected time format: 13:50:00
        String[] timeDelta = dateAndTimeDelta[1].split(":");
        if (timeDelta.length != 3) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Invalid Time Format: " + duration);
            }
            return 0; 
        }
               
        try {
            dateDelta = Integer.parseInt(dateAndTimeDelta[0]);
            hoursDelta = Integer.parseInt(timeDelta[0]);
            minutesDelta = Integer.parseInt(timeDelta[1]);
            secondsDelta = Integer.parseInt(timeDelta[2]);
            
            // E.g. 4 days, 13 h and 50 min give 345,600,000 + 46,800,000 + 3,000,000 = 395,400,000
            // ms.
            delta = getDurationInMillis(dateDelta, hoursDelta, minutesDelta, secondsDelta, 0);
        } catch (NumberFormatException e) {
            // Any non-numeric part makes the whole duration 0.
            delta = 0;
        }
        
        return delta;
    }
    
    
}
