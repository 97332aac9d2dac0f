/*
 * Conditional step that stores the sortiment description as a runtime variable. evaluate loads an
 * FTSortimentXML for the activity and puts its description under the configured key with
 * TKTVariables.addRuntimeVariable, then reports true. The key is the only state that is parceled
 * and cloned.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.soap.FTSortimentXML;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;

public class TKTDlgSortimentDescription implements TKTIFConditionalExec {

	private String	key;

	public TKTDlgSortimentDescription(Parcel src) {
		this.key = src.readString();
	}

	public TKTDlgSortimentDescription(String key) {
		setKey(key);
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity) {
		// A new FTSortimentXML is created on every call rather than kept in a field.
		FTSortimentXML ftSortiment = new FTSortimentXML(ticketingActivity);
		TKTVariables.addRuntimeVariable(this.key, ftSortiment.getDescription());
		return true;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("setSortimentDescription. forValue: " + this.key);
		return result.toString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.key);
	}

	public static final Parcelable.Creator<TKTDlgSortimentDescription> CREATOR = new Parcelable.Creator<TKTDlgSortimentDescription>() {

		public TKTDlgSortimentDescription createFromParcel(Parcel source) {
			return new TKTDlgSortimentDescription(source);
		}

		public TKTDlgSortimentDescription[] newArray(int size) {
			return new TKTDlgSortimentDescription[size];
		}
	};

	public TKTDlgSortimentDescription clone() {
		return new TKTDlgSortimentDescription(this.key);
	}
}
