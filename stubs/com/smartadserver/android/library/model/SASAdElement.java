// Stand-in for SmartAdServer's SASAdElement: the size and click URL of a served ad.
package com.smartadserver.android.library.model;

public class SASAdElement {

    private final int mPortraitWidth;
    private final int mPortraitHeight;
    private final String mClickUrl;

    public SASAdElement(int portraitWidth, int portraitHeight, String clickUrl) {
        mPortraitWidth = portraitWidth;
        mPortraitHeight = portraitHeight;
        mClickUrl = clickUrl;
    }

    public int getPortraitWidth() {
        return mPortraitWidth;
    }

    public int getPortraitHeight() {
        return mPortraitHeight;
    }

    public String getClickUrl() {
        return mClickUrl;
    }
}
