/*
 * Sets up a WebView from a given layout and starts a ZoneMapDownloader that fills it for a
 * verbund. The activity's progress dialog is shown until a page finishes loading. The view is
 * rebuilt only when none is held or forceReload is set. reset drops the held view so the next
 * getView builds anew, and cancelDownload stops the latest download.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.WebSettingsCompat;
import ch.sbb.mobile.android.lib.util.ZoneMapDownloader;

public class ZoneWebView {

	private WebView mWebView;

	boolean mForceReload = false;

	boolean lastRetrieval = false;

	private ZoneMapDownloader mDownloader = null;

	@SuppressLint("NewApi")
	public WebView getView(String verbund, View view, boolean forceReload,
			final AbstractTabFragmentActivity activity) {
		// Without forceReload, a view already held is returned as it is, with no new download.
		if (mWebView == null || forceReload) {
			mWebView = (WebView) view.findViewById(R.id.webView);
			TextView tv = (TextView) view.findViewById(R.id.tableHeaderText);
			WebViewClient webViewClient = new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
                  super.onPageFinished(view, url);
                  // Each finished page dismisses the progress dialog that was shown before the
                  // download started.
                  activity.dismissDialog();
				}
			};

			mWebView.setWebViewClient(webViewClient);

			WebSettings webSettings = mWebView.getSettings();
			// JavaScript and wide viewport are enabled, with built-in zoom controls.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setUseWideViewPort(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// From Lollipop the WebView blocks mixed content unless allowed; compatibility mode
				// lets passive HTTP resources such as images load on an HTTPS page, but not scripts.
				webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
			WebSettingsCompat webSettingsCompat = new WebSettingsCompat();
			webSettingsCompat.setLoadWithOverviewModeCompat(webSettings);
			webSettingsCompat.setDefaultZoomCompat(webSettings);

			// The downloader receives the header text view and the forceReload flag along with the
			// web view.
			mDownloader = new ZoneMapDownloader(mWebView, tv, verbund,
					forceReload, activity);

			// The dialog is shown before execute, so a page that finishes has a dialog to dismiss.
			GenericDialogFragment dialog = activity.getDialog(AbstractTabFragmentActivity.DialogEnum.PROGRESS);
			activity.showDialog(dialog);
			mDownloader.execute();
		}
		return mWebView;
	}

	public void reset() {
		mWebView = null;
	}

	/**
	 * Cancels only the most recent downloader; earlier ones are no longer referenced here.
	 */
	public void cancelDownload() {
		if (mDownloader != null) {
			mDownloader.cancel(true);
		}
	}
}
