/*
 * Opens the ticket list when fired. evaluate pushes the current screen onto the activity's stack,
 * starts a TicketListFragment and dismisses the open dialog. The class holds no state, so nothing
 * is parcelled, and CREATOR and clone just make new instances.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TicketListFragment;

public class TKTDlgTktList implements TKTIFControlExec, TKTIFConditionalExec {

	/**
	 * Tag given to startFragment for the ticket list fragment.
	 */
	public static final String		TAG		= TKTDlgTktList.class.getName();

	@Override
	public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity) {
		if (Log.isLoggable("sbbmobile", Log.VERBOSE)) {
			Log.v("TKTDlgTktList", "tktlist: fired");
		}

		// Any exception from these three steps is caught and ignored, and evaluate returns false
		// whether or not they all complete.
		try {
			ticketingActivity.putScreenToStack(true, null, "main", false);
			TicketListFragment fragment = new TicketListFragment();
			ticketingActivity.startFragment(fragment, TAG);
			ticketingActivity.dismissDialog();
		} catch (Exception ex) {
		}

		return false;
	}

	@Override
	public String toString() {
		return "TicketList";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<TKTDlgTktList>	CREATOR	= new Parcelable.Creator<TKTDlgTktList>() {
																		@Override
																		public TKTDlgTktList createFromParcel(
																				Parcel source) {
																			return new TKTDlgTktList();
																		}

																		@Override
																		public TKTDlgTktList[] newArray(int size) {
																			return new TKTDlgTktList[size];
																		}
																	};

	@Override
	public TKTDlgTktList clone() {
		return new TKTDlgTktList();
	}
}
