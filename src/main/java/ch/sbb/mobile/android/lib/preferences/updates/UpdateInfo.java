/*
 * Collects parsed UpdateElement entries and picks one per type. getUpdate filters the list by
 * type, sorts the matches by version string and returns the first. The list is filled through
 * addUpdate, as UpdateInfoParser does, and it travels through a Parcel as a typed list of
 * UpdateElement.
 */
package ch.sbb.mobile.android.lib.preferences.updates;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UpdateInfo implements Serializable, Parcelable
{
    /**
     * Serial-UID
     */
    private static final long serialVersionUID = -6613983695765489676L;

    /**
     * Empty until the first addUpdate call.
     */
    List<UpdateElement> updates = new ArrayList<UpdateElement>();

    private static final String FILENAME = "updateInfo.dat";


    public UpdateInfo()
    {
    }

    /**
     * Parcel-Constructor
     * 
     * @param src
     */
    public UpdateInfo(Parcel src)
    {
        this.updates = new ArrayList<UpdateElement>();
        // Fills the fresh list from the Parcel in the order writeToParcel wrote it, using
        // UpdateElement.CREATOR for each entry.
        src.readTypedList(updates, UpdateElement.CREATOR);
    }

    public void addUpdate(UpdateElement update)
    {
        if (this.updates == null)
        {
            this.updates = new ArrayList<UpdateElement>();
        }
        this.updates.add(update);
    }

    /**
     * @param type
     * @return the UpdateElement of the given type with the lowest version string
     */
    public UpdateElement getUpdate(UpdateElement.UpdateType type)
    {
        List<UpdateElement> this_UpdateElementFTList = new ArrayList<UpdateElement>();

        for (UpdateElement ue : this.updates)
        {
            if (ue.getType().equals(type))
            {
                this_UpdateElementFTList.add(ue);
            }
        }

        // Versions compare as plain strings, not as numbers: "10" sorts before "9" because '1'
        // precedes '9', so for versions "9" and "10" the method returns the "10" element.
        Collections.sort(this_UpdateElementFTList, new UpdateElementComparator());

        // Returns null when no element has the given type.
        return (this_UpdateElementFTList.size() > 0) ? this_UpdateElementFTList.get(0) : null;
    }

    /**
     * @param context
     * @return the filename
     */
    public static String getFilename(Context context)
    {
        // The context is ignored; every call returns the same constant name.
        return FILENAME;
    }

    /**
     * Internal COmaprator-Class
     */
    class UpdateElementComparator implements Comparator<UpdateElement>
    {
        @Override
        public int compare(UpdateElement ue1, UpdateElement ue2)
        {
            // A null on either side makes the two elements compare as equal.
            if (ue1 != null && ue2 != null)
            {
                return ue1.getVersion().compareTo(ue2.getVersion());
            }
            return 0;
        }
    }


    public List<UpdateElement> getAllUpdates()
    {
        // Returns the live list, so changes made by the caller change this UpdateInfo.
        return this.updates;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeTypedList(this.updates);
    }

    public static final Parcelable.Creator<UpdateInfo> CREATOR = new Parcelable.Creator<UpdateInfo>()
    {
        @Override
        public UpdateInfo createFromParcel(Parcel in)
        {
            return new UpdateInfo(in);
        }

        @Override
        public UpdateInfo[] newArray(int size)
        {
            return new UpdateInfo[size];
        }
    };

}
