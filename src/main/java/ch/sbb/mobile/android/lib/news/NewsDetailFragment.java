/*
 * Shows one news item in a WebView, records it as read and lets the user toggle a push
 * subscription. onCreateView takes the item id from saved state or arguments and queries the
 * provider's "_id" path. It renders the row as HTML and calls the provider's update to store a
 * read marker. Subscription requests go to HcssBackendService through doInBackground, and onResult
 * writes the outcome back into mAboId and the checkbox. While a request runs, the checkbox is
 * hidden and a progress bar is shown.
 */
package ch.sbb.mobile.android.lib.news;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractFragment;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.push.HcssBackendService;
import ch.sbb.mobile.android.lib.push.model.response.CreateUpdateSubscriptionResponseElement;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NewsDetailFragment extends AbstractFragment {

	/**
	 * These keys serve both the fragment arguments and the saved instance state.
	 */
	public static final String BUNDLE_NEWS_ID = "bundle_news_id";
	public static final String BUNDLE_NEWS_ABO = "bundle_news_abo";

	private long mNewsId = 0;
	private boolean mNewsAbo = false;
	SimpleCursorAdapter adapter;

	CheckBox mAboCheck = null;
	TextView mAboText = null;
	ProgressBar mAboProgress = null;
	/**
	 * A null or empty value means not subscribed; it decides whether a click creates or deletes a
	 * subscription.
	 */
	String mAboId = null;
	/**
	 * Set from the news type and also sent as the subscription name on create.
	 */
	String mTitle = null;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putLong(BUNDLE_NEWS_ID, mNewsId);
		savedInstanceState.putBoolean(BUNDLE_NEWS_ABO, mNewsAbo);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state, read later in onCreateView, overrides these argument values.
		if (getArguments() != null) {
			mNewsId = getArguments().getLong(BUNDLE_NEWS_ID);
			mNewsAbo = getArguments().getBoolean(BUNDLE_NEWS_ABO);
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		Netmetrix.registerView("news-details", getActivity());
		super.onStart();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			mNewsId = savedInstanceState.getLong(BUNDLE_NEWS_ID);
			mNewsAbo = savedInstanceState.getBoolean(BUNDLE_NEWS_ABO);
		}
		View v = inflater.inflate(R.layout.news_detail, container, false);
		WebView webView = (WebView) v.findViewById(R.id.newsDetail);
		TextView titleView = (TextView) v.findViewById(R.id.screenTitle);

		RelativeLayout aboLayout = (RelativeLayout) v.findViewById(R.id.aboLayout);
		mAboCheck = (CheckBox) v.findViewById(R.id.aboCheck);
		mAboText = (TextView) v.findViewById(R.id.aboText);
		mAboProgress = (ProgressBar) v.findViewById(R.id.aboProgress);
		if (mNewsAbo) {
			aboLayout.setVisibility(View.VISIBLE);
			mAboCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createDeletePush();
				}
			});
		}else {
			aboLayout.setVisibility(View.GONE);
		}

		// An id of 42 gives "<news URI>/_id/42", which the provider matches on the _id column.
		Uri uri = Uri.withAppendedPath(NewsContentProvider.getContentUriNews(getActivity()), NewsContentProvider.ID + File.separator + mNewsId);
		Cursor c = getActivity().getContentResolver().query(uri, null, null, null, null);

		String content;
		// news type: 0 = traffic, 1 = media, 2 = major disruption
		int type = NewsFragment.NEWS_TYPE_MEDIA;

		if (c.moveToFirst()) {
			long pudDateMilis = c.getLong(c.getColumnIndex(NewsContentProvider.PUBDATE_MILLIS));
			String guid = c.getString(c.getColumnIndex(NewsContentProvider.GUID));
			String link = c.getString(c.getColumnIndex(NewsContentProvider.LINK));
			String title = c.getString(c.getColumnIndex(NewsContentProvider.TITLE));
			String news = c.getString(c.getColumnIndex(NewsContentProvider.DESC));
			type = c.getInt(c.getColumnIndex(NewsContentProvider.TYPE));

			// The date is shown in Zurich time whatever the device time zone.
			GregorianCalendar timeDate = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
			timeDate.setTimeInMillis(pudDateMilis);

			// The stored description has escaped angle brackets; unescaping them lets the WebView
			// render its markup.
			news = news.replace("&lt;", "<").replace("&gt;", ">");

			content = 
					"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>"+
							"<body><span font-size:16px\">" + title +
							"</span><br/><span style=\"color:grey; font-size:12px\">" +
							DateFormatUtil.formatDateWithLongWeekdayAndTime(timeDate, timeDate, getActivity()) +
							"</span><br/><br/>" +
							"<span style=\"font-size:14px\">" + 
							news +
							"<br/><br/><br/><a href=\"" + link + "\">" + getResources().getString(R.string.newsLinkMoreInfo) + "</a></span>" +
							"</body></html>";

			// The guid and pubDate become a read-marker row; the pubDate lets the provider expire
			// the marker after its time-to-live.
			ContentValues cv = new ContentValues();
			cv.put(NewsContentProvider.GUID, guid);
			cv.put(NewsContentProvider.PUBDATE_MILLIS, pudDateMilis);

			getActivity().getContentResolver().update(NewsContentProvider.getContentUriNews(getActivity()), cv, null, null);
		}else{
			content = "ERROR: could not find correct dataset";
		}
		c.close();

		webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", "about:blank");

		// Any other type value leaves mTitle unchanged.
		if (type == NewsFragment.NEWS_TYPE_MEDIA) {
			mTitle = getResources().getString(R.string.news_media);
		}else if (type == NewsFragment.NEWS_TYPE_TRAFFIC) {
			mTitle = getResources().getString(R.string.news_traffic);
		}else if (type == NewsFragment.NEWS_TYPE_GROSSSTOERUNG) {
			mTitle = getResources().getString(R.string.news_grossstoerung);
		}

		titleView.setText(mTitle);
		// Screen readers get the title followed by the page converted to plain text.
		titleView.setContentDescription(titleView.getText().toString() + " " + Html.fromHtml(content).toString());

		// Must follow the view lookups above, because it toggles mAboCheck and mAboProgress; it
		// runs whether or not the subscription layout is visible.
		initPushStatus();
		return v;
	}

	/*
	 * Push handling
	 */
	public void createDeletePush() {
		mAboCheck.setVisibility(View.GONE);
		mAboProgress.setVisibility(View.VISIBLE);

		Intent i = new Intent(getActivity(), HcssBackendService.class);
		// An existing id leads to a delete request; otherwise a subscription named mTitle is
		// created for the disruption feed address.
		if (mAboId != null && !"".equals(mAboId)) {
			i.putExtra("EXTRA_ACTION", "ACTION_DELETE");
			i.putExtra("EXTRA_DATA_SUBSCRIPTION_ID", mAboId);
		}else {
			i.putExtra("EXTRA_ACTION", "ACTION_CREATE_RSS");
			i.putExtra("EXTRA_DATA_NAME", mTitle);
			i.putExtra("EXTRA_DATA_RSSADDRESS", EnvironmentUtil.getNewsGrosstoerungUrl(getActivity()));
		}
		doInBackground(i);
	}

	public void initPushStatus() {
		mAboCheck.setVisibility(View.GONE);
		mAboProgress.setVisibility(View.VISIBLE);

		Intent i = new Intent(getActivity(), HcssBackendService.class);
		i.putExtra("EXTRA_ACTION", "ACTION_QUERY_RSS");
		doInBackground(i);
	}

	@Override
	public void onResult(int resultCode, Bundle resultData) {
		mAboCheck.setVisibility(View.VISIBLE);
		mAboProgress.setVisibility(View.GONE);

		// A positive resultCode means success, and the echoed action selects how mAboId is
		// updated.
		if (resultCode > 0) {
			String action = resultData.getString("EXTRA_ACTION");			
			if ("ACTION_CREATE_RSS".equals(action)) {
				CreateUpdateSubscriptionResponseElement sub = resultData.getParcelable("EXTRA_DATA_SUBSCRIPTION");
				// mAboId becomes null if no subscription element was returned.
				mAboId = sub != null ? sub.getSubscriptionid() : null;
				mAboCheck.setChecked(true);
			}else if ("ACTION_QUERY_RSS".equals(action)) {
				mAboId = resultData.getString("EXTRA_DATA_SUBSCRIPTION_ID");
				mAboCheck.setChecked(mAboId != null && ! "".equals(mAboId));
			}else if ("ACTION_DELETE".equals(action)) {
				mAboId = null;
				mAboCheck.setChecked(false);
			}else {
				mAboText.setText("Unkown action");
			}
		}else {
			// On failure the checkbox, which the click already toggled, goes back to the state
			// given by mAboId, and the backend's error text is shown in a dialog.
			mAboCheck.setChecked(mAboId != null && !"".equals(mAboId));
			String errorMsg = resultData.getString("EXTRA_DATA_ERROR");
			showInfoDialog(getString(R.string.error), errorMsg);
		}
	}
}
