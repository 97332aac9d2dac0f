package ch.sbb.mobile.android.lib.util.maps;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.views.MapView;

/**
 * Bubble of a station marker on the OSM map: shows the marker's title and description; a tap on
 * the bubble is passed to the given listener.
 */
public class OsmInfoWindow extends InfoWindow {

    private final TextView mTitle;
    private final TextView mDescription;

    public OsmInfoWindow(MapView mapView, final View.OnClickListener listener) {
        // Inflated with the map as parent but not attached, so the layout params come from the map
        // view without adding the bubble to it.
        super(LayoutInflater.from(mapView.getContext()).inflate(R.layout.osm_info_window, mapView, false), mapView);
        mTitle = (TextView) mView.findViewById(R.id.bubble_title);
        mDescription = (TextView) mView.findViewById(R.id.bubble_description);
        // The whole bubble is the click target.
        mView.setOnClickListener(listener);
    }

    @Override
    public void onOpen(ExtendedOverlayItem item) {
        mTitle.setText(item.getTitle());
        String description = item.getDescription();
        // An empty description hides its row. VISIBLE is set again below because an earlier marker
        // may have hidden it.
        if (description == null || description.length() == 0) {
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setText(description);
            mDescription.setVisibility(View.VISIBLE);
        }
    }
}
