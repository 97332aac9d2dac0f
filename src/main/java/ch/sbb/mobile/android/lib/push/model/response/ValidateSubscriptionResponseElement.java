/*
 * Holds one validation outcome read from XML: a required id attribute, a required result code and
 * an optional list of service days, each carrying a date attribute. It can also be passed between
 * Android components as a Parcelable, where the parcel constructor reads the fields back in the
 * same order that writeToParcel writes them.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class ValidateSubscriptionResponseElement implements Parcelable {

	@Attribute
	String id;

	@Element
	ResultCodeResponseElement result;

	/**
	 * Not inline, so the badServiceDay entries are expected under a wrapper element; if it is
	 * absent the field stays null.
	 */
	@ElementList(required = false, entry = "badServiceDay")
	ArrayList<BadServiceDay> badserviceDays;

	public String getId() {
		return id;
	}


	public ResultCodeResponseElement getResultCode() {
		return result;
	}


	  public static final Parcelable.Creator<ValidateSubscriptionResponseElement> CREATOR = new Parcelable.Creator<ValidateSubscriptionResponseElement>() {

		@Override
		public ValidateSubscriptionResponseElement createFromParcel(Parcel in) {
			return new ValidateSubscriptionResponseElement(in);
		}

		@Override
		public ValidateSubscriptionResponseElement[] newArray(int size) {
			return new ValidateSubscriptionResponseElement[size];
		}
	};


	/**
	 * Serializable so that Parcel.writeList can store these entries, which are not Parcelable.
	 */
	public static class BadServiceDay implements Serializable
	{
		@Attribute
		String date;
	}
	/**
	 * empty constructor for XML Reader
	 */
	public ValidateSubscriptionResponseElement() {
	}

	public ValidateSubscriptionResponseElement(Parcel in) {
		id = in.readString();
		result = in.readParcelable(ResultCodeResponseElement.class
				.getClassLoader());
		badserviceDays = in.readArrayList(BadServiceDay.class
				.getClassLoader());

	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeParcelable(result, flags);
		dest.writeList(badserviceDays);
	}

}
