/*
 * Control step that builds the screen with a given id. It holds that screen id and an optional
 * replace id. evaluate passes the replace id to the activity when it is not blank, then builds the
 * screen with a TKTScreenBuilder tagged "SUBSCREEN". Both ids are parceled in the same order they
 * are read back.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTScreenBuilder;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

public class TKTDlgSubscreen implements TKTIFConditionalExec, TKTIFControlItems {

	private static final long serialVersionUID = 8115498009173411766L;

	private final String	screenID;
	private final String	replaceID;

	public TKTDlgSubscreen(String screenID, String replaceId) {
		this.screenID = screenID;
		this.replaceID = replaceId;
	}

	public TKTDlgSubscreen(Parcel src) {
		this.screenID = src.readString();
		this.replaceID = src.readString();
	}

	public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity) {
		// Logs only when the "sbbmobile" tag is loggable at DEBUG, though the message is written
		// under the class's own tag.
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			Log.d("TKTDlgSubscreen", "evaluate: " + this.screenID);
		}
		// The replace id is set on the activity before buildScreen runs; a blank or null replace
		// id leaves the activity's setting alone.
		if (TKTUtils.isNotBlank(this.replaceID)) {
			ticketingActivity.setReplaceScreenId(this.replaceID);
		}
		TKTScreenBuilder builder = new TKTScreenBuilder(this.screenID, "SUBSCREEN");
		builder.buildScreen(ticketingActivity);
		// Returns false in every case once the screen is built.
		return false;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Subscreen mit Screen ID: " + this.screenID);
		return result.toString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.screenID);
		dest.writeString(this.replaceID);
	}

	public static final Parcelable.Creator<TKTDlgSubscreen> CREATOR = new Parcelable.Creator<TKTDlgSubscreen>() {

		public TKTDlgSubscreen createFromParcel(Parcel source) {
			return new TKTDlgSubscreen(source);
		}

		public TKTDlgSubscreen[] newArray(int size) {
			return new TKTDlgSubscreen[size];
		}
	};

	public TKTDlgSubscreen clone() {
		return new TKTDlgSubscreen(this.screenID, this.replaceID);
	}

}
