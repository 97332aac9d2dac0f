/*
 * Wraps two WebSettings calls: one turns overview loading on and one sets the default zoom to FAR.
 */
package ch.sbb.mobile.android.lib.util;

import android.webkit.WebSettings;

public class WebSettingsCompat {

    public void setLoadWithOverviewModeCompat(WebSettings webSettings) {
        webSettings.setLoadWithOverviewMode(true);
    }

    public void setDefaultZoomCompat(WebSettings webSettings) {
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
    }

}
