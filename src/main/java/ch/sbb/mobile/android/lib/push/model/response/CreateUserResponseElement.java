/*
 * Represents the reply to a user-creation call. Simple XML fills the required id and userId
 * attributes and the required result element. Parcelable support lets the instance travel through
 * an Android Parcel, with CREATOR delegating to the Parcel constructor.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class CreateUserResponseElement  implements Parcelable, ISubscriptionResponse {
    @Attribute
    String id;

    @Attribute
    String userId;

    @Element
    ResultCodeResponseElement result;



    public CreateUserResponseElement() {
    }

    /**
     * Field order here must match writeToParcel: id, then userId, then the nested result, read
     * with ResultCodeResponseElement's class loader.
     */
    public CreateUserResponseElement(Parcel in) {
        this.id = in.readString();
        this.userId = in.readString();
        result = in.readParcelable(ResultCodeResponseElement.class.getClassLoader());

    }

    public String getUserId() {
        return userId;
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
        dest.writeString(userId);
        dest.writeParcelable(result,flags);
    }

    public static final Creator<CreateUserResponseElement> CREATOR = new Creator<CreateUserResponseElement>() {
        @Override
        public CreateUserResponseElement createFromParcel(Parcel in) {
            return new CreateUserResponseElement(in);
        }

        @Override
        public CreateUserResponseElement[] newArray(int size) {
            return new CreateUserResponseElement[size];
        }
    };

}
