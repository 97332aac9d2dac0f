/*
 * Holds one notification text tagged with a language from the nested UpdateLang enum. The language
 * comes from a code string through byName. isNotificationValid compares it with the app's own
 * language resource R.string.lang, mapped the same way. Instances travel through a Parcel as text
 * first and then the language, with UpdateLang written as its ordinal.
 */
package ch.sbb.mobile.android.lib.preferences.updates;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.R;

import java.io.Serializable;

public class UpdateNotification implements Serializable, Parcelable
{
    /**
     * Serial
     */
    private static final long serialVersionUID = 125583686290020885L;

    private final UpdateLang lang;
    private String text;

    enum UpdateLang implements Parcelable
    {
        DE, FR, IT, EN;

        /**
         * Unknown names map to EN.
         */
        public static UpdateLang byName(String name)
        {
            if ("en".equalsIgnoreCase(name))
            {
                return EN;
            }
            else if ("fr".equalsIgnoreCase(name))
            {
                return FR;
            }
            else if ("it".equalsIgnoreCase(name))
            {
                return IT;
            }
            else if ("de".equalsIgnoreCase(name))
            {
                return DE;
            }
            else
            {
                return EN;
            }
        }
        public static final Parcelable.Creator<UpdateLang> CREATOR = new Parcelable.Creator<UpdateLang>()
        {
            @Override
            public UpdateLang createFromParcel(Parcel source)
            {
                // Decodes by ordinal, so DE, FR, IT, EN must keep this order on both sides of the
                // Parcel.
                return UpdateLang.values()[source.readInt()];
            }

            @Override
            public UpdateLang[] newArray(int size)
            {
                return new UpdateLang[size];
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

    public UpdateNotification(String lang)
    {
        // Never null on this path, since every branch of byName returns a constant.
        this.lang = UpdateLang.byName(lang);
    }

    /**
     * Parcel-Constructor
     * 
     * @param src
     */
    public UpdateNotification(Parcel src)
    {
        this.text = src.readString();
        // Read after the text, matching writeToParcel; the UpdateLang creator then rebuilds the
        // enum from its ordinal.
        this.lang = src.readParcelable(UpdateNotification.class.getClassLoader());
    }

    /**
     * @return the text
     */
    public String getText()
    {
        return text;
    }

    /**
     * @param text the text to set
     */
    public void setText(String text)
    {
        this.text = text;
    }


    /**
     * @param context used to read the user's language
     * @return true if this notification is matching the expected language
     */
    public boolean isNotificationValid(Context context)
    {
        String userLang = context.getString(R.string.lang);
        // Both sides go through byName, so a resource value such as "es" becomes EN and matches
        // notifications tagged en.
        UpdateLang userLangEnum = UpdateLang.byName(userLang);
        // A null language counts as a match for every user.
        return (lang == null || userLangEnum.equals(lang));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.text);
        // Text first, then language; the Parcel constructor reads in this order.
        dest.writeParcelable(this.lang, flags);
    }

    public static final Parcelable.Creator<UpdateNotification> CREATOR = new Parcelable.Creator<UpdateNotification>()
    {
        public UpdateNotification createFromParcel(Parcel source)
        {
            return new UpdateNotification(source);
        }

        public UpdateNotification[] newArray(int size)
        {
            return new UpdateNotification[size];
        }
    };
}
