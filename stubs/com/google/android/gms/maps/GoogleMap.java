// Stand-in for Google Maps Android API v2's GoogleMap: keeps the camera, the markers and the
// listeners, draws the markers (and the open info window) as views on a plain map surface, and
// reports camera changes, marker taps and info window taps to the listeners on the main looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /**
         * @return true if the listener consumed the tap; otherwise the map centres on the marker
         *         and opens its info window
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final MapSurfaceView mSurface;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final Marker.Host mMarkerHost = new Marker.Host() {
        @Override
        public void onMarkerRemoved(Marker marker) {
            mMarkers.remove(marker);
            mSurface.removeMarker(marker);
        }

        @Override
        public void onInfoWindowChanged(Marker marker) {
            if (marker.isInfoWindowShown()) {
                // only one info window is open at a time
                for (Marker other : new ArrayList<Marker>(mMarkers)) {
                    if (other != marker) {
                        other.hideInfoWindow();
                    }
                }
            }
            mSurface.updateInfoWindow(marker);
        }
    };

    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = MIN_ZOOM;
    private boolean mCameraChangePending;

    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    GoogleMap(Context context) {
        mSurface = new MapSurfaceView(context, this);
    }

    View getView() {
        return mSurface;
    }

    private CameraPosition getCameraPosition() {
        return new CameraPosition(mTarget, mZoom);
    }

    /**
     * Moves the camera at once; listeners hear of it when the move has "finished", i.e. on the
     * next turn of the main looper.
     */
    public void animateCamera(CameraUpdate update) {
        if (update.mTarget != null) {
            mTarget = update.mTarget;
        }
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mZoom));
        mSurface.requestLayout();
        mSurface.invalidate();
        notifyCameraChange();
    }

    public Projection getProjection() {
        return new Projection(mTarget, mZoom, mSurface.getMapWidth(), mSurface.getMapHeight(),
                mSurface.getResources().getDisplayMetrics().density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkerHost);
        mMarkers.add(marker);
        mSurface.addMarker(marker);
        return marker;
    }

    /**
     * The stand-in map draws no own-location dot, so this changes nothing.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    /**
     * Reports the camera once for any number of moves made in one turn of the main looper.
     */
    void notifyCameraChange() {
        if (mCameraChangePending) {
            return;
        }
        mCameraChangePending = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCameraChangePending = false;
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(getCameraPosition());
                }
            }
        });
    }

    void onMarkerTapped(Marker marker) {
        boolean consumed = mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            marker.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mZoom));
        }
    }

    void onInfoWindowTapped(Marker marker) {
        if (mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    static ImageView createMarkerView(Context context, Marker marker) {
        ImageView view = new ImageView(context);
        if (marker.getIcon() != null) {
            view.setImageResource(marker.getIcon().getResourceId());
        } else {
            // Without an icon a red circle stands in; the real map draws its own default marker
            // image.
            int size = Math.round(16 * context.getResources().getDisplayMetrics().density);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.RED);
            dot.setStroke(Math.max(1, size / 8), Color.WHITE);
            dot.setSize(size, size);
            view.setImageDrawable(dot);
        }
        view.setContentDescription(marker.getTitle());
        view.setClickable(true);
        return view;
    }

    static TextView createInfoWindowView(Context context, Marker marker) {
        TextView view = new TextView(context);
        String text = marker.getTitle();
        if (marker.getSnippet() != null) {
            text = text + "\n" + marker.getSnippet();
        }
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setBackgroundColor(Color.WHITE);
        int padding = Math.round(6 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setClickable(true);
        return view;
    }
}
