// Stand-in for Google Maps Android API v2's SupportMapFragment: a support-library Fragment whose
// view (a FrameLayout) holds the map surface of its GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        mMap = new GoogleMap(getActivity());
        root.addView(mMap.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    /**
     * @return the map, or null until the fragment's view has been created
     */
    public GoogleMap getMap() {
        return mMap;
    }
}
