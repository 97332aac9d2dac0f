/*
 * Turns station names of the form name#location into coordinate items or connection points. When
 * the text does not split or does not parse as a WrappedLocation, it falls back to the plain
 * input.
 */
package ch.sbb.mobile.android.lib.util;

import ch.sbb.mobile.android.lib.timetable.StationAdapter.CoordItem;
import ch.sbb.mobile.android.lib.timetable.StationAdapter.Item;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.CoordConnectionPoint;

public class LocationUtil
{
	public static Item convertToCoordItemIfPossible(Item station)
	{
		if (station == null)
		{
			return null;
		}
		if (station instanceof CoordItem)
		{
			return station;
		}
		try
		{
			String name = null;
			String location = null;
			// Exactly one # is needed. Any other count, or a failure while building the location
			// or the item, returns the station unchanged.
			String[] splits = station.toString().split("[#]");
			if (splits.length == 2)
			{
				name = splits[0];
				location = splits[1];
				WrappedLocation wloc = new WrappedLocation(location);
				station = new CoordItem(wloc, name);
			}
		}
		catch (Exception e)
		{
		}
		return station;
	}

	public static ConnectionPoint convertToCoordConnectionPointIfPossible(String stationName)
	{
		ConnectionPoint point;
		try
		{
			String name = stationName;
			String location = null;
			String[] splits = stationName.split("[#]");
			if (splits.length == 2)
			{
				name = splits[0];
				location = splits[1];
			}
			// Without a #, the whole name is tried as a location. If that or anything else throws,
			// including on a null name, a plain ConnectionPoint with the name is returned.
			WrappedLocation wloc = new WrappedLocation(location == null ? stationName : location);
			CoordConnectionPoint coordPoint = new CoordConnectionPoint(wloc);
			point = coordPoint;
			coordPoint.setName(name);
		}
		catch (Exception e)
		{
			point = new ConnectionPoint(stationName);
		}
		return point;
	}
}
