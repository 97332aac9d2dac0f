/*
 * Builds one ticketing screen from a parsed screen model and three item lists that arrive in the
 * fragment arguments or, after recreation, in the saved state under the same BUNDLE_ keys.
 * onCreateView inflates the layout, sets the title, adds the rendered buttons, and interleaves
 * display item views with dividers. onResume refreshes the display items and shows an ad banner,
 * or clears the screen history and restarts ticketing. Action items become options menu entries.
 * onProcessScreenControl asks each display item to read its user input.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.AdserverController;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTDlgButton;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTDlgScreen;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTIFActionItem;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTIFDisplayItem;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

import java.util.ArrayList;
import java.util.List;

public class TicketingFragment extends Fragment {
	
	/**
	 * These fields are only assigned in onCreate and are saved back unchanged in
	 * onSaveInstanceState, so both methods must use the same BUNDLE_ keys.
	 */
	private TKTDlgScreen mParsedScreen;
	private ArrayList<TKTIFDisplayItem> mDisplayItems;
	private ArrayList<TKTIFActionItem> mActionbarItems;
	private ArrayList<TKTDlgButton> mButtonbarItems;
	private String mCalleeType;
	private LinearLayout mButtonBarLayout;
	private View mRootView;
	/**
	 * Created lazily by showAdBanner. hideAdBanner hides it but leaves the field set, so a later
	 * showAdBanner on this instance does not build a second controller.
	 */
	private AdserverController mAdserverBanner;
	
	final static public String BUNDLE_SCREEN = "bundleScreen";
	final static public String BUNDLE_DISPLAYITEMS = "displayItems";
	final static public String BUNDLE_ACTIONITEMS = "actionItems";
	final static public String BUNDLE_BUTTONITEMS = "buttonItems";
	final static public String BUNDLE_CALLEETYPE = "calleeType"; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state takes precedence over the arguments. With neither bundle, mParsedScreen
		// stays null, which sends onResume to the restart branch.
		if (savedInstanceState != null) {
			// get Data from SavedInstance
			mParsedScreen = savedInstanceState.getParcelable(BUNDLE_SCREEN);
			mDisplayItems = savedInstanceState.getParcelableArrayList(BUNDLE_DISPLAYITEMS);
			mActionbarItems = savedInstanceState.getParcelableArrayList(BUNDLE_ACTIONITEMS);
			mButtonbarItems = savedInstanceState.getParcelableArrayList(BUNDLE_BUTTONITEMS);
			mCalleeType = savedInstanceState.getString(BUNDLE_CALLEETYPE);
		} else {
			
			if (getArguments() != null) {
				// get Data from Activity
				mParsedScreen = getArguments().getParcelable(BUNDLE_SCREEN);
				mDisplayItems = getArguments().getParcelableArrayList(BUNDLE_DISPLAYITEMS);
				mActionbarItems = getArguments().getParcelableArrayList(BUNDLE_ACTIONITEMS);
				mButtonbarItems = getArguments().getParcelableArrayList(BUNDLE_BUTTONITEMS);
				mCalleeType = getArguments().getString(BUNDLE_CALLEETYPE);
			}
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(BUNDLE_SCREEN, mParsedScreen);
		outState.putParcelableArrayList(BUNDLE_DISPLAYITEMS, mDisplayItems);
		outState.putParcelableArrayList(BUNDLE_ACTIONITEMS, mActionbarItems);
		outState.putParcelableArrayList(BUNDLE_BUTTONITEMS, mButtonbarItems);
		outState.putString(BUNDLE_CALLEETYPE, mCalleeType);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mRootView = inflater.inflate(R.layout.ticketing, container, false);
		mButtonBarLayout = (LinearLayout) mRootView.findViewById(R.id.buttonbarlayout);

		RelativeLayout buttonBarContainerLayout = (RelativeLayout) mRootView.findViewById(R.id.buttonbarContainerlayout);

		if (mParsedScreen != null) {
			TextView tv = (TextView) mRootView.findViewById(R.id.tktTitle);
			tv.setText(mParsedScreen.getTitle(getActivity()));
		}

		// The options menu is requested only when action items exist; onCreateOptionsMenu then
		// adds them.
		if (mActionbarItems != null && mActionbarItems.size() > 0) {
			setHasOptionsMenu(true);
		}

		// Only buttons whose rendered expression holds are added. The container is made visible
		// only if at least one was added; if the list is non-empty but none render, the container
		// keeps its layout-defined visibility.
		if (mButtonbarItems != null && mButtonbarItems.size() > 0) {
			boolean oneRenderedButton = false;
			for (TKTDlgButton dlgButton : mButtonbarItems) {
				if (dlgButton.isRendered(getActivity())) {
					mButtonBarLayout.addView(dlgButton.getButtonbarView(inflater, this));
					oneRenderedButton = true;
				}
			}
			if (oneRenderedButton) {
				buttonBarContainerLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// A null or empty button list hides the whole button bar container.
			buttonBarContainerLayout.setVisibility(View.GONE);
		}
		LinearLayout ll = (LinearLayout) mRootView.findViewById(R.id.contentLayout);
		// positionList counts views across all display items, not per item. Each view goes to
		// index 3 + 2n and its divider to 3 + 2n + 1: view 0 at 3, divider at 4, view 1 at 5,
		// divider at 6. contentLayout must already hold at least three children, or addView
		// throws.
		int positionList =0;
			if(mDisplayItems != null) {
				for (TKTIFDisplayItem tktifDisplayItem : mDisplayItems) {
					List<View> viewList = tktifDisplayItem.getView(inflater, this);
					if(viewList != null) {
						for (View view : viewList) {
							//Hide keyboard if scrolled down
							view.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View view, MotionEvent event) {
									// Looks for a focus target above the touched view, then below.
									// That target's window token is used to hide the soft
									// keyboard.
									View focus = view.focusSearch(View.FOCUS_UP);
									if (focus == null)
										focus = view.focusSearch(View.FOCUS_DOWN);
									if (focus != null) {
										if(Log.isLoggable("sbbmobile", Log.DEBUG)) {Log.i("TicketingFragment", "TKTIFDisplayItem.onTouch: hide Keyboard");};
										InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
									}
									// Returning false leaves the touch unconsumed, so the view's
									// normal scrolling and click handling still runs.
									return false;
								}
							});
							ll.addView(view, 3 + 2 * positionList);
							View divider = View.inflate(getActivity(), R.layout.divider, null);
							// Each divider is full width and one pixel high.
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
							ll.addView(divider, 3 + 2 * positionList + 1, lp);
							positionList++;
						}
					}
				}
			}
		return mRootView;
	}
	
	
	@Override
	public void onDestroyView() {
		// Detaches the root view from its parent and hides any ad banner before the view is
		// destroyed.
		if (mRootView != null && mRootView.getParent() != null)
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		hideAdBanner();
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		Netmetrix.registerTicketScreenView(mParsedScreen, getActivity());
		super.onStart();
	}

	@Override
	public void onResume() {
		// Display items are refreshed and the banner is shown only when ticketing was not reset, a
		// screen is present, and no restart is flagged. Otherwise the screen history is cleared
		// and ticketing restarts.
		if (!TKTUtils.isTicketingReset() && mParsedScreen != null && !TKTVariables.isTicketingRestartRequired()) {
			for (TKTIFDisplayItem tktifDisplayItem : mDisplayItems) {
				tktifDisplayItem.onResume(getActivity());
			}
			
			showAdBanner();
		} else {
			TKTUtils.clearScreenHistoryAndRestart(getActivity());
		}
		
		// The Calnenix screen view is registered in both branches, including the restart branch.
		Calnenix.registerTicketScreenView(mParsedScreen, getActivity());
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mActionbarItems != null) {
			// count is the item's position in mActionbarItems, including items that do not render.
			// addMenu builds its menu id name from it, so each position maps to its own id.
			int count = 0;
			for (TKTIFActionItem action : mActionbarItems) {
				action.addMenu(menu, count, getActivity());
				count++;
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mActionbarItems != null) {
			for (TKTIFActionItem action : mActionbarItems) {
				// The first action that matches the item handles it and stops the search;
				// unmatched items fall through to super.
				if (action.onOptionsItemSelected(item, getConatinerActivity())) {
					return true;
				}
			}
		}
		// Fall back to default handler
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Reads the user inputs of all display items.
	 * 
	 */
	public void onProcessScreenControl() {
		if(mDisplayItems != null){
			for (TKTIFDisplayItem item : mDisplayItems) {
				item.readUserInput();
			}
		}
	}

	private void showAdBanner() {
		// A banner appears only for the screen ids "buy_success" and "main", compared ignoring
		// case, and each uses its own placement. Any other id, or a null id, gets no banner.
		if (mParsedScreen != null) {
			String screen_id = mParsedScreen.getId();
			// Check if BuySuccess Screen is shown
			if (screen_id != null && screen_id.equalsIgnoreCase("buy_success")) {
				// if already a Banner was build break Operation
				if (mAdserverBanner == null) {
					// Requires mRootView, which exists because onResume runs after onCreateView.
					LinearLayout bannerLayout = (LinearLayout) mRootView.findViewById(R.id.bannerLayout);
					mAdserverBanner = new AdserverController((AbstractTabFragmentActivity) getActivity(), AdserverController.AdPlacement.BANNER_BUYSUCCESS, bannerLayout);
					mAdserverBanner.loadAndShowAd();
				}
			// Main screen
			} else if (screen_id != null && screen_id.equalsIgnoreCase("main")) {
				// if already a Banner was build break Operation
				if (mAdserverBanner == null) {
					LinearLayout bannerLayout = (LinearLayout) mRootView.findViewById(R.id.bannerLayout);
					mAdserverBanner = new AdserverController((AbstractTabFragmentActivity) getActivity(), AdserverController.AdPlacement.BANNER_TICKETING, bannerLayout);
					mAdserverBanner.loadAndShowAd();
				}
			}
		}
	}
	
	public void hideAdBanner() {
		if (mAdserverBanner != null) {
			mAdserverBanner.hide();
		}
	}

	public String getCalleeType() {
		return mCalleeType;
	}
	
	public AbstractTicketingFragmentActivity getConatinerActivity() {
		// Throws when the fragment is detached (no activity) or when the activity is not an
		// AbstractTabFragmentActivity.
		if (getActivity() == null || !(getActivity() instanceof AbstractTabFragmentActivity)) {
			throw new RuntimeException("This Fragment can only be executed in an AbstractTabFragmentActivity.");
		} else {
			AbstractTicketingFragmentActivity activity = (AbstractTicketingFragmentActivity) getActivity();
			return activity;
		}
	}
}
