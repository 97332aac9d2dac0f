// Stand-in for the osmdroid bonuspack's InfoWindow: a view (the "bubble") shown on the MapView
// at an item's position until it is closed.
package org.osmdroid.bonuspack.overlays;

import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.views.MapView;

public abstract class InfoWindow {

    protected final View mView;
    protected final MapView mMapView;
    protected boolean mIsVisible = false;

    public InfoWindow(View view, MapView mapView) {
        mView = view;
        mMapView = mapView;
    }

    /**
     * Fills the view for the item; called before it is shown.
     */
    public abstract void onOpen(ExtendedOverlayItem item);

    /**
     * Shows the bubble above the item's position, shifted by the offsets (pixels).
     */
    public void open(ExtendedOverlayItem item, int offsetX, int offsetY) {
        close();
        onOpen(item);
        MapView.LayoutParams lp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY);
        mMapView.addView(mView, lp);
        mIsVisible = true;
    }

    public void close() {
        if (mIsVisible) {
            mIsVisible = false;
            if (mView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }
    }
}
