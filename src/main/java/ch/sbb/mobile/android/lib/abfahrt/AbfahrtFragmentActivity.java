/*
 * Hosts the departure tab and, on first creation, picks the starting fragment from the launching
 * intent. If the intent has all eight line-info extras and its "link" extra equals "lineinfo",
 * those extras go to a LoadingFragment started without history. Otherwise the whole intent is
 * wrapped under "bundle_intent" for an AbfahrtFragment added as "root_fragment".
 */
package ch.sbb.mobile.android.lib.abfahrt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.ResourceVeryfier;

public class AbfahrtFragmentActivity extends AbstractTabFragmentActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setCurrentTab(R.drawable.nav_abfahrt, R.id.nav_abfahrt);

    // Runs only while the back stack is empty, so recreating the activity after fragments were
    // pushed does not add a second starting fragment.
    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
      Intent intent = getIntent();
      if (intent.hasExtra("lineinfoTime") && intent.hasExtra("lineinfoExternalId")
              && intent.hasExtra("lineinfoName") && intent.hasExtra("lineinfoLocationX")
              && intent.hasExtra("lineinfoLocationY") && intent.hasExtra("lineinfoTNr")
              && intent.hasExtra("lineinfoCycle") && intent.hasExtra("lineinfoPuic") && "lineinfo".equals(intent.getStringExtra("link"))) {
        LoadingFragment loadFragment = new LoadingFragment();
        loadFragment.setArguments(getIntent().getExtras());
        startFragmentNoHistory(loadFragment);
      } else {
        AbfahrtFragment abfahrtFragment = new AbfahrtFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_intent", getIntent());
        abfahrtFragment.setArguments(bundle);
        startFragment(abfahrtFragment, "root_fragment");
      }
    }
  }

  @Override
  public void initResources() {
    /* run ResourceVeryfier */
    ResourceVeryfier rf = new ResourceVeryfier(ResourceVeryfier.ResourceType.ABFAHRT);
    // The check runs on the application context rather than the activity, so the background task
    // does not hold the activity itself.
    rf.execute(new Context[]{getApplicationContext()});
  }

}
