/*
 * Wraps the Smart AdServer SDK views for one ad placement. The constructor either adds a banner
 * view to a given layout or adds an interstitial view to the activity's overlay, and loadAndShowAd
 * then requests an ad for the placement's page id. isEnabled decides whether ads run, using the
 * device orientation, the B2B environment and the "prefads" preference; when disabled, the banner
 * layout is hidden and nothing is loaded. The SDK response and state callbacks resize the banner
 * or toggle the overlay on the UI thread, and hide closes the view. On API levels below 8 every
 * public method returns at once without creating or touching any ad view.
 */
package ch.sbb.mobile.android.lib.adserver;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.android.lib.util.compat.DisplaySizeUtil;
import ch.sbb.mobile.android.lib.util.compat.RotationUtil;

import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

/**
 * Controller to wrap most SASBannerView calls.
 * 
 */
public class AdserverController {

    private static final String TAG = "AdserverController";
    private static final String LOG_TAG = "sbbmobile";

    private static final boolean TEST_BANNER = false;
    private static final boolean TEST_INTERSTITAL = false;

    private static final boolean TEST_WIDEBOARD = false;
    private static final boolean TEST_MRT = false;

    private static final int FORMAT_ID_BANNER = 40285;
    private static final int FORMAT_ID_INTERSTITIAL = 40286;

    /**
     * Set only by setBannerLayout and stays null for interstitials or when no layout is given,
     * which makes updateBannerVisibility and the banner load path do nothing.
     */
    LinearLayout mBannerLayout = null;

    /**
     * isBanner selects a banner or an interstitial view in the constructor, and
     * isAllowedInLandscape feeds isEnabled. Every banner placement allows landscape and no
     * interstitial does, so interstitials are only loaded in portrait.
     */
    public enum AdPlacement {
        BANNER_SEARCH_TIMETABLE(true, true),
        BANNER_BUYSUCCESS(true, true),
        BANNER_TICKETING(true, true),
        BANNER_STATION(true, true),
        BANNER_NEWS(true, true),
        BANNER_SERVICES(true, true),
        BANNER_ABFAHRT(true, true),
        INTERSTITAL_STATION(false, false),
        INTERSTITAL_NEWS(false, false),
        INTERSTITAL_SERVICES(false, false);

        private boolean mIsAllowedInLandscape = true;
        private boolean mIsBanner = true;

        private AdPlacement(final boolean isBanner, final boolean isAllowedInLandscape) {
            this.mIsAllowedInLandscape = isAllowedInLandscape;
            this.mIsBanner = isBanner;
        }

        public boolean isAllowedInLandscape() {
            return mIsAllowedInLandscape;
        }

        public boolean isBanner() {
            return mIsBanner;
        }
    }

    public enum AdState {
        INIT, LOADING, SHOWN, CLOSED, FAILED
    }

    final AbstractTabFragmentActivity mActivity;
    final SASBannerView mBannerView;
    final SASInterstitialView mInterstitalView;
    final LinearLayout mInterstitialOverlay;

    /**
     * Null only below API 8, where isEnabled returns before reading it.
     */
    private final AdPlacement mPlacment;

    public AdserverController(final AbstractTabFragmentActivity currentActivity, final AdPlacement placement,
            final LinearLayout bannerLayout) {
        // Below API 8 the views and placement stay null; every other method checks the same level
        // before using them.
        if (Build.VERSION.SDK_INT < 8) {
            mBannerView = null;
            mInterstitalView = null;
            mInterstitialOverlay = null;
            mPlacment = null;
            mActivity = currentActivity;
            return;
        }
        mActivity = currentActivity;
        mPlacment = placement;

        // Each branch leaves at most one view field non-null: the banner view for a banner with a
        // layout, the interstitial view for interstitial placements, and none for a banner without
        // a layout, which leaves the controller with nothing to load.
        if (placement.isBanner() && bannerLayout != null) {
            mBannerView = new SASBannerView(currentActivity);
            setBannerLayout(bannerLayout);

            mInterstitalView = null;
            mInterstitialOverlay = null;

            // isExpandable returns false for every placement, so this expand policy is not
            // applied.
            if (isExpandable(mPlacment)) {
                mBannerView.setExpandPolicy(2);
            }
        } else if (!placement.isBanner()) {
            mBannerView = null;
            mInterstitalView = new SASInterstitialView(currentActivity);
            // Registered so that a hidden-state event makes the overlay invisible again.
            mInterstitalView.addStateChangeListener(mSasInterstitalStateCallback);
            // Let the ad fill the overlay
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT);
            mInterstitalView.setLayoutParams(params);
            // The interstitial sits inside the activity's overlay, and it is the overlay's
            // visibility that the callbacks and hide switch.
            mInterstitialOverlay = mActivity.getOverlay();
            mInterstitialOverlay.addView(mInterstitalView);

        } else {
            if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                Log.e(TAG, "Placement is Banner, but no banner layout is given");
            }
            mBannerView = null;
            mInterstitalView = null;
            mInterstitialOverlay = null;
        }

        // SDK logging is turned on only when debug logging is loggable for LOG_TAG.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            SASAdView.enableLogging();
        }
    }

    private void setBannerLayout(final LinearLayout bannerLayout) {
        if (Build.VERSION.SDK_INT < 8 || bannerLayout == null) {
            return;
        }
        // An Android View can have only one parent, and adding one that still has a parent throws
        // IllegalStateException, so the banner is detached from any earlier layout first.
        if (mBannerView.getParent() != null) {
            ((ViewGroup) mBannerView.getParent()).removeView(mBannerView);
        }
        mBannerLayout = bannerLayout;

        mBannerLayout.addView(mBannerView);
    }

    public void showInterstitial() {
        if (Build.VERSION.SDK_INT < 8) {
            return;
        }
        loadAndShowAd();
    }

    public void loadAndShowAd() {
        if (Build.VERSION.SDK_INT < 8) {
            return;
        }
        // Visibility is updated before the enabled check so that a disabled banner's layout is
        // collapsed even though no ad is requested.
        updateBannerVisibility();
        if (isEnabled()) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(TAG, "Loading Adserver ..");
            }

            if (mInterstitalView != null) {
                // update location if available
                mInterstitalView.setLocation(mActivity.getLastLocation());

                // Both formats use the same site id resource; the page id comes from the placement
                // and the format id separates interstitial from banner.
                int siteId = mActivity.getResources().getInteger(R.integer.ads_site_wideboard);

                mInterstitalView.loadAd(siteId, getPageId(mPlacment, mActivity),
                        AdserverController.FORMAT_ID_INTERSTITIAL, true, "", sasInterstitialResponseCallback);

            } else if (mBannerView != null && mBannerLayout != null) {
                // update location if available
                mBannerView.setLocation(mActivity.getLastLocation());

                int siteId = mActivity.getResources().getInteger(R.integer.ads_site_wideboard);

                // Reached only when both the banner view and its layout exist; the result arrives
                // in sasBannerResponseCallback.
                mBannerView.loadAd(siteId, getPageId(mPlacment, mActivity),
                        AdserverController.FORMAT_ID_BANNER, true, "", sasBannerResponseCallback);
            }
        }
    }

    private void updateBannerVisibility() {
        if (Build.VERSION.SDK_INT < 8 || mBannerLayout == null) {
            return;
        }
        if (isEnabled()) {
            mBannerLayout.setVisibility(View.VISIBLE);
        } else {
            mBannerLayout.setVisibility(View.GONE);
        }
    }

    public void hide() {
        if (Build.VERSION.SDK_INT < 8) {
            return;
        }
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(TAG, "Stopping Adserver ..");
        }
        // The banner layout becomes GONE, so it frees its space, while the overlay only becomes
        // INVISIBLE; then whichever view exists is closed, with the banner checked first.
        if (mBannerLayout != null) {
            mBannerLayout.setVisibility(View.GONE);
        }
        if (mInterstitialOverlay != null) {
            mInterstitialOverlay.setVisibility(View.INVISIBLE);
        }
        if (mBannerView != null) {
            mBannerView.close();
        } else if (mInterstitalView != null) {
            mInterstitalView.close();
        }
    }

    // No placement uses the expanded state
    private boolean isExpandable(final AdPlacement pageId) {
        return false;
    }

    private final SASAdView.AdResponseHandler sasBannerResponseCallback = new SASAdView.AdResponseHandler() {

        @Override
        public void adLoadingCompleted(final SASAdElement sasAdElement) {

            // The SDK callback is not assumed to run on the UI thread, so the view changes are
            // posted with runOnUiThread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final int width = sasAdElement.getPortraitWidth();
                    final int height = sasAdElement.getPortraitHeight();

                    if (mBannerLayout != null) {
                        mBannerLayout.setVisibility(View.VISIBLE);
                    }
                    // resize banner
                    // preserve aspect ratio on smaller screens
                    if (height != 0 && width != 0) {
                        // The ad's portrait size is turned into pixels, capped at the display
                        // width, and the height is recomputed from the aspect ratio. Example: a
                        // 320 x 50 ad gives a ratio of 6.4; if dpToPx yields 640 and the display
                        // is 600 px wide, the width becomes 600 and the height round(600 / 6.4) =
                        // 94. A zero width or height skips resizing, which avoids dividing by
                        // zero.
                        final float ratio = (float) width / (float) height;

                        int newHeight;
                        int newWidth;
                        newWidth = ResourceUtil.dpToPx(mActivity, width);
                        final int displayWidth = DisplaySizeUtil.getWidth(mActivity);
                        if (newWidth > displayWidth) {
                            newWidth = displayWidth;
                        }
                        newHeight = Math.round(newWidth / ratio);

                        mBannerView.getLayoutParams().width = newWidth;
                        mBannerView.getLayoutParams().height = newHeight;
                    }
                    // Makes the changed layout params take effect.
                    mBannerView.invalidate();
                    mBannerView.requestLayout();

                }

            });

        }

        @Override
        public void adLoadingFailed(final Exception exception) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.e(TAG, "adLoadingFailed Banner " + exception.getMessage());
            }
        }
    };

    private final SASAdView.OnStateChangeListener mSasInterstitalStateCallback = new SASAdView.OnStateChangeListener() {
        @Override
        public void onStateChanged(final SASAdView.StateChangeEvent state) {

            // state types: 0 expanded, 1 default, 2 hidden, 3 resized
            if (1 == state.getType()) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.i(TAG, "onStateChanged Interstital: view default");
                }
            } else if (2 == state.getType()) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.i(TAG, "onStateChanged Interstitial: view hidden");
                }
                // Only the hidden state acts: the overlay is made invisible on the UI thread so it
                // stops covering the activity once the interstitial is hidden.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mInterstitialOverlay != null) {
                            mInterstitialOverlay.setVisibility(View.INVISIBLE);
                        }

                    }
                });
            } else if (3 == state.getType()) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.w(TAG, "onStateChanged Interstitial: view resized not implemented");
                }
            } else if (state.getType() == 0) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.w(TAG, "onStateChanged Interstitial: view expanded not implemeneted");
                }
            }
        }
    };

    private final SASAdView.AdResponseHandler sasInterstitialResponseCallback = new SASAdView.AdResponseHandler() {
        @Override
        public void adLoadingCompleted(final SASAdElement loadedElement) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.i(TAG, "onAdSuccess Interstitial url:" + loadedElement.getClickUrl());
            }
            // A successful interstitial load makes the overlay visible; hide or the hidden state
            // makes it invisible again.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mInterstitialOverlay != null) {
                        mInterstitialOverlay.setVisibility(View.VISIBLE);
                    }

                }
            });

        }

        @Override
        public void adLoadingFailed(final Exception e) {
            // Failures are only logged, so the overlay keeps whatever visibility it had.
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.i(TAG, "onAdFailure Interstitial " + e.getMessage());
            }
        }
    };

    private boolean isEnabled() {
        if (Build.VERSION.SDK_INT < 8) {
            return false;
        }
        boolean enabled = false;
        boolean orientationAllowed = true;
        // Landscape disables a placement only if the placement does not allow it, which with the
        // current constants means every interstitial.
        if (!RotationUtil.isPortrait(mActivity) && !mPlacment.isAllowedInLandscape()) {
            orientationAllowed = false;
        }

        // Ads are off in the B2B environment, when the "prefads" preference is true, or when the
        // orientation is not allowed; the preference defaults to false, so ads run when it was
        // never set.
        if (EnvironmentUtil.isB2B(mActivity)
                || PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("prefads", false)
                || !orientationAllowed) {
            enabled = false;
        } else {
            enabled = true;
        }
        return enabled;
    }

    private String getPageId(final AdPlacement zone, final Context context) {
        String zoneString = "";
        // Each AdPlacement constant maps to its own page id string resource; the default yields an
        // empty page id for any constant without a case.
        switch (zone) {
            case BANNER_STATION:
                zoneString = context.getString(R.string.ads_page_station);
                break;
            case BANNER_NEWS:
                zoneString = context.getString(R.string.ads_page_news);
                break;
            case BANNER_SERVICES:
                zoneString = context.getString(R.string.ads_page_services);
                break;
            case BANNER_ABFAHRT:
                zoneString = context.getString(R.string.ads_page_stb);
                break;
            case BANNER_TICKETING:
                zoneString = context.getString(R.string.ads_page_ticketing);
                break;
            case BANNER_BUYSUCCESS:
                zoneString = context.getString(R.string.ads_page_ticketing_buy);
                break;
            case BANNER_SEARCH_TIMETABLE:
                zoneString = context.getString(R.string.ads_page_fahrplan_search);
                break;
            case INTERSTITAL_NEWS:
                zoneString = context.getString(R.string.ads_page_interstital_news);
                break;
            case INTERSTITAL_SERVICES:
                zoneString = context.getString(R.string.ads_page_interstital_services);
                break;
            case INTERSTITAL_STATION:
                zoneString = context.getString(R.string.ads_page_interstital_station);
                break;
            default:
                zoneString = "";
                break;
        }
        return zoneString;
    }

}
