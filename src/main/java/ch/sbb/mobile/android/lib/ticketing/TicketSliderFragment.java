/*
 * Hosts the ticket pager and prepares the screen for showing a ticket. onCreate reads the start
 * ticket and position from the arguments and builds the adapter. onCreateView lets saved state
 * override them and moves the pager there, and moveToTicket lets viewer pages change the page
 * later. While resumed, it redirects to TicketingFragmentActivity when the user is not logged in,
 * raises window brightness to full, locks rotation and turns off the host activity's shake
 * handling; onPause undoes the last three.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

public class TicketSliderFragment extends Fragment {

  public static final String TAG = "TicketSliderFragment";

  private String mTicketId;
  private int mTicketPos = 0;
  
  public static final String BUNDLE_TICKET_ID = "bundle_ticket_it";
  public static final String BUNDLE_TICKET_POS = "bundle_ticket_pos";
  
  private ViewPager mPager;
  private float mScreenBrightness;
  private TicketSliderAdapter mAdapter;
  
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    bundle.putString(BUNDLE_TICKET_ID, mTicketId);
    bundle.putInt(BUNDLE_TICKET_POS, mTicketPos);
    super.onSaveInstanceState(bundle);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (getArguments() != null) {
      mTicketId = getArguments().getString(BUNDLE_TICKET_ID);
      mTicketPos = getArguments().getInt(BUNDLE_TICKET_POS);

    }
    // The adapter is built here, before onCreateView sets it on the pager, and reads the ticket
    // list from storage at this point.
    mAdapter = new TicketSliderAdapter(getActivity().getSupportFragmentManager(), getActivity(), this); 

    super.onCreate(savedInstanceState);
  }

  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    //Restore the current state 
    if (savedInstanceState != null) {
      // Saved state wins over the arguments read in onCreate, so a recreated fragment reopens at
      // the position stored by onSaveInstanceState.
      mTicketId = savedInstanceState.getString(BUNDLE_TICKET_ID);
      mTicketPos = savedInstanceState.getInt(BUNDLE_TICKET_POS);
    }

    View view = inflater.inflate(R.layout.ticket_slider, container,false);
    mPager = (ViewPager) view.findViewById(R.id.pager);
    mPager.setAdapter(mAdapter);
    mPager.setCurrentItem(mTicketPos);

    return view;
  }

  @Override
  public void onStart() {
    Netmetrix.registerView("ticket-ticketview", getActivity());
    super.onStart();
  }

  @Override
  public void onResume() {
    // check authentication and redirect if needed
    boolean login = TKTUtils.isUserLoggedIn(this.getActivity());
    if (!login) {
      Intent intent = new Intent(this.getActivity(),TicketingFragmentActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      this.startActivity(intent);
    }
    // Saves the window's current brightness into mScreenBrightness, which onPause writes back, so
    // this must run before the pause path.
    makeScreenbBighter(true);
    blockRotation(true);
    
    //Disable shaking event
    ((AbstractTabFragmentActivity) TicketSliderFragment.this.getActivity()).enableShake(false);
    super.onResume();
  }

  
  @Override
  public void onPause() {
    makeScreenbBighter(false);
    blockRotation(false);
    
    //Enable shaking event
    ((AbstractTabFragmentActivity) TicketSliderFragment.this.getActivity()).enableShake(true);
    super.onPause();
  }
  
  
  private void makeScreenbBighter(boolean brighter) {
    if(brighter) {
      // The window's own value is kept first; 1F is full brightness and applies to this window
      // only.
      mScreenBrightness = getActivity().getWindow().getAttributes().screenBrightness;
      WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
      lp.screenBrightness = 1F;
      getActivity().getWindow().setAttributes(lp);
    } else {
      //Restore system brightness
      WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
      lp.screenBrightness = mScreenBrightness;
      getActivity().getWindow().setAttributes(lp);
    }
  }
  
  private void blockRotation(boolean block) {
    if(block) {
      // NOSENSOR stops the orientation from following the device while a ticket is shown; SENSOR
      // on pause lets it follow again.
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    } else {
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
  }

  public void moveToTicket(int position) {
    // Storing the position lets onSaveInstanceState keep it; mPager exists only after
    // onCreateView, so this must not be called earlier.
    mTicketPos = position;
    mPager.setCurrentItem(mTicketPos);
 }

  
}
