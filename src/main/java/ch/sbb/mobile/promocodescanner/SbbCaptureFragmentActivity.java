/*
 * Shows the capture fragment under the QR-reader tab, and consumes focus and camera key presses so
 * their default handling never runs.
 */
package ch.sbb.mobile.promocodescanner;

import android.os.Bundle;
import android.view.KeyEvent;

import ch.sbb.mobile.android.b2b.R;
import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;

public class SbbCaptureFragmentActivity extends AbstractTabFragmentActivity {

	@Override
	public void initResources() {
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setCurrentTab(R.drawable.nav_qrreader, R.id.nav_qrreader);
		// Adds the root fragment only when the back stack is empty, so a recreated activity does
		// not stack a second fragment.
		if ((this.getSupportFragmentManager().getBackStackEntryCount() == 0)) {
			SbbCaptureFragment fragment = new SbbCaptureFragment();
			startFragment(fragment, "root_fragment");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
