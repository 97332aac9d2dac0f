// Stand-in for Google Maps Android API v2's CameraPosition: where the camera points and how far it
// is zoomed in (the stand-in map draws neither tilt nor bearing).
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
