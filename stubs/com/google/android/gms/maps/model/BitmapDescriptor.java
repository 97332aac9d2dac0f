// Stand-in for Google Maps Android API v2's BitmapDescriptor: names the drawable a marker shows.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /**
     * Drawable resource of the marker image (stand-in only; the map view loads it).
     */
    public int getResourceId() {
        return mResourceId;
    }
}
