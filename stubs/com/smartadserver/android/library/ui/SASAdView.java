// Stand-in for SmartAdServer's SASAdView: a plain FrameLayout that "serves" a locally made ad
// (a coloured placeholder of a fixed size) so that the app's ad handling can run without the SDK.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

import java.util.ArrayList;
import java.util.List;

public class SASAdView extends FrameLayout {

    private static final String TAG = "SASAdView";
    private static boolean sLoggingEnabled = false;

    /** Called on the main thread when an ad request finished. */
    public interface AdResponseHandler {
        void adLoadingCompleted(SASAdElement adElement);

        void adLoadingFailed(Exception exception);
    }

    /** Told about display state changes of the ad view. */
    public interface OnStateChangeListener {
        void onStateChanged(StateChangeEvent stateChangeEvent);
    }

    /** A state change: 0 expanded, 1 default, 2 hidden, 3 resized. */
    public static class StateChangeEvent {
        public static final int VIEW_DEFAULT = 1;
        public static final int VIEW_HIDDEN = 2;

        private final int mType;

        public StateChangeEvent(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnStateChangeListener> mStateListeners = new ArrayList<OnStateChangeListener>();
    private final int mAdWidth;
    private final int mAdHeight;
    private int mExpandPolicy;
    private Location mLocation;
    private SASAdElement mCurrentAd;

    protected SASAdView(Context context, int adWidth, int adHeight) {
        super(context);
        mAdWidth = adWidth;
        mAdHeight = adHeight;
    }

    public static void enableLogging() {
        sLoggingEnabled = true;
    }

    public void setExpandPolicy(int expandPolicy) {
        mExpandPolicy = expandPolicy;
    }

    /** Location used for targeting; null is allowed. */
    public void setLocation(Location location) {
        mLocation = location;
    }

    public void addStateChangeListener(OnStateChangeListener listener) {
        mStateListeners.add(listener);
    }

    /**
     * Requests an ad. The handler is called on the main thread with an ad of this view's size whose
     * click URL names the site, page and format asked for.
     */
    public void loadAd(final int siteId, final String pageId, final int formatId, final boolean master, final String target,
            final AdResponseHandler handler) {
        if (sLoggingEnabled) {
            Log.d(TAG, "loadAd site=" + siteId + " page=" + pageId + " format=" + formatId + " master=" + master);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pageId == null || pageId.length() == 0) {
                    if (handler != null) {
                        handler.adLoadingFailed(new IllegalArgumentException("No page id"));
                    }
                    return;
                }
                mCurrentAd = new SASAdElement(mAdWidth, mAdHeight, "http://ad.local/click?site=" + siteId + "&page=" + pageId
                        + "&format=" + formatId);
                setBackgroundColor(Color.LTGRAY);
                setVisibility(VISIBLE);
                notifyStateChange(StateChangeEvent.VIEW_DEFAULT);
                if (handler != null) {
                    handler.adLoadingCompleted(mCurrentAd);
                }
            }
        });
    }

    /** Removes the ad and hides the view. */
    public void close() {
        mCurrentAd = null;
        setVisibility(GONE);
        notifyStateChange(StateChangeEvent.VIEW_HIDDEN);
    }

    private void notifyStateChange(int type) {
        StateChangeEvent event = new StateChangeEvent(type);
        for (OnStateChangeListener listener : new ArrayList<OnStateChangeListener>(mStateListeners)) {
            listener.onStateChanged(event);
        }
    }
}
