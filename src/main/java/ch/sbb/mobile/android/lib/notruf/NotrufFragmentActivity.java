/*
 * Activity for the emergency tab: it marks that tab as current and shows NotrufFragment as its
 * content.
 */
package ch.sbb.mobile.android.lib.notruf;

import android.os.Bundle;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;

public class NotrufFragmentActivity  extends AbstractTabFragmentActivity {

	@Override
	public void initResources() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setCurrentTab(R.drawable.nav_notruf, R.id.nav_notruf);
		// A new fragment is started only while the back stack is empty, so no second
		// NotrufFragment is started when entries already exist.
		if(getSupportFragmentManager().getBackStackEntryCount()==0) {
			NotrufFragment notrufFragment = new NotrufFragment();
			startFragment(notrufFragment);
		}
	}
	
}
