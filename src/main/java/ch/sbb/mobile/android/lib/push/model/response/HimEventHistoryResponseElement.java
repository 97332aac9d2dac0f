/*
 * Wraps one HIM event history, a required list whose items Simple XML reads as himEvent elements,
 * and makes it parcelable. The Parcel constructor restores the list that writeToParcel wrote.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;

public class HimEventHistoryResponseElement implements Parcelable {
    @ElementList(entry = "himEvent")
    ArrayList<HimEventResponseElement> himEvent;


    public HimEventHistoryResponseElement() {
    }

    /**
     * Creating the list first keeps himEvent non-null after unparcelling.
     * HimEventResponseElement's class loader lets readList rebuild the parcelable items.
     */
    public HimEventHistoryResponseElement(Parcel src) {
        himEvent = new ArrayList<>();
        src.readList(himEvent, HimEventResponseElement.class.getClassLoader());
    }

    public static final Creator<HimEventHistoryResponseElement> CREATOR = new Creator<HimEventHistoryResponseElement>() {
        @Override
        public HimEventHistoryResponseElement[] newArray(int size) {
            return new HimEventHistoryResponseElement[size];
        }

        @Override
        public HimEventHistoryResponseElement createFromParcel(Parcel source) {
            return new HimEventHistoryResponseElement(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the field itself, so changes made by callers alter this object.
     */
    public ArrayList<HimEventResponseElement> getHimEventHistory() {
        return himEvent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(himEvent);
    }
}
