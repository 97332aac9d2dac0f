/*
 * Control item evaluated against the ticketing activity; it is both Parcelable and Serializable,
 * and clone returns the same interface type.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.os.Parcelable;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;

import java.io.Serializable;

public interface TKTIFControlItems extends Parcelable, Serializable {

	public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity);

	TKTIFControlItems clone();
}
