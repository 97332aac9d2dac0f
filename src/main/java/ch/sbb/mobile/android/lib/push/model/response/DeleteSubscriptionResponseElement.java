/*
 * Represents the reply to deleting a subscription, holding only the required id attribute and the
 * result element. Simple XML reads both, and they are exposed through ISubscriptionResponse. The
 * object can be written to and restored from an Android Parcel via CREATOR.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class DeleteSubscriptionResponseElement implements Parcelable, ISubscriptionResponse {

    @Attribute
    String id;

    @Element
    ResultCodeResponseElement result;

    public DeleteSubscriptionResponseElement() {
    }

    /**
     * Reads id and then the nested ResultCodeResponseElement, mirroring writeToParcel. That
     * class's loader is needed to locate the parcelable type.
     */
    public DeleteSubscriptionResponseElement(Parcel in) {
        this.id = in.readString();
        result = in.readParcelable(ResultCodeResponseElement.class.getClassLoader());
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ResultCodeResponseElement getResult() {
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(result, flags);
    }

    public static final Creator<DeleteSubscriptionResponseElement> CREATOR = new Creator<DeleteSubscriptionResponseElement>() {
        @Override
        public DeleteSubscriptionResponseElement createFromParcel(Parcel in) {
            return new DeleteSubscriptionResponseElement(in);
        }

        @Override
        public DeleteSubscriptionResponseElement[] newArray(int size) {
            return new DeleteSubscriptionResponseElement[size];
        }
    };
}
