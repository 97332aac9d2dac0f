// Stand-in for Google Play Services' (fused) LocationClient: connects on the main looper when
// GooglePlayServicesUtil answers SUCCESS (else reports the failure), and serves location requests
// from the platform LocationManager's GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

    private final Context mContext;
    private final ConnectionCallbacks mConnectionCallbacks;
    private final OnConnectionFailedListener mConnectionFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, Forwarder> mForwarders = new HashMap<LocationListener, Forwarder>();

    private boolean mConnecting;
    private boolean mConnected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mConnectionCallbacks = connectionCallbacks;
        mConnectionFailedListener = connectionFailedListener;
    }

    /**
     * Connects asynchronously: the callback arrives on the main looper.
     */
    @Override
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    // disconnected before the connection was made
                    return;
                }
                mConnecting = false;
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
                if (status == ConnectionResult.SUCCESS) {
                    mConnected = true;
                    if (mConnectionCallbacks != null) {
                        mConnectionCallbacks.onConnected(null);
                    }
                } else if (mConnectionFailedListener != null) {
                    mConnectionFailedListener.onConnectionFailed(new ConnectionResult(status));
                }
            }
        });
    }

    @Override
    public void disconnect() {
        for (Forwarder forwarder : mForwarders.values()) {
            forwarder.stop();
        }
        mForwarders.clear();
        mConnecting = false;
        mConnected = false;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        if (!mConnected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        removeLocationUpdates(listener);
        Forwarder forwarder = new Forwarder(request, listener);
        mForwarders.put(listener, forwarder);
        forwarder.start();
    }

    public void removeLocationUpdates(LocationListener listener) {
        Forwarder forwarder = mForwarders.remove(listener);
        if (forwarder != null) {
            forwarder.stop();
        }
    }

    /**
     * Hands platform fixes to one listener until the request's number of updates is reached.
     */
    private class Forwarder implements android.location.LocationListener {
        private final LocationRequest mRequest;
        private final LocationListener mListener;
        private final LocationManager mLocationManager;
        private int mDelivered;

        Forwarder(LocationRequest request, LocationListener listener) {
            mRequest = request;
            mListener = listener;
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }

        void start() {
            if (mLocationManager == null) {
                return;
            }
            // Fixes come only from the platform GPS and network providers, with the request's
            // interval as their minimum time and no minimum distance. The Play services
            // LocationClient serves requests from its fused location provider instead.
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                // Both providers feed the request; only enabled ones deliver fixes.
                if (mLocationManager.getAllProviders().contains(provider)) {
                    mLocationManager.requestLocationUpdates(provider, mRequest.getInterval(), 0f, this,
                            Looper.getMainLooper());
                }
            }
        }

        void stop() {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(this);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (mForwarders.get(mListener) != this) {
                return;
            }
            mDelivered++;
            if (mDelivered >= mRequest.getNumUpdates()) {
                removeLocationUpdates(mListener);
            }
            mListener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
