/*
 * Hosts ticketing under the ticketing tab. onCreate records whether a B2B user arrived through the
 * "sso" link, clears existing stacks, and then opens either the ticket viewer or a new ticketing
 * flow. A new flow is built from the launching intent by TKTScreenBuilder.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

public class TicketingFragmentActivity extends AbstractTicketingFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCurrentTab(R.drawable.nav_ticket, R.id.nav_ticketing);
		Intent intent = getIntent();
		// The sso flag is set only in B2B environments; otherwise it keeps its inherited value.
		if (EnvironmentUtil.isB2B(this)) {
			if (intent.hasExtra("link") && "sso".equals(intent.getStringExtra("link"))) {
				mUserOpenedAppWithSsoLink = true;
			} else {
				mUserOpenedAppWithSsoLink = false;
			}
		}

		/**
		 * Vorhandene Branch und Stack löschen
		 */
		clearStacks();
		
		// The "tktShowTkt" extra selects the ticket viewer instead of screen building.
		if(intent.getBooleanExtra("tktShowTkt", false) == true) {
			startTicketViewer();
		} else {
			startTicketing(intent);
		}
	}

	public void startTicketing(Intent intent) {
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {Log.d("TicketingFragment", "Starting Ticketing ....");}

		// A non-empty "xmlhandle" extra starts the ticketing-only counter; a missing or empty one
		// resets all counters.
		if (intent.getStringExtra("xmlhandle") != null && intent.getStringExtra("xmlhandle").length() > 0) {
			Calnenix.startTktOnlyCounter(getApplicationContext());
		} else {
			Calnenix.resetAllCounter(getApplicationContext());
		}

		TKTScreenBuilder screenBuilder = new TKTScreenBuilder(intent);
		screenBuilder.buildScreen(this);
	}

	@Override
	protected void onDestroy() {
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			Log.d("TicketingFragment", "onDestroy");
		}

		Intent intent = getIntent();
		// Removes "xmlhandle" from this activity's intent before it is destroyed.
		intent.removeExtra("xmlhandle");
		super.onDestroy();
	}
}
