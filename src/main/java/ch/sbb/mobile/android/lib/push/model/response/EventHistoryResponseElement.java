/*
 * Groups realtime and HIM event histories parsed from inline rtEventHistory and himEventHistory
 * entries, either of which may be missing in the XML. The Parcelable methods write both lists in a
 * fixed order, and the Parcel constructor reads them back in that same order.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;

public class EventHistoryResponseElement implements Parcelable {
    @ElementList(entry = "rtEventHistory", inline = true, required = false)
    ArrayList<RtEventHistoryResponseElement> rtEventHistory;

    @ElementList(entry = "himEventHistory", inline = true, required = false)
    ArrayList<HimEventHistoryResponseElement> himEventHistory;


    public EventHistoryResponseElement() {
    }

    /**
     * Each list is created empty before readList fills it, so after unparcelling both fields are
     * non-null lists.
     */
    public EventHistoryResponseElement(Parcel src) {
        rtEventHistory = new ArrayList<>();
        // rtEventHistory must be read first because writeToParcel writes it first. Reading
        // himEventHistory first would swap the contents of the two lists.
        src.readList(rtEventHistory,RtEventHistoryResponseElement.class.getClassLoader());

        himEventHistory = new ArrayList<>();
        src.readList(himEventHistory,HimEventHistoryResponseElement.class.getClassLoader());
    }

    public static final Creator<EventHistoryResponseElement> CREATOR = new Creator<EventHistoryResponseElement>() {
        @Override
        public EventHistoryResponseElement[] newArray(int size) {
            return new EventHistoryResponseElement[size];
        }

        @Override
        public EventHistoryResponseElement createFromParcel(Parcel source) {
            return new EventHistoryResponseElement(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<RtEventHistoryResponseElement> getRtEventHistory() {
        return rtEventHistory;
    }

    public ArrayList<HimEventHistoryResponseElement> getHimEventHistory() {
        return himEventHistory;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(rtEventHistory);
        dest.writeList(himEventHistory);

    }
}
