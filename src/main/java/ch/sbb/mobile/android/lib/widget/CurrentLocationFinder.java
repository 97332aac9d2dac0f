/*
 * Obtains one device location through the Play Services location client and passes it, with a
 * widget id, to WidgetService.onLocationFound. findCurrentLocation only connects; onConnected then
 * requests updates and arms a timeout through WidgetUtil.cancelTaskAfterTimeOut, with onCancel as
 * the Cancelable hook. Each fix arrives in onLocationChanged, which keeps the most accurate one
 * and then either waits for more or stops the client and reports. Disconnect, connection failure,
 * provider loss and cancel all re-enter onLocationChanged with the best fix so far, which may be
 * null. A flag lets the callback fire at most once, and a null client marks the finder as
 * finished.
 */
package ch.sbb.mobile.android.lib.widget;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class CurrentLocationFinder
        implements LocationListener, android.location.LocationListener,
                   GooglePlayServicesClient.ConnectionCallbacks,
                   GooglePlayServicesClient.OnConnectionFailedListener,
                   Cancelable {

    /**
     * Caps both the update count of a forced request and the number of extra fixes
     * onLocationChanged waits for.
     */
    private static final int MAX_GPS_UPDATES_NUM = 5;
    private static final long TIME_OUT_IN_MILLIS = 20000;
    private static final long FORCED_UPDATES_INTERVAL = 5000;
    /**
     * Automatic requests use 5000 + 4000 = 9000 ms.
     */
    private static final long AUTO_UPDATES_INTERVAL = FORCED_UPDATES_INTERVAL + 4000;
    private static final String TAG = "CurrentLocationFinder";


    private Location mLocation;
    private LocationRequest mLocationRequest;
    private LocationClient mLocationClient;
    /**
     * Counts the fixes that were too coarse and led to waiting for another one.
     */
    private int mGpsUpdatescounter = 0;
    /**
     * True only for forced updates with GPS enabled and wifi not connected; onProviderDisabled
     * clears it.
     */
    private boolean mPreferGpsLocation = false;
    private boolean mForcedUpdate;
    /**
     * Several paths reach the reporting step, for example a cancel after a normal finish, so this
     * keeps the service from being notified twice.
     */
    private boolean mCalledCallbackOnce = false;
    private final WidgetService mWidgetService;
	private int mForcedUpdateWidgetId;

    /**
     * The widget id is handed back with the found location; a non-zero id marks a forced update,
     * which asks for high-accuracy fixes.
     */
    public CurrentLocationFinder(WidgetService widgetService, int forcedUpates) {
        mWidgetService = widgetService;
        mForcedUpdateWidgetId = forcedUpates;
        mForcedUpdate = forcedUpates != 0;
        // Must follow the assignment of mForcedUpdate, because setupLocationRequest branches on
        // it.
        setupLocationRequest();
        // This object serves as both the connection callbacks and the failure listener.
        mLocationClient = new LocationClient(mWidgetService.getContext(), this, this);
    }

    private void setupLocationRequest() {
        mLocationRequest = LocationRequest.create();
        if (mForcedUpdate) {
            mLocationRequest.setInterval(FORCED_UPDATES_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // A forced update asks for high-accuracy fixes every 5 s, with at most five fixes.
            mLocationRequest.setNumUpdates(MAX_GPS_UPDATES_NUM);
        } else {
            // interval of each request
            mLocationRequest.setInterval(AUTO_UPDATES_INTERVAL);
            // balanced power consumption
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // An automatic update needs just one fix.
            mLocationRequest.setNumUpdates(1);
        }
    }

    /**
     * Updates start asynchronously in onConnected. The client is created once in the constructor
     * and set to null when stopped, so each finder serves one run.
     */
    public void findCurrentLocation() {
        mLocationClient.connect();
    }

    private boolean startLocationUpdates() {
        // assume that GPS delivers better location if enabled
        mPreferGpsLocation = checkGpsPrefered();
        mLocationClient.requestLocationUpdates(mLocationRequest, this);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "started location updates");
        }
        // Arms the 20 s timeout only once updates have actually been requested.
        WidgetUtil.cancelTaskAfterTimeOut(this, TIME_OUT_IN_MILLIS);
        return true;
    }

    /**
     * Removes updates and disconnects only while connected. Setting the client to null makes
     * getStatus report FINISHED and turns later calls into no-ops.
     */
    private void stopLocationUpdates() {
        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                mLocationClient.removeLocationUpdates(this);
                mLocationClient.disconnect();
            }
            mLocationClient = null;
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "stopped location updates");
            }
        }
    }

    private boolean checkGpsPrefered() {
        boolean preferGpsLocation = false;
        if (mForcedUpdate) {
            // user forced update, so check if gps is available

            Context context = mWidgetService.getContext();
            ConnectivityManager connMan = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean wifiAvailable = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsAvailable = locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // if wifi is not connected gps is preferable, if enabled
            preferGpsLocation = !wifiAvailable && gpsAvailable;
        }
        return preferGpsLocation;
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "connected to google play services");
        }
        startLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location, for example from a cancel before any fix arrived, goes straight to
        // stopping and reports null.
        boolean stopUpdates = true;
        if (location != null) {
            // receive multiple updates to ensure accuracy on force updates
            if (mLocation == null) {
                mLocation = location;
            } else {
                // A smaller accuracy value means a tighter radius. For example, a stored 250 m fix
                // is replaced by a new 80 m one.
                if (mLocation.getAccuracy() > location.getAccuracy()) {
                    mLocation = location;
                }
            }
            // Updates keep running while GPS is preferred, the best fix is still worse than 100 m,
            // and fewer than five extra fixes have been waited for. The forced request itself
            // allows only five fixes, so if all of them stay coarse the counter reaches five with
            // updates still running, and the run ends only through another path into this method.
            if (mPreferGpsLocation && mLocation.getAccuracy() > 100F &&
                    mGpsUpdatescounter < MAX_GPS_UPDATES_NUM) {
                stopUpdates = false;
                mGpsUpdatescounter++;
            }
        }
        if (stopUpdates) {
            stopLocationUpdates();


            if (Log.isLoggable(TAG, Log.DEBUG) && mLocation != null) {
                Log.d(TAG, "Found Location: " + mLocation.getLatitude() + ", " +
                        mLocation.getLongitude() + ", " + mLocation.getAccuracy());
            }
            // The service sees the location together with the widget id given at construction; 0
            // marks an automatic update.
            if (!mCalledCallbackOnce) {
                mWidgetService.onLocationFound(mLocation, mForcedUpdateWidgetId);
                mCalledCallbackOnce = true;
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // if GPS provider is disabled we cannot expect it to work any longer.
        mPreferGpsLocation = false;
        // With the GPS preference cleared, this call stops the updates and reports the best fix
        // held so far.
        onLocationChanged(mLocation);
    }

    @Override
    public void onProviderEnabled(String provider) {
        // nothing to do here
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // we don't care about satellites etc.
    }

    @Override
    public void onDisconnected() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "disconnected from google play services");
        }
        // Reports the best fix so far, or null, once the connection drops.
        onLocationChanged(mLocation);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, "connection to google play services failed");
        }
        // Without a connection no fix ever arrives, so this reports the current value, normally
        // null.
        onLocationChanged(mLocation);
    }

    @Override
    public void onCancel() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "canceled LocationRequest after " + TIME_OUT_IN_MILLIS);
        }
        // The timeout reports whatever fix has been kept; if the run is already finished, the
        // callback guard prevents a second report.
        onLocationChanged(mLocation);
    }

    @Override
    public AsyncTask.Status getStatus() {
        // A null client means stopLocationUpdates has run.
        return mLocationClient == null ? AsyncTask.Status.FINISHED : AsyncTask.Status.RUNNING;
    }
}
