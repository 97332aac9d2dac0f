/*
 * Holds notification texts per language code in a Bundle, together with an optional from-to date
 * window. addNotification stores one text per code and getNotification looks it up.
 * isNotifcationValid checks only the window, against DateFormatUtil's current time. The LANG_
 * constants provide codes for the language keys, and the Parcel form is from, to, then the Bundle.
 */
package ch.sbb.mobile.android.lib.preferences.updates;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.util.DateFormatUtil;

import java.io.Serializable;
import java.util.Calendar;

public class UpdateNotificationsFT implements Serializable, Parcelable
{
    /**
     * Serial
     */
    private static final long serialVersionUID = 8878974981918481929L;

    public static final String LANG_DE = "de";
    public static final String LANG_FR = "fr";
    public static final String LANG_IT = "it";
    public static final String LANG_EN = "en";

    private final String from;
    private final String to;
    /**
     * Keys are language codes; values are the text for that language.
     */
    private final Bundle notifications;

    /**
     * Parcel-Constructor
     * 
     * @param src
     */
    public UpdateNotificationsFT(Parcel src)
    {
        this.from = src.readString();
        this.to = src.readString();
        // Read in the order writeToParcel writes: from, to, then the Bundle.
        this.notifications = src.readBundle();
    }


    public UpdateNotificationsFT(String from, String to)
    {
        this.from = from;
        this.to = to;
        this.notifications = new Bundle();
    }

    /**
     * @param language
     * @return the notification text for the given language, or null
     */
    public String getNotification(String language)
    {
        // Returns null for a language that was never added, for example "it" when only "de" and
        // "fr" were stored.
        return this.notifications.getString(language);
    }

    public void addNotification(String language, String text)
    {
        // A second text for the same language replaces the first, so each code holds at most one
        // text.
        this.notifications.putString(language, text);
    }

    /**
     * @return the from
     */
    public String getFrom()
    {
        return from;
    }

    /**
     * @return the to
     */
    public String getTo()
    {
        return to;
    }

    /**
     * @param context not used
     * @return true if the current time lies within the date-values from-to
     */
    public boolean isNotifcationValid(Context context)
    {

        Calendar fromCal = null;
        Calendar toCal = null;

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(DateFormatUtil.getCurrentTime());

        // An absent string, or a parse result of null, leaves that bound unset.
        if (from != null)
        {
            fromCal = DateFormatUtil.parseDateDefault(from);
        }
        if (to != null)
        {
            toCal = DateFormatUtil.parseDateDefault(to);
        }

        boolean isValid = false;

        // Bounds are exclusive: a current time equal to from or to leaves isValid false.
        if (fromCal != null && toCal != null)
        {
            if (nowCal.after(fromCal) && nowCal.before(toCal))
            {
                isValid = true;
            }
        }
        else if (toCal != null) // from==null
        {
            if (nowCal.before(toCal))
            {
                isValid = true;
            }
        }
        else if (fromCal != null) // to == null
        {
            if (nowCal.after(fromCal))
            {
                isValid = true;
            }
        }

        // False when neither bound is present, since no branch sets isValid then.
        return isValid;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.from);
        dest.writeString(this.to);
        dest.writeBundle(this.notifications);
    }


    public static final Parcelable.Creator<UpdateNotificationsFT> CREATOR = new Parcelable.Creator<UpdateNotificationsFT>()
    {
        public UpdateNotificationsFT createFromParcel(Parcel source)
        {
            return new UpdateNotificationsFT(source);
        }

        public UpdateNotificationsFT[] newArray(int size)
        {
            return new UpdateNotificationsFT[size];
        }
    };
}
