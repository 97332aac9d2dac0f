package ch.sbb.mobile.android.lib.util.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.StationConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.station.StationZoneFinder;
import ch.sbb.mobile.android.lib.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class StationsOverlay extends ItemizedOverlayWithBubble<ExtendedOverlayItem>{

	private final List<ExtendedOverlayItem> mStationsOverlay;
	private int mFocusedMarkerIndex = -1;
	final StationSelectedListener mListener;

	private StationsOverlay(MapView aMapView, List<ExtendedOverlayItem> aList, int focusMarkerIndex, StationSelectedListener listener, Context context) 
	{
		super(context, aList, aMapView);

		// Replaces the parent's bubble so that clicks go through StationListenerWrapper to the
		// injected listener.
		mBubble = new OsmInfoWindow(aMapView,new StationListenerWrapper());	

		// this list will be used by all the on...() functions overwritten from the ItemizedOverlayWithBubble class
		mStationsOverlay = aList;

		// injected listener to be used from the InfoWindow
		mListener = listener;

		// set the index of the station marker that should be focused
		mFocusedMarkerIndex = focusMarkerIndex;

		// Display the focus item and bubble if is requested
		if (mFocusedMarkerIndex >= 0 )
		{
			// A negative index means no station is focused and no bubble opens.
			showBubbleOnItem(mFocusedMarkerIndex, aMapView, true);
		}				
	}

	public static StationsOverlay createSingleStationOverlay(MapView aMapView, ConnectionPoint station, StationSelectedListener balloonListener, Context context)
	{
		// convert to an ExtendedOvelayItem that can be parsed by the parent class from bonuspack
		ExtendedOverlayItem oi = new ExtendedOverlayItem(station.getName(),"",station.getLocation().getGeoPoint(),context);
		// Centers the marker on the station location instead of using the default hotspot.
		oi.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		ArrayList<ExtendedOverlayItem> items = new ArrayList<ExtendedOverlayItem>();
		items.add(oi);
		// create it
		StationsOverlay overlay = new StationsOverlay(aMapView, items, 0, balloonListener, context);

		return overlay;
	}


	public static StationsOverlay createMultiStationOverlay(MapView aMapView,
			List<ConnectionPoint> stationList,
			StationSelectedListener balloonListener, String focusStationName,
			Context context) 
	{
		// convert to an ExtendedOvelayItem that can be parsed by the parent class from bonuspack
		List<ExtendedOverlayItem> items = new ArrayList<ExtendedOverlayItem>();

		ExtendedOverlayItem oi;
		// Stays -1 when focusStationName is null or matches no station, so no bubble opens.
		int focusIndex = -1;
		int index = 0;

		for (ConnectionPoint cp : stationList) {
			String mainText = cp.getName();
			
			oi = new ExtendedOverlayItem(mainText,null,cp.getLocation().getGeoPoint(),context);			
			oi.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

			items.add(oi);

			// With duplicate names, the last matching station is the one focused.
			if (focusStationName != null && focusStationName.equals(mainText))
			{
				focusIndex = index;
			}
			index ++;
		}

		StationsOverlay retVal = new StationsOverlay(aMapView, items, focusIndex, balloonListener, context);	

		return retVal;

	}
	


	public static StationsOverlay createMultiZoneStationOverlay(MapView aMapView,
			List<StationZoneFinder.StationInfo> stationInfoList,
			StationSelectedListener balloonListener, Context context) 
	{
		// convert to an ExtendedOvelayItem that can be parsed by the parent class from bonuspack
		List<ExtendedOverlayItem> items = new ArrayList<ExtendedOverlayItem>();

		ExtendedOverlayItem oi;

		for (StationZoneFinder.StationInfo si : stationInfoList) {

			// The title is the localized zone label followed by the zone, and the subtitle is the
			// station name.
			String mainText = context.getString(R.string.zonenwahl_zone) + si.mConnectionPoint.getZone();
			String subText = si.mConnectionPoint.getName();
			
			
			oi = new ExtendedOverlayItem(mainText,subText,si.mConnectionPoint.getLocation().getGeoPoint(), context);
			oi.setMarker(setMarkerAccordignToZone(si.mZoneColor,context));
			oi.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);			

			items.add(oi);
		}

		// Zone overlays never open a bubble when they are created.
		StationsOverlay retVal = new StationsOverlay(aMapView, items, -1, balloonListener, context);	

		return retVal;

	}
	
	public void addStationsZoneInfo(List<StationZoneFinder.StationInfo> stationInfoList, Context context){

			for (StationZoneFinder.StationInfo si : stationInfoList) {

				String mainText = context.getString(R.string.zonenwahl_zone) + si.mConnectionPoint.getZone();
				String subText = si.mConnectionPoint.getName();				
				ExtendedOverlayItem oi = new ExtendedOverlayItem(mainText,subText,si.mConnectionPoint.getLocation().getGeoPoint(), context);	
				// Duplicates are caught only if ExtendedOverlayItem defines equality; with
				// identity equality every new item is added.
				if(!mStationsOverlay.contains(oi)){
				oi.setMarker(setMarkerAccordignToZone(si.mZoneColor,context));
				mStationsOverlay.add(oi);
				}
			}		

	  // populate must follow the additions, or the new markers are not drawn.
	  this.populate();
	}

	
	public void removeAllStations(){
		if (mStationsOverlay!=null)
			mStationsOverlay.clear();
	}

	public static Drawable setMarkerAccordignToZone(String zoneColorCode, Context context)
	{
		Drawable retVal = null;

		int drawableId = ResourceUtil.getZoneMapMarker(zoneColorCode, context);
		// A non-positive id means the zone color has no marker, so the black default is used.
		if (drawableId <= 0)
		{
			drawableId = R.drawable.marker_000000; //Default = BLACK Marker, if no Zone Supported
		}

		retVal = context.getResources().getDrawable(drawableId);

		return retVal;
	}




	//-------------------  Bubble stuff                    -------------------

	// interface definition that will be passed to the constructor
	public interface StationSelectedListener{
		public void onSelected(ConnectionPoint point);
	}

	// listener wrapper for the station callback actions
	class StationListenerWrapper implements View.OnClickListener{

		public void onClick(View v) {
			// Builds the selected point from the focused marker's title only; the title is null
			// when nothing is focused.
			ConnectionPoint pt = new StationConnectionPoint(getFocusedMarker());
			if ( mListener != null)
				mListener.onSelected(pt);
			else {
				// With no listener the click just closes the bubble.
				if(getInfoWindow()!= null )
					getInfoWindow().close();
			}

		}

	}

	// exposes the info window of this overlay
	public InfoWindow getInfoWindow()
	{
		return mBubble;
	}

	public void closeBubble()
	{
		if (mBubble != null)
		{
			mBubble.close();
		}
	}

	
	/**
	 * Close the Bubble every time when marker is selected
	 */
	@Override
	protected boolean onSingleTapUpHelper(int index, ExtendedOverlayItem item, MapView mapView) 
	{
		if(mBubble != null)
		{
			mBubble.close();
		}  
		
		// Remembered so getFocusedMarker can name the tapped station when its bubble is clicked.
		mFocusedMarkerIndex = index;
		
		return super.onSingleTapUpHelper(index, item, mapView);
	}

	/**
	 * Clear the focused marker when the map is scrolled
	 */
	@Override
	public boolean onScroll(MotionEvent pEvent1, MotionEvent pEvent2, float pDistanceX, float pDistanceY, MapView pMapView) {	
		// Scrolling clears the focus and closes its bubble, so no bubble click sees a null title.
		closeBubble();
		mFocusedMarkerIndex=-1;
		return super.onScroll(pEvent1, pEvent2, pDistanceX, pDistanceY, pMapView);
	}


	/**
	 * @return the selected Markers title
	 */
	public String getFocusedMarker()
	{
		String retVal=null;

		// Guards against -1 and against indices left stale after removeAllStations.
		if (mItemList!=null && mItemList.size() > mFocusedMarkerIndex 
				&& mFocusedMarkerIndex >= 0 )
		{
			retVal = mItemList.get(mFocusedMarkerIndex).getTitle();		
		}

		return retVal;
	}
}
