/*
 * Chooses between the GM and plain variants of the stations-map and zone-map fragments by whether
 * ResourceUtil reports Play services support. Each call returns a new, unconfigured instance, so
 * callers set any arguments themselves.
 */
package ch.sbb.mobile.android.lib.util.maps;

import android.support.v4.app.Fragment;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.StationsMapFragment;
import ch.sbb.mobile.android.lib.timetable.StationsMapFragmentGM;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.android.lib.util.ZoneMapFragment;
import ch.sbb.mobile.android.lib.util.ZoneMapFragmentGM;

/**
 * Provides instances of either OSM or Google Maps Fragments.
 * 
 */
public class MapsChooser {
	
	public static final boolean isSupportGoogeMaps = true;
	
	/**
	 * Support is checked on every call, so a change in Play services availability shows up in the
	 * next fragment created.
	 */
	public static Fragment getStationsMapFragment(AbstractTabFragmentActivity activity){
		Fragment stationsMapFragment = null;
		if (ResourceUtil.isPlayServiceSupported(activity))
		{
			stationsMapFragment = new StationsMapFragmentGM();
		}   else {
			stationsMapFragment = new StationsMapFragment();
		}
		return stationsMapFragment;
	}	
	
	
	/**
	 * The check is the same one used for stations, so both map kinds always pick the same variant
	 * family.
	 */
	public static Fragment getZoneMapFragment(AbstractTabFragmentActivity activity){
		Fragment zoneMapFragment = null;
		if (ResourceUtil.isPlayServiceSupported(activity))
		{
			zoneMapFragment = new ZoneMapFragmentGM();
		}   else {
			zoneMapFragment = new ZoneMapFragment();
		}
		return zoneMapFragment;
	}

}
