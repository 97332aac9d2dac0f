/*
 * Describes one downloadable update by id, type and version, with an applied flag and an optional
 * UpdateNotificationsFT set attached later through setNotifications. The type arrives as a string
 * and is turned into the nested UpdateType enum, which writes itself to a Parcel as its ordinal.
 * Instances can go through Java serialization or an Android Parcel. On the Parcel path,
 * writeToParcel and the Parcel constructor must keep the same field order: id, version, applied,
 * type, notifications.
 */
package ch.sbb.mobile.android.lib.preferences.updates;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class UpdateElementFT implements Serializable, Parcelable
{
    /**
     * Serial-UID
     */
    private static final long serialVersionUID = 5106221018501546920L;

    /**
     * Starts false when built from strings; the Parcel constructor restores the written value
     * instead.
     */
    boolean applied = false;

    final String id;
    final UpdateType type;
    final String version;
    UpdateNotificationsFT notifications;
    /**
     * UpdateType
     */
    public static enum UpdateType implements Parcelable
    {
        DBFPL, DBTKT, ZONEMAP, MOBILEWORLD;


        public static final Parcelable.Creator<UpdateType> CREATOR = new Parcelable.Creator<UpdateType>()
        {
            @Override
            public UpdateType createFromParcel(Parcel source)
            {
                // Decodes by ordinal, so the enum's constant order must be the same for writer and
                // reader; an ordinal outside the range throws ArrayIndexOutOfBoundsException.
                return UpdateType.values()[source.readInt()];
            }

            @Override
            public UpdateType[] newArray(int size)
            {
                return new UpdateType[size];
            }
        };

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * The type string must match a constant name exactly, for example "ZONEMAP"; valueOf throws
     * IllegalArgumentException for other names such as "zonemap" and NullPointerException for
     * null.
     */
    public UpdateElementFT(String id, String type, String version)
    {
        this.id = id;
        this.version = version;
        this.type = UpdateType.valueOf(type);
    }

    /**
     * Parcel-Constructor
     * 
     * @param src
     */
    public UpdateElementFT(Parcel src)
    {
        this.id = src.readString();
        this.version = src.readString();
        // applied travels as an int: 1 means true and any other value false.
        this.applied = (src.readInt() == 1) ? true : false;
        this.type = src.readParcelable(UpdateType.class.getClassLoader());
        this.notifications = src.readParcelable(UpdateNotificationsFT.class.getClassLoader());
    }

    /**
     * @param notifications the notifications to set
     */
    public void setNotifications(UpdateNotificationsFT notifications)
    {
        this.notifications = notifications;
    }

    /**
     * @return the notifications
     */
    public UpdateNotificationsFT getNotifications()
    {
        return notifications;
    }


    /**
     * @return the id
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the type
     */
    public UpdateType getType()
    {
        return type;
    }

    /**
     * @return the type
     */
    public String getTypeAsString()
    {
        return type.name();
    }

    /**
     * @return the version
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * @return the applied
     */
    public boolean isApplied()
    {
        return applied;
    }

    /**
     * @param applied the applied to set
     */
    public void setApplied(boolean applied)
    {
        this.applied = applied;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.id);
        dest.writeString(this.version);
        dest.writeInt(this.applied ? 1 : 0);
        dest.writeParcelable(this.type, flags);
        // These writes follow the read order of the Parcel constructor; changing the order on one
        // side alone shifts every later field.
        dest.writeParcelable(this.notifications, flags);
    }

    public static final Parcelable.Creator<UpdateElementFT> CREATOR = new Parcelable.Creator<UpdateElementFT>()
    {
        public UpdateElementFT createFromParcel(Parcel source)
        {
            return new UpdateElementFT(source);
        }

        public UpdateElementFT[] newArray(int size)
        {
            return new UpdateElementFT[size];
        }
    };
}
