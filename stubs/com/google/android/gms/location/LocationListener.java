// Stand-in for Google Play Services' location LocationListener: receives the fixes a
// LocationClient delivers.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
