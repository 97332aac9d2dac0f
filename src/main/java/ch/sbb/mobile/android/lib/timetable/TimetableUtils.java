/*
 * Builds click listeners that open a stations map centred on a given location. A click does
 * nothing when ResourceUtil reports no OpenGL ES 2 support, and shows the Play Services error when
 * one is reported. Otherwise it starts the map fragment chosen by MapsChooser, passing the
 * location, name and input type as arguments, and then clears the pressed state of the given
 * layout.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.android.lib.util.maps.MapsChooser;

public class TimetableUtils {
    public static View.OnClickListener getMapClickListener(final Location location, final String name, final TimetableFragment.StationInputType type, final View layout, final AbstractTabFragmentActivity activity) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ResourceUtil.isGlESV2Supported(activity)) {
                    if (ResourceUtil.isPlayServiceError(activity)) {
                        ResourceUtil.showPlayServicesError(activity);
                    } else {
                        Fragment stationsMapFragment = MapsChooser.getStationsMapFragment(activity);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("bundle_center", location);
                        // The name is stored as a Serializable, so it must be read back with
                        // getSerializable under this key.
                        bundle.putSerializable("bundle_center_focus", name);
                        bundle.putBoolean("bundle_show_position", true);
                        bundle.putBoolean("bundle_load_nearby", false);
                        // The input type travels as its ordinal, so reordering the enum constants
                        // changes which type the map fragment reads back.
                        bundle.putInt("bundle_callback_TYPE", type.ordinal());
                        stationsMapFragment.setArguments(bundle);
                        activity.startFragment(stationsMapFragment);
                        // Resets the pressed look of the layout once the map fragment has been
                        // started.
                        layout.setPressed(false);

                    }
                }
            }
        };
        return clickListener;
    }
}
