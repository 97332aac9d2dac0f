/*
 * Lists the station database updates that are newer than the installed ones and lets the user
 * install them through the UpdateDownloaderService. onCreateView first shows the stored update
 * info. onStart then asks the service for fresh info unless a request is already pending. A tap
 * starts a download of that update. Every service answer comes back through the ResultReceiver to
 * handleResult, which clears the busy flag and filters the kept full list again. mBusy allows only
 * one service request at a time.
 */
package ch.sbb.mobile.android.lib.preferences.updates;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The update center: lists the station database updates (timetable and ticketing) that are newer
 * than the installed databases. On start it shows the last known update info and asks the
 * {@link UpdateDownloaderService} for the current one; tapping an update downloads and installs it.
 */
public class UpdateCenterFragment extends Fragment {

	private TextView mStatusView;
	private ListView mListView;
	private UpdateAdapter mAdapter;
	private final List<UpdateElement> mUpdates = new ArrayList<UpdateElement>();
	// The last update list from updates.xml, before filtering by installed version
	private List<UpdateElement> mAllUpdates;
	/**
	 * Set just before each service request and cleared by any answer. While it is true, taps are
	 * ignored and onStart does not check again.
	 */
	private boolean mBusy = false;

	/**
	 * The Handler binds to the looper of the thread that creates the fragment, so results are
	 * delivered on that thread.
	 */
	private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler()) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Without an activity, showUpdates and getString could not run, so the answer is
			// dropped and mBusy keeps its value.
			if (getActivity() == null) {
				return;
			}
			handleResult(resultCode, resultData);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.update_center_layout, container, false);
		TextView title = (TextView) v.findViewById(R.id.updateCenterTitle);
		title.setText(R.string.preferences_updatecenter);
		mStatusView = (TextView) v.findViewById(R.id.updateCenterStatus);
		mListView = (ListView) v.findViewById(R.id.updateCenterList);
		mAdapter = new UpdateAdapter(getActivity(), mUpdates);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mUpdates, the same list that backs the adapter.
				startDownload(mUpdates.get(position));
			}
		});

		// What was known at the last check, until the service answers
		UpdateInfo info = UpdateCenterController.loadUpdateInfo(getActivity());
		showUpdates(info != null ? info.getAllUpdates() : null);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!mBusy) {
			checkForUpdates();
		}
	}

	private void checkForUpdates() {
		mBusy = true;
		mStatusView.setText(R.string.update_center_checking);
		startService(UpdateDownloaderService.ACTION_UPDATEINFO, null, null);
	}

	private void startDownload(UpdateElement update) {
		if (mBusy) {
			return;
		}
		// Every type other than DBFPL is sent as a ticketing download. This works because
		// getValidUpdates only lets DBFPL and DBTKT updates through.
		String action = UpdateElement.UpdateType.DBFPL.equals(update.getType()) ? UpdateDownloaderService.ACTION_DBFPL
				: UpdateDownloaderService.ACTION_DBTKT;
		mBusy = true;
		mStatusView.setText(getString(R.string.update_center_downloading, getTypeName(update)));
		startService(action, update.getUrl(), update.getChecksumSha1());
	}

	private void startService(String action, String url, String checksum) {
		Intent intent = new Intent(getActivity(), UpdateDownloaderService.class);
		intent.putExtra(UpdateDownloaderService.EXTRA_ACTION, action);
		intent.putExtra(UpdateDownloaderService.EXTRA_RESULT_RECEIVER, mResultReceiver);
		// The update info request passes a null url and checksum, so neither extra is set for it.
		if (url != null) {
			intent.putExtra(UpdateDownloaderService.EXTRA_URL, url);
			intent.putExtra(UpdateDownloaderService.EXTRA_CHECKSUM, checksum);
		}
		getActivity().startService(intent);
	}

	private void handleResult(int resultCode, Bundle resultData) {
		// The flag is cleared for every code, errors and unknown codes included, so the user can
		// retry.
		mBusy = false;
		switch (resultCode) {
		case UpdateDownloaderService.UPDATEINFO_SUCESS:
			List<UpdateElement> updates = resultData.getParcelableArrayList(UpdateDownloaderService.EXTRA_UPDATEINFO);
			showUpdates(updates);
			break;
		case UpdateDownloaderService.DBFPL_SUCCESS:
		case UpdateDownloaderService.DBTKT_SUCCESS:
			// The installed version changed, so the list shrinks
			showUpdates(mAllUpdates);
			mStatusView.setText(R.string.update_center_installed);
			break;
		case UpdateDownloaderService.ERROR:
			// The service's error code is read under the key "ERROR_CODE".
			mStatusView.setText(getString(R.string.update_center_error, resultData.getString("ERROR_CODE")));
			break;
		default:
			break;
		}
	}

	private void showUpdates(List<UpdateElement> allUpdates) {
		mAllUpdates = allUpdates;
		mUpdates.clear();
		// Passing false shows every newer update even without a valid notification. A null list
		// gives an empty result and the "none" status.
		mUpdates.addAll(UpdateCenterController.getValidUpdates(allUpdates, false, getActivity()));
		mAdapter.notifyDataSetChanged();
		mStatusView.setText(mUpdates.isEmpty() ? R.string.update_center_none : R.string.update_center_available);
	}

	private String getTypeName(UpdateElement update) {
		return getString(UpdateElement.UpdateType.DBFPL.equals(update.getType()) ? R.string.update_center_dbfpl
				: R.string.update_center_dbtkt);
	}

	/**
	 * Two lines per update: the kind of data, then version, size and the notification text.
	 */
	private class UpdateAdapter extends ArrayAdapter<UpdateElement> {

		UpdateAdapter(Context context, List<UpdateElement> updates) {
			// The built-in two-line layout is used, and getView overwrites the text that the
			// ArrayAdapter puts into text1.
			super(context, android.R.layout.simple_list_item_2, android.R.id.text1, updates);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			UpdateElement update = getItem(position);
			((TextView) v.findViewById(android.R.id.text1)).setText(getTypeName(update));
			String details = getString(R.string.update_center_details, update.getVersion(), update.getSizeKb());
			String notification = update.getNotificationText(getContext());
			// The notification is appended on its own line only when it is not empty.
			if (notification != null && notification.length() > 0) {
				details = details + "\n" + notification;
			}
			((TextView) v.findViewById(android.R.id.text2)).setText(details);
			return v;
		}
	}
}
