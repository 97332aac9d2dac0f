/*
 * Opens the timetable tab and picks its first screen from the launching intent. With a
 * subscription id in the extras, a connection loader fragment gets the id and date and is started
 * without history. Otherwise a timetable search fragment receives the whole intent. On resume the
 * first fragment held by the fragment manager, if it is the timetable search, refreshes its date
 * and time, and initResources starts a verifier for the timetable resources.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.push.ConnectionLoadFragment;
import ch.sbb.mobile.android.lib.util.ResourceVeryfier;

import java.util.List;

public class TimetableFragmentActivity extends AbstractTabFragmentActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentTab(R.drawable.nav_fahrplan, R.id.nav_timetable);
        Intent intent = getIntent();
        // The date may be absent; it is passed on unchanged, so the loader can receive a null
        // date.
        String subscriptionId = intent.getStringExtra("subscritionId");
        String subscriptionDate = intent.getStringExtra("subscritionDate");
        if (subscriptionId != null) {
            // A recreated activity (rotation) has its screens restored already, so the loader is
            // added only on the first start, as the search root below.
            if (savedInstanceState == null) {
                ConnectionLoadFragment connectionLoadFragment = new ConnectionLoadFragment();
                Bundle bundle = new Bundle();
                bundle.putString("subscription_id", subscriptionId);
                bundle.putString("subscription_date", subscriptionDate);
                connectionLoadFragment.setArguments(bundle);

                startFragmentNoHistory(connectionLoadFragment
                );
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            TimetableFragment timetableFragment = new TimetableFragment();
            Bundle bundle = new Bundle();

            // The complete launching intent is handed over, so the fragment sees every extra the
            // activity was started with.
            bundle.putParcelable("bundle_intent", getIntent());
            timetableFragment.setArguments(bundle);
            startFragment(timetableFragment, "root_fragment");
        }
    }

    @Override
    protected void onResume() {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> list = fm.getFragments();
        // getFragments() may return null as well as an empty list, hence both checks before taking
        // element 0.
        if (list != null && !list.isEmpty()) {

            // Let the first fragment refresh its date and time
            Fragment topFragment = list.get(0);
            if (topFragment != null) {
                if (topFragment instanceof TimetableFragment) {
                    ((TimetableFragment) topFragment).setDateTimeToCurrentIfVisible();
                }
            }
        }
        super.onResume();
    }

    @Override
    public void initResources() {
        // The verifier receives the application context rather than the activity.
        ResourceVeryfier rf = new ResourceVeryfier(ResourceVeryfier.ResourceType.TIMETABLE);
        rf.execute(getApplicationContext());
    }
}
