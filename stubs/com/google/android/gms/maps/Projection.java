// Stand-in for Google Maps Android API v2's Projection: converts between geographic and screen
// positions for one camera position and map size, using the Web Mercator projection with 256 dp
// tiles, as Google Maps does.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Unlike the Google Maps Projection, fromScreenLocation is private here, and getVisibleRegion
 * fills only latLngBounds, not the near and far corner points.
 */
public final class Projection {

    private static final double MAX_LATITUDE = 85.05112878;

    private final double mWorldSize;
    private final double mCenterX;
    private final double mCenterY;
    private final int mWidth;
    private final int mHeight;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        mWorldSize = 256.0 * density * Math.pow(2.0, zoom);
        mCenterX = worldX(target.longitude);
        mCenterY = worldY(target.latitude);
        mWidth = width;
        mHeight = height;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, mHeight));
        LatLng northeast = fromScreenLocation(new Point(mWidth, 0));
        // A map wider than the world shows every longitude.
        if (mWidth >= mWorldSize) {
            southwest = new LatLng(southwest.latitude, -180.0);
            northeast = new LatLng(northeast.latitude, 179.999999);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) - mCenterX + mWidth / 2.0),
                (int) Math.round(worldY(location.latitude) - mCenterY + mHeight / 2.0));
    }

    private LatLng fromScreenLocation(Point point) {
        double x = mCenterX + point.x - mWidth / 2.0;
        double y = mCenterY + point.y - mHeight / 2.0;
        double longitude = x / mWorldSize * 360.0 - 180.0;
        double n = Math.PI * (1.0 - 2.0 * y / mWorldSize);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)), longitude);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * mWorldSize;
    }

    private double worldY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * mWorldSize;
    }
}
