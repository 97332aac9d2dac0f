/*
 * Shows a titled web page in a fragment hosted by an AbstractTabFragmentActivity. The URL and
 * title come from the fragment arguments in onCreate and, after recreation, from the saved state
 * read in onCreateView. A WebViewClient shows the activity's loading dialog when a page starts and
 * dismisses it when a page finishes. It keeps pages matching the SBB domain pattern in the view
 * and hands phone links and other URLs to outside apps. The back key walks the web history first
 * and then pops the fragment back stack.
 */
package ch.sbb.mobile.android.lib.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;

public class GenericWebViewFragment extends Fragment
{

	public static final String BUNDLE_TITLE = "bundle_title";
	public static final String BUNDLE_URL = "bundle_url";
	private String mTitle;
	private String mUrl;
	/**
	 * Set when any page finishes loading and reset for each created view; the loading dialog's
	 * cancel handler reads it to decide whether to leave the screen.
	 */
	boolean mAtLeastOneViewHasBeenShown = false;
	WebView mWebView;
	/**
	 * Appended to the WebView's default user agent string in onCreateView.
	 */
	public static final String USER_AGENT_APPENDIX = "/ch.sbb.mobile.android";
	String mErrorMessage;

	@Override
	public void onSaveInstanceState(Bundle outState)
	{

		// This key equals BUNDLE_URL, so onCreateView reads the value back under that constant.
		outState.putSerializable("bundle_url", mUrl);
		outState.putSerializable(BUNDLE_TITLE, mTitle);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		if (getArguments() != null)
		{
			mUrl = this.getArguments().getString(BUNDLE_URL);
			mTitle = this.getArguments().getString(BUNDLE_TITLE);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// Saved state wins over the arguments read in onCreate, so a recreated fragment reloads
		// the last stored URL and title.
		if (savedInstanceState != null)
		{
			mUrl = savedInstanceState.getString(BUNDLE_URL);
			mTitle = savedInstanceState.getString(BUNDLE_TITLE);
		}
		// setup web view...
		mAtLeastOneViewHasBeenShown = false;
		final View view = inflater.inflate(R.layout.web_view_layout, container, false);
		final TextView title = (TextView) view.findViewById(R.id.screenTitle);

		if (mTitle != null)
		{
			title.setText(mTitle);
		}

		mWebView = (WebView) view.findViewById(R.id.webView);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// The hosting activity must be an AbstractTabFragmentActivity; it is null once the
				// fragment is detached, and then the dialog step is skipped.
				AbstractTabFragmentActivity act = (AbstractTabFragmentActivity) GenericWebViewFragment.this.getActivity();
				mAtLeastOneViewHasBeenShown = true;
				if (act != null)
				{
					act.dismissDialog();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				AbstractTabFragmentActivity act = (AbstractTabFragmentActivity) GenericWebViewFragment.this.getActivity();
				if (act != null)
				{
					act.showDialog(getDialog());
				}

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Phone links open the dialer; if no app handles ACTION_DIAL, an alert is shown
				// instead.
				if (url.startsWith("tel:"))
				{

					Intent commsInt = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					try
					{
						startActivity(commsInt);
					}
					catch (ActivityNotFoundException e)
					{
						showNoPhoneAppDialog(url);
					}
				}
				else if (!EnvironmentUtil.SBB_DOMAIN_PATTERN.matcher(url).matches() || url.contains(".pdf"))
				{
					// Start new app...
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

					// URLs outside the SBB domain pattern, and URLs containing .pdf even on that
					// domain, go to an external viewer; the true returned below keeps the WebView
					// from loading them.
					try
					{
						startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						
						GenericDialogFragment dialogFragment = (((AbstractTabFragmentActivity)getActivity()).getDialog(AbstractTabFragmentActivity.DialogEnum.ERROR));
						((AbstractTabFragmentActivity)getActivity()).showDialog(dialogFragment);
						
					}
				}
				else
				{
					// Only SBB-domain, non-PDF URLs get here, and the default handling lets the
					// WebView load them itself.
					return super.shouldOverrideUrlLoading(view, url);
				}
				return true;
			}
		});

		// Enable cookies...
		if (CookieSyncManager.getInstance() == null)
		{
			// Creates the shared cookie sync instance on first use, so the sync call that follows
			// has one to work on.
			CookieSyncManager.createInstance(getActivity());
		}
		CookieSyncManager.getInstance().sync();

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);

		if (mUrl != null)
		{
			mWebView.loadUrl(mUrl);
		}

		final String userAgnent = settings.getUserAgentString();
		if (userAgnent != null)
		{
			settings.setUserAgentString(userAgnent + USER_AGENT_APPENDIX);
		}

		mWebView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean handled = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
				{
                    // The back press is consumed either way: it goes back in page history when
                    // possible and otherwise removes this fragment from the back stack.
                    if (mWebView.canGoBack())
                    {
                        mWebView.goBack();
                    }
                    else
                    {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
					handled = true;
				}

				return handled;
			}
		});

		return view;
	}

	/**
	 * Wraps a ProgressDialog in a GenericDialogFragment. Cancelling it dismisses the activity's
	 * dialog and, if no page has finished yet, pops the back stack so the user leaves a screen
	 * that never loaded.
	 */
	GenericDialogFragment getDialog()
	{
		ProgressDialog dialog = new ProgressDialog(getActivity());
		GenericDialogFragment dlgFragment = new GenericDialogFragment();

		dialog.setMessage(getString(R.string.loading));
		dlgFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0)
			{
				AbstractTabFragmentActivity activity = (AbstractTabFragmentActivity) getActivity();
				if (activity != null)
				{
					activity.dismissDialog();
					if (!mAtLeastOneViewHasBeenShown)
					{
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}
				
			}

		});
		dlgFragment.setDialog(dialog);

		return dlgFragment;
	}

	/**
	 * Shows a cancelable alert whose message is the error_no_phone_app text formatted with the
	 * tel: URL; OK just cancels it.
	 */
	public void showNoPhoneAppDialog(String number)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String err = String.format(getString(R.string.error_no_phone_app), number);
		builder.setMessage(err).setCancelable(true)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
