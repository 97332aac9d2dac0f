/*
 * Hosts the favorites tab: it marks the favorites navigation entry as current and puts a
 * FavoritesFragment in place. initResources starts a ResourceVeryfier task for favorites
 * resources.
 */
package ch.sbb.mobile.android.lib.favorites;

import android.content.Context;
import android.os.Bundle;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.ResourceVeryfier;

/**
 * Main activity to handle favorites
 *
 */
public class FavoritesFragmentActivity extends AbstractTabFragmentActivity {

  /**
   * Starts the Activity with a list view on the elements.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setCurrentTab(R.drawable.nav_favorites,R.id.nav_favorites);
    
    // The fragment is added only when the back stack is empty, so a recreated activity does not
    // stack a second one.
    if (getSupportFragmentManager().getBackStackEntryCount()==0) {
      FavoritesFragment favoritesFragment = new FavoritesFragment();
      super.startFragment(favoritesFragment);
    }
    
  }
  
  public void initResources(){
    ResourceVeryfier rf = new ResourceVeryfier(ResourceVeryfier.ResourceType.FAVORITES);
    // The application context is passed instead of the activity.
    rf.execute(new Context[] { getApplicationContext() });
  }
}
