/*
 * Hosts the stations tab. After selecting the tab, it checks the intent for a "bundle_id" extra.
 * If the extra is present, it opens that station's detail page directly in a
 * StationsWebViewFragment. Otherwise it pushes a StationsFragment, but only when the back stack is
 * empty.
 */
package ch.sbb.mobile.android.lib.stationservices;

import android.content.Intent;
import android.os.Bundle;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

public class StationsFragmentActivity extends AbstractTabFragmentActivity {

    @Override
    public void initResources() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCurrentTab(R.drawable.nav_bahnhof, R.id.nav_stations);

        // url stays null when the intent has no "bundle_id", and that selects the list branch
        // below.
        StringBuilder url = null;
        Intent intent = getIntent();
        if (intent.hasExtra("bundle_id")) {
            // send user to a specific station
            String id = intent.getStringExtra("bundle_id");

            url = new StringBuilder(EnvironmentUtil.getRailCityBaseUrl(this));
            // The detail URL is the base, then station_base, then "detail." plus the id plus
            // ".html"; for example, id "42" ends in "detail.42.html".
            url.append(getString(R.string.station_base)).append("detail.").append(id).append(".html");
        }

        if (url != null) {
            StationsWebViewFragment webViewFragment = new StationsWebViewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("bundle_url", url.toString());
            webViewFragment.setArguments(bundle);

            startFragment(webViewFragment);

        } else {
            // Pushing only on an empty back stack keeps a second StationsFragment from being added
            // when the fragment manager already holds entries.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                StationsFragment stationFragment = new StationsFragment();
                startFragment(stationFragment);
            }

        }


    }

}
