/*
 * Lists the stations nearest the user, each with its distance and a compass needle pointing toward
 * it, and hands the tapped one back to a calling fragment. Network and GPS updates set
 * _currentLocation, and each update starts a background StationFinderTask, or queues the position
 * if a search is already running. The task's result rebuilds the rows in updateTable.
 * Accelerometer and magnetometer readings give an azimuth that updateCompassViews uses to turn the
 * needles of station rows. The callback fragment and input type are read from the arguments and
 * from saved state, and a row tap sets the connection point on that fragment and then pops the
 * back stack.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.CoordConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.StationConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.station.StationLocationFinder;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.android.lib.util.WrappedLocation;
import ch.sbb.mobile.android.lib.util.compat.RotationUtil;
import ch.sbb.mobile.android.lib.util.maps.MapsChooser;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class StationsAroundMeFragment extends Fragment {

	/**
	 * Bundle keys used by this fragment's arguments and saved state; the map fragment it opens
	 * receives the same callback, callback-type and show-position keys.
	 */
	public final static String BUNDLE_LOCATION = "bundle_location";
	//Fragment Callback
	public final static String BUNDLE_CALLBACK = "bundle_callback";
	public final static String BUNDLE_CALLBACK_TYPE = "bundle_callback_TYPE";

	public final static String BUNDLE_SHOW_POSITION = "bundle_show_position";

	/**
	 * Set by the first GPS fix and never reset here, so from then on network fixes are ignored.
	 */
	boolean _hasGpsFix = false;

	Location _currentLocation;
	boolean _showMyPosition;
	StationLocationFinder _finder;
	List<ConnectionPoint> _stations;
	private LinearLayout _table;
	private MyLocationListener _listener;
	private MyOrientationListener _orientationListener;
	/**
	 * Maps each station row's location to its needle view; updateTable clears and refills it, and
	 * updateCompassViews iterates it.
	 */
	private final Hashtable<Location, ImageView> _orientationViews = new Hashtable<Location, ImageView>();
	StationFinderTask _task;
	Hashtable<Location, Float> _cachedDistances;



	/**
	 * Half of the needle drawable's intrinsic size, used as the pivot so the needle turns about
	 * its center.
	 */
	private float _compassWidthHalf, _compassHeightHalf;

	/**
	 * Position that arrived while a search was running; only the latest is kept, and it starts the
	 * next search when the current one finishes.
	 */
	Location _nextQueryLocation;
	
	
	Fragment mCallbackFragement;
	TimetableFragment.StationInputType mCallBackType;
	/**
	 * Save State on Rotate
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putParcelable(BUNDLE_LOCATION, _currentLocation);
		bundle.putBoolean(BUNDLE_SHOW_POSITION, _showMyPosition);
		getFragmentManager().putFragment(bundle, BUNDLE_CALLBACK, mCallbackFragement);
		// The input type is stored as its ordinal and read back through values()[ordinal], so
		// reordering the enum constants changes what a saved ordinal means.
		bundle.putInt(BUNDLE_CALLBACK_TYPE, mCallBackType.ordinal());
		super.onSaveInstanceState(bundle);
	}
	/**
	 * Reads the initial state from the fragment arguments
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are read first; onCreateView replaces these values with saved state when there
		// is any.
		if (getArguments() != null) {
			_currentLocation = getArguments().getParcelable(BUNDLE_LOCATION);
			_showMyPosition = getArguments().getBoolean(BUNDLE_SHOW_POSITION);
			mCallbackFragement = getFragmentManager().getFragment(getArguments(), BUNDLE_CALLBACK);
			mCallBackType = TimetableFragment.StationInputType.values()[getArguments().getInt(BUNDLE_CALLBACK_TYPE)];
		}
		super.onCreate(savedInstanceState);

	}
	/**
	 * Restores the state saved on rotation, then builds the view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Saved state wins over the arguments because it holds the values at the time of rotation.
		if (savedInstanceState != null) {
			_currentLocation = savedInstanceState.getParcelable(BUNDLE_LOCATION);
			_showMyPosition = savedInstanceState.getBoolean(BUNDLE_SHOW_POSITION);
			mCallbackFragement = getFragmentManager().getFragment(savedInstanceState, BUNDLE_CALLBACK);
			mCallBackType = TimetableFragment.StationInputType.values()[savedInstanceState.getInt(BUNDLE_CALLBACK_TYPE)];
		}

		
		
		
		View v = inflater.inflate(R.layout.stations_around_me, container, false);
		_table = (LinearLayout) v.findViewById(R.id.contentLayout);

		((TextView) v.findViewById(R.id.screenTitle)).setText(R.string.choose);

		_listener = new MyLocationListener();

		_orientationListener = new MyOrientationListener();

		_finder = new StationLocationFinder();
		Drawable compass = getResources().getDrawable(R.drawable.needle);
		_compassWidthHalf = compass.getIntrinsicWidth() / 2f;
		_compassHeightHalf = compass.getIntrinsicHeight() / 2f;

		// With no location or station list yet, this shows the progress row.
		updateTable();
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Positioning runs only while the fragment is resumed; onPause unregisters the same
		// listeners.
		startPositioning();
	}
	@Override
	public void onPause() {
		super.onPause();
		stopPositioning();
	}	
	@Override
	public void onDetach() {
		// A cancelled task skips its onPostExecute work, so no rows are rebuilt after detaching.
		if (_task != null)
			_task.cancel(true);
		super.onDetach();
	}
	class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// A GPS fix always replaces the position; a network fix is only taken while no GPS fix
			// has been seen.
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				_hasGpsFix = true;
				_currentLocation = location;
				updateStations(true);
			} else if (!_hasGpsFix) {
				_currentLocation = location;
				updateStations(true);
			}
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

	public void startPositioning() {
		LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Network updates come at most every 2000 ms and after 15 m of movement; GPS updates every
		// 2000 ms and after 3 m.
		locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 15, _listener);
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 3, _listener);
		SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Both sensors feed the one listener, which needs a reading from each before it can
		// compute an azimuth.
		sensorManager.registerListener(_orientationListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(_orientationListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
	}
	public void stopPositioning() {
		// The listeners are created in onCreateView, so each is checked before unregistering.
		if (_orientationListener != null) {
			SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(_orientationListener);
		}
		if (_listener != null) {
			LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			locManager.removeUpdates(_listener);
		}
	}

	/**
	 * Both arguments are ignored; this only restarts positioning.
	 */
	public void refreshView(boolean isPortrait, boolean forceRedraw){
		startPositioning();
	}

	void updateTable() {
		_orientationViews.clear();
		// The table keeps its first three children and its last one; rows and dividers sit in
		// between. With 10 children, index 3 is removed six times, leaving four.
		while (_table.getChildCount() > 3 + 1) {
			_table.removeViewAt(3);
		}
		if (_currentLocation == null || _stations == null) {
			View view = View.inflate(getActivity(), R.layout.stations_around_me_progress,
					null);
			_table.addView(view, 3);
		} else {
			// An empty list shows the no-stations row, and the loop below adds nothing.
			if (_stations.size() == 0) {
				View view = View.inflate(getActivity(),
						R.layout.stations_around_me_no_stations, null);
				_table.addView(view, 3);
			}
			int position = 0;
			int nbStations = _stations.size();
			for (ConnectionPoint point : _stations) {
				View view = View.inflate(getActivity(),
						R.layout.stations_around_me_item, null);
				TextView stationText = (TextView) view
						.findViewById(R.id.stationName);
				String stationName = point.getName();
				String distance = "";
				if (_currentLocation != null) {
					// Distance is truncated to whole meters, so 153.8 m shows as " (153m)".
					distance = " "
							+ "("
							+ Integer.toString(Float.valueOf(point.getLocation().get().distanceTo(_currentLocation)).intValue())
							+ "m" + ")";
				}
				
				
				ImageView orientationView = (ImageView) view
						.findViewById(R.id.compass);
				
				
				ImageButton stationMap = (ImageButton) view.findViewById(R.id.stationMap);
				// The tags carry the name and location to the click handler below, keyed by
				// resource ids.
				stationMap.setTag(R.id.stationName, point.getName());
				stationMap.setTag(R.id.stationLocation, point.getLocation());
				stationMap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The map opens only when OpenGL ES 2 is supported and Play services
						// report no error; with an error, a message is shown instead.
						if(ResourceUtil.isGlESV2Supported(StationsAroundMeFragment.this.getActivity())){
							
							if(ResourceUtil.isPlayServiceError((AbstractTabFragmentActivity) StationsAroundMeFragment.this.getActivity()) ){
								ResourceUtil.showPlayServicesError((AbstractTabFragmentActivity) StationsAroundMeFragment.this.getActivity());
							} else {	
								String tag_name = null;
								Location tag_location = null;
								
								// The name is passed only when it is a non-empty string, and the
								// location only when the tag is a WrappedLocation.
								if(view.getTag(R.id.stationName) instanceof String && ((String)view.getTag(R.id.stationName)).length() > 0){
									tag_name = (String) view.getTag(R.id.stationName);
								} 
								
								if(view.getTag(R.id.stationLocation) instanceof WrappedLocation && view.getTag(R.id.stationLocation) != null){
									tag_location = ((WrappedLocation)view.getTag(R.id.stationLocation)).get();
								} 
								
								// The map fragment receives the center, the focus name, both
								// flags, and the same callback fragment and type, so a choice made
								// on the map can reach the same caller.
								Fragment mFragment = MapsChooser.getStationsMapFragment((AbstractTabFragmentActivity) StationsAroundMeFragment.this.getActivity());
								
								Bundle bdl = new Bundle();
								bdl.putParcelable("bundle_center", tag_location);
								bdl.putSerializable("bundle_center_focus", tag_name);
								//flags
								bdl.putBoolean(BUNDLE_SHOW_POSITION, true);//show user location
								bdl.putBoolean("bundle_load_nearby", true);
								//pass callback
								getFragmentManager().putFragment(bdl, BUNDLE_CALLBACK, mCallbackFragement);
								bdl.putInt(BUNDLE_CALLBACK_TYPE, mCallBackType.ordinal());
								
								//set
								mFragment.setArguments(bdl);
								
								//and go
								((AbstractTabFragmentActivity)getActivity()).startFragment(mFragment);
								// Clears the pressed state the tap left on the button.
								view.setPressed(false);
								
							}
						}
						
					}
				});
				

				// Only station points get a needle and a distance; other points, such as the
				// my-location row, get a hidden needle and their bare name.
				if (point instanceof StationConnectionPoint) {
					_orientationViews.put(point.getLocation().get(), orientationView);
					stationText.setText(stationName + distance);
				}
				else {
					orientationView.setVisibility(View.INVISIBLE);
					stationText.setText(stationName);
				}

				// Rows go at odd offsets from index 3 with dividers after them: row 0 at 3,
				// divider at 4, row 1 at 5. The last row gets no divider.
				_table.addView(view, position * 2 + 3);
				view.setOnClickListener(new StationClickListener(point,getActivity()));
				if (position < nbStations - 1) {
					view = View.inflate(getActivity(), R.layout.divider, null);
					LinearLayout.LayoutParams newLinearLayoutLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					_table.addView(view, position * 2 + 3 + 1,
							newLinearLayoutLayoutParams);
				}
				position++;
			}
		}
		// Applies azimuth 0 so new needles point by bearing alone until the first sensor reading
		// arrives.
		updateCompassViews(0);
	}
	class StationFinderTask extends AsyncTask<Location, Void, StationLocationFinder.FindResult> {
		private final Context mContext;
		public StationFinderTask(Context context) {
			mContext = context;
		}
		@Override
		protected StationLocationFinder.FindResult doInBackground(Location... params) {
			// Asks for at most 20 results. The passed location is not used; _currentLocation is
			// read when the background work runs.
			int resultCount = 20;
			return _finder.findStations(_currentLocation, resultCount,mContext);
		}
		@Override
		protected void onPostExecute(StationLocationFinder.FindResult result) {
			if (!isCancelled()) {
				// The user's own position is prepended at index 0 as a coordinate point named with
				// the my-location string.
				if (_showMyPosition) {
					CoordConnectionPoint point = new CoordConnectionPoint(
							new WrappedLocation(_currentLocation));
					point.setName(getString(R.string.my_location));
					result.list.add(0, point);
				}
				_stations = result.list;
				_cachedDistances = result.cachedDistances;
				updateTable();
				// _task is cleared before chaining so updateStations can start the next search;
				// the queued position is run once and then cleared.
				_task = null;
				if (_nextQueryLocation != null) {
					_task = new StationFinderTask(mContext);
					_task.execute(_nextQueryLocation);
					_nextQueryLocation = null;
				}
			}
		}
	}
	void updateStations(boolean updateTable) {
		// At most one search runs at a time; a position that arrives meanwhile overwrites any
		// queued one.
		if (_task == null) {
			_task = new StationFinderTask(getActivity());
			_task.execute(_currentLocation);
		} else {
			_nextQueryLocation = _currentLocation;
		}

		// Rebuilds only while no list exists, to show the progress row; later rows come from the
		// task result.
		if (_stations == null && updateTable)
			updateTable();
	}

	private class StationClickListener implements View.OnClickListener {
		private final ConnectionPoint _point;
		private final FragmentActivity mActivity;
		public StationClickListener(ConnectionPoint pt, FragmentActivity activity) {
			super();
			_point = pt;
			mActivity = activity;
		}

		@Override
		public void onClick(View v) {
			// The callback gets the point only if it implements StationInputInterface; the back
			// stack is popped either way.
			if(mCallbackFragement != null && mCallbackFragement instanceof StationInputInterface){
				((StationInputInterface)mCallbackFragement).setConnectionPoint(_point,
						mCallBackType,
						mActivity
						);
			}

			mActivity.getSupportFragmentManager().popBackStack();

		}
	}

	class MyOrientationListener implements SensorEventListener {

		/**
		 * The last values from each sensor; both must be present before the orientation is
		 * computed.
		 */
		float[] mGravity = null;
		float[] mGeomagnetic = null;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
				mGravity = event.values;
			}
			if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
				mGeomagnetic = event.values;
			}
			if(mGravity!=null && mGeomagnetic!=null){
				float R[] = new float[9];
				float I[] = new float[9];
				// getRotationMatrix returns false when the readings give no usable matrix;
				// orientation[0] is then the azimuth in radians.
				boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
				if (success) {
					float orientation[] = new float[3];
					SensorManager.getOrientation(R, orientation);
					updateCompassViews(orientation[0]);
				}
			}
		}
	}
	void updateCompassViews(final float azimut) {
		if (_currentLocation == null)
			return;
		// Converts radians to degrees, e.g. 1.5708 gives about 90. The needle angle is bearing
		// minus azimuth minus the value RotationUtil returns, so a bearing of 90, an azimuth of 30
		// and a value of 0 rotate the needle by 60.
		final float azimutD = azimut * 360f / (2 * 3.14159f);
		final int orientation = RotationUtil.getRotation(getActivity());
		for (Iterator<Location> loci = _orientationViews.keySet().iterator(); loci.hasNext(); ) {
			Location loc = loci.next();
			ImageView img = _orientationViews.get(loc);
			float bearing = _currentLocation.bearingTo(loc);
			float orient = bearing - azimutD - orientation;

			// The drawing cache is turned off while the matrix is replaced and turned back on
			// after.
			img.setDrawingCacheEnabled(false);

			Matrix matrix = new Matrix();
			matrix.setRotate(orient, _compassWidthHalf,
					_compassHeightHalf);
			img.setImageMatrix(matrix);

			img.setDrawingCacheEnabled(true);
		}
	}
	public void setActivityResult(int requestCode, int resultCode, Intent intent) {
		// Passes the result on to this fragment's onActivityResult.
		onActivityResult(requestCode, resultCode, intent);
	}
}
