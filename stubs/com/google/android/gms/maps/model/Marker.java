// Stand-in for Google Maps Android API v2's Marker: a marker placed on a GoogleMap; it keeps its
// options and whether its info window is open, and hands remove/show requests to the map.
package com.google.android.gms.maps.model;

public final class Marker {

    /**
     * The map side of a marker (stand-in only): GoogleMap draws and removes the marker views.
     */
    public interface Host {
        void onMarkerRemoved(Marker marker);

        void onInfoWindowChanged(Marker marker);
    }

    private final Host mHost;
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final BitmapDescriptor mIcon;
    private boolean mInfoWindowShown;
    private boolean mRemoved;

    public Marker(MarkerOptions options, Host host) {
        mHost = host;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void remove() {
        if (!mRemoved) {
            mRemoved = true;
            mInfoWindowShown = false;
            mHost.onMarkerRemoved(this);
        }
    }

    /**
     * Opens the info window; the map closes the one of any other marker. A marker without a
     * title has no info window.
     */
    public void showInfoWindow() {
        if (!mRemoved && mTitle != null) {
            mInfoWindowShown = true;
            mHost.onInfoWindowChanged(this);
        }
    }

    public void hideInfoWindow() {
        if (mInfoWindowShown) {
            mInfoWindowShown = false;
            mHost.onInfoWindowChanged(this);
        }
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
