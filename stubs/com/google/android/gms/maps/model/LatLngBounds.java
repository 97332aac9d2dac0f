// Stand-in for Google Maps Android API v2's LatLngBounds: a rectangle given by its south-west and
// north-east corners; it may span the 180th meridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        boolean latitudeInside = southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
        boolean longitudeInside;
        if (southwest.longitude <= northeast.longitude) {
            longitudeInside = southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
        } else {
            longitudeInside = southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
        }
        return latitudeInside && longitudeInside;
    }
}
