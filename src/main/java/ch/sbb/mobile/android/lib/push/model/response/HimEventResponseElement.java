/*
 * Holds one HIM event: a required id attribute and optional received, title and content elements,
 * each of which stays null when it is missing from the XML. Parcelable support writes and reads
 * the four strings in one fixed order.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class HimEventResponseElement implements Parcelable {
    @Attribute
    String id;
    @Element(required = false)
    String received;
    @Element(required = false)
    String title;
    @Element(required = false)
    String content;


    public HimEventResponseElement() {
    }

    /**
     * Reads id, received, title and content in exactly the order writeToParcel writes them.
     * Swapping two lines on either side would put values into the wrong fields.
     */
    public HimEventResponseElement(Parcel src) {
        id = src.readString();
        received = src.readString();
        title = src.readString();
        content = src.readString();
    }

    /**
     * Parcel.readParcelable and readList use CREATOR to rebuild this type, including when it
     * appears as an item in HimEventHistoryResponseElement lists.
     */
    public static final Parcelable.Creator<HimEventResponseElement> CREATOR = new Parcelable.Creator<HimEventResponseElement>() {
        @Override
        public HimEventResponseElement createFromParcel(Parcel source) {
            return new HimEventResponseElement(source);
        }

        @Override
        public HimEventResponseElement[] newArray(int size) {
            return new HimEventResponseElement[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getReceived() {
        return received;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(received);
        dest.writeString(title);
        dest.writeString(content);
    }
}
