// Stand-in for the osmdroid bonuspack's ExtendedOverlayItem: an osmdroid OverlayItem with a title
// and a description shown in the item's bubble.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class ExtendedOverlayItem extends OverlayItem {

    private final String mDescription;

    public ExtendedOverlayItem(String title, String description, GeoPoint point, Context context) {
        super(title, description, point);
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
