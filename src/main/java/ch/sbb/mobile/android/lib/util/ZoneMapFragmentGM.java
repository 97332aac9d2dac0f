/*
 * Shows the zone map for one network key held in mVerbund, which onCreate reads from the "verbund"
 * argument, onCreateView may replace from saved state and onSaveInstanceState writes back. A
 * single ZoneWebView helper created in onCreate fills the inflated container when the view is
 * built, and again after a reset on every resume. The refresh menu item asks it for the view with
 * a true flag. The interactive-map item is offered only for keys whose uppercased form is in
 * ZoneMapFragment.interactiveNetworks. The host activity must be an
 * AbstractTicketingFragmentActivity, because onCreateView casts it to that type.
 */
package ch.sbb.mobile.android.lib.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.InteractiveZoneMapFragmentGM;
import ch.sbb.mobile.android.lib.timetable.ZoneWebView;

/** 
 * Fragment that shows a network-specific zone map.
 */
public class ZoneMapFragmentGM extends Fragment {

	/**
	 * Network key, matched in uppercase against ZoneMapFragment.validNetworks and
	 * interactiveNetworks. It must be non-null before the view is built, since every lookup calls
	 * toUpperCase on it.
	 */
	String   mVerbund;
	boolean  mForceReload = false;
	private WebView  mWebView;
	private ZoneWebView  mZoneWebView;
	private View mContainerView;
	private AbstractTicketingFragmentActivity mTicketActivity;

	TextView mLastUpdateTextView;


	@Override
	public void onCreate(Bundle savedInstanceState) {

	    if (getArguments() != null) {
	        mVerbund = getArguments().getString("verbund");
        }

	    // One helper per fragment instance, so the view, resume and refresh paths all work on the
	    // same ZoneWebView.
	    mZoneWebView = new ZoneWebView();

	    super.onCreate(savedInstanceState);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Saved under the same "verbund" key the arguments use, so onCreateView restores it with
	    // one lookup.
	    outState.putString("verbund",mVerbund);
	    super.onSaveInstanceState(outState);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for the refresh action. The cast throws if the host is not a ticketing activity.
		mTicketActivity =(AbstractTicketingFragmentActivity) getActivity();

		if( savedInstanceState!=null )
			mVerbund = savedInstanceState.getString("verbund");

		/* Prepare the layout */
		mContainerView = inflater.inflate(R.layout.zonemap_layout, container, false);
		
		FrameLayout v2 = new FrameLayout( getActivity() );
		v2.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		((ViewGroup) mContainerView).addView(v2, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ));


		//Set Network-Title to Screen
		TextView title = (TextView)mContainerView.findViewById(R.id.screenTitle);
		title.setText( mVerbund );

		mLastUpdateTextView = (TextView)mContainerView.findViewById(R.id.tableHeaderText);


		// The key is uppercased before the lookup, so "abc" and "ABC" find the same entry. The
		// false flag is the non-refresh mode; the refresh menu action passes true instead.
		mWebView = mZoneWebView.getView(ZoneMapFragment.validNetworks.get(mVerbund.toUpperCase()), mContainerView, false, (AbstractTabFragmentActivity)getActivity());
		
		// Add the options menu
		setHasOptionsMenu(true);

		return mContainerView;
	}

	@Override
	public void onResume(){
		// The helper is reset and asked for the view again on every resume. The activity's menu
		// entries are then synced through updateOptionsMenu.
		mZoneWebView.reset();
		mWebView = mZoneWebView.getView(ZoneMapFragment.validNetworks.get(mVerbund.toUpperCase()), mContainerView, false, (AbstractTabFragmentActivity)getActivity());
		updateOptionsMenu();
		super.onResume();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.zonemap_menu, menu);

	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// This only hides the item. For interactive networks it stays as zonemap_menu inflated it.
		if( !ZoneMapFragment.interactiveNetworks.contains( mVerbund.toUpperCase() ) ) {
			menu.findItem(R.id.menu_interactive_map).setVisible( false );
		}
	}

	@Override
	public boolean  onOptionsItemSelected (MenuItem item) {

		boolean retVal = false;

		// The item counts as handled in both branches. With Play services, a new interactive
		// fragment gets the same key and is pushed onto the activity's screen stack; without them,
		// an error is shown.
		if( item.getItemId() == R.id.menu_interactive_map) {
			if(ResourceUtil.isPlayServiceSupported(getActivity())){
				InteractiveZoneMapFragmentGM map = new InteractiveZoneMapFragmentGM();
			    Bundle arguments = new Bundle();
			    arguments.putString("verbund", mVerbund);
			    map.setArguments(arguments);
				
				((AbstractTicketingFragmentActivity) getActivity()).startFragment(map);
				((AbstractTicketingFragmentActivity) getActivity()).putScreenToStack(true, null, null, false);
			}else{
				ResourceUtil.showPlayServicesError((AbstractTabFragmentActivity)getActivity());		
			}
			
			retVal = true;
		}
		else if( item.getItemId() ==R.id.menu_refresh ){
			// The view returned for the refresh is discarded, so mWebView keeps the reference
			// obtained earlier.
			if( mZoneWebView!=null )
				mZoneWebView.getView(ZoneMapFragment.validNetworks.get(mVerbund.toUpperCase()), mContainerView, true, mTicketActivity);
			retVal = true;
		}
		else {
			retVal = super.onOptionsItemSelected(item); 
		}

		return retVal;
	}
	
	/**
	 * Disables the web view cache so that data is loaded anew.
	 */
	public void refresh() {
		// Only switches mWebView to LOAD_NO_CACHE. Nothing here reloads the page, so the setting
		// applies to later loads.
		if( mWebView!=null )
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}


	/**
	 * Enable proper options-menu entries.
	 */
	private void updateOptionsMenu() {
		
		// The interactive entry is hidden for non-interactive networks and refresh is always
		// shown. The schema, locate-me and locate-center entries are always hidden.
		boolean isInteractive = ZoneMapFragment.interactiveNetworks.contains( mVerbund.toUpperCase() );
		
		((AbstractTabFragmentActivity) getActivity()).hideSupportMenu(R.id.menu_interactive_map, !isInteractive);
		((AbstractTabFragmentActivity)getActivity()).hideSupportMenu(R.id.menu_refresh, false);
		((AbstractTabFragmentActivity)getActivity()).hideSupportMenu(R.id.menu_schema_map, true);
		((AbstractTabFragmentActivity)getActivity()).hideSupportMenu(R.id.menu_locate_me, true);		
		((AbstractTabFragmentActivity)getActivity()).hideSupportMenu(R.id.menu_locate_center, true);
	}


}
