/*
 * Holds one realtime event: required received and message elements and a required wrapped list
 * whose items are rtConsectionInfo elements. It is parcelable so it can sit inside
 * RtEventHistoryResponseElement lists, and the Parcel constructor reads back what writeToParcel
 * writes.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class RtEventResponseElement implements Parcelable {
    @Element
    String received;

    @Element
    String message;

    @ElementList(entry = "rtConsectionInfo")
    ArrayList<RtConSectionInfoResponseElement> rtConsectionInfos;


    public RtEventResponseElement() {
    }

    /**
     * Reads received, message and then the section list, matching writeToParcel.
     * RtConSectionInfoResponseElement's class loader lets readList recreate each item.
     */
    public RtEventResponseElement(Parcel src) {
        received = src.readString();
        message = src.readString();
        rtConsectionInfos = new ArrayList<>();
        src.readList(rtConsectionInfos, RtConSectionInfoResponseElement.class.getClassLoader());
    }

    public static final Creator<RtEventResponseElement> CREATOR = new Creator<RtEventResponseElement>() {
        @Override
        public RtEventResponseElement[] newArray(int size) {
            return new RtEventResponseElement[size];
        }

        @Override
        public RtEventResponseElement createFromParcel(Parcel source) {
            return new RtEventResponseElement(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getReceived() {
        return received;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<RtConSectionInfoResponseElement> getRtConsectionInfo() {
        return rtConsectionInfos;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(received);
        dest.writeString(message);
        dest.writeList(rtConsectionInfos);
    }
}
