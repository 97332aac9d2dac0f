// Stand-in for SmartAdServer's SASBannerView: a banner-sized (320x50) SASAdView stand-in.
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {

    public SASBannerView(Context context) {
        super(context, 320, 50);
    }
}
