/*
 * Executable step whose evaluate returns a boolean for the ticketing activity; it is parcelled and
 * cloned through TKTIFExec.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;

public interface TKTIFConditionalExec extends TKTIFExec {

	public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity);
}
