/*
 * Walking leg of a connection, either a transfer between rides or a plain walk, with optional
 * length, duration and navigation info. The navigation link is exposed only when the info object
 * reports itself valid, and isOevNaviJourney follows from that link. Every disruption query is
 * overridden to report false.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

import ch.sbb.mobile.android.lib.util.Duration;
import ch.sbb.mobile.android.lib.util.OevNaviInfo;

/**
 * A walking part of a Journey
 */
public class JourneyWalk extends Journey {
    /**
     * Stays -1 until setLength is called.
     */
    private int mLength = -1;
    private boolean mIsTransfer;
    private Duration mDuration;

    private static final long serialVersionUID = -814487969172824301L;
    private OevNaviInfo mOevNaviInfo;

    public JourneyWalk(boolean isTransfer) {
        mIsTransfer = isTransfer;
    }

    public void setLength(int aLength) {
        mLength = aLength;
    }

    public void setDuration(Duration aDuration) {
        mDuration = aDuration;
    }

    public int getLength() {
        return mLength;
    }

    public Duration getDuration() {
        return mDuration;
    }

    public boolean isTransfer() {
        return mIsTransfer;
    }

    public void setTransfer(boolean isTransfer) {
        mIsTransfer = isTransfer;
    }

    public void setOevNaviInfo(OevNaviInfo info) {
        this.mOevNaviInfo = info;
    }

    /**
     * Null both when no info is set and when it is not valid, so callers need no separate validity
     * check.
     */
    public String getOevNaviLink() {
        if (mOevNaviInfo != null && mOevNaviInfo.isValid()) {
            return mOevNaviInfo.getLink();
        } else {
            return null;
        }
    }

    @Override
    public boolean isOevNaviJourney() {
        return (getOevNaviLink() != null);
    }

    @Override
    public boolean isFailure() {
        return false;
    }

    @Override
    public boolean isPartialFailure() {
        return false;
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public boolean isAdditional() {
        return false;
    }

    @Override
    public boolean isReplacement() {
        return false;
    }

    @Override
    public boolean isRedirection() {
        return false;
    }

    @Override
    public boolean hasPassageStops() {
        return false;
    }

    @Override
    public boolean hasNewStops() {
        return false;
    }
}
