/*
 * Shows a web page in a WebView and offers a favourite action when the page is a station detail
 * page. The URL and title come from the arguments or from saved state, and the WebViewClient
 * drives the rest. onPageStarted shows a loading dialog and hides the favourite item.
 * onPageFinished dismisses the dialog and runs script that calls processHTML through the HTMLOUT
 * bridge with the page's stationTitle and stationId meta contents. processHTML stores those values
 * and shows the item only when the URL and values pass its checks, and onOptionsItemSelected saves
 * the stored pair.
 */
package ch.sbb.mobile.android.lib.stationservices;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.favorites.FavoritesJourneyDatabase;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;

public class StationsWebViewFragment extends Fragment {
    public static final String BUNDLE_URL = "bundle_url";

    public static final String BUNDLE_TITLE = "bundle_title";
    WebView mWebView;
    /**
     * Set false on each view creation and true after a page finishes loading; the loading dialog's
     * cancel handler pops the fragment only while it is still false, so cancelling before any page
     * appeared leaves the screen.
     */
    boolean mAtLeastOneViewHasBeenShown = false;
    /**
     * Set in onCreateOptionsMenu and null until then, which the page callbacks and processHTML
     * check before touching it.
     */
    Menu mMenu;
    /**
     * URL of the last finished page, written in onPageFinished and read by processHTML to decide
     * whether the page is a station detail page.
     */
    String mCurrentUrl;
    /**
     * Last values reported by processHTML and saved as a favourite when the item is picked; they
     * are overwritten even when the checks fail, but the item is hidden then.
     */
    String mCurrentStationName;
    String mCurrentStationId;
    String mErrorMessage;
    public static final String BUNDLE_ID = "bundle_id";

    /**
     * Filled from the arguments, then replaced by saved state when the view is recreated.
     */
    private String mUrl;
    private String mTitle;
    public static final String USER_AGENT_APPENDIX = "/ch.sbb.mobile.android";

    /**
     * Called by page script through the HTMLOUT bridge on a WebView thread rather than the UI
     * thread, so all menu work is posted with runOnUiThread; a detached fragment returns early.
     */
    @JavascriptInterface
    public void processHTML(final String stationName, final String stationId) {
        final Menu menu = mMenu;
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing to update until an options menu holding the favourite item exists.
                if (menu == null || menu.findItem(R.id.menu_favorite) == null) {
                    return;
                }

                // Basic check if url is a station detail page in one of the supported languages
                boolean correctUrl = EnvironmentUtil.SBB_DOMAIN_PATTERN.matcher(mCurrentUrl).matches();
                // Each check looks for the detail path of one language, and any one is enough; for
                // example, a URL matching the domain pattern and containing /ma-gare/detail. with
                // non-empty name and id makes the item visible.
                boolean containsStationDe = mCurrentUrl.contains("/mein-bahnhof/detail.");
                boolean containsStationFr = mCurrentUrl.contains("/ma-gare/detail.");
                boolean containsStationEn = mCurrentUrl.contains("/my-station/detail.");
                boolean containsStationIt = mCurrentUrl.contains("/la-mia-stazione/detail.");

                // Null and empty values count alike as missing.
                boolean correctName = stationName != null && stationName.length() > 0;
                boolean correctId = stationId != null && stationId.length() > 0;


                mCurrentStationId = stationId;
                mCurrentStationName = stationName;

                final MenuItem fav = menu.findItem(R.id.menu_favorite);
                // All checks must hold; otherwise the item is hidden, so a page without station
                // data never offers to save the stored pair.
                if (correctUrl && (containsStationDe || containsStationFr || containsStationIt || containsStationEn) && correctName && correctId) {
                    fav.setVisible(true);

                } else {
                    menu.findItem(R.id.menu_favorite).setVisible(false);

                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //put infos to the bundle
        outState.putSerializable(BUNDLE_URL, mUrl);
        outState.putSerializable(BUNDLE_TITLE, mTitle);


        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments both fields stay null and onCreateView loads no page unless saved
        // state supplies a URL.
        if (getArguments() != null) {
            mUrl = getArguments().getString(BUNDLE_URL);
            mTitle = getArguments().getString(BUNDLE_TITLE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Applied after onCreate has read the arguments, so saved values take precedence.
        if (savedInstanceState != null) {
            //if instance existing, use this values
            mUrl = savedInstanceState.getString(BUNDLE_URL);
            mTitle = savedInstanceState.getString(BUNDLE_TITLE);
        }
        // Needed so onCreateOptionsMenu runs and mMenu gets set.
        setHasOptionsMenu(true);
        mAtLeastOneViewHasBeenShown = false;

        View result = inflater.inflate(R.layout.web_view_layout, container, false);
        TextView title = (TextView) result.findViewById(R.id.screenTitle);
        if (mTitle != null) {
            title.setText(mTitle);
        }

        mWebView = (WebView) result.findViewById(R.id.webView);

        mWebView.setWebViewClient(new WebViewClient() {
            // Runs after every finished load, including pages reached through links and back
            // navigation.
            public void onPageFinished(WebView view, String url) {
                AbstractTabFragmentActivity activity = (AbstractTabFragmentActivity) getActivity();
                mAtLeastOneViewHasBeenShown = true;
                if (activity != null) {
                    activity.dismissDialog();
                }


                // Hands the content of the first stationTitle and stationId meta elements to
                // processHTML; processHTML posts its work to the UI thread, so it runs after this
                // callback has returned and mCurrentUrl holds this url.
                mWebView.loadUrl("javascript:window.HTMLOUT.processHTML(" +
                        "document.getElementsByName('stationTitle')[0].content, " +
                        "document.getElementsByName('stationId')[0].content);");
                mCurrentUrl = url;

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The favourite item stays hidden until processHTML has checked the new page.
                AbstractTabFragmentActivity activity = (AbstractTabFragmentActivity) getActivity();
                if (activity != null) {
                    activity.showDialog(getDialog());
                }
                if (mMenu != null) {
                    MenuItem fav = mMenu.findItem(R.id.menu_favorite);
                    if (fav != null) {
                        fav.setVisible(false);
                    }
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri
                            .parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        showNoPhoneAppDialog(url);
                    }
                } else if (!EnvironmentUtil.SBB_DOMAIN_PATTERN.matcher(url).matches() ||
                        url.contains(".pdf")) {

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                            .parse(url));

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {

                        GenericDialogFragment dialog = ((AbstractTabFragmentActivity)getActivity()).getDialog(AbstractTabFragmentActivity.DialogEnum.ERROR);
                        ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                return true;
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        // Script is required for the meta lookup in onPageFinished and for the bridge calls.
        webSettings.setJavaScriptEnabled(true);

        if (mUrl != null) {
            mWebView.loadUrl(mUrl);
        }

        String userAgent = webSettings.getUserAgentString();
        if (userAgent != null) {
            webSettings.setUserAgentString(userAgent + USER_AGENT_APPENDIX);
        }
        // Exposes this fragment's @JavascriptInterface methods to page script as window.HTMLOUT,
        // the name the injected script calls.
        mWebView.addJavascriptInterface(StationsWebViewFragment.this, "HTMLOUT");
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A Back key press goes back in page history, or leaves the fragment
                // when there is none. Other keys and key releases are not consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    return true;
                }

                return false;
            }
        });

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.stations_webview_menu, menu);
        // Kept so the page callbacks can show or hide the favourite item later.
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_favorite) {
            // Saves the name and id last stored by processHTML, then confirms with a toast and
            // records the favourite event.
            FavoritesJourneyDatabase.getInstance(getActivity()).insertFavoriteBahnhof(mCurrentStationName, mCurrentStationId);

            Toast.makeText(getActivity(), getString(R.string.favoriteStationSaved), Toast.LENGTH_SHORT).show();
            Calnenix.register(Calnenix.EVENT.C_BAHNHOF_FAV, getActivity());

            return true;
        }
        return false;
    }

    /**
     * Wraps a ProgressDialog in a GenericDialogFragment for the activity's showDialog; a new one
     * is built for each page start.
     */
    GenericDialogFragment getDialog() {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        GenericDialogFragment frag = new GenericDialogFragment();

        dialog.setMessage(getString(R.string.loading));
        frag.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                AbstractTabFragmentActivity activity = (AbstractTabFragmentActivity) getActivity();
                if (activity != null) {
                    activity.dismissDialog();
                    // Cancelling before any page has finished loading also leaves the fragment,
                    // since there is nothing to show.
                    if (!mAtLeastOneViewHasBeenShown) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            }

        });
        frag.setDialog(dialog);

        return frag;
    }

    /**
     * The number shown is the full tel: URL, inserted into the error_no_phone_app format string.
     */
    public void showNoPhoneAppDialog(String callNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String err = String.format(getString(R.string.error_no_phone_app), callNumber);
        builder.setMessage(err)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
