/*
 * Finds the name of the station nearest to a location, using the local timetable station database.
 * A box of about one kilometre on each side of the location becomes an SQL selection on the
 * stations table. Each matching row becomes a StationConnectionPoint with coordinates, and the
 * list is sorted by straight-line distance so that the first entry is the nearest. If the query
 * cannot be created, an empty MatrixCursor is used instead and findStationName returns null.
 */
package ch.sbb.mobile.android.lib.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.util.Log;

import ch.sbb.mobile.android.lib.timetable.connection.StationConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.station.StationLocationFinder;
import ch.sbb.mobile.android.lib.timetable.station.TimetableStationDatabase;
import ch.sbb.mobile.android.lib.util.WrappedLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StationFinder {
	/**
	 * Half-widths of the search box. Example: at latitude 46.95 and longitude 7.44, the box spans
	 * about 46.9409 to 46.9591 and 7.42667 to 7.45333.
	 */
	private static final float ONE_KM_IN_LATITUDE = 0.00909090909090909090909090909091F;
	private static final float ONE_KM_IN_LONGITUDE = 0.01333F;
	private Location mLocation;
	protected Context mContext;

	public StationFinder(Context context, Location location) {
		super();
		mContext = context;
		mLocation = location;
	}

	/**
	 * Returns null when no station lies inside the box.
	 */
	public String findStationName() {
		ArrayList<StationConnectionPoint> stations = findCloseStationList();
		String retVal = null;
		if (stations.size() > 0) {
			StationConnectionPoint station = stations.get(0);
			retVal = station.getName();
		}
		return retVal;
	}

	private ArrayList<StationConnectionPoint> findCloseStationList() {
		ArrayList<StationConnectionPoint> retVal = new ArrayList<StationConnectionPoint>();
		Cursor cursor = setupCursor();
		// An SQLiteException while reading ends the loop without a message. The rows read up to
		// that point are still sorted and returned, and the finally block closes the cursor.
		try {
			if (cursor.moveToFirst()) {
				do {
					StationConnectionPoint bahnhof = generateStationFromCursor(cursor);
					retVal.add(bahnhof);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		StationDistanceToLocationComparator comparator = new StationDistanceToLocationComparator(
				mLocation);
		Collections.sort(retVal, comparator);
		return retVal;
	}

	private StationConnectionPoint generateStationFromCursor(Cursor cursor) {
		// Relies on the query selecting the display_town_station_name, longitude and latitude
		// columns; the column list comes from StationLocationFinder.COLUMNS.
		String town = cursor.getString(cursor.getColumnIndex("display_town_station_name"));
		StationConnectionPoint bahnhof = new StationConnectionPoint(town);
		
		// The provider string only labels this location; its coordinates come from the row.
		Location location = new Location("Database");
		double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
		location.setLongitude(longitude);
		double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
		location.setLatitude(latitude);
		location.setAltitude(0.0);
		WrappedLocation wrappedLocation = new WrappedLocation(location);

		bahnhof.setLocation(wrappedLocation);
		return bahnhof;
	}

	private Cursor setupCursor() {
		double longitudeMin = mLocation.getLongitude() - ONE_KM_IN_LONGITUDE;
		double longitudeMax = mLocation.getLongitude() + ONE_KM_IN_LONGITUDE;
		double latitudeMin = mLocation.getLatitude() - ONE_KM_IN_LATITUDE;
		double latitudeMax = mLocation.getLatitude() + ONE_KM_IN_LATITUDE;

		StringBuilder selection = new StringBuilder();
		// The bounds are appended as decimal text, not passed as selection arguments.
		selection.append("longitude").append(" <= ").append(longitudeMax);
		selection.append(" AND ").append("longitude").append(" >= ").append(longitudeMin);
		selection.append(" AND ").append("latitude").append(" <= ").append(latitudeMax);
		selection.append(" AND ").append("latitude").append(" >= ").append(latitudeMin);

		Cursor cursor = null;

		try {
			TimetableStationDatabase database = TimetableStationDatabase.getInstance(mContext);
			SQLiteDatabase readableDatabase = database.getReadableDatabase(mContext);
			cursor = readableDatabase.query("stations",
					StationLocationFinder.COLUMNS, selection.toString(), null, null, null, null);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Error while creating cursor: " + e.getMessage());
			cursor = new MatrixCursor(StationLocationFinder.COLUMNS);
		}
		return cursor;
	}

	private class StationDistanceToLocationComparator implements
			Comparator<StationConnectionPoint> {
		private Location mLocation;

		public StationDistanceToLocationComparator(Location location) {
			super();
			mLocation = location;
		}

		@Override
		public int compare(StationConnectionPoint station1,
						   StationConnectionPoint station2) {
			// With a null location every pair compares equal, and because Collections.sort is
			// stable, the database order is kept. Example: distances of 300 m and 800 m give -1,
			// so station1 sorts first.
			int retVal = 0;
			if (mLocation != null) {
				float distToStation1 = mLocation.distanceTo(station1.getLocation().get());
				float distToStation2 = mLocation.distanceTo(station2.getLocation().get());
				if (distToStation1 > distToStation2) {
					retVal = 1;
				} else if (distToStation1 != distToStation2) {
					retVal = -1;
				}
			}
			return retVal;
		}
	}
}
