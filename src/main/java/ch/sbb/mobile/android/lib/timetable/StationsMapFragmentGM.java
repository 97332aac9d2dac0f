/*
 * Provides the same station picker on Google Maps, sharing the bundle keys and zoom constant of
 * StationsMapFragment. The camera either moves to a given location with one titled marker, or to
 * the first fix of a one-shot location listener. With nearby loading on, each camera change
 * cancels the running fetch and starts a StationFetcherTask for the visible bounds. Its result
 * becomes a fresh MarkerList that replaces the previous markers. A marker click records its title
 * as the focus; an info-window click passes a station with that title to the callback and pops the
 * back stack to "root_fragment".
 */
package ch.sbb.mobile.android.lib.timetable;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.StationConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.station.StationLocationFinder;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class StationsMapFragmentGM extends SupportMapFragment
{
	/**
	 * Maximum passed to findStations for each visible region.
	 */
	private static final int MAX_STATIONS = 50;

	private boolean mLoadNearbyStations;
	private Location mMapCenter;
	private boolean mShowMyPosition = true;

	final StationLocationFinder mStationLocationFinder = new StationLocationFinder();
	String mFocusStationName;
	StationInputInterface mCallback;
	TimetableFragment.StationInputType mCallbackType;

	OneTimeLocationListener mOneTimeLocationListener;
	StationFetcherTask mStationFetcher;
	/**
	 * Markers from the latest fetch, replaced as a whole on each result.
	 */
	MarkerList mMarkerOverlay;
	Marker mFocusMarker;

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		bundle.putParcelable(StationsMapFragment.BUNDLE_CENTER, mMapCenter);
		bundle.putString(StationsMapFragment.BUNDLE_CENTER_FOCUS, mFocusStationName);
		bundle.putBoolean(StationsMapFragment.BUNDLE_SHOW_POSITION, mShowMyPosition);
		// The callback is saved by fragment reference, which requires it to be a Fragment known to
		// this manager; the cast fails otherwise.
		if (mCallback != null)
		{
			getFragmentManager().putFragment(bundle, StationsMapFragment.BUNDLE_CALLBACK, (Fragment) mCallback);
		}
		bundle.putInt(StationsMapFragment.BUNDLE_CALLBACK_TYPE, mCallbackType.ordinal());
		bundle.putBoolean(StationsMapFragment.BUNDLE_LOAD_NEARBY, mLoadNearbyStations);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// Arguments are read before super.onCreate; saved state read in onCreateView replaces
		// these values.
		if (getArguments() != null)
		{
			this.mMapCenter = getArguments().getParcelable(StationsMapFragment.BUNDLE_CENTER);
			this.mFocusStationName = getArguments().getString(StationsMapFragment.BUNDLE_CENTER_FOCUS);
			this.mShowMyPosition = getArguments().getBoolean(StationsMapFragment.BUNDLE_SHOW_POSITION);
			this.mCallback = (StationInputInterface) getFragmentManager().getFragment(getArguments(),
					StationsMapFragment.BUNDLE_CALLBACK);
			this.mCallbackType = TimetableFragment.StationInputType.values()[getArguments().getInt(
					StationsMapFragment.BUNDLE_CALLBACK_TYPE)];
			this.mLoadNearbyStations = getArguments().getBoolean(StationsMapFragment.BUNDLE_LOAD_NEARBY);

		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			this.mMapCenter = savedInstanceState.getParcelable(StationsMapFragment.BUNDLE_CENTER);
			this.mFocusStationName = savedInstanceState.getString(StationsMapFragment.BUNDLE_CENTER_FOCUS);
			this.mShowMyPosition = savedInstanceState.getBoolean(StationsMapFragment.BUNDLE_SHOW_POSITION);
			// Overwritten unconditionally, so a saved state without a callback leaves mCallback
			// null.
			this.mCallback = (StationInputInterface) getFragmentManager().getFragment(savedInstanceState,
					StationsMapFragment.BUNDLE_CALLBACK);
			this.mCallbackType = TimetableFragment.StationInputType.values()[savedInstanceState
					.getInt(StationsMapFragment.BUNDLE_CALLBACK_TYPE)];
			this.mLoadNearbyStations = savedInstanceState.getBoolean(StationsMapFragment.BUNDLE_LOAD_NEARBY);

		}

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Full-size transparent layer added on top of the map view.
		FrameLayout frameLayout = new FrameLayout(getActivity());
		// Transparent layer on top of the map
		frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		((ViewGroup) view).addView(frameLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		GoogleMapOptions options = new GoogleMapOptions();
		options.compassEnabled(true);
		options.zoomControlsEnabled(true);

		if (this.mMapCenter != null)
		{
			// Moves the camera to the given centre at INITIAL_ZOOM.
			CameraUpdate centerUpdate = CameraUpdateFactory.newLatLngZoom(
					new LatLng(this.mMapCenter.getLatitude(), this.mMapCenter.getLongitude()), StationsMapFragment.INITIAL_ZOOM);
			getMap().animateCamera(centerUpdate);

			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions = markerOptions.position(new LatLng(this.mMapCenter.getLatitude(), this.mMapCenter.getLongitude()))
					.title(this.mFocusStationName);
			// The marker carries the focus name as its title, and its info window opens at once.
			getMap().addMarker(markerOptions).showInfoWindow();
		}
		else
		{
			mOneTimeLocationListener = new OneTimeLocationListener();
		}

		getMap().setMyLocationEnabled(this.mShowMyPosition);
		getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker)
			{
				if (mCallback != null)
				{
					// Only the marker title is handed on; this connection point gets no location.
					final StationConnectionPoint scp = new StationConnectionPoint(marker.getTitle());
					mCallback.setConnectionPoint(scp, mCallbackType, getActivity());
					getActivity().getSupportFragmentManager().popBackStack("root_fragment", 0);
				}
			}
		});

		if (mLoadNearbyStations)
		{
			// Camera changes include user pans, zooms and the end of camera animations, and each
			// one starts a new fetch.
			getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition camPos)
				{
					if (getMap() != null)
					{

						LatLngBounds bnd = getMap().getProjection().getVisibleRegion().latLngBounds;

						if (mStationFetcher != null)
						{
							// A cancelled AsyncTask does not run onPostExecute, so only the newest
							// fetch replaces the markers.
							mStationFetcher.cancel(true);
						}

						// The focus name is read now, so a marker clicked before this camera
						// change is focused in the next result.
						mStationFetcher = new StationFetcherTask(bnd, mFocusStationName, getMap(), getActivity());
						mStationFetcher.execute(new Void[] {});
					}
				}
			});
		}

		getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
		{

			@Override
			public boolean onMarkerClick(Marker marker)
			{
				mFocusStationName = marker.getTitle();
				// Returning false keeps the map's default click behaviour of centring on the
				// marker and opening its info window.
				return false;
			}
		});

		setHasOptionsMenu(false);
		return view;
	}

	@Override
	public void onStart()
	{
		// Registers the "stationmap" view before the fragment starts.
		Netmetrix.registerView("stationmap", getActivity());
		super.onStart();
	}

	@Override
	public void onResume()
	{
		// Registers only until the first fix arrives, after which the field is null.
		if (mOneTimeLocationListener != null)
		{
			LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 15, mOneTimeLocationListener);
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 3, mOneTimeLocationListener);
		}

		super.onResume();
	}

	@Override
	public void onPause()
	{
		if (mOneTimeLocationListener != null)
		{
			LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			locManager.removeUpdates(mOneTimeLocationListener);
		}
		super.onPause();
	}

	class OneTimeLocationListener implements LocationListener
	{

		public void onLocationChanged(Location location)
		{
			CameraUpdate centerUpdate = CameraUpdateFactory.newLatLngZoom(
					new LatLng(location.getLatitude(), location.getLongitude()), StationsMapFragment.INITIAL_ZOOM);
			// After centring, the listener removes itself; the field is cleared only while an
			// activity is attached.
			getMap().animateCamera(centerUpdate);

			if (getActivity() != null)
			{
				LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				if (locManager != null)
				{
					locManager.removeUpdates(this);
				}
				mOneTimeLocationListener = null;
			}
		}

		public void onProviderDisabled(String provider)
		{
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}

	private class StationFetcherTask extends AsyncTask<Void, Void, StationLocationFinder.FindResultMaxMin>
	{
		private final LatLngBounds mLatLngBnds;
		private final String mFocusStation;
		private final GoogleMap mMap;
		private final Context mContext;

		public StationFetcherTask(final LatLngBounds latLngBnds, final String focusStation, GoogleMap map, Context context)
		{
			mLatLngBnds = latLngBnds;
			mFocusStation = focusStation;
			mMap = map;
			mContext = context;
		}

		@Override
		protected StationLocationFinder.FindResultMaxMin doInBackground(Void... params)
		{
			// Southwest holds the minimum and northeast the maximum of longitude and latitude.
			return mStationLocationFinder.findStations(mLatLngBnds.southwest.longitude, mLatLngBnds.northeast.longitude,
					mLatLngBnds.southwest.latitude, mLatLngBnds.northeast.latitude, MAX_STATIONS, mContext);
		}

		@Override
		protected void onPostExecute(StationLocationFinder.FindResultMaxMin result)
		{
			if (getActivity() != null)
			{
				// New markers are added before the old ones are removed, so the map is not left
				// empty between results.
				MarkerList newMarkers = new MarkerList();
				newMarkers.addAll(result.list, mMap, mFocusStation);

				// remove old markers, if they exist
				if (mMarkerOverlay != null)
				{
					mMarkerOverlay.removeAll();
				}

				mMarkerOverlay = newMarkers;
			}
		}
	}

	class MarkerList
	{
		final List<Marker> mList = new ArrayList<Marker>();

		public void removeAll()
		{
			for (Marker marker : mList)
			{
				marker.remove();
			}
			mList.clear();
		}

		/**
		 * Adds one marker per point, titled with its name, and returns the title of the marker
		 * matching focusStation, or null when none matches.
		 */
		public String addAll(List<ConnectionPoint> cps, GoogleMap map, final String focusStation)
		{
			String focusMarker = null;

			for (ConnectionPoint cp : cps)
			{
				MarkerOptions markerOptions = new MarkerOptions();
				// Each connection point must carry a location, since its value is read without a
				// check.
				LatLng latLng = new LatLng(cp.getLocation().get().getLatitude(), cp.getLocation().get().getLongitude());

				markerOptions.title(cp.getName())
						.position(latLng);
				Marker marker = map.addMarker(markerOptions);
				mList.add(marker);

				// A null focusStation opens no info window; with a match, that marker's info
				// window opens.
				if (focusStation != null && focusStation.equals(cp.getName()))
				{
					marker.showInfoWindow();
					focusMarker = marker.getTitle();

				}
			}
			return focusMarker;
		}

	}

}
