/*
 * Describes one rtConsectionInfo element. It has ten required string attributes and an optional
 * inline list of himEventRef strings. Simple XML fills it from the XML, and Parcelable support
 * lets it travel inside RtEventResponseElement lists. The parcel layout is the ten strings in
 * declaration order, followed by the list.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class RtConSectionInfoResponseElement implements Parcelable {
    /**
     * All ten attributes are required by Simple XML, so if any one is missing, parsing of the
     * enclosing element fails.
     */
    @Attribute
    String startDelay;
    @Attribute
    String startPlatformChanged;
    @Attribute
    String destinationDelay;
    @Attribute
    String destinationPlatformChanged;
    @Attribute
    String boardingPossible;
    @Attribute
    String alightingPossible;
    @Attribute
    String cancellation;
    @Attribute
    String notPossible;
    @Attribute
    String attributesChanged;
    @Attribute
    String connectionPossible;
    /**
     * The entries appear directly inside this element with no wrapping list element, and they may
     * be absent, in which case the field stays null after parsing.
     */
    @ElementList(entry = "himEventRef", inline = true, required = false)
    ArrayList<String> himEventRef;


    public RtConSectionInfoResponseElement() {
    }

    /**
     * Reads the ten strings and then the list in the exact order writeToParcel writes them. The
     * list is created first, so it is non-null after unparcelling.
     */
    public RtConSectionInfoResponseElement(Parcel src) {
        startDelay = src.readString();
        startPlatformChanged = src.readString();
        destinationDelay = src.readString();
        destinationPlatformChanged = src.readString();
        boardingPossible = src.readString();
        alightingPossible = src.readString();
        cancellation = src.readString();
        notPossible = src.readString();
        attributesChanged = src.readString();
        connectionPossible = src.readString();
        himEventRef = new ArrayList<>();
        src.readList(himEventRef, HimEventResponseElement.class.getClassLoader());

    }

    public static final Creator<RtConSectionInfoResponseElement> CREATOR = new Creator<RtConSectionInfoResponseElement>() {
        @Override
        public RtConSectionInfoResponseElement createFromParcel(Parcel source) {
            return new RtConSectionInfoResponseElement(source);
        }

        @Override
        public RtConSectionInfoResponseElement[] newArray(int size) {
            return new RtConSectionInfoResponseElement[size];
        }
    };

    public String getStartDelay() {
        return startDelay;
    }

    public String getStartPatformChange() {
        return startPlatformChanged;
    }

    public String getDestinationDelay() {
        return destinationDelay;
    }

    public String getDestinationPlatformChange() {
        return destinationPlatformChanged;
    }

    public String getBoardingPossible() {
        return boardingPossible;
    }

    public String getAligthingPossible() {
        return alightingPossible;
    }

    public String getCancellation() {
        return cancellation;
    }

    public String getNotPossible() {
        return notPossible;
    }

    public String getAttributesChanged() {
        return attributesChanged;
    }

    /**
     * Returns the himEventRef list itself rather than a copy, so caller changes affect this
     * object.
     */
    public ArrayList<String> getHimEvents() {
        return himEventRef;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here defines the parcel layout that the Parcel constructor expects. A new
     * field must be added at the same position on both sides, or every later value is read into
     * the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startDelay);
        dest.writeString(startPlatformChanged);
        dest.writeString(destinationDelay);
        dest.writeString(destinationPlatformChanged);
        dest.writeString(boardingPossible);
        dest.writeString(alightingPossible);
        dest.writeString(cancellation);
        dest.writeString(notPossible);
        dest.writeString(attributesChanged);
        dest.writeString(connectionPossible);
        dest.writeList(himEventRef);
    }
}
