// Stand-in for Google Maps Android API v2's GoogleMapOptions: UI options of a map. The stand-in
// map has no compass and no zoom controls, so the options change nothing.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }
}
