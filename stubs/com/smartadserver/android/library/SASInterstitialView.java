// Stand-in for SmartAdServer's SASInterstitialView: a full-screen (320x480) SASAdView stand-in.
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView {

    public SASInterstitialView(Context context) {
        super(context, 320, 480);
    }
}
