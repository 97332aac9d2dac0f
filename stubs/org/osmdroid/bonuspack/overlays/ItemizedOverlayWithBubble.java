// Stand-in for the osmdroid bonuspack's ItemizedOverlayWithBubble: an osmdroid ItemizedIconOverlay
// that opens an InfoWindow ("bubble") on the tapped item.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

public class ItemizedOverlayWithBubble<Item extends ExtendedOverlayItem> extends ItemizedIconOverlay<Item> {

    /**
     * The bubble; subclasses may set their own.
     */
    protected InfoWindow mBubble;

    public ItemizedOverlayWithBubble(Context context, List<Item> list, MapView mapView) {
        super(context, list, new OnItemGestureListener<Item>() {
            @Override
            public boolean onItemSingleTapUp(int index, Item item) {
                return false;
            }

            @Override
            public boolean onItemLongPress(int index, Item item) {
                return false;
            }
        });
    }

    /**
     * Opens the bubble on the item at index, optionally moving the map to it.
     */
    public void showBubbleOnItem(int index, MapView mapView, boolean panIntoView) {
        Item item = mItemList.get(index);
        if (mBubble != null) {
            Drawable marker = item.getMarker(0);
            if (marker == null) {
                marker = mDefaultMarker;
            }
            int offsetY = marker != null ? -marker.getIntrinsicHeight() / 2 : 0;
            mBubble.open(item, 0, offsetY);
        }
        if (panIntoView) {
            mapView.getController().animateTo(item.getPoint());
        }
        setFocus(item);
        mapView.invalidate();
    }

    @Override
    protected boolean onSingleTapUpHelper(int index, Item item, MapView mapView) {
        showBubbleOnItem(index, mapView, true);
        return true;
    }
}
