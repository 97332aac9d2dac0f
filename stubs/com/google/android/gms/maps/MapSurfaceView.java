// Part of the Google Maps Android API v2 stand-in: the plain view a GoogleMap draws on. It has no
// tiles; it places one view per marker (and the open info window above its marker) at the
// marker's projected position.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

/**
 * Markers and the open info window are ordinary clickable child views, placed again on every
 * layout pass. The info window here is a live TextView, while Google Maps renders an info window
 * as a static image.
 */
final class MapSurfaceView extends FrameLayout {

    private final GoogleMap mMap;
    private final Map<Marker, View> mMarkerViews = new HashMap<Marker, View>();
    private final Map<Marker, TextView> mInfoWindows = new HashMap<Marker, TextView>();
    private boolean mLaidOut;

    MapSurfaceView(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }

    /**
     * Width used for the projection; before the first layout the screen width.
     */
    int getMapWidth() {
        if (getWidth() > 0) {
            return getWidth();
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    int getMapHeight() {
        if (getHeight() > 0) {
            return getHeight();
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    void addMarker(final Marker marker) {
        View view = GoogleMap.createMarkerView(getContext(), marker);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.onMarkerTapped(marker);
            }
        });
        mMarkerViews.put(marker, view);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void removeMarker(Marker marker) {
        View view = mMarkerViews.remove(marker);
        if (view != null) {
            removeView(view);
        }
        TextView infoWindow = mInfoWindows.remove(marker);
        if (infoWindow != null) {
            removeView(infoWindow);
        }
    }

    void updateInfoWindow(final Marker marker) {
        TextView infoWindow = mInfoWindows.remove(marker);
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        if (marker.isInfoWindowShown() && mMarkerViews.containsKey(marker)) {
            infoWindow = GoogleMap.createInfoWindowView(getContext(), marker);
            infoWindow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMap.onInfoWindowTapped(marker);
                }
            });
            mInfoWindows.put(marker, infoWindow);
            addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Projection projection = mMap.getProjection();
        for (Map.Entry<Marker, View> entry : mMarkerViews.entrySet()) {
            Point point = projection.toScreenLocation(entry.getKey().getPosition());
            View markerView = entry.getValue();
            int width = markerView.getMeasuredWidth();
            int height = markerView.getMeasuredHeight();
            // The marker's bottom centre sits on its position.
            markerView.layout(point.x - width / 2, point.y - height, point.x - width / 2 + width, point.y);

            TextView infoWindow = mInfoWindows.get(entry.getKey());
            if (infoWindow != null) {
                int infoWidth = infoWindow.getMeasuredWidth();
                int infoHeight = infoWindow.getMeasuredHeight();
                int infoBottom = point.y - height;
                infoWindow.layout(point.x - infoWidth / 2, infoBottom - infoHeight, point.x - infoWidth / 2 + infoWidth,
                        infoBottom);
            }
        }
        // The map reports its first camera position once it has a size, as Google Maps does
        // when the map is loaded.
        if (!mLaidOut && right > left && bottom > top) {
            mLaidOut = true;
            mMap.notifyCameraChange();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldw > 0 && oldh > 0) {
            mMap.notifyCameraChange();
        }
    }
}
