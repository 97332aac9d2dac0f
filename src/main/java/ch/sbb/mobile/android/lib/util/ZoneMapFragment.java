/*
 * Shows a fare network's zone map in one of two modes: a schematic map in a WebView built by
 * ZoneWebView, and, for networks listed in interactiveNetworks, an interactive ZoneMapView. The
 * network name arrives in the arguments under BUNDLE_VERBUND and is kept across recreation through
 * saved state. Its upper-case form selects the WCMS name in validNetworks and decides whether the
 * interactive mode is offered. onCreateView shows a loading dialog and starts in schematic mode;
 * menu items switch modes, reload the schematic map or recenter the interactive one. Each switch
 * toggles the visibility of the web view, map container and update label, and pauses or resumes
 * the ZoneMapView so it runs only while shown.
 */
package ch.sbb.mobile.android.lib.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import ch.sbb.mobile.android.lib.timetable.ZoneMapView;
import ch.sbb.mobile.android.lib.timetable.ZoneWebView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment, welches die Zonenkarte anzeigt. Hat einen globalen Header, über dem eine WebView
 *   für die Anzeige von den schematischen Maps und eine Kartenansicht für
 *   eine interaktive Darstellung liegen
 */
public class ZoneMapFragment extends Fragment
{
	private WebView mWebView;
    private View mContainerView;
    private View mMapView;
    private Menu mMenu;
    /**
     * Visible in schematic mode and made invisible in interactive mode.
     */
    TextView mLastUpdateTextView;
    String mVerbund;
    boolean mForceReload = false;
    /**
     * Set true by initWebView and false by initMapView.
     */
    boolean inWebView = false;

    public static final String BUNDLE_VERBUND = "verbund";
    private AbstractTicketingFragmentActivity mTicketActivity;
    private ZoneWebView mZoneWebView;
    /**
     * Upper-case names of networks that offer the interactive map.
     */
    public final static ArrayList<String> interactiveNetworks = new ArrayList<String>();
    private ZoneMapView mZoneMap = null;
    // key: API Verbund, value: WCMS Verbund
    public final static HashMap<String, String> validNetworks = new HashMap<String, String>();
    
    		
    /**
     * Keys must be upper case because every lookup uses mVerbund.toUpperCase(); a name not listed
     * yields null from validNetworks.get. Only ZVV is added to interactiveNetworks.
     */
    static 
    {
    	interactiveNetworks.add("ZVV");
    	
    	validNetworks.put("A-WELLE", "a-welle");			
    	validNetworks.put("ARCOBALENO", "arcobaleno") ;	
    	validNetworks.put("FLEXTAX", "flextax");			
    	validNetworks.put( "FRIMOBIL", "frimobil");		
    	validNetworks.put( "LIBERO", "libero");			
    	validNetworks.put( "MOBILIS", "mobilis");		
    	validNetworks.put( "ONDE VERTE", "onde-verte");	
    	validNetworks.put( "OSTWIND", "ostwind");	
    	validNetworks.put( "PASSEPARTOUT", "passpartout");
    	validNetworks.put("TNW", "tnw");			
    	validNetworks.put( "TVBEO", "beoabo");			
    	validNetworks.put( "TVSZ", "tv-schwyz");			
    	validNetworks.put( "TVZG", "tv-zug");				
    	validNetworks.put( "UNIRESO", "unireso");		
    	validNetworks.put( "ZIGZAG", "zigzag");			
    	validNetworks.put( "ZVV", "zvv");				
    	validNetworks.put( "Z-PASS", "zpass");			
    	validNetworks.put( "Z-PASSA-WELLE", "zpass-awelle");
    	validNetworks.put( "Z-PASSFLEXTAX", "zpass-flextax");
    	validNetworks.put("Z-PASSOSTWIND",  "zpass-ostwind");
    	validNetworks.put("Z-PASSSCHWYZZUG", "zpass-schwyz-zug");
    	validNetworks.put( "TVOE", "tv-oberengadin");				
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
        // The arguments give the initial network; a null bundle leaves mVerbund null until saved
        // state restores it.
        Bundle bundle = getArguments();
        
        if (bundle != null)
        {
        	mVerbund = bundle.getString(BUNDLE_VERBUND);
        }
        
        super.onCreate(savedInstanceState);
	}
    
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
    	// Stores the network so onCreateView can restore it after recreation.
    	bundle.putString(BUNDLE_VERBUND, mVerbund);
    	super.onSaveInstanceState(bundle);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The host activity must be an AbstractTicketingFragmentActivity, or this cast throws
		// ClassCastException; later code also casts it to AbstractTabFragmentActivity.
		mTicketActivity = (AbstractTicketingFragmentActivity)getActivity();
		
		if (savedInstanceState != null)
		{
			this.mVerbund = savedInstanceState.getString(ZoneMapFragment.BUNDLE_VERBUND);
		}
		
		mContainerView = inflater.inflate(R.layout.zonemap_layout, container, false);
		// A transparent full-size FrameLayout is appended to the inflated root, which must
		// therefore be a ViewGroup.
		FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		((ViewGroup)mContainerView).addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Set content header title
		((TextView)mContainerView.findViewById(R.id.screenTitle)).setText(mVerbund);
		mLastUpdateTextView = (TextView)mContainerView.findViewById(R.id.tableHeaderText);
		
		// Set the download dialog
		((AbstractTabFragmentActivity)getActivity()).showDialog(getDialog());
		
		// Starts in schematic mode. The options menu has not been created yet, so mMenu is still
		// null and initWebView skips its menu block; updateOptionsMenu in onResume sets the items.
		initWebView();

		// Option menu
		setHasOptionsMenu(true);
		
		return mContainerView;
	}
	
	@Override
	public void onResume()
	{
		// Shows the schematic-map items through the host's support menu each time the fragment
		// resumes.
		updateOptionsMenu(false);
		
		if (this.mZoneMap != null)
		{
			// The ZoneMapView exists only after the interactive map was opened once, hence the
			// null check here and in onPause.
			mZoneMap.resume(mTicketActivity);
		}
		
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		if (this.mZoneMap != null)
		{
			mZoneMap.pause(mTicketActivity);
		}
		
		super.onPause();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) 
	{
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.zonemap_menu, menu);
		
		mMenu = menu;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// hide interactive map menu
		if (!interactiveNetworks.contains(mVerbund.toUpperCase()))
		{
			// Networks without an interactive map never show this item. mVerbund must be non-null
			// here, as in every toUpperCase call in this class.
			menu.findItem(R.id.menu_interactive_map).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		
		// Every recognised item returns true to consume the event. Refresh reloads through
		// ZoneWebView with the third argument true, where initWebView passes false. Locate-me
		// calls focusOnUser(true) and locate-center calls focusOnUser(false).
		if (item.getItemId() == R.id.menu_interactive_map)
		{
			updateOptionsMenu(true);
			initMapView(getActivity());
			result = true;
		}
		else if (item.getItemId() == R.id.menu_schema_map)
		{
			updateOptionsMenu(false);
			initWebView();
			result = true;
		}
		else if (item.getItemId() == R.id.menu_refresh)
		{
			if (mZoneWebView != null)
			{
				mZoneWebView.getView(validNetworks.get(mVerbund.toUpperCase()), mContainerView, true, mTicketActivity);
			}
			result = true;
		}
		else if (item.getItemId() == R.id.menu_locate_me)
		{
			if (this.mZoneMap != null)
			{
				this.mZoneMap.focusOnUser(true);
			}
			result = true;
		}
		else if (item.getItemId() == R.id.menu_locate_center)
		{
			if (this.mZoneMap != null)
			{
				this.mZoneMap.focusOnUser(false);
			}
			result = true;
		}
		else
		{
			// Unrecognised items are left to the superclass.
			result = super.onOptionsItemSelected(item);	
		}
		
		return result;
	}

	public void refresh()
	{
		if (mWebView != null)
		{
			// Only changes the cache mode so later loads bypass the cache; it does not reload the
			// page itself.
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
	}

	/**
	 * Standard Web View
	 */
	public void initWebView()
	{
		// The menu block runs only once the menu exists. The ZoneMapView is paused before being
		// hidden, and a new ZoneWebView is created on every call.
		inWebView = true;
		
		if (mMenu != null)
		{
			mMenu.findItem(R.id.menu_interactive_map).setVisible(true);
			mMenu.findItem(R.id.menu_schema_map).setVisible(false);
			mMenu.findItem(R.id.menu_refresh).setVisible(true);
			mMenu.findItem(R.id.menu_locate_me).setVisible(false);
			mMenu.findItem(R.id.menu_locate_center).setVisible(false);
		}
		
		if (this.mZoneMap != null)
		{
			this.mZoneMap.pause(mTicketActivity);
		}
		this.mZoneWebView = new ZoneWebView();
		mWebView = this.mZoneWebView.getView(validNetworks.get(mVerbund.toUpperCase()), mContainerView, false, mTicketActivity);
		mLastUpdateTextView.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.VISIBLE);
		if (mMapView != null)
		{
			mMapView.setVisibility(View.GONE);
		}
		
		// The map container is hidden so only the WebView remains visible.
		FrameLayout container = (FrameLayout)mContainerView.findViewById(R.id.mapContainer);
		container.setVisibility(View.GONE);
	}

	/**
	 * Interactive map view
	 */
	public void initMapView(Context context)
	{
		inWebView = false;
		
		if (this.mMenu != null)
		{
			this.mMenu.findItem(R.id.menu_interactive_map).setVisible(false);
			this.mMenu.findItem(R.id.menu_schema_map).setVisible(true);
			this.mMenu.findItem(R.id.menu_refresh).setVisible(false);
			this.mMenu.findItem(R.id.menu_locate_me).setVisible(true);
			this.mMenu.findItem(R.id.menu_locate_center).setVisible(true);
		}
		
		// The first call creates the ZoneMapView and puts its map view into the cleared container.
		// Later calls reuse mMapView and only resume it and show the container, so going schema,
		// interactive, schema, interactive builds the map once.
		if (mMapView == null)
		{
			if (this.mZoneMap == null)
			{
				mZoneMap = new ZoneMapView(mTicketActivity);
			}
			mMapView = this.mZoneMap.getMapView(mVerbund, context);
			mZoneMap.resume(mTicketActivity);
			FrameLayout container = (FrameLayout)mContainerView.findViewById(R.id.mapContainer);
			container.removeAllViews();
			container.addView(mMapView);
			container.setVisibility(View.VISIBLE);
		}
		else
		{
			mZoneMap.resume(mTicketActivity);
			mContainerView.findViewById(R.id.mapContainer).setVisibility(View.VISIBLE);
		}
		
		// INVISIBLE rather than GONE keeps the label's space in the layout.
		this.mLastUpdateTextView.setVisibility(View.INVISIBLE);

		this.mMapView.setVisibility(View.VISIBLE);
		if (this.mWebView != null)
		{
			this.mWebView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Creates the download dialog
	 */
	private GenericDialogFragment getDialog()
	{
		// A progress dialog with the loading message is wrapped in a GenericDialogFragment;
		// cancelling it asks the host activity to dismiss the dialog.
		GenericDialogFragment dialogFragment = new GenericDialogFragment();
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        
        dialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				((AbstractTabFragmentActivity)getActivity()).dismissDialog();
			}
		});
        
        dialogFragment.setDialog(progressDialog);
        
        return dialogFragment;
	}
	
	/**
	 * Updates the options menu
	 * 
	 * @param showInteractiveMap Controls if the menu items of the interactive map or of the schematic map are shown
	 */
	private void updateOptionsMenu(boolean showInteractiveMap)
	{
		// Judging by initMapView's toggles, a true argument hides an item. With showInteractiveMap
		// true, the interactive-map and refresh items are hidden and schema and locate items
		// shown. With it false the reverse holds, and the interactive-map item stays hidden for
		// networks without one.
		boolean interactiveMapAvailable = interactiveNetworks.contains(mVerbund.toUpperCase());

		((AbstractTabFragmentActivity)getActivity()).hideSupportMenu(R.id.menu_interactive_map, showInteractiveMap || !interactiveMapAvailable);
		((AbstractTabFragmentActivity)getActivity()).hideSupportMenu(R.id.menu_refresh, showInteractiveMap);
		((AbstractTabFragmentActivity)getActivity()).hideSupportMenu(R.id.menu_schema_map, !showInteractiveMap);
		((AbstractTabFragmentActivity)getActivity()).hideSupportMenu(R.id.menu_locate_me, !showInteractiveMap);
		((AbstractTabFragmentActivity)getActivity()).hideSupportMenu(R.id.menu_locate_center, !showInteractiveMap);
	}
}
