/*
 * Shows the user's push subscriptions in a list fed by a CursorLoader on the push content
 * provider, with a fixed "Ruhe" header row and two footer text views. User actions become intents
 * with an EXTRA_ACTION string handed to doInBackground for HcssBackendService: sync, open a
 * timetable or news item, delete, and check for subscriptions in Ruhe. onResult dispatches on the
 * same EXTRA_ACTION value to open the matching fragment, refresh, or toggle the Ruhe legend. The
 * mEditModeOn flag is shared by the menu handler, refresh and onLoadFinished, which keep the
 * adapter, the row click listener and the Edit/Done menu items in step.
 */
package ch.sbb.mobile.android.lib.push;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractFragment;
import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.news.NewsDetailFragment;
import ch.sbb.mobile.android.lib.news.NewsFragment;
import ch.sbb.mobile.android.lib.news.NewsOverviewFragment;
import ch.sbb.mobile.android.lib.timetable.ConnectionDetailFragment;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import ch.sbb.mobile.android.lib.timetable.connection.SBBResultSuccess;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.ResourceUtil;

public class PushListFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor>, HcssListAdapter.OnItemButtonClickListener {
	
	/**
	 * One loader id is used to init, restart and match the loader, so onCreateLoader and
	 * onLoadFinished only act on this id.
	 */
	private static final int LOADER_ID_LIST = 1;
	
	private HcssListAdapter mAdapter;
	private ListView mListView;
	/**
	 * Kept in a field so the same listener can be detached on entering edit mode and reattached on
	 * leaving it.
	 */
	AdapterView.OnItemClickListener mClickListener; 

    TextView mCleanUpInfoTv;	
    
    RelativeLayout mRuheLayout;    
    TextView mRuheActivatedText;
    TextView mRuheTimeText;
    TextView mRuheLegendTv;    
	
	/**
	 * True while rows are in edit mode; refresh passes it to the adapter and uses it to choose
	 * which of the Edit and Done menu items is hidden.
	 */
	boolean mEditModeOn = false;
	
	public PushListFragment() {
		super();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
	   super.onSaveInstanceState(bundle);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The loader delivers the cached list, and the sync request runs next to it, so the list
		// can show before the sync result arrives.
		getLoaderManager().initLoader(LOADER_ID_LIST, null, this);
		
		Intent syncIntent = new Intent( getActivity(), HcssBackendService.class );
		syncIntent.putExtra("EXTRA_ACTION", "ACTION_SYNC_LIST");
		doInBackground( syncIntent );	
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_view_sort_layout, container, false);

		// TITLE
		TextView title = (TextView) v.findViewById(R.id.screenTitle);
		title.setText(getResources().getString(R.string.push_title));			

		// EMPTY MESSAGE
		TextView emptyView = (TextView) v.findViewById(R.id.empty_list_item);
		String text = getString(R.string.push_no_subsritpions);
		SpannableString spanString = new SpannableString(text);
		// replace the placeholder word "troete" (6 chars) with the notification icon
		int index=text.indexOf("troete");
		ImageSpan is = new ImageSpan(getActivity(), R.drawable.list_notifications_active);  
		spanString.setSpan(is, index,index+6, 0);
		emptyView.setText(spanString);
		
		// LIST ADAPTER
		mAdapter = new HcssListAdapter(getActivity(), this);		
		mListView = (ListView) v.findViewById(R.id.tableList);
				
		v.findViewById(R.id.divider).setVisibility(View.VISIBLE);

		LinearLayout headerLayout = (LinearLayout) v.findViewById(R.id.headerLayout);
		headerLayout.setVisibility(View.VISIBLE);

		// footer
		mCleanUpInfoTv = new TextView(getActivity());
		// The first footer shows the end date from HcssRequestUtils inside the push_valid_until
		// format string; onLoadFinished hides it while the list is empty.
		String endDate = HcssRequestUtils.getEndDateUI(HcssRequestUtils.ALL, 0L);
		String monitoringUntilText = String.format(getString(R.string.push_valid_until), endDate);
		mCleanUpInfoTv.setText(monitoringUntilText);
		mCleanUpInfoTv.setGravity(Gravity.CENTER);
		mListView.addFooterView(mCleanUpInfoTv);

		// footer ruhe
		mRuheLegendTv = new TextView(getActivity());
		
		// The trailing space after the newline is the one character the moon ImageSpan replaces,
		// so the icon starts the second line. For a legend of "L", the text is "L\n " of length 3
		// and the span covers index 2 to 3.
		String legend = getString(R.string.legend) + "\n ";
		String ruheLegendString = (legend + getString(R.string.push_ruhefunktion_betrigfft_abo));
		SpannableString ruheLegendSString = new SpannableString(ruheLegendString);
		ImageSpan mondIS = new ImageSpan(getActivity(), R.drawable.list_ruhe_small);
		final int legendSize = legend.length();
		ruheLegendSString.setSpan(mondIS, legendSize - 1, legendSize, 0);
		
		mRuheLegendTv.setText(ruheLegendSString);
		mRuheLegendTv.setGravity(Gravity.LEFT);
		// Starts hidden; only an ACTION_CHECK_ABO_IN_RUHE result carrying a subscription id makes
		// it visible.
		mRuheLegendTv.setVisibility(View.GONE);
		int paddingLeftRight = ResourceUtil.dpToPx(getActivity(), 6);
		int paddingTopBottom = ResourceUtil.dpToPx(getActivity(), 4);
		mRuheLegendTv.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);

		mListView.addFooterView(mRuheLegendTv);
		
		// add "empty" view
		mListView.setEmptyView(emptyView);

		// RUHE
        View ruheView = inflater.inflate(R.layout.push_list_item, null, false);
        headerLayout.addView(ruheView);		
		mRuheLayout = (RelativeLayout) ruheView.findViewById(R.id.pushItemLayout);
		mRuheActivatedText = (TextView) ruheView.findViewById(R.id.repeat);
		mRuheTimeText = (TextView) ruheView.findViewById(R.id.time);		
        ruheView.findViewById(R.id.toStation).setVisibility(View.GONE);
        ruheView.findViewById(R.id.viaStations).setVisibility(View.GONE);
        ruheView.findViewById(R.id.actionDelete).setVisibility(View.GONE);
        ruheView.findViewById(R.id.actionEdit).setVisibility(View.GONE);    		
		ImageView ruheImageView = (ImageView) ruheView.findViewById(R.id.ruheIcon);
		ruheImageView.setVisibility(View.VISIBLE);
		ruheImageView.setImageDrawable(getResources().getDrawable(R.drawable.list_ruhe));
		TextView fromStation = (TextView) ruheView.findViewById(R.id.fromStation);
		fromStation.setText(R.string.push_ruhefunktion);

		mListView.setAdapter(mAdapter);		
		mClickListener = new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// get data from the row tag
	            Bundle bundle = (Bundle) v.getTag();
	            if (bundle == null) {
	            	// footer rows carry no subscription data
	            	return;
	            }
	            // Large-disruption RSS subscriptions open news; every other type asks for the
	            // timetable connection, using the row's subscription id and recon value.
	            String aboType = bundle.getString("BUNDLE_ABOTYPE");

				showProgressDialog();
        		Intent fahrplanIntent = new Intent( getActivity(), HcssBackendService.class );
				if ("ABOTYPE_RSS_GROSSSTOERUNG".equals(aboType)) {
	        		fahrplanIntent.putExtra("EXTRA_ACTION", "ACTION_NEWS");
	            } else {
	            	fahrplanIntent.putExtra("EXTRA_ACTION", "ACTION_FAHRPLAN");
	            	fahrplanIntent.putExtra("EXTRA_DATA_SUBSCRIPTION_ID", bundle.getString("BUNDLE_SUBSCRIPTIONID"));
	            	fahrplanIntent.putExtra("EXTRA_DATA_RECON", bundle.getString("BUNDLE_RECON"));
	            }
				doInBackground( fahrplanIntent );	            	

	        }
	    };		
		
		mListView.setOnItemClickListener(mClickListener );

		// Tapping the Ruhe header opens the settings fragment; its values are read back in
		// onResume when the user returns.
		mRuheLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				PushRuheFragment fragment = new PushRuheFragment();	
            	((AbstractTabFragmentActivity) getActivity()).startFragment( fragment );
			}
		});		
		
		// Needed so onCreateOptionsMenu is called and the Edit and Done items exist for
		// hideSupportMenu.
		setHasOptionsMenu( true );
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The Ruhe header reads its state from default shared preferences each time the fragment
		// resumes, defaulting to deactivated, and shows the from–to range only when active.
		boolean ruheActivated = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefActivated", false);
		if ( ruheActivated ) {
			mRuheActivatedText.setText(getString(R.string.activated));	
			mRuheTimeText.setText(HcssRequestUtils.getNoMsgFrom( getActivity() ) + " - " + HcssRequestUtils.getNoMsgTo( getActivity() ) );
		} else {
			mRuheActivatedText.setText(getString(R.string.deactivated));	
			mRuheTimeText.setText("");
		}		
		
		// Reloads the list and re-checks the Ruhe legend on each resume.
		refresh();
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.push_menu, menu);
    }	
    
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// The "queryList" segment is appended only for the list loader id; any other id would load
		// the base push URI.
		Uri uri = Uri.withAppendedPath(HcssContentProvider.getContentUriPush( getActivity() ), "");
		if (LOADER_ID_LIST == id) {
			uri = Uri.withAppendedPath(uri, "queryList");
		}
		CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, null, null, null, null);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (LOADER_ID_LIST == loader.getId()) {
			// swapCursor replaces the adapter's data with the new cursor before emptiness is
			// checked.
			mAdapter.swapCursor(cursor);
			// With no rows both Edit and Done are hidden. Otherwise exactly one is hidden: Edit
			// while edit mode is on, Done while it is off.
			if (mAdapter.isEmpty()) {
				mCleanUpInfoTv.setVisibility(View.GONE);
				((AbstractTabFragmentActivity) getActivity()).hideSupportMenu(R.id.menu_edit_push, true);
				((AbstractTabFragmentActivity) getActivity()).hideSupportMenu(R.id.menu_done_push, true);
			}
			else {
				mCleanUpInfoTv.setVisibility(View.VISIBLE);
				((AbstractTabFragmentActivity) getActivity()).hideSupportMenu(R.id.menu_edit_push, mEditModeOn);
				((AbstractTabFragmentActivity) getActivity()).hideSupportMenu(R.id.menu_done_push, mEditModeOn ? false : true);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to release.
		mAdapter.swapCursor(null);
	}

    @Override
    public void onResult(int resultCode, Bundle resultData) {
    	// Closes the progress dialog shown before the request, whatever the outcome.
    	dismissDialog( true );

		// A positive result code counts as success; anything else shows the EXTRA_DATA_ERROR text
		// in an error dialog.
		if (resultCode > 0) {

			String action = resultData.getString("EXTRA_ACTION");
			
			if ("ACTION_DELETE".equals(action)) {
				// After a delete the list is reloaded through refresh so the removed row
				// disappears.
				refresh();
            } else if ("ACTION_FAHRPLAN".equals(action)) {
            	ConnectionDetailFragment connectionDetailFragment = new ConnectionDetailFragment();
            	SBBResultSuccess result = (SBBResultSuccess) resultData.getSerializable("EXTRA_DATA_SBBRESULT");
            	String subscriptionId = resultData.getString("EXTRA_DATA_SUBSCRIPTION_ID");
            	// Takes the first connection of the first inner list from the result and opens its
            	// detail view tagged with the subscription id.
            	Connection connection = result.getConnections().get(0).get(0);
				Bundle bundleOverview = new Bundle();					
				bundleOverview.putSerializable("connection", connection);
				bundleOverview.putString("subscription_id", subscriptionId);
				bundleOverview.putBoolean("caller_is_notification", false);
				connectionDetailFragment.setArguments(bundleOverview);
            	((AbstractTabFragmentActivity) getActivity()).startFragment( connectionDetailFragment );       
            } else if ("ACTION_NEWS".equals(action)) {
            	long singleNewsItemId = resultData.getLong("EXTRA_DATA_NEWS_ID");
            	Fragment newsFragment;
            	NewsOverviewFragment newsOverviewFragment = new NewsOverviewFragment();
        		Bundle bundle = new Bundle();        		
            	// A non-negative news id opens that single item; -1 or lower opens the overview.
            	// Bundle.getLong returns 0 for a missing key, which counts as a real id here.
            	if ( singleNewsItemId > -1 ) {
                	newsFragment = new NewsDetailFragment();
                	bundle.putLong("bundle_news_id", singleNewsItemId);         		
            	} else {
            		newsFragment = new NewsOverviewFragment();
            	}
            	// Both news targets are restricted to the large-disruption type and marked as
            	// opened from a subscription.
            	bundle.putInt("bundle_news_type", NewsFragment.NEWS_TYPE_GROSSSTOERUNG);
            	bundle.putBoolean("bundle_news_abo", true);
            	newsFragment.setArguments(bundle);

            	((AbstractTabFragmentActivity) getActivity()).startFragment( newsFragment );                  	
            } else if ("ACTION_CHECK_ABO_IN_RUHE".equals(action)) {
            	// The presence of a subscription id in the reply decides whether the footer legend
            	// explaining the Ruhe icon is shown.
            	if ( resultData.containsKey("EXTRA_DATA_SUBSCRIPTION_ID") ) {
            	   mRuheLegendTv.setVisibility(View.VISIBLE);
               } else {
            	   mRuheLegendTv.setVisibility(View.GONE);
               }
            }
        } else {
        	String errorMsg = resultData.getString("EXTRA_DATA_ERROR");
            showInfoDialog(getString(R.string.error), errorMsg); 
        }
    }	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
		if (item.getItemId() == R.id.menu_edit_push) {
			// In edit mode the row click listener is removed so tapping a row no longer starts a
			// timetable or news request.
			mEditModeOn = true;
			refresh();
			mListView.setOnItemClickListener(null);
        } else if (item.getItemId() == R.id.menu_done_push) {
        	mEditModeOn = false;
			refresh();
			mListView.setOnItemClickListener(mClickListener);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;		
    }		
    
    
	/**
	 * Called from onResume, the edit and done menu actions, and after a delete result.
	 */
	public void refresh() {

		// reinitialise the loader
		getLoaderManager().restartLoader(LOADER_ID_LIST, null, this);

		// The null check skips adapter updates when the adapter has not been created yet.
		if (mAdapter != null) {
			mAdapter.setEditModeEnabled(mEditModeOn);
			mAdapter.notifyDataSetChanged();
		}
		// Each refresh asks the backend again whether a subscription falls into the Ruhe period;
		// the reply goes to onResult.
		Intent getPushIdIntent = new Intent( getActivity(), HcssBackendService.class );
		getPushIdIntent.putExtra("EXTRA_ACTION", "ACTION_CHECK_ABO_IN_RUHE");
		doInBackground( getPushIdIntent );	
		
		((AbstractTabFragmentActivity) getActivity()).hideSupportMenu(R.id.menu_edit_push, mEditModeOn);
		((AbstractTabFragmentActivity) getActivity()).hideSupportMenu(R.id.menu_done_push, mEditModeOn ? false : true);
	}
	
	@Override
	public void onEditClick(final Bundle data) {
		// The row's bundle is passed unchanged as arguments to the create fragment, which edits
		// the existing subscription.
		PushCreateFragment pushCreateFragment = new PushCreateFragment();
		pushCreateFragment.setArguments(data);

        ((AbstractTabFragmentActivity) getActivity()).startFragment( pushCreateFragment );
	}

	@Override
	public void onDeleteClick(final Bundle data) {
		
		// The confirmation AlertDialog is wrapped in GenericDialogFragment and shown through the
		// activity.
		GenericDialogFragment dialogFragment = new GenericDialogFragment();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.push_delete));
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dismissDialog( false );

				// Yes starts the delete request with the row's subscription id; its ACTION_DELETE
				// result triggers refresh in onResult.
				showProgressDialog();
        		Intent deleteIntent = new Intent( getActivity(), HcssBackendService.class );
        		deleteIntent.putExtra("EXTRA_ACTION", "ACTION_DELETE");
        		deleteIntent.putExtra("EXTRA_DATA_SUBSCRIPTION_ID", data.getString("BUNDLE_SUBSCRIPTIONID"));
				doInBackground( deleteIntent );	
			}
		});

		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// No only closes the dialog and leaves the subscription as it is.
				dismissDialog( false );
			}
		});

		dialogFragment.setDialog(builder.create());

		((AbstractTabFragmentActivity) getActivity()).showDialog(dialogFragment);
	}	
}
