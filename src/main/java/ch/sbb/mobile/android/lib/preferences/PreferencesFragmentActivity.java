package ch.sbb.mobile.android.lib.preferences;

import android.content.Context;
import android.os.Bundle;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.preferences.updates.UpdateCenterFragment;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.util.ResourceVeryfier;

/**
 * This Activity Object represents the preferences screen
 */
public class PreferencesFragmentActivity extends AbstractTicketingFragmentActivity
{
	public static final String EXTRA_SHOW_UPDATE_CENTER = "EXTRA_SHOW_UPDATE_CENTER";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With the extra set, the update center becomes the root screen instead of the preferences
		// list.
		final Boolean showUpdateCenter = this.getIntent().getBooleanExtra(EXTRA_SHOW_UPDATE_CENTER, false);
		setCurrentTab(R.drawable.nav_settings, R.id.nav_settings);
		if (showUpdateCenter && getSupportFragmentManager().getBackStackEntryCount() == 0)
		{
			UpdateCenterFragment updateFragment = new UpdateCenterFragment();
			startFragment(updateFragment, "root_fragment");
		} else
		{			
			// Only adds the root fragment on a fresh start; after recreation the restored back
			// stack already holds it (the update center root included).
			if (getSupportFragmentManager().getBackStackEntryCount() == 0)
			{
				PreferencesFragment preferencesFragment = new PreferencesFragment();
				startFragment(preferencesFragment, "root_fragment");
			}
		}
	}

	@Override
	public void initResources()
	{
		// Resource checking runs asynchronously on the application context, so it does not hold
		// the activity.
		ResourceVeryfier rf = new ResourceVeryfier(ResourceVeryfier.ResourceType.PREFERENCES);
		rf.execute(new Context[]
		{ getApplicationContext() });
	}
}
