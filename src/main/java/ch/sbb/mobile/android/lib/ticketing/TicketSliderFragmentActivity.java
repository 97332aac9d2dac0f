/*
 * Shows the ticket slider as the ticket tab's screen. Only on first creation, when the fragment
 * back stack is empty, does it start a TicketSliderFragment with an empty ticket ID and position
 * 0; a recreated activity keeps its restored fragments. When the start intent sets the
 * "restartTktOnBack" extra, back also starts TicketingFragmentActivity with CLEAR_TOP after the
 * normal back handling.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.content.Intent;
import android.os.Bundle;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;

public class TicketSliderFragmentActivity extends AbstractTabFragmentActivity {

  boolean mRestartTicketingOnBack = false;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setCurrentTab(R.drawable.nav_ticket, R.id.nav_ticketing);
    mRestartTicketingOnBack = this.getIntent().getBooleanExtra("restartTktOnBack", false);
    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
      Bundle bundle = new Bundle();
      bundle.putString(TicketSliderFragment.BUNDLE_TICKET_ID, "");
      bundle.putInt(TicketSliderFragment.BUNDLE_TICKET_POS, 0);
      TicketSliderFragment tktSliderFragment = new TicketSliderFragment();
      tktSliderFragment.setArguments(bundle);
      this.startFragment(tktSliderFragment);
   }
      
  }
  
  @Override
  public void initResources() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    if(mRestartTicketingOnBack) {
      Intent intent = new Intent(this,TicketingFragmentActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
  }
  
}
