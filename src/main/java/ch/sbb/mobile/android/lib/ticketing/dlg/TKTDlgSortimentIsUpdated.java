/*
 * Stateless step that records that the user has updated the sortiment. evaluate sets the flag on a
 * new FTSortimentXML, saves it, closes the sortiment notification through NotificationCenter and
 * returns true. With no fields, writeToParcel writes nothing, and the creator and clone just
 * return new instances.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.NotificationCenter;
import ch.sbb.mobile.android.lib.soap.FTSortimentXML;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;

public class TKTDlgSortimentIsUpdated implements TKTIFControlItems,
		TKTIFConditionalExec {

	private static final long serialVersionUID = 8152668916309359088L;

	@Override
	public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity) {
		FTSortimentXML ftSortiment = new FTSortimentXML(ticketingActivity);
		ftSortiment.setUserHatAktualisiert(true);
		// The flag is saved before the notification is closed.
		ftSortiment.save();
		// Mitteilung löschen.
		NotificationCenter.closeNotification(ticketingActivity, NotificationCenter.NOTIFICATION_ID_SORTIMENT);
		return true;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("setSortimentIsUpdated.");
		return result.toString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<TKTDlgSortimentIsUpdated> CREATOR = new Parcelable.Creator<TKTDlgSortimentIsUpdated>() {

		public TKTDlgSortimentIsUpdated createFromParcel(Parcel source) {
			return new TKTDlgSortimentIsUpdated();
		}

		public TKTDlgSortimentIsUpdated[] newArray(int size) {
			return new TKTDlgSortimentIsUpdated[size];
		}
	};

	public TKTDlgSortimentIsUpdated clone() {
		return new TKTDlgSortimentIsUpdated();
	}
}
