/*
 * Shows an osmdroid map for the given verbund that centres itself on a computed focus and redraws
 * stations as the zoom changes. getMapView builds the map once, starts a FocusFetcher for the
 * centre and zoom, and adds the user location overlay. resume and pause switch location tracking
 * and a 100 ms zoom poll on and off; mIsResumed makes repeated calls to either do nothing. The
 * poll runs updateStations, which starts a StationFetcher when the zoom has moved by more than one
 * level. The result fills a single station overlay that is created on first use and refilled
 * afterwards.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.station.StationZoneFinder;
import ch.sbb.mobile.android.lib.util.maps.StationsOverlay;

import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class ZoneMapView {

	private static final int INITIAL_ZOOM = 16;

	private static final int UPDATE_INTERVAL = 100;

	AbstractTabFragmentActivity mActivity;

	MapView mMapView;
	IMapController mController;

	private boolean mIsResumed = false;
	Handler handler = new Handler();
	StationZoneFinder mFinder;
	MyLocationListener mLocationListener;

	Runnable zoomChecker;
	/**
	 * -1 stands for no stations loaded yet: the first poll at a zoom of 1 or more differs by more
	 * than 1 and starts a fetch.
	 */
	private int lastZoomLevel = -1;
	private StationFetcher Fetcher;

	private MyLocationNewOverlay mMyLocationOverlay;

	GeoPoint mMapCenter;

	StationsOverlay _currentStationOverlay;

	public ZoneMapView(AbstractTabFragmentActivity activity) {
		mActivity = activity;
	}

	public View getMapView(String verbund, Context context) {
		if (mMapView == null) {
			mMapView = new MapView(context, 256);
			mController = mMapView.getController();
			mMapView.setClickable(true);
			mMapView.setBuiltInZoomControls(true);
			mMapView.setMultiTouchControls(true);
			mFinder = new StationZoneFinder(verbund);
			FocusFetcher focusFetcher = new FocusFetcher(context);
			focusFetcher.execute();

			// overlay showing the user's location
			mMyLocationOverlay = new MyLocationNewOverlay(mActivity, mMapView);
			mMapView.getOverlays().add(mMyLocationOverlay);

		}
		return mMapView;
	}

	/**
	 * Centres on the overlay's current location when focus is true, otherwise on the centre found
	 * by FocusFetcher. Nothing happens before getMapView has created the controller.
	 */
	public void focusOnUser(boolean focus) {
	  if (mController != null) {
  		if (focus) {
  			if (mMyLocationOverlay != null) {
  				mController.setCenter(mMyLocationOverlay.getMyLocation());
  			}
  
  		} else {
  			if (mMapCenter != null) {
  				mController.setCenter(mMapCenter);
  			}
  		}
	  }
	}

	public void resume(Activity activity) {
		if (!mIsResumed) {
			if (mMyLocationOverlay != null) {
				mMyLocationOverlay.enableMyLocation();
			}
			if (mLocationListener != null) {
				LocationManager locManager = (LocationManager) activity
						.getSystemService(Context.LOCATION_SERVICE);
				// Network updates come every 2 s or 15 m, GPS updates every 2 s or 3 m, and both
				// go to the same listener.
				locManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 2000L, 15f,
						mLocationListener);
				locManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 2000L, 3f,
						mLocationListener);
			}

			// A new ZoomChecker is made on each resume; pause removes it from the handler again.
			zoomChecker = new ZoomChecker(activity);
			handler.postDelayed(zoomChecker, UPDATE_INTERVAL);
			mIsResumed = true;
		}

	}

	public void pause(Activity activity) {
		if (mIsResumed) {
			if (mMyLocationOverlay != null) {
				mMyLocationOverlay.disableMyLocation();
			}
			if (zoomChecker != null) {
				handler.removeCallbacks(zoomChecker);
			}
			if (Fetcher != null) {
				// If the running fetch was cancelled, its stations never arrive, so the zoom level
				// is reset to force a fresh fetch on the next poll.
				if (Fetcher.cancel(true)) {
					lastZoomLevel = -1;
				}
			}

			if (mLocationListener != null) {
				LocationManager locManager = (LocationManager) activity
						.getSystemService(Context.LOCATION_SERVICE);
				locManager.removeUpdates(mLocationListener);
			}
			mIsResumed = false;
		}
	}

	void updateStations(Context context) {
		int currentZoomLevel = mMapView.getZoomLevel();

		// lastZoomLevel changes only when a fetch starts. Example: from 14, moving to 15 starts
		// nothing; reaching 16 (a difference of 2) cancels any running fetch and loads for 16.
		if (Math.abs(lastZoomLevel - currentZoomLevel) > 1) {
			lastZoomLevel = currentZoomLevel;
			if (Fetcher != null) {
				Fetcher.cancel(true);
			}
			Fetcher = new StationFetcher(currentZoomLevel, context);
			Fetcher.execute();
		}
	}

	private class ZoomChecker implements Runnable {

		final Context mContext;

		public ZoomChecker(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			updateStations(mContext);
			// Removing before posting keeps at most one pending copy of the checker in the handler
			// queue.
			handler.removeCallbacks(zoomChecker);
			handler.postDelayed(zoomChecker, UPDATE_INTERVAL);
		}
	}

	class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// The first fix jumps to zoom 16 and then unregisters the listener, so this centring
			// happens once.
			mController.setZoom(INITIAL_ZOOM);
			// GeoPoint takes integer microdegrees here; a latitude of 46.5 becomes 46500000.
			mController.setCenter(new GeoPoint((int) (location.getLatitude() * 1e6),
                    (int) (location.getLongitude() * 1e6)));
			LocationManager locManager = (LocationManager) mActivity
					.getSystemService(Context.LOCATION_SERVICE);
			if (mLocationListener != null) {
				locManager.removeUpdates(mLocationListener);
			}
			mLocationListener = null;
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}

	public class FocusFetcher extends
			AsyncTask<Void, Void, StationZoneFinder.FocusFetcherResult> {

		final Context mContext;

		public FocusFetcher(Context context) {
			mContext = context;
		}

		@Override
		protected StationZoneFinder.FocusFetcherResult doInBackground(Void... params) {
			return mFinder.findMapFocus(mContext);
		}

		@Override
		protected void onPostExecute(StationZoneFinder.FocusFetcherResult result) {
			// A cancelled task's result is dropped without touching the map.
			if (!this.isCancelled()) {
				mMapCenter = new GeoPoint(result.latitude, result.longitude);
				mController.setZoom(result.zoom);

				mController.animateTo(mMapCenter);
			}
		}
	}

	private class StationFetcher extends
			AsyncTask<Void, Void, List<StationZoneFinder.StationInfo>> {
		private final int mZoomLevel;
		private final Context mContext;

		public StationFetcher(int zoomLevel, Context context) {
			this.mZoomLevel = zoomLevel;
			this.mContext = context;
		}

		@Override
		protected List<StationZoneFinder.StationInfo> doInBackground(Void... params) {
			// No finder exists before getMapView has run, and the null result is then only logged
			// in onPostExecute.
			if (mFinder == null) {
				return null;
			}
			return mFinder.findStations(mZoomLevel, mContext);
		}

		@Override
		protected void onPostExecute(List<StationZoneFinder.StationInfo> stations) {
			if (!this.isCancelled()) {
				if (stations == null) {
					Log.e("StationsOverlay",
							"Cannot add null stations to map");
					return;
				} else {

					// One overlay serves all fetches: created and added on the first result,
					// emptied and refilled on later ones.
					if (_currentStationOverlay == null) {
						_currentStationOverlay = StationsOverlay
								.createMultiZoneStationOverlay(mMapView,
										stations, null, mActivity);
						mMapView.getOverlays()
								.add(_currentStationOverlay);
					} else {
						_currentStationOverlay.removeAllStations();
						_currentStationOverlay.addStationsZoneInfo(stations,
								mActivity);
					}
					// Requests a redraw so the new station markers appear.
					mMapView.postInvalidate();

				}
			}
		}
	}
}
