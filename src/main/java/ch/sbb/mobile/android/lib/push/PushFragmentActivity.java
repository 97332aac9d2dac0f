package ch.sbb.mobile.android.lib.push;

import android.os.Bundle;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;

/**
 * Activity to manage push notifications
 */
public class PushFragmentActivity extends AbstractTabFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Init screen itself
		setCurrentTab(R.drawable.action_notification,R.id.nav_notifications);

		// Choose which main screen to open
		if (getSupportFragmentManager().getBackStackEntryCount()==0) {
			PushListFragment pushListFragment = new PushListFragment();
			super.startFragment(pushListFragment);
		}		

	}

	@Override
	public void initResources() {
	}
}
