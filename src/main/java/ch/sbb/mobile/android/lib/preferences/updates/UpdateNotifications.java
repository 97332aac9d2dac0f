/*
 * Groups language-tagged UpdateNotification entries under an optional date window given as from
 * and to strings. getNotification picks the text for the user's language. isNotifcationValid
 * checks that such text exists and that the current time falls inside the window, using
 * DateFormatUtil for the clock and for parsing. The list stays null until the first
 * addNotification call; the Parcel constructor always creates one.
 */
package ch.sbb.mobile.android.lib.preferences.updates;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.util.DateFormatUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UpdateNotifications implements Serializable, Parcelable
{
    /**
     * Serial
     */
    private static final long serialVersionUID = 8878974981918481929L;

    private final String from;
    private final String to;
    private List<UpdateNotification> notifications = null;

    /**
     * Parcel-Constructor
     * 
     * @param src
     */
    public UpdateNotifications(Parcel src)
    {
        this.from = src.readString();
        this.to = src.readString();
        this.notifications = new ArrayList<UpdateNotification>();
        src.readTypedList(this.notifications, UpdateNotification.CREATOR);
    }


    public UpdateNotifications(String from, String to)
    {
        this.from = from;
        this.to = to;
    }

    /**
     * @param context used to read the user's language
     * @return the text of the last notification in the user's language, or an empty string
     */
    public String getNotification(Context context)
    {
        String retVal = "";
        if (notifications != null)
        {
            // Later matches overwrite earlier ones: for entries DE "a", EN "b", DE "c" and a
            // German user, the result is "c".
            for (UpdateNotification notification : notifications)
            {
                if (notification.isNotificationValid(context))
                {
                    retVal = notification.getText();
                }
            }
        }
        // A matching notification whose text was never set makes this null.
        return retVal;
    }

    public void addNotification(UpdateNotification notification)
    {
        if (notifications == null)
        {
            notifications = new ArrayList<UpdateNotification>();
        }
        notifications.add(notification);
    }


    /**
     * @param context used to read the user's language
     * @return true if the current time lies within the date-values from-to
     */
    public boolean isNotifcationValid(Context context)
    {
        // Only a null text stops the check here; the empty string returned when no language
        // matches still goes on to the date test.
        if (getNotification(context) != null)
        {

            Calendar fromCal = null;
            Calendar toCal = null;

            Calendar nowCal = Calendar.getInstance();
            nowCal.setTimeInMillis(DateFormatUtil.getCurrentTime());

            // A bound counts as missing when its string is null or parsing gives null.
            if (from != null)
            {
                fromCal = DateFormatUtil.parseDateDefault(from);
            }
            if (to != null)
            {
                toCal = DateFormatUtil.parseDateDefault(to);
            }

            // Both bounds are exclusive because after and before are strict, so a current time
            // equal to either bound gives false.
            if (fromCal != null && toCal != null)
            {
                if (nowCal.after(fromCal) && nowCal.before(toCal))
                {
                    return true;
                }
            }
            else if (toCal != null) // from==null
            {
                if (nowCal.before(toCal))
                {
                    return true;
                }
            }
            else if (fromCal != null) // to == null
            {
                if (nowCal.after(fromCal))
                {
                    return true;
                }
            }
        }
        // With neither bound present the window never opens and the result is false.
        return false;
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
        // from, to, then the typed list; the Parcel constructor reads them back in this order.
        dest.writeTypedList(this.notifications);
    }


    public static final Parcelable.Creator<UpdateNotifications> CREATOR = new Parcelable.Creator<UpdateNotifications>()
    {
        public UpdateNotifications createFromParcel(Parcel source)
        {
            return new UpdateNotifications(source);
        }

        public UpdateNotifications[] newArray(int size)
        {
            return new UpdateNotifications[size];
        }
    };
}
