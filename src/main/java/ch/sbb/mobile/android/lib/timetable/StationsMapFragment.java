/*
 * Shows an osmdroid map for picking a station. The map is centred either on a given location with
 * a single marker, or on the first position fix from the network or GPS provider. When nearby
 * loading is on, onResume schedules updateStations, which fetches stations in a box 1.5 times the
 * visible span around the centre. Each result replaces the station overlay and starts a
 * StationUpdater poll, which either fetches again or schedules the next poll. onPause cancels the
 * poll, the fetch and location updates. Tapping a station hands it to the callback with the input
 * type and pops the back stack to "root_fragment".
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

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.StationConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.station.StationLocationFinder;
import ch.sbb.mobile.android.lib.util.BackgroundTask;
import ch.sbb.mobile.android.lib.util.WrappedLocation;
import ch.sbb.mobile.android.lib.util.maps.StationsOverlay;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Fragment that shows a map with stations.
 * 
 * Arguments:
 * mMapCenter: location of center of map
 * mFocusStationName: name of station that is selected
 * mShowMyPosition: show position of phone on map
 * mCallbackType: type of input field
 */

public class StationsMapFragment extends Fragment
{
	
	/**
	 * Keys for both the creation arguments and the saved state; StationsMapFragmentGM reads and
	 * writes the same keys.
	 */
	public static final String BUNDLE_CENTER = "bundle_center";
	public static final String BUNDLE_CENTER_FOCUS = "bundle_center_focus";
	public static final String BUNDLE_SHOW_POSITION = "bundle_show_position";
	public static final String BUNDLE_CALLBACK = "bundle_callback";
	public static final String BUNDLE_CALLBACK_TYPE = "bundle_callback_TYPE";
	public static final String BUNDLE_LOAD_NEARBY = "bundle_load_nearby";
	/**
	 * When true, stations around the visible area are loaded and kept current while the fragment
	 * is resumed.
	 */
	private boolean mLoadNearbyStations;

	private Location mMapCenter;
	String mFocusStationName;
	/**
	 * The true default holds only without arguments; with arguments an absent key reads as false
	 * through getBoolean.
	 */
	private boolean mShowMyPosition = true;
	StationInputInterface mCallback;
	TimetableFragment.StationInputType mCallbackType;

	private StationFetcher _fetcher;
	private MyLocationNewOverlay _myLocationOverlay;
	/**
	 * Set only when no centre was given, and cleared after the first fix, so later onResume and
	 * onPause calls register or remove nothing.
	 */
	MyLocationListener	_locationListener;
	MapView _mapView;
	IMapController _controller;
	StationsOverlay _currentStationOverlay;
	final StationLocationFinder _finder = new StationLocationFinder();
	final StationSelectedListener _listener = new StationSelectedListener();
	/**
	 * Also used by StationsMapFragmentGM for its camera zoom.
	 */
	public static final int INITIAL_ZOOM = 16;
	/**
	 * Milliseconds each StationUpdater sleeps before comparing the visible area with the loaded
	 * box.
	 */
	public static final int UPDATE_INTERVAL = 100;
	/**
	 * Bounds of the last requested box in microdegrees (degrees times 1e6), written by
	 * updateStations and compared by StationUpdater.
	 */
	int _minLat;
	int _minLon;
	int _maxLat;
	int _maxLon;
	/**
	 * Copied from the last result's hasCropped; while true, every poll starts a new fetch.
	 */
	boolean _cropped;
	StationUpdater _updater;
		
	public static final boolean GOOGLE_MAP = false;
	
	public int _requestCode = 0;
	public boolean _isStationsAroundMeTimetable = false;
	public boolean _isStationsAroundMeAbfahrt = false;
	public boolean _isStationsAroundMeTmHPreferences = false;
	public boolean _isAbfahrt = false;
	public boolean _isStationsAroundMeTmHTimetable = false;
	
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// The callback fragment itself is not written here, so after a restore mCallback is kept
		// from the creation arguments.
		bundle.putParcelable(BUNDLE_CENTER, mMapCenter);
		bundle.putString(BUNDLE_CENTER_FOCUS, mFocusStationName);
		bundle.putBoolean(BUNDLE_SHOW_POSITION, mShowMyPosition);
		// Stored as an ordinal and mapped back through values(), so mCallbackType must be set here
		// and the enum order must not change between save and restore.
		bundle.putInt(BUNDLE_CALLBACK_TYPE, mCallbackType.ordinal());
		bundle.putBoolean(BUNDLE_LOAD_NEARBY, mLoadNearbyStations);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// onCreateView builds a new MapView each time, so the old one is detached from its
		// container when the view hierarchy goes away.
		ViewGroup vg = (ViewGroup) _mapView.getParent();
		vg.removeView(_mapView);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		// Arguments are read before super.onCreate; saved state read later in onCreateView
		// replaces these values.
		if (getArguments() != null)
		{
			this.mMapCenter = getArguments().getParcelable(BUNDLE_CENTER);
			this.mFocusStationName = getArguments().getString(BUNDLE_CENTER_FOCUS);
			this.mShowMyPosition = getArguments().getBoolean(BUNDLE_SHOW_POSITION);
			// Resolves a fragment reference that was stored in the bundle through
			// FragmentManager.putFragment.
			this.mCallback = (StationInputInterface) getFragmentManager().getFragment(getArguments(), BUNDLE_CALLBACK);
			// An ordinal outside the enum's range throws here.
			this.mCallbackType = TimetableFragment.StationInputType.values()[getArguments().getInt(BUNDLE_CALLBACK_TYPE)];
			this.mLoadNearbyStations = getArguments().getBoolean(BUNDLE_LOAD_NEARBY);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			this.mMapCenter = savedInstanceState.getParcelable(BUNDLE_CENTER);
			this.mFocusStationName = savedInstanceState.getString(BUNDLE_CENTER_FOCUS);
			this.mShowMyPosition = savedInstanceState.getBoolean(BUNDLE_SHOW_POSITION);
			StationInputInterface restoredCallback = (StationInputInterface) getFragmentManager().getFragment(savedInstanceState, BUNDLE_CALLBACK);
			// The callback from the arguments is kept unless the saved state holds one.
			if (restoredCallback != null)
				this.mCallback = restoredCallback;
			this.mCallbackType = TimetableFragment.StationInputType.values()[savedInstanceState.getInt(BUNDLE_CALLBACK_TYPE)];
			this.mLoadNearbyStations = savedInstanceState.getBoolean(BUNDLE_LOAD_NEARBY);
			
		}
		
		// The second argument is the tile size in pixels.
		_mapView = new MapView(getActivity(), 256);
		View v = inflater.inflate(R.layout.map, container, false);
		FrameLayout conatiner = (FrameLayout) v.findViewById(R.id.mapContainer);
		conatiner.addView(_mapView);
		_mapView.setClickable(true);
		_mapView.setBuiltInZoomControls(true);
		_mapView.setMultiTouchControls(true);
		// Starts from an empty overlay list, so only the overlays added below are drawn.
		_mapView.getOverlays().clear();
		_controller = _mapView.getController();
		_controller.setZoom(INITIAL_ZOOM);
	
		// Created even when it is not added to the map, because onResume and onPause always enable
		// and disable it.
		_myLocationOverlay = new MyLocationNewOverlay(getActivity(), _mapView);

		if (this.mMapCenter != null)
		{
			final GeoPoint center = new GeoPoint(this.mMapCenter.getLatitude(), this.mMapCenter.getLongitude());
			_controller.setCenter(center);
		}
		else
		{
			// Without a centre, the first location fix centres the map.
			_locationListener = new MyLocationListener();
		}

		if (this.mShowMyPosition)
		{
			_mapView.getOverlays().add(_myLocationOverlay);
		}

		if (this.mMapCenter != null)
		{
			// Marks the given centre with a single station named after the focus station.
			final StationConnectionPoint scp = new StationConnectionPoint(this.mFocusStationName);
			scp.setLocation(new WrappedLocation(this.mMapCenter));
			StationsOverlay stationsOverlay = StationsOverlay.createSingleStationOverlay(_mapView, scp, _listener, getActivity());
			_mapView.getOverlays().add(stationsOverlay);
		}
		
        return v;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		_myLocationOverlay.enableMyLocation();

		if (_locationListener != null)
		{
			LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			// Network fixes arrive at most every 2000 ms or 15 m of movement, GPS fixes every 2000
			// ms or 3 m; whichever comes first centres the map.
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 15, _locationListener);
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 3, _locationListener);
		}
		
		if( mLoadNearbyStations)
		{
			// updateStations reads the map's centre and spans, so it is posted to the UI thread
			// with a 200 ms delay rather than called directly.
			getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateStations();
				}
			}, 200);
		}

	}
	
	@Override
	public void onPause()
	{
		// Stops every source of later callbacks; cancel(true) also interrupts the StationUpdater
		// sleep.
		_myLocationOverlay.disableMyLocation();
		if (_updater != null)
			_updater.cancel(true);
		if (_fetcher != null)
			_fetcher.cancel();
		if (_locationListener != null)
		{
			LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			locManager.removeUpdates(_locationListener);
		}
		super.onPause();
		
	}
	
	void updateStations()
	{
		// Example: centre latitude 47000000 with span 10000 gives a margin of 7500, so the box
		// runs from 46992500 to 47007500, leaving room for small pans before a refetch.
		final IGeoPoint center = _mapView.getMapCenter();
        final int latitudeSpan = _mapView.getLatitudeSpan();
        final int longitudeSpan = _mapView.getLongitudeSpan();
        _minLat = center.getLatitudeE6() - (int) (latitudeSpan * 0.75f);
        _maxLat = center.getLatitudeE6() + (int) (latitudeSpan * 0.75f);
        _minLon = center.getLongitudeE6() - (int) (longitudeSpan * 0.75f);
        _maxLon = center.getLongitudeE6() + (int) (longitudeSpan * 0.75f);
		
		// Cancels any fetch still running before starting one for the new box.
		if (_fetcher != null)
			_fetcher.cancel();
		_fetcher = new StationFetcher(_minLat, _maxLat, _minLon, _maxLon, getActivity());
		_fetcher.execute(_mapView);

	}

	class MyLocationListener implements LocationListener
	{
		
		public void onLocationChanged(Location location)
		{
			_controller.setZoom(INITIAL_ZOOM);
			// Degrees are scaled to integer microdegrees, e.g. 46.948 becomes 46948000.
			_controller.setCenter(new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6)));
			
			// getActivity is null once the fragment is detached; the listener field is cleared
			// either way.
			if( getActivity() != null )
			{
				LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				if (_locationListener != null && locManager!=null)
	                locManager.removeUpdates(_locationListener);
			}

			// With the field null, onResume no longer registers it, so only the first fix moves
			// the map.
			_locationListener = null;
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
	
	class StationSelectedListener implements StationsOverlay.StationSelectedListener
	{
		public void onSelected(ConnectionPoint pt)
		{
			// Without a callback a tap does nothing; popBackStack with flag 0 pops the entries
			// above "root_fragment" and keeps that entry.
			if (mCallback != null)
			{
				mCallback.setConnectionPoint(pt, mCallbackType, getActivity());
				getActivity().getSupportFragmentManager().popBackStack("root_fragment", 0);
			}
		}
	}

	private class StationFetcher extends BackgroundTask<StationLocationFinder.FindResultMaxMin>
	{
		private final int _minLat;
		private final int _maxLat;
		private final int _minLon;
		private final int _maxLon;
		private final Context mContext;

		public StationFetcher(final int minLat, final int maxLat, final int minLon, final int maxLon, final Context context)
		{
			_minLat = minLat;
			_maxLat = maxLat;
			_minLon = minLon;
			_maxLon = maxLon;
			mContext = context;
		}
		
		@Override
		protected StationLocationFinder.FindResultMaxMin onBackgroundExecute()
		{
			// Microdegrees are turned back into degrees; findStations takes the longitudes first,
			// then the latitudes.
			final double minLat = _minLat / 1e6;
			final double maxLat = _maxLat / 1e6;
			final double minLon = _minLon / 1e6;
			final double maxLon = _maxLon / 1e6;
			return _finder.findStations(minLon, maxLon, minLat, maxLat, 25, mContext);
		}

		@Override
		protected void onPostExecute(StationLocationFinder.FindResultMaxMin result)
		{
			if (getActivity() != null)
			{
				// The focused marker's name is saved before the old overlay is removed, so the
				// focus carries over to the new overlay.
				if (_currentStationOverlay != null)
				{
					mFocusStationName = _currentStationOverlay.getFocusedMarker();
					
					_currentStationOverlay.closeBubble();
					_mapView.getOverlays().remove(_currentStationOverlay);
				}
				_currentStationOverlay = StationsOverlay.createMultiStationOverlay(_mapView, result.list, _listener, mFocusStationName, getActivity());
				_mapView.getOverlays().add(_currentStationOverlay);
			    _mapView.postInvalidate();
				_cropped = result.hasCropped;
				// Each result starts exactly one new poll; the previous chain has already ended in
				// updateStations.
				_updater = new StationUpdater();
				_updater.execute((Void)null);
			}
		}
	}
	
	class StationUpdater extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// An interrupt from cancel(true) ends the sleep early; onPostExecute then checks
				// isCancelled.
				Thread.sleep(UPDATE_INTERVAL);
			}
			catch (InterruptedException e)
			{
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if (!isCancelled())
			{
				final IGeoPoint center = _mapView.getMapCenter();
		        // Half the span on each side is the visible area itself, against the 0.75 margin
		        // in updateStations. With span 10000 that is 5000 against 7500, so the view may
		        // move 2500 microdegrees before a refetch.
		        final int latitudeSpan = _mapView.getLatitudeSpan() / 2;
		        final int longitudeSpan = _mapView.getLongitudeSpan() / 2;
				final int currMinLat = center.getLatitudeE6() - latitudeSpan;
				final int currMaxLat = center.getLatitudeE6() + latitudeSpan;
				final int currMinLon = center.getLongitudeE6() - longitudeSpan;
				final int currMaxLon = center.getLongitudeE6() + longitudeSpan;
				// reload when the visible area left the loaded area or the last result was cropped
				if (_cropped || currMinLat < _minLat || currMaxLat > _maxLat || currMinLon < _minLon || currMaxLon > _maxLon)
				{
					// No new poll is scheduled here, because the fetch started by updateStations
					// schedules one when its result arrives.
					_updater = null;
					updateStations();
				}
				else
				{
					_updater = new StationUpdater();
					_updater.execute((Void)null);
				}
			}
		}
	}

}
