/*
 * Wraps one realtime event history whose rtEvent items appear inline and are required by Simple
 * XML. It is parcelable, so the list can be written to and restored from a Parcel.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;

public class RtEventHistoryResponseElement implements Parcelable {
    @ElementList(entry = "rtEvent", inline = true)
    ArrayList<RtEventResponseElement> rtEvent;


    public RtEventHistoryResponseElement() {
    }

    /**
     * The list is created before readList fills it, using RtEventResponseElement's class loader to
     * rebuild each parcelable item.
     */
    public RtEventHistoryResponseElement(Parcel src) {
        rtEvent = new ArrayList<>();
        src.readList(rtEvent, RtEventResponseElement.class.getClassLoader());
    }

    public static final Creator<RtEventHistoryResponseElement> CREATOR = new Creator<RtEventHistoryResponseElement>() {
        @Override
        public RtEventHistoryResponseElement[] newArray(int size) {
            return new RtEventHistoryResponseElement[size];
        }

        @Override
        public RtEventHistoryResponseElement createFromParcel(Parcel source) {
            return new RtEventHistoryResponseElement(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the rtEvent list itself, so changes made by callers show up in this object.
     */
    public ArrayList<RtEventResponseElement> getRtEventHistory() {
        return rtEvent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(rtEvent);
    }
}
