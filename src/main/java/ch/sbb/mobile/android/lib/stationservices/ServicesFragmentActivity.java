/*
 * Hosts the services tab. On creation it selects the services tab and then takes one of two paths.
 * If the intent sets EXTRA_SHOW_MOBILEWORLD, it opens the mobile-world page in a web fragment and
 * marks the update named by EXTRA_SHOW_MOBILEWORLD_ID as applied. Otherwise it pushes a
 * ServicesFragment, but only when the back stack is empty.
 */
package ch.sbb.mobile.android.lib.stationservices;

import android.os.Bundle;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.preferences.updates.UpdateCenterController;
import ch.sbb.mobile.android.lib.util.GenericWebViewFragment;

public class ServicesFragmentActivity extends AbstractTabFragmentActivity {
    public static final String EXTRA_SHOW_MOBILEWORLD = "EXTRA_SHOW_MOBILEWORLD";
    /**
     * This is read only when EXTRA_SHOW_MOBILEWORLD is true; if the intent lacks it, null is
     * passed on to markUpdateAppliedAsync.
     */
    public static final String EXTRA_SHOW_MOBILEWORLD_ID = "EXTRA_SHOW_MOBILEWORLD_ID";

    @Override
    public void initResources() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCurrentTab(R.drawable.nav_services, R.id.nav_services);

        if (getIntent().getBooleanExtra(EXTRA_SHOW_MOBILEWORLD, false)) {
            StringBuilder url = new StringBuilder();
            url.append("http://").append(getString(R.string.sbb_ch_mobile)).append(getString(R.string.mobileworld_url));
            GenericWebViewFragment webViewFragment = new GenericWebViewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("bundle_url", url.toString());
            webViewFragment.setArguments(bundle);

            String updateId = getIntent().getStringExtra(EXTRA_SHOW_MOBILEWORLD_ID);
            UpdateCenterController.markUpdateAppliedAsync(updateId, getApplicationContext());

            startFragment(webViewFragment);
        } else {
            // Pushing only on an empty back stack means that when the fragment manager already
            // holds entries, for example after recreation from saved state, a second
            // ServicesFragment is not added.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                ServicesFragment servicesFragment = new ServicesFragment();
                startFragment(servicesFragment);
            }
        }
    }

}
