/*
 * Opens a zone map when fired. evaluate pushes the current screen onto the stack and gets a map
 * fragment from MapsChooser. It passes that fragment the resolved alias as the "verbund" argument,
 * starts it and dismisses the dialog. The alias is the only state and is parcelled as one string.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.util.maps.MapsChooser;

public class TKTDlgZoneMap implements TKTIFControlExec, TKTIFConditionalExec {

	/**
	 * Raw alias, resolved through TKTVariables only when evaluate runs, so the variable values at
	 * that moment decide the argument.
	 */
	private final String	mVerbundAlias;

	public TKTDlgZoneMap(String verbundAlias) {
		mVerbundAlias = verbundAlias;
	}

	TKTDlgZoneMap(Parcel src) {
		mVerbundAlias = src.readString();
	}

	@Override
	public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity) {

		if (Log.isLoggable("sbbmobile", Log.VERBOSE)) {
			Log.v("TKTDlgZoneMap", "zonemap: fired");
		}

		// Unlike TKTDlgTktList, this passes null where that class passes "main" and catches no
		// exceptions; the result is false.
		ticketingActivity.putScreenToStack(true, null, null, false);

		final Fragment fragment = MapsChooser.getZoneMapFragment(ticketingActivity);

		String verbund = TKTVariables.getValue(mVerbundAlias, ticketingActivity);
		Bundle bundle = new Bundle();
		bundle.putString("verbund", verbund);
		fragment.setArguments(bundle);

		ticketingActivity.startFragment(fragment);
		ticketingActivity.dismissDialog();

		return false;
	}

	@Override
	public String toString() {
		// Shows the raw alias, not the resolved value.
		return "Zonenplan für " + mVerbundAlias;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mVerbundAlias);
	}

	public static final Parcelable.Creator<TKTDlgZoneMap>	CREATOR	= new Parcelable.Creator<TKTDlgZoneMap>() {
																		@Override
																		public TKTDlgZoneMap createFromParcel(
																				Parcel source) {
																			return new TKTDlgZoneMap(source);
																		}

																		@Override
																		public TKTDlgZoneMap[] newArray(int size) {
																			return new TKTDlgZoneMap[size];
																		}
																	};

	@Override
	public TKTDlgZoneMap clone() {
		return new TKTDlgZoneMap(mVerbundAlias);
	}
}
