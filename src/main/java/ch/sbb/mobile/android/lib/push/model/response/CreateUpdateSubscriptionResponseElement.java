/*
 * Represents the server reply to creating or updating a subscription. Simple XML fills it from a
 * required id attribute, an optional userId attribute, an optional subscriptionId and a required
 * result element. The class also implements Parcelable so the reply can be passed through an
 * Android Parcel, and CREATOR rebuilds it through the Parcel constructor.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class CreateUpdateSubscriptionResponseElement implements  Parcelable, ISubscriptionResponse {
    @Attribute
    String id;
    @Attribute(required = false)
    String userId;

    @Element(required = false)
    String subscriptionId;

    @Element
    ResultCodeResponseElement result;


    public CreateUpdateSubscriptionResponseElement() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: id, subscriptionId, then
     * result. Changing one side without the other shifts every value into the wrong field.
     */
    public CreateUpdateSubscriptionResponseElement(Parcel in) {
        id= in.readString();
        subscriptionId = in.readString();
        // The class loader of ResultCodeResponseElement lets the nested parcelable be found when
        // reading.
        result = in.readParcelable(ResultCodeResponseElement.class.getClassLoader());
    }

    public String getSubscriptionid() {
        return subscriptionId;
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
        dest.writeString(subscriptionId);
        dest.writeParcelable(result, flags);
    }

    public static final Creator<CreateUpdateSubscriptionResponseElement> CREATOR = new Creator<CreateUpdateSubscriptionResponseElement>() {
        @Override
        public CreateUpdateSubscriptionResponseElement createFromParcel(Parcel in) {
            return new CreateUpdateSubscriptionResponseElement(in);
        }

        @Override
        public CreateUpdateSubscriptionResponseElement[] newArray(int size) {
            return new CreateUpdateSubscriptionResponseElement[size];
        }
    };

    /**
     * Produces a log line such as
     * "ID:7;SubscriptionId:abc;Result:ResultCode:OK;ExternalError:null;InternalError:null;;". Null
     * fields print as "null".
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("ID:").append(id).append(";");
        str.append("SubscriptionId:").append(subscriptionId).append(";");
        str.append("Result:").append(result).append(";");
        return str.toString();
    }
}
