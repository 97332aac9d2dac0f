/*
 * Lists the stored news of one type from the news content provider through a CursorLoader, and
 * opens NewsDetailFragment when a row is clicked. For the major-disruption type, it adds a header
 * with a subscription checkbox and a second header with the "no messages" text. mAboId holds the
 * current push subscription id. createDeletePush uses it to choose between deleting and creating a
 * subscription through HcssBackendService, and onResult updates it and the checkbox when the
 * service reports back.
 */
package ch.sbb.mobile.android.lib.news;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractFragment;
import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.push.HcssBackendService;
import ch.sbb.mobile.android.lib.push.model.response.CreateUpdateSubscriptionResponseElement;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.ResourceUtil;

import java.io.File;

public class NewsOverviewFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private ListView mListView;
	private NewsOverviewAdapter mAdapter;
	public static final String BUNDLE_NEWS_TYPE = "bundle_news_type";
	/**
	 * Loader id for the single news cursor loader this fragment uses.
	 */
	private static final int LIST_LOADER = 0x01;
	/**
	 * Set from arguments in onCreate and from saved state in onCreateView; it picks the provider
	 * URI, the title and whether the subscription header appears.
	 */
	int mNewsType = NewsFragment.NEWS_TYPE_TRAFFIC;

	CheckBox mAboCheck = null;
	TextView mAboText = null;
	ProgressBar mAboProgress = null;
	TextView mEmptyHeaderText = null;

	/**
	 * Null or empty means no subscription is known; only onResult changes it.
	 */
	String mAboId = null;

	/**
	 * Used both as the screen title and as the name of a newly created subscription; it stays null
	 * for a type outside the three constants.
	 */
	String mTitle = null;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putInt(BUNDLE_NEWS_TYPE, mNewsType);
        super.onSaveInstanceState(bundle);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getArguments() != null) {
			// The type must be read before initLoader, because onCreateLoader builds its URI from
			// mNewsType.
			mNewsType = getArguments().getInt(BUNDLE_NEWS_TYPE);
		}
		getLoaderManager().initLoader(LIST_LOADER, null, this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		// Seitenaufruf erfassen
		Netmetrix.registerView("news-list", getActivity());

		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved state wins over the arguments, and onSaveInstanceState writes it back.
        if (savedInstanceState != null) {
			mNewsType = savedInstanceState.getInt(BUNDLE_NEWS_TYPE);
		}

        boolean isAbo = mNewsType == NewsFragment.NEWS_TYPE_GROSSSTOERUNG;

		View v = inflater.inflate(R.layout.list_view_layout, container, false);

		TextView title = (TextView) v.findViewById(R.id.screenTitle);

		if (mNewsType == NewsFragment.NEWS_TYPE_MEDIA) {
			mTitle = getResources().getString(R.string.news_media);
		} else if (mNewsType == NewsFragment.NEWS_TYPE_TRAFFIC) {
			mTitle = getResources().getString(R.string.news_traffic);
		} else if (mNewsType == NewsFragment.NEWS_TYPE_GROSSSTOERUNG) {
			mTitle = getResources().getString(R.string.news_grossstoerung);
		}
		title.setText(mTitle);

		mListView = (ListView) v.findViewById(R.id.tableList);
		mAdapter = new NewsOverviewAdapter(getActivity());

		View aboHeader = null;

		if (isAbo) {
            aboHeader = inflater.inflate(R.layout.news_overview_header, null, false);
			mListView.addHeaderView(aboHeader);

			// Wrapping the text in a FrameLayout keeps a header row in the list while the text
			// itself is GONE; onLoadFinished toggles it.
			TextView emptyTextView = new TextView(getActivity());
			int pad = ResourceUtil.dpToPx(getActivity(), 10);
			emptyTextView.setPadding(pad, pad, pad, pad);
			emptyTextView.setText(R.string.news_no_messages);
			emptyTextView.setVisibility(View.GONE);
			FrameLayout emptyHeader = new FrameLayout(getActivity());
			emptyHeader.addView(emptyTextView);
			mListView.addHeaderView(emptyHeader);
			mEmptyHeaderText = emptyTextView;

			mAboCheck = (CheckBox) aboHeader.findViewById(R.id.aboCheck);
			mAboText = (TextView) aboHeader.findViewById(R.id.aboText);
			mAboProgress = (ProgressBar) aboHeader.findViewById(R.id.aboProgress);
			mAboCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createDeletePush();
				}
			});
		} else {
            TextView emptyView = (TextView) v.findViewById(R.id.empty_list_item);
            emptyView.setText(R.string.news_no_messages);
            mListView.setEmptyView(emptyView);
        }
		mListView.setAdapter(mAdapter);
		final boolean aboFlag = isAbo;
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Header rows are never bound by the adapter and carry no tag, so clicks on them
				// are ignored.
				if (v.getTag() != null) {
					long newsId = (Long) v.getTag();
					NewsDetailFragment newsDetailFragment = new NewsDetailFragment();
					Bundle bundle = new Bundle();
					bundle.putLong("bundle_news_id", newsId);
					bundle.putBoolean("bundle_news_abo", aboFlag);
					newsDetailFragment.setArguments(bundle);
					((AbstractTabFragmentActivity)getActivity()).startFragment(newsDetailFragment);
				}
			}
		});

		// Runs for every news type; without the subscription header the null checks in
		// initPushStatus skip the spinner, but the query is still sent.
		initPushStatus();

		return v;
	}

	public void updateList() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Swaps the checkbox for a spinner until onResult reports the ACTION_QUERY_RSS result.
	 */
	public void initPushStatus() {
		if (mAboCheck != null && mAboProgress != null ) {
			mAboCheck.setVisibility(View.GONE);
			mAboProgress.setVisibility(View.VISIBLE);
		}

		Intent getPushIdIntent = new Intent(getActivity(), HcssBackendService.class);
		getPushIdIntent.putExtra("EXTRA_ACTION", "ACTION_QUERY_RSS");
		doInBackground(getPushIdIntent);
	}

	/**
	 * Acts as a toggle: with a known subscription id it sends ACTION_DELETE for that id, otherwise
	 * ACTION_CREATE_RSS with mTitle and the major-disruption feed URL.
	 */
	public void createDeletePush() {
		if (mAboCheck != null && mAboProgress != null ) {
			mAboCheck.setVisibility(View.GONE);
			mAboProgress.setVisibility(View.VISIBLE);
		}

		Intent createDeletePushIntent = new Intent(getActivity(), HcssBackendService.class);
		if (mAboId != null && !"".equals(mAboId)) {
			createDeletePushIntent.putExtra("EXTRA_ACTION", "ACTION_DELETE");
			createDeletePushIntent.putExtra("EXTRA_DATA_SUBSCRIPTION_ID", mAboId);
		} else {
			createDeletePushIntent.putExtra("EXTRA_ACTION", "ACTION_CREATE_RSS");
			createDeletePushIntent.putExtra("EXTRA_DATA_NAME", mTitle);
			createDeletePushIntent.putExtra("EXTRA_DATA_RSSADDRESS", EnvironmentUtil.getNewsGrosstoerungUrl(getActivity()));
		}
		doInBackground(createDeletePushIntent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Uri uri = Uri.withAppendedPath(NewsContentProvider.getContentUriNews(getActivity()),
		        "type" + File.separator + mNewsType);
		CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, null, null, null, null);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor, unlike changeCursor, does not close the old cursor, which the loader
		// manages.
		mAdapter.swapCursor(cursor);
		// Without a header ListView cannot use setEmptyView, so the no-messages text is another
		// header, shown only while the list is empty.
		if (mNewsType==NewsFragment.NEWS_TYPE_GROSSSTOERUNG && mEmptyHeaderText != null) {
			mEmptyHeaderText.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor it holds.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onResult(int resultCode, Bundle resultData) {
		if (mAboCheck != null && mAboProgress != null ) {
			mAboCheck.setVisibility(View.VISIBLE);
			mAboProgress.setVisibility(View.GONE);

			if (resultCode > 0) {

				String action = resultData.getString("EXTRA_ACTION");

				if ("ACTION_CREATE_RSS".equals(action)) {

					CreateUpdateSubscriptionResponseElement sub = (CreateUpdateSubscriptionResponseElement) resultData.getParcelable("EXTRA_DATA_SUBSCRIPTION");
					mAboId = sub!=null?sub.getSubscriptionid():null;
					mAboCheck.setChecked(true);

				} else if ("ACTION_QUERY_RSS".equals(action)) {

					mAboId = resultData.getString("EXTRA_DATA_SUBSCRIPTION_ID");
					mAboCheck.setChecked(mAboId != null && !"".equals(mAboId));

				} else if ("ACTION_DELETE".equals(action)) {

					mAboId = null;
					mAboCheck.setChecked(false);

				} else {
					mAboText.setText("Unkown action");
				}
			} else {
				// Clicking a CheckBox toggles it before onClick runs, so after a failure the check
				// state is reset to match mAboId; for example, a failed create with no id leaves
				// the box unchecked.
				mAboCheck.setChecked(mAboId == null || "".equals(mAboId)?false:true);
				//ToDo: Better error text
				String errorMsg = resultData.getString("EXTRA_DATA_ERROR");

				showInfoDialog(getString(R.string.error), errorMsg);

			}
		}
	}

}
