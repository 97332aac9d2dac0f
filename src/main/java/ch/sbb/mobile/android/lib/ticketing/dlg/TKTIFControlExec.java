/*
 * Same evaluate contract as TKTIFConditionalExec; both actions in this package implement the two.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;

public interface TKTIFControlExec extends TKTIFExec {

	public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity);
}
