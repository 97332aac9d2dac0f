/*
 * Finds stations near a point or inside a map region by querying the stations table with a
 * latitude/longitude box. The box grows by a factor of 1.41 on each pass until enough rows come
 * back or a limit is reached. Rows of the last pass become StationConnectionPoint objects with a
 * location. When more are found than wanted, they are sorted by straight-line distance to the
 * center with a comparator that caches each distance. The point-based search also returns those
 * cached distances, and the region-based one reports whether the list was cut.
 */
package ch.sbb.mobile.android.lib.timetable.station;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.util.Log;

import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.StationConnectionPoint;
import ch.sbb.mobile.android.lib.util.WrappedLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class StationLocationFinder {
    
    /**
     * Column names read by index lookup in both searches; the empty fallback cursor uses the same
     * names.
     */
    public static final String[] COLUMNS = new String[] {
        "_id",
        "longitude",
        "latitude",
        "reduced_town_name",
        "reduced_station_name",
        "display_town_station_name"
    };
    
    private static final float RADIUS_MULTIPLIER = 1.41f;
    
    /**
     * Degrees per 1000 m, used to turn a radius in metres into the half-width and half-height of
     * the query box.
     */
    private static final float MAX_LONGITUDE_DEGREES_PER_1000M = 0.014663001f;
    private static final float MAX_LATITUDE_DEGREES_PER_1000M = 0.01f;
    
    private static final float INITIAL_RADIUS_FACTOR = 75.0f;

    /**
     * Radius in metres at which the point-based search stops growing the box and takes whatever it
     * found.
     */
    private static final float MAX_RADIUS = 3000.0f;

    private static class StationDistanceToFixComparer implements Comparator<ConnectionPoint> {

        private final Location _fix;
        
        /**
         * Keyed by the Location objects of the points, so each distance is computed once per
         * object during a sort.
         */
        private final Hashtable<Location, Float> _cachedDistances = new Hashtable<>();

        /**
         * Computes the distance of every point up front by calling getLocation().get() on each, so
         * each point must have its location set.
         */
        public StationDistanceToFixComparer(Location fix, ArrayList<? extends ConnectionPoint> list) {
            _fix = fix;
            for (final ConnectionPoint point : list) {
                cachedDistanceTo(point.getLocation().get());
            }
        }
        
        public Hashtable<Location, Float> getCachedDistances() {
            return _cachedDistances;
        }

        @Override
        public int compare(ConnectionPoint object1, ConnectionPoint object2) {
            Location loc1 = object1.getLocation().get();
            Location loc2 = object2.getLocation().get();
            final float dist1 = cachedDistanceTo(loc1);
            final float dist2 = cachedDistanceTo(loc2);
            return (dist1 < dist2) ? -1 : ((dist1 == dist2) ? 0 : 1);
        }

        private float cachedDistanceTo(Location loc2) {
            Float dist = _cachedDistances.get(loc2);
            if (dist == null) {
                dist = _fix.distanceTo(loc2);
                _cachedDistances.put(loc2, dist);
            }
            return dist.floatValue();
        }
    }
    
    public static class FindResult {
        public List<ConnectionPoint> list;
        public Hashtable<Location, Float> cachedDistances;
    }

    public static class FindResultMaxMin {
        public List<ConnectionPoint> list;
        public boolean hasCropped;
    }

    /**
     * The center is the middle of the given bounds, and the initial box half-sizes scale with
     * maxResultCount: 20 results give 20 × 75 = 1500 m, about 0.022° of longitude and 0.015° of
     * latitude. On an exception the result comes back with a null list.
     */
    public FindResultMaxMin findStations(final double minLongitude,
        final double maxLongitude, final double minLatitude, final double maxLatitude, final int maxResultCount, Context context)
    {
        Location fix = new Location("timetable");
        fix.setLongitude((maxLongitude + minLongitude) / 2);
        fix.setLatitude((maxLatitude + minLatitude) / 2);
        
        float longitudeRadius = (maxResultCount * INITIAL_RADIUS_FACTOR) * MAX_LONGITUDE_DEGREES_PER_1000M / 1000.0f;
        float latitudeRadius = (maxResultCount * INITIAL_RADIUS_FACTOR) * MAX_LATITUDE_DEGREES_PER_1000M / 1000.0f;
    
        final ArrayList<ConnectionPoint> list = new ArrayList<>();
        boolean needMoreitems = false;
        Cursor c = null;
        FindResultMaxMin result = new FindResultMaxMin();
        try {
            do {
                c = getCursorFromStations(fix, longitudeRadius, latitudeRadius, context);
                needMoreitems = c.getCount() < maxResultCount;

                // Stops even with too few rows once the box reaches past both the maximum
                // longitude and the maximum latitude of the bounds, measured with the radius just
                // queried.
                if (longitudeRadius + fix.getLongitude() > maxLongitude &&
                    latitudeRadius + fix.getLatitude() > maxLatitude)
                {
                    needMoreitems = false;
                }
                
                longitudeRadius *= RADIUS_MULTIPLIER;
                latitudeRadius *= RADIUS_MULTIPLIER;
    
                // Rows are read only on the pass that ends the loop, so the list never mixes
                // several passes.
                if (!needMoreitems && c.moveToFirst()) {
                    do {
                        StationConnectionPoint p;
                        p = new StationConnectionPoint(
                            c.getString(c.getColumnIndex("display_town_station_name"))
);
                        final Location found = new Location("Database");
                        found.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
                        found.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
                        found.setAltitude(0);
                        p.setLocation(new WrappedLocation(found));
                        list.add(p);
                    } while (c.moveToNext());
                }
                c.close();
            } 
            while (needMoreitems);
            
            // Cropping keeps the maxResultCount stations nearest the center; subList is a view
            // backed by list.
            if (list.size() > maxResultCount) {
                final StationDistanceToFixComparer comp =
                    new StationDistanceToFixComparer(fix, list);
                Collections.sort(list, comp);
                result.list = list.subList(0, maxResultCount);
                result.hasCropped = true;
            } else {
                result.list = list;
                result.hasCropped = false;
            }
        }
        catch (Exception e) {
            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                e.printStackTrace();
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        
        return result;
    }

    /**
     * Starts at desiredResultCount × 75 m. For 10 results the queried radii are 750, 1057.5, about
     * 1491, 2102 and 2964 m; after that the radius grows past MAX_RADIUS, and that pass's rows are
     * taken even if there are fewer than 10. Without an exception the list is sorted by distance;
     * on an exception result.list and cachedDistances stay null.
     */
    public FindResult findStations(final Location fix, final int desiredResultCount, Context context) {
        float radius = desiredResultCount * INITIAL_RADIUS_FACTOR;

        final FindResult result = new FindResult();
        final ArrayList<ConnectionPoint> list = new ArrayList<>();
        boolean needMoreitems = false;
        Cursor c = null;
        try {
            do {
                c = getCursor(fix, radius, context);
                // Grown right after the query, so the checks below test the radius of the next
                // pass: the loop ends once that radius would reach MAX_RADIUS.
                radius *= RADIUS_MULTIPLIER;
                needMoreitems = c.getCount() < desiredResultCount;
    
                // Rows are read on the last pass: enough found, or the radius reached its
                // maximum (then the few stations there are). The non-short-circuit & means
                // moveToFirst runs even when the loop will go on, which only moves the cursor.
                if ((!needMoreitems || radius >= MAX_RADIUS) & c.moveToFirst()) {
                    do {
                        StationConnectionPoint p;
                        p = new StationConnectionPoint(
                            c.getString(c.getColumnIndex("display_town_station_name")));
                        final Location found = new Location("Database");
                        found.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
                        found.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
                        found.setAltitude(0);
                        p.setLocation(new WrappedLocation(found));
                        list.add(p);
                    } while (c.moveToNext());
                }
                c.close();
        
            } while (needMoreitems && radius < MAX_RADIUS);
    
            final StationDistanceToFixComparer comp =
                new StationDistanceToFixComparer(fix, list);
            Collections.sort(list, comp);
    
            // Lets callers read each station's distance without computing it again.
            result.cachedDistances = comp.getCachedDistances();
            
            if (list.size() >= desiredResultCount) {
                // This keeps the desiredResultCount nearest items.
                result.list = list.subList(0, desiredResultCount);
            } else {
                result.list = list; 
            }
        }
        catch (Exception e) {
            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                e.printStackTrace();
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Takes half-widths already in degrees and builds a box query around the fix, writing the
     * numbers into the SQL text rather than passing them as arguments. If the query fails, an
     * empty cursor with COLUMNS is returned, which counts as too few rows.
     */
    private Cursor getCursorFromStations(Location fix, double longitudeRadius, double latitudeRadius, Context context) {
        double lMinLong = fix.getLongitude() - longitudeRadius;
        double lMaxLong = fix.getLongitude() + longitudeRadius;
    
        double lMinLat = fix.getLatitude() - latitudeRadius;
        double lMaxLat = fix.getLatitude() + latitudeRadius;
    
        StringBuilder query = new StringBuilder();
        query.append("longitude").append(" <= ").append(lMaxLong);
        query.append(" AND ").append("longitude").append(" >= ").append(lMinLong);
        query.append(" AND ").append("latitude").append(" <= ").append(lMaxLat);
        query.append(" AND ").append("latitude").append(" >= ").append(lMinLat);

        Cursor c;
        try {
            c = TimetableStationDatabase.getInstance(context).getReadableDatabase(context).
                    query("stations", COLUMNS, query.toString(), null, null, null, null);
        }
        catch (Exception e) {
            c = new MatrixCursor(COLUMNS);
        }

        return c;
    }

    /**
     * Same box query, but converts a radius in metres to degrees: 1000 m gives ±0.014663 in
     * longitude and ±0.01 in latitude.
     */
    private Cursor getCursor(Location fix, double radius, Context context) {
        double lMinLong = fix.getLongitude() - MAX_LONGITUDE_DEGREES_PER_1000M * radius / 1000;
        double lMaxLong = fix.getLongitude() + MAX_LONGITUDE_DEGREES_PER_1000M * radius / 1000;
    
        double lMinLat = fix.getLatitude() - MAX_LATITUDE_DEGREES_PER_1000M * radius / 1000;
        double lMaxLat = fix.getLatitude() + MAX_LATITUDE_DEGREES_PER_1000M * radius / 1000;
    
        StringBuilder query = new StringBuilder();
        query.append("longitude").append(" <= ").append(lMaxLong);
        query.append(" AND ").append("longitude").append(" >= ").append(lMinLong);
        query.append(" AND ").append("latitude").append(" <= ").append(lMaxLat);
        query.append(" AND ").append("latitude").append(" >= ").append(lMinLat);

        Cursor c;
        try {
            c = TimetableStationDatabase.getInstance(context).getReadableDatabase(context).
                    query("stations", COLUMNS, query.toString(), null, null, null, null);
        }
        catch (Exception e) {
            c = new MatrixCursor(COLUMNS);
        }

        return c;
    }
}
