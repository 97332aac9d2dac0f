/*
 * Shows the settings list built from a menu resource, drops rows that don't fit the current user
 * (SSO, login state, push support), and routes each row click to a child fragment, a browser
 * intent, the ticketing activity or a dialog. On/off dialogs write a boolean to the default
 * SharedPreferences under a fixed key and re-set the adapter so the rows redraw. The reset dialog
 * runs clearUserData, which shows a progress dialog, overwrites stored preferences, closes
 * notifications and then starts ResetTask. That task clears ticketing state on the main thread,
 * then wipes favorites, history and news in the background, and finally rebuilds the list and
 * dismisses the progress dialog.
 */
package ch.sbb.mobile.android.lib.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.NotificationCenter;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.favorites.FavoritesJourneyDatabase;
import ch.sbb.mobile.android.lib.history.ConnectionHistory;
import ch.sbb.mobile.android.lib.news.NewsContentProvider;
import ch.sbb.mobile.android.lib.preferences.updates.UpdateCenterFragment;
import ch.sbb.mobile.android.lib.push.HcssRequestUtils;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.DataManager;
import ch.sbb.mobile.android.lib.ticketing.StoreManager;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketManager;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.timetable.SetHomeStationFragment;
import ch.sbb.mobile.android.lib.timetable.StationInputInterface;
import ch.sbb.mobile.android.lib.timetable.TimetableFragment;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.station.FavoritesDatabase;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.GenericWebViewFragment;
import ch.sbb.mobile.android.lib.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This Fragment represents the preferences screen
 */
public class PreferencesFragment extends Fragment implements StationInputInterface
{
	public final static String PREF_HOME_CONNECTION_POINT = "homePrefConnectionPoint";
	public static final String RATING_HINT_SHOWN = "ratingHintShown";
	
	PreferencesAdapter mAdapter;
	/**
	 * The same list instance is handed to the adapter, and refreshItems clears and refills it in
	 * place, so this field must not be reassigned or the adapter would keep showing the old rows.
	 */
	List<ResourceUtil.MenuItem> mItems = new ArrayList<ResourceUtil.MenuItem>();
	ListView mListView;


	@Override
	public void onStart()
	{
		// Logs the view with two tracking services every time the fragment starts, not only on
		// first creation.
		Netmetrix.registerView("settings", getActivity());
		Calnenix.register(Calnenix.EVENT.V_EINSTELLUNGEN, getActivity());
		super.onStart();
	}

	@Override
	public void onResume()
	{
		// Rebuilds the rows on every return to this screen, so a login, logout or SSO change made
		// elsewhere changes which rows appear; the null check covers a resume before onCreateView
		// has built the adapter.
		if (mItems != null && mAdapter != null)
		{
			refreshItems();
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View v = inflater.inflate(R.layout.list_view_layout, container, false);
		TextView t = (TextView) v.findViewById(R.id.screenTitle);
		t.setText(R.string.preferences);
		TextView header = (TextView) v.findViewById(R.id.tableHeaderText);
		// The header shows the localized version label, one space, then the app's version name.
		header.setText(getResources().getString(R.string.version) + " " + EnvironmentUtil.getVersionName(getActivity()));
		// Must run before the adapter is built so that the adapter starts with the already
		// filtered list.
		refreshItems();
		mAdapter = new PreferencesAdapter(getActivity(), R.layout.generic_adapter_item, R.id.text, mItems);
		mListView = (ListView) v.findViewById(R.id.tableList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Dispatch compares the row id with menu resource ids, so it relies on the adapter
				// reporting each item's menu id; a row with any other id does nothing.
				if (id == R.id.menu_preferences_homestation)
				{
					// This branch casts the host to AbstractTicketingFragmentActivity while others
					// cast to AbstractTabFragmentActivity, so the host has to pass both casts or
					// the click throws ClassCastException.
					SetHomeStationFragment setHomeStationFragment = new SetHomeStationFragment();
					((AbstractTicketingFragmentActivity) getActivity()).startFragment(setHomeStationFragment);
				}
				else if (id == R.id.menu_preferences_reset)
				{
					GenericDialogFragment dialog = getDialog(DialogEnum.RESET);
					((AbstractTicketingFragmentActivity) getActivity()).showDialog(dialog);
				}
				else if (id == R.id.menu_preferences_changeuser)
				{
					// Builds the account URL from the user name; a B2C user gets channel "b2c" and
					// an empty suffix, while a B2B user gets channel "b2b" and the suffix "&con="
					// followed by the contract number.
					String username = TKTVariables.getValue("$(userinfo.name)", getActivity());
					String contract = "";
					String channel = "b2c";
					String b2bsuffix = "";
					if (EnvironmentUtil.isB2B(getActivity()))
					{
						contract = TKTVariables.getValue("$(userinfo.vertragsnummer)", getActivity());
						channel = "b2b";
						b2bsuffix = "&con=" + contract;
					}
					final String url = EnvironmentUtil.getMeinKontoUrl(channel, username, b2bsuffix, getActivity());
					// The URL is opened through ACTION_VIEW, so it leaves the app for whatever
					// activity handles it.
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
				else if (id == R.id.menu_preferences_support)
				{
					SupportFragment supportFragment = new SupportFragment();
					((AbstractTicketingFragmentActivity) getActivity()).startFragment(supportFragment);
				}
				else if (id == R.id.menu_preferences_agb)
				{
					// The terms are shown by a separate ticketing activity selected through the
					// SCREEN_TYPE extra, started in a new task.
					Intent agbIntent = new Intent(getActivity(), TicketingFragmentActivity.class);
					agbIntent.putExtra("SCREEN_TYPE", "AGBSCREEN");
					agbIntent.putExtra("SCREEN_TO_DISPLAY", "");
					agbIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(agbIntent);
				}
				else if (id == R.id.menu_preferences_shake)
				{
					GenericDialogFragment dialog = getDialog(DialogEnum.SHAKE);
					((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
				}
				else if (id == R.id.menu_preferences_ads)
				{
					GenericDialogFragment dialog = getDialog(DialogEnum.ADS);
					((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
				}
				else if (id == R.id.menu_preferences_contacts)
				{
					GenericDialogFragment dialog = getDialog(DialogEnum.CONTACTS);
					((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
				}
				else if (id == R.id.menu_preferences_push2mobile)
				{
					GenericDialogFragment dialog = getDialog(DialogEnum.PUSH2MOBILE);
					((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
				}
				else if (id == R.id.menu_preferences_updatecenter)
				{
					UpdateCenterFragment updateFragment = new UpdateCenterFragment();
					((AbstractTicketingFragmentActivity)getActivity()).startFragment(updateFragment);
				}
				else if (id == R.id.menu_preferences_disclaimer)
				{
					// The current screen is pushed onto the ticketing stack before the disclaimer
					// fragment starts.
					DisclaimerFragment disclaimerFragment = new DisclaimerFragment();
					((AbstractTicketingFragmentActivity)getActivity()).putScreenToStack(true, null, null, false);
					((AbstractTicketingFragmentActivity)getActivity()).startFragment(disclaimerFragment);
				}
				else if (id == R.id.menu_preferences_privacy)
				{
					// Unlike the account link, the privacy page opens inside the app through
					// openWebView.
					final String url = getString(R.string.preferences_privacy_url);
					openWebView(url);
				}
			}
		});
		return v;
	}
	
	private void openWebView(String url)
	{
		GenericWebViewFragment webViewFragment = new GenericWebViewFragment();
		Bundle bundle = new Bundle();
		// The target URL travels in the fragment arguments under "bundle_url"; when the fragment
		// is detached nothing is started.
		bundle.putString("bundle_url", url);
		webViewFragment.setArguments(bundle);
		if( getActivity() != null )
		{
			((AbstractTabFragmentActivity)getActivity()).startFragment(webViewFragment);
		}
	}

	void refreshItems()
	{
		mItems.clear();
		// Starts from the full menu every time, so rows removed on an earlier pass come back if
		// their condition no longer holds.
		ResourceUtil.parseXml(R.menu.preferences_menu, getActivity(), mItems);

		// Change options depending on user state
		for (int itemIndex = mItems.size() - 1; itemIndex >= 0; itemIndex--)
		{
			// Walks backwards so that removing an item only shifts indices already visited; with
			// five items, removing index 3 leaves indices 0 to 2 unchanged for the rest of the
			// loop.
			final ResourceUtil.MenuItem item = mItems.get(itemIndex);
			if (item.id == R.id.menu_preferences_changeuser)
			{
				// SSO state comes from the ticketing variable "$(isSSO)" evaluated as an
				// expression.
				boolean isSSO = TKTUtils.isExpressionTrue(TKTVariables.getValue("$(isSSO)", getActivity()));
				if (isSSO)
				{
					mItems.remove(itemIndex);
					// Without continue, the login check below would call remove at the same index
					// again and drop a different row, or go out of bounds at the end of the list.
					continue;
				}
			}

			// Change user, shake and terms rows are shown only to a logged-in user.
			if (item.id == R.id.menu_preferences_changeuser || item.id == R.id.menu_preferences_shake
					|| item.id == R.id.menu_preferences_agb)
			{
				boolean isLoggedIn = TKTUtils.isUserLoggedIn(getActivity());
				if (!isLoggedIn)
				{
					mItems.remove(itemIndex);
				}
			}

			// The push row is removed when the device does not support push to mobile.
			if (item.id == R.id.menu_preferences_push2mobile && !HcssRequestUtils.isPush2MobileSupported(getActivity()))
			{
				mItems.remove(itemIndex);
			}
		}
	}

	/**
	 * Creates the dialog fragment for the given dialog type
	 */
	protected GenericDialogFragment getDialog(DialogEnum id)
	{
		Dialog dialog = null;
		// The builder is used only by the RESET case; the four toggles delegate to the private
		// overload with their preference key, and -1 as message means no message is shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		switch (id)
		{
		case SHAKE:
			dialog = getDialog("shake", R.string.preferences_shake, R.string.enable_shake_descr);
			break;
		case ADS:
			dialog = getDialog("prefads", R.string.preferences_ads, -1);
			break;
		case CONTACTS:
			dialog = getDialog("searchContactsPrefNew", R.string.preferences_contact, R.string.enable_contact_search_descr);
			break;
		case PUSH2MOBILE:
			dialog = getDialog("push2mobile_accpted_v2", R.string.notifications, -1);
			break;
		case RESET:
			builder.setMessage(getString(R.string.confirmDeleteUserDate));
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					((AbstractTabFragmentActivity)PreferencesFragment.this.getActivity()).dismissDialog();
					// The confirmation is dismissed before clearUserData shows its progress dialog
					// through the same host.
					clearUserData();
				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					((AbstractTabFragmentActivity)PreferencesFragment.this.getActivity()).dismissDialog();
				}
			});
			dialog = builder.create();
			break;
		}
		// Both dialog kinds are created right away with the current activity, so this must be
		// called while the fragment is attached.
		GenericDialogFragment dialogFragment = new GenericDialogFragment();
		dialogFragment.setDialog(dialog);
		return dialogFragment;
	}
	
	/**
	 * "On" stores true and "Off" stores false under preferenceId; choosing "On" for the ADS row,
	 * for example, stores prefads=true. A message id of zero or below skips the message line.
	 */
	private AlertDialog getDialog(final String preferenceId, int title, int message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(title));
		if (message > 0)
		{
			builder.setMessage(getString(message));
		}
		builder.setPositiveButton(getString(R.string.on), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(preferenceId, true);
				// commit writes synchronously, so the value is on disk before the list is rebound.
				editor.commit();
				// Setting the same adapter again makes the ListView rebind every row so that rows
				// showing the toggle state pick up the new value.
				mListView.setAdapter(mAdapter);
				((AbstractTabFragmentActivity) getActivity()).dismissDialog();
			}
		});
		builder.setNegativeButton(getString(R.string.off), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(preferenceId, false);
				editor.commit();
				mListView.setAdapter(mAdapter);
				((AbstractTabFragmentActivity) getActivity()).dismissDialog();
			}
		});
		return builder.create();
	}

	enum DialogEnum
	{
		SHAKE, RESET, CONTACTS, PUSH2MOBILE, ADS
	};

	/**
	 * Shows a progress dialog, sets the ticketing restart flag, overwrites search and login
	 * preferences with fixed defaults, resets push registration and closes three notifications. It
	 * then starts ResetTask, which does the slow clearing and dismisses the progress dialog when
	 * it finishes.
	 */
	public void clearUserData()
	{
		GenericDialogFragment dialog = ((AbstractTabFragmentActivity) getActivity()).getDialog(AbstractTabFragmentActivity.DialogEnum.PROGRESS);
		((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
		
		// Make sure that the ticketing part is newly initiated when started again
		TKTVariables.setTicketingRestartRequired(true);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		final SharedPreferences.Editor edit = prefs.edit();
		// Values are overwritten with defaults rather than removed, so readers of these keys find
		// an empty string, a fixed bitmask or false instead of a missing key.
		edit.putString("homePref", "");
		edit.putString("lastFrom", "");
		edit.putString("lastTo", "");
		edit.putString("lastVia", "");
		edit.putInt("meansPref", 1023);
		edit.putInt("meansPrefAbfahrt", 1023);
		edit.putInt("PREF_MEANS_BFR", 0);
		edit.putBoolean("PREF_ADVANCEDSEARCH_BFR_SHOW", false);
		edit.putBoolean("PREF_MEANS_VELO", false);
		edit.putLong("lastUpdateCheck", 0);
		
		edit.putBoolean("ch.sbb.mobile.android.hasUsedSSO", false);
		edit.putString("ch.sbb.mobile.android.loginUrlSSO", "");

		edit.commit();
		HcssRequestUtils.reset(getActivity());
		NotificationCenter.closeNotification(getActivity(), NotificationCenter.NOTIFICATION_ID_TICKET);
		NotificationCenter.closeNotification(getActivity(), NotificationCenter.NOTIFICATION_ID_SORTIMENT);
		NotificationCenter.closeNotification(getActivity(), NotificationCenter.NOTIFICATION_ID_UPDATE);
		// This only redraws the current rows; re-filtering them by login state happens in
		// ResetTask.onPostExecute.
		mAdapter.notifyDataSetChanged();

		// This time consuming task is the last thing done
		ResetTask resetTask = new ResetTask(getActivity());
		// execute calls onPreExecute on this thread before returning, so the ticketing state is
		// already cleared when clearUserData returns.
		resetTask.execute();
	}

	protected class ResetTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Captured at construction and used for every step, so the background work does not depend
		 * on the fragment still being attached.
		 */
		final Context mContext;

		public ResetTask(Context context)
		{
			mContext = context;
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the main thread before the background clearing starts.
			resetUserAndActivity(mContext);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// All calls use the held context, since getActivity() is null once the fragment
			// detaches.
			FavoritesJourneyDatabase.getInstance(mContext).clearFavorites();
			// Remove timetable favorites
			FavoritesDatabase.getInstance(mContext).clearHistory();
			ConnectionHistory.getInstance().clearHistory(mContext);

			/* delete all news */
			mContext.getContentResolver().delete(NewsContentProvider.getContentUriNews(mContext), null, null);

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// refreshItems, getActivity and getString need an attached fragment; any exception
			// thrown here is caught and ignored, and nothing runs if the task was cancelled.
			if (!isCancelled())
			{
				try
				{
					if (mItems != null && mAdapter != null)
					{
						refreshItems();
						mAdapter.notifyDataSetChanged();
					}
					((AbstractTabFragmentActivity) getActivity()).dismissDialog();
					Toast.makeText(mContext, getString(R.string.resetToast), Toast.LENGTH_SHORT).show();
				}
				catch (Exception e)
				{
					// not attached if we are destroying activity ...
				}
			}
		}

	}

	/**
	 * Clears the ticketing runtime, store, ticket and language data of the user
	 */
	public void resetUserAndActivity(Context context)
	{
		TKTVariables.clearScreenDataList();
		if (Log.isLoggable("sbbmobile", Log.DEBUG))
			Log.v("TicketingGroup.resetUserActivity", "ScreenDataList cleared");

		TKTVariables.clearRuntimeVars();
		if (Log.isLoggable("sbbmobile", Log.DEBUG))
			Log.v("TicketingGroup.resetUserActivity", "Runtime Vars cleared");

		StoreManager.deleteAllStoreData(context);
		if (Log.isLoggable("sbbmobile", Log.DEBUG))
			Log.v("TicketingGroup.resetUserActivity", "All Store Data removed");

		TKTVariables.clearStoreData();
		if (Log.isLoggable("sbbmobile", Log.DEBUG))
			Log.v("TicketingGroup.resetUserActivity", "StoreData set to null");

		TicketManager.deleteAllTicketData(context);
		if (Log.isLoggable("sbbmobile", Log.DEBUG))
			Log.v("TicketingGroup.resetUserActivity", "All ticket Data removed");

		DataManager.deleteData("sortimentanpassung.dat", context);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1);
		if (Log.isLoggable("sbbmobile", Log.DEBUG))
		{
			Log.v("TicketingGroup.resetUserActivity", "Removed: sortimentanpassung.dat");
		}

		TKTVariables.clearRuntimeVars();
		TKTVariables.clearStoreData();
		TKTVariables.clearScreenDataList();
		TKTVariables.clearLanguageData();
	}

	/**
	 * Empty: station selections passed to this fragment have no effect.
	 */
	@Override
	public void setConnectionPoint(ConnectionPoint cp, TimetableFragment.StationInputType type, Context context)
	{
	}

}
