// Stand-in for Google Maps Android API v2's GoogleMapOptions: UI options of a map.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    private Boolean mCompassEnabled;
    private Boolean mZoomControlsEnabled;

    public GoogleMapOptions compassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
        return this;
    }

    public Boolean getCompassEnabled() {
        return mCompassEnabled;
    }

    public Boolean getZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }
}
