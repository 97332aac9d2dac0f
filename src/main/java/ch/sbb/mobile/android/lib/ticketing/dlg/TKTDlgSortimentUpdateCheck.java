/*
 * Stateless control step: evaluate creates an FTSortimentXML for the activity, calls
 * checkSortiment on it and returns true. Nothing is parceled: writeToParcel is empty, and the
 * creator and clone return new instances.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.soap.FTSortimentXML;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;

public class TKTDlgSortimentUpdateCheck implements TKTIFControlItems {

	private static final long serialVersionUID = 2935406118250207190L;

	@Override
	public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity) {
		FTSortimentXML ftSortiment = new FTSortimentXML(ticketingActivity);
		// überprüft ob ein neues Sortiment da ist.
		ftSortiment.checkSortiment();
		return true;
	}

	@Override
	public String toString() {
		// A fixed label, since there are no fields to show.
		return "CheckSortimentUpdate";
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<TKTDlgSortimentUpdateCheck> CREATOR = new Parcelable.Creator<TKTDlgSortimentUpdateCheck>() {

		public TKTDlgSortimentUpdateCheck createFromParcel(Parcel source) {
			return new TKTDlgSortimentUpdateCheck();
		}

		public TKTDlgSortimentUpdateCheck[] newArray(int size) {
			return new TKTDlgSortimentUpdateCheck[size];
		}
	};

	public TKTDlgSortimentUpdateCheck clone() {
		return new TKTDlgSortimentUpdateCheck();
	}
}
