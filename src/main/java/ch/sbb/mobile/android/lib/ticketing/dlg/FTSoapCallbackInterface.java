/*
 * Callback for a server request's outcome, giving each result the ticketing activity.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;

public interface FTSoapCallbackInterface {
	void onServerRequestSuccess(AbstractTicketingFragmentActivity tabActivity);
	void onServerRequestFailed(AbstractTicketingFragmentActivity tabActivity);	
}
