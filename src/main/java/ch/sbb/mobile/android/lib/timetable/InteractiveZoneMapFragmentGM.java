/*
 * Shows a fare network's stations on a Google map as markers coloured by zone, with a menu action
 * that recentres the map. The network key ("verbund") is read from the fragment arguments in
 * onCreate, then from saved state in onCreateView, where it is passed to the StationZoneFinder
 * used by both background tasks. onResume starts a FocusFetcher that sets the map centre and zoom
 * and animates the camera. Each camera change calls updateStations, which may start a
 * StationFetcher whose result replaces the markers held in mMarkerList. onPause cancels both
 * tasks, and their onPostExecute methods skip work once cancelled.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.station.StationZoneFinder;
import ch.sbb.mobile.android.lib.util.ResourceUtil;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class InteractiveZoneMapFragmentGM extends SupportMapFragment {

	/**
	 * Network key stored under "verbund" in both the arguments and the saved state; it is the only
	 * value this fragment saves.
	 */
	private String mVerbund;

	AbstractTabFragmentActivity mActivity;
	StationZoneFinder mStationZoneFinder;
	MarkerList mMarkerList;
	/**
	 * Zoom used by resetMap; it stays 16 until a FocusFetcher result overwrites it.
	 */
	int mMapZoom = 16;
	LatLng mMapCenter;
	/**
	 * Zoom of the last station fetch. On the first camera change a fetch happens anyway, because
	 * mLastLatLngBounds is still null.
	 */
	private float mLastZoomLevel = -1;
	private StationFetcher mStationFetcher;
	private FocusFetcher mFocusFetcher;
	/**
	 * Holds the enlarged area last requested from StationFetcher, not the visible region, so pans
	 * that stay inside it do not refetch.
	 */
	private LatLngBounds mLastLatLngBounds;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save current variable choices
		outState.putString("verbund", mVerbund);

		// Write to the bundle
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If the calling Activity provides a bundle for this Fragment containing a
		// verbund, read that information.
		if(getArguments() != null){
			// Saved state is read later in onCreateView, so after a recreation the saved value
			// replaces this one.
			mVerbund = getArguments().getString("verbund");
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			mVerbund = savedInstanceState.getString("verbund");
		}

		View v = super.onCreateView(inflater, container, savedInstanceState);

		// FocusFetcher.doInBackground uses this finder without a null check, so it must be created
		// here before onResume runs.
		mStationZoneFinder = new StationZoneFinder(mVerbund);

		GoogleMapOptions mapOptions  = new GoogleMapOptions();
		mapOptions.compassEnabled(true);
		mapOptions.zoomControlsEnabled(true);

		getMap().setMyLocationEnabled(true);
		getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition camPos) {
				LatLngBounds latLngBounds = getMap().getProjection().getVisibleRegion().latLngBounds;
				updateStations(camPos, latLngBounds, getActivity());
			}
		});
		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onResume() {
		// A new task is built on each resume because an AsyncTask instance can be executed only
		// once.
		mFocusFetcher = new FocusFetcher(getActivity());
		mFocusFetcher.execute();
		super.onResume();
	}

	@Override
	public void onPause() {
		// Cancels the pending station and focus fetches so their results are not applied while paused.
		if (mStationFetcher != null) {
			mStationFetcher.cancel(true);
		}
		if (mFocusFetcher != null) {
			mFocusFetcher.cancel(true);
		}
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuinflater) {
		super.onCreateOptionsMenu(menu, menuinflater);

		menuinflater.inflate(R.menu.zonemap_interactive_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.menu_locate_center) {
			resetMap();
			handled = true;
		}  else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void resetMap(){

		// Does nothing until a FocusFetcher has delivered a centre.
		if(mMapCenter!=null){
			LatLng latlng = new LatLng(mMapCenter.latitude, mMapCenter.longitude);
			CameraUpdate centerUpdate = CameraUpdateFactory.newLatLngZoom(latlng, mMapZoom);
			getMap().animateCamera(centerUpdate);
		}
	}

	void updateStations(CameraPosition camPos, LatLngBounds latLngBounds, Context context) {
		// Only a change of more than one zoom level counts. For example, 14.0 to 15.5 differs by
		// 1.5 and triggers a fetch, while 14.0 to 14.8 does not.
		boolean zoomChanged = Math.abs(mLastZoomLevel - camPos.zoom) > 1.0f;
		// True when nothing has been fetched yet or when either visible corner lies outside the
		// last fetched area.
		boolean boundsChanged = mLastLatLngBounds == null ||
				!mLastLatLngBounds.contains(latLngBounds.northeast) ||
				!mLastLatLngBounds.contains(latLngBounds.southwest);

		if (zoomChanged || boundsChanged) {
			mLastZoomLevel = camPos.zoom;

			// Fetch an area extended by half the visible span on each side
			LatLng swL = new LatLng(1.5 * latLngBounds.southwest.latitude - 0.5 * latLngBounds.northeast.latitude,
									1.5 * latLngBounds.southwest.longitude - 0.5 * latLngBounds.northeast.longitude);
			LatLng neL = new LatLng(1.5 * latLngBounds.northeast.latitude - 0.5 * latLngBounds.southwest.latitude,
									1.5 * latLngBounds.northeast.longitude - 0.5 * latLngBounds.southwest.longitude);

			mLastLatLngBounds = new LatLngBounds(swL, neL);

			// Cancelling the running fetch keeps its results off the map, because onPostExecute
			// checks isCancelled.
			if (mStationFetcher != null) {
				mStationFetcher.cancel(true);
			}
			mStationFetcher = new StationFetcher(camPos.zoom, mLastLatLngBounds, context);
			mStationFetcher.execute();
		}
	}

	/**
	 * Tracks the markers it added to the map so the whole set can be taken off together.
	 */
	class MarkerList {
		final List<Marker> mList;

		public MarkerList() {
			mList = new ArrayList<Marker>();
		}

		public void removeAll() {
			for (Marker marker : mList) {
				marker.remove();
			}
			mList.clear();
		}

		public void addAll(List<StationZoneFinder.StationInfo> cps, GoogleMap map, Context context) {
			for (StationZoneFinder.StationInfo cp : cps) {
				MarkerOptions markerOption = new MarkerOptions();
				markerOption.title(context.getString(R.string.zonenwahl_zone) + cp.mConnectionPoint.getZone());
				markerOption.position(new LatLng(cp.mConnectionPoint.getLocation().get().getLatitude(),
												 cp.mConnectionPoint.getLocation().get().getLongitude()));
				markerOption.snippet(cp.mConnectionPoint.getName());
				markerOption.icon(setMarkerAccordignToZone(cp.mZoneColor, context));

				mList.add(map.addMarker(markerOption));
			}
		}

		/**
		 * @return the correct marker for a given zone
		 */
		private BitmapDescriptor setMarkerAccordignToZone(String zoneColorCode, Context context){
			BitmapDescriptor bmpDescr;

				int drawableId = ResourceUtil.getZoneMapMarker(zoneColorCode, context);
				// A value of zero or less means no matching drawable was found, so the
				// marker_ffffff drawable is used instead.
				if (drawableId <= 0) {
					drawableId = R.drawable.marker_ffffff;
				}
				bmpDescr = BitmapDescriptorFactory.fromResource(drawableId);

			return bmpDescr;
		}
	}

	public class FocusFetcher extends AsyncTask<Void, Void, StationZoneFinder.FocusFetcherResult> {
		final Context mContext;


		public FocusFetcher(Context context) {
			mContext = context;
		}

		@Override
		protected StationZoneFinder.FocusFetcherResult doInBackground(Void... params) {
			return mStationZoneFinder.findMapFocus(mContext);
		}

		@Override
		protected void onPostExecute(StationZoneFinder.FocusFetcherResult result) {
			if (!this.isCancelled()) {
				// The finder returns coordinates in millionths of a degree. For example, 47000000
				// / 1e6 = 47.0.
				mMapCenter = new LatLng(result.latitude / 1e6, result.longitude / 1e6);
				mMapZoom = result.zoom;

				CameraUpdate camUpdate = CameraUpdateFactory.newLatLngZoom(mMapCenter, result.zoom);
				getMap().animateCamera(camUpdate);
			}
		}
	}

	private class StationFetcher extends AsyncTask<Void, Void, List<StationZoneFinder.StationInfo>> {

		private final float mZoomLevel;
		private final LatLngBounds mBounds;
		private final Context mContext;

		public StationFetcher(float zoomLevel, LatLngBounds latLngBounds, Context context){
			mZoomLevel = zoomLevel;
			mBounds = latLngBounds;
			mContext = context;

		}

		@Override
		protected List<StationZoneFinder.StationInfo> doInBackground(Void... params) {
			// Returns null when no finder exists yet, and the zoom is truncated to an int, so 15.9
			// is passed as 15.
			return mStationZoneFinder == null ? null :
					mStationZoneFinder.findStations((int)mZoomLevel,
												mBounds.southwest.latitude,
												mBounds.southwest.longitude,
												mBounds.northeast.latitude,
												mBounds.northeast.longitude,
												mContext);
		}

		@Override
		protected void onPostExecute(List<StationZoneFinder.StationInfo> stations) {
			if (!this.isCancelled()) {
				if (stations == null) {
					// A null result leaves the markers already on the map in place.
					Log.e("StationsOverlay", "Cannot add null stations to map");
				} else {
					// The new markers are added before the old ones are removed, and mMarkerList
					// is then pointed at the new set.
					MarkerList newMarkers = new MarkerList();

					newMarkers.addAll(stations, getMap(), mContext);

					if (mMarkerList != null) {
						mMarkerList.removeAll();
					}
					mMarkerList = newMarkers;
				}
			}
		}
	}
}
