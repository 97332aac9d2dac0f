/*
 * Shows a menu of news categories and, once a category is picked by a list click or passed in the
 * "bundle_news_type" argument, downloads that category in a GetNewsTask behind a progress dialog.
 * When the task finishes, the screen is replaced by NewsDetailFragment if the download yields a
 * single item id, or by NewsOverviewFragment for the type otherwise. _currentGetNewsTask is the
 * shared guard: startGetNews starts nothing while it is set, and both task completion and
 * cancelling the progress dialog clear it. An ad banner is created in onCreateView and loaded in
 * onStart, so onCreateView must run before onStart uses mAds.
 */
package ch.sbb.mobile.android.lib.news;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.AdserverController;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.com.NewsRequestGet;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.android.lib.util.view.GenericAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment {

	AdserverController mAds;
	GenericAdapter mAdapter;
	/**
	 * Non-null only while a download is running or queued; this is what stops a second click from
	 * starting a parallel download.
	 */
	GetNewsTask _currentGetNewsTask;
	private ListView _listView;

	public static final int NEWS_TYPE_TRAFFIC = 0;
	public static final int NEWS_TYPE_MEDIA = 1;
	public static final int NEWS_TYPE_GROSSSTOERUNG = 2;

	/**
	 * Overwritten by the argument in onCreate or by the clicked list position, and read by
	 * startGetNews when it builds the task.
	 */
	int _selectedType = NEWS_TYPE_TRAFFIC;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The key is removed after it is read, so if this fragment is created again from the same
		// arguments, the download is not started a second time.
		if (getArguments() != null && getArguments().containsKey("bundle_news_type")) {
			try {
				_selectedType = getArguments().getInt("bundle_news_type");
				getArguments().remove("bundle_news_type");
				startGetNews();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.list_view_layout, container,false);

		TextView screenTitle = (TextView) v.findViewById(R.id.screenTitle);
		screenTitle.setText(R.string.news);

		List<ResourceUtil.MenuItem> menuItems = new ArrayList<ResourceUtil.MenuItem>();

		ResourceUtil.parseXml(R.menu.news_menu, getActivity(), menuItems);
		mAdapter = new GenericAdapter((AbstractTabFragmentActivity)getActivity(), R.layout.generic_adapter_item, R.id.text, menuItems);

		_listView = (ListView) v.findViewById(R.id.tableList);
		_listView.setAdapter(mAdapter);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is used directly as the news type, so the item order in the
				// news menu resource must match the NEWS_TYPE constants; for example, position 2
				// selects NEWS_TYPE_GROSSSTOERUNG.
				_selectedType = position;
				startGetNews();

			}
		});


		LinearLayout bannerLayout = (LinearLayout) v.findViewById(R.id.bannerLayout);
		mAds = new AdserverController((AbstractTabFragmentActivity)getActivity(), AdserverController.AdPlacement.BANNER_NEWS, bannerLayout);

		return v;
	}

	@Override
	public void onStart() {
		// Seitenaufruf erfassen
        Netmetrix.registerView("news-overview", getActivity());
        Calnenix.register(Calnenix.EVENT.V_NEWS, getActivity());

		// Werbebanner laden
		mAds.loadAndShowAd();

		super.onStart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			Log.i("NewsFragment", "onConfigChanged-------------------------------");
		}
	}

	// Dialoge

	enum DialogEnum {
		PROGRESS, CONNECTION_ERROR
	}

	/**
	 * Builds the requested dialog and wraps it in a GenericDialogFragment, attaching a cancel
	 * listener only for PROGRESS.
	 */
	public GenericDialogFragment getDialog(final DialogEnum id) {
		Dialog dialog = null;
		DialogInterface.OnCancelListener onCancelListener = null;

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

		switch (id) {
			case PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.loading));
				onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface cancelledDialog) {
						// Clearing the field as well as cancelling lets the next startGetNews call
						// create a fresh task; onPostExecute then skips the cancelled task.
						if (_currentGetNewsTask != null) {
							_currentGetNewsTask.cancel(true);
							_currentGetNewsTask = null;
                            progressDialog.dismiss();
						}
					}
				};
				break;
			case CONNECTION_ERROR:
				builder.setMessage(getString(R.string.errorServerConnectionGeneralNoCode));
				builder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Retrying reuses the current _selectedType, so the same category is
						// requested again.
						startGetNews();
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;
		}

        GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setOnCancelListener(onCancelListener);
        dialogFragment.setDialog(dialog);

		return dialogFragment;
	}

	/**
	 * The task copies _selectedType when it is built, so a later change of selection does not
	 * affect a download already running.
	 */
	void startGetNews() {
		if (_currentGetNewsTask == null) {
			_currentGetNewsTask = new GetNewsTask(_selectedType, ((AbstractTabFragmentActivity)getActivity()));
			GenericDialogFragment dialog = getDialog(DialogEnum.PROGRESS);
			((AbstractTabFragmentActivity)getActivity()).showDialog(dialog);
			_currentGetNewsTask.execute();

		}
	}

	/**
	 * Downloads and stores news for one type off the UI thread, then navigates on the UI thread
	 * based on the returned item id.
	 */
	private class GetNewsTask extends AsyncTask<Void, Void, Long> {
		private NewsRequestGet _nrg;
		private final int _type;
		private final AbstractTabFragmentActivity mActivity;

		public GetNewsTask(int type, AbstractTabFragmentActivity activity) {
			_type = type;
			mActivity = activity;
		}

		@Override
		protected Long doInBackground(Void... params) {

			_nrg = new NewsRequestGet(mActivity);

			// Stays -1 when any exception is thrown, so a failed download leads to the overview
			// fragment rather than the detail fragment.
			long singleNewsItemId = -1;

			try {
				singleNewsItemId = _nrg.getNewsAndPersit(_type, mActivity);
			} catch (IOException e) {
			} catch (SBBServiceException e) {
			} catch (Exception e) {
			}

			return singleNewsItemId;
		}

		@Override
		protected void onPostExecute(Long singleNewsItemId) {
			// A cancelled task has already been cleared by the dialog's cancel listener, so it
			// must neither reset the field nor navigate.
			if (!isCancelled() && mActivity != null) {
				_currentGetNewsTask = null;
				//TODO: dismiss dialog more safe
				try {
					mActivity.dismissDialog();
				} catch (Exception e) {

				}

				Fragment fragment = new NewsOverviewFragment();
				Bundle bundle = new Bundle();

				// Any id of 0 or more means a single item to show; for example, 42 opens
				// NewsDetailFragment with bundle_news_id 42.
				if (singleNewsItemId > -1) {
					fragment = new NewsDetailFragment();
					bundle.putLong("bundle_news_id", singleNewsItemId);
				} else {
					fragment = new NewsOverviewFragment();
				}

				// Only the major-disruption type is marked as subscribable; traffic and media
				// items get false.
				bundle.putBoolean("bundle_news_abo", _type == NewsFragment.NEWS_TYPE_GROSSSTOERUNG);
				bundle.putInt("bundle_news_type", _type);
				fragment.setArguments(bundle);

				try {
					mActivity.startFragment(fragment);
				} catch (Exception e) {
				}
			}
		}
	}

}
