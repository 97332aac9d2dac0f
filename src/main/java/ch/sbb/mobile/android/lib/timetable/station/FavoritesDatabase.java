/*
 * Keeps a local SQLite table of favorite stops. Each row holds the display name, reduced town and
 * station names, a last-used time in seconds and the connection point in serialized form. Callers
 * share one instance from getInstance: addToFavoriteIfNotExisting checks by display name through
 * fetchFavorite and only then inserts, while removeFavorite and clearHistory delete rows. Reduced
 * names come from the station database when it knows the name, otherwise from StationQuery.reduce.
 * Each method catches its database errors and returns a neutral result such as -1, 0 or an empty
 * cursor.
 */
package ch.sbb.mobile.android.lib.timetable.station;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.CoordConnectionPoint;

import java.io.IOException;

public class FavoritesDatabase {
            
    public static final String DATABASE_NAME = "FavoritesDB";
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_TABLE = "favorites";
    
    private final DBHelper _helper;
    /**
     * Shared instance built on the first getInstance call; the helper keeps that call's Context,
     * and contexts passed later are ignored.
     */
    private static FavoritesDatabase _inst;
    
	public static final String ID = "_id";
	public static final String REDUCED_TOWN_NAME = "reduced_town_name";
	public static final String DISPLAY_TOWN_STATION_NAME = "display_town_station_name";
	public static final String REDUCED_STATION_NAME = "reduced_station_name";
	public static final String LAST_USED = "last_used";
	public static final String SERIALIZED_CONNECTION_POINT = "serialized_connection_point";

    private static final String DATABASE_DROP = "DROP TABLE favorites";
    private static final String DATABASE_CREATE =
        "CREATE TABLE favorites (" +
            ID + " INTEGER primary key, " +
            REDUCED_TOWN_NAME + " TEXT not null, " +
            DISPLAY_TOWN_STATION_NAME + " TEXT, " +
            REDUCED_STATION_NAME + " TEXT, " +
        	LAST_USED + " LONG not null, " +
        	SERIALIZED_CONNECTION_POINT + " BLOB);";


    private class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table before recreating it, so all stored favorites are
            // lost on upgrade.
            db.execSQL(DATABASE_DROP);
            db.execSQL(DATABASE_CREATE);
        }
    }
    
    public FavoritesDatabase(Context context) {
        _helper = this.new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    public static FavoritesDatabase getInstance(Context context) {
        if (_inst == null) {
            _inst = new FavoritesDatabase(context); 
        }
        return _inst;
    }
    
    public SQLiteDatabase getReadableDatabase() throws SQLiteException {
            return _helper.getReadableDatabase();
    }
    
    public SQLiteDatabase getWriteableDatabase() throws SQLiteException {
        return _helper.getWritableDatabase();
    }
    
    /**
     * Returns the new row id, or -1 when cp is null or the insert fails.
     */
    private long insertFavorite(ConnectionPoint cp, Context context) {
        long inserted = -1;

        if (cp != null) {
            String stname = cp.getName();
            // A name such as "Town, Stop" splits into "Town" and " Stop"; only the first two parts
            // are used, and the second is trimmed before reducing.
            String[] st = stname.split(",");
            ContentValues vals = new ContentValues();
            
            vals.put(DISPLAY_TOWN_STATION_NAME, stname);
            
            // Stored in whole seconds, not milliseconds.
            vals.put(LAST_USED, System.currentTimeMillis() / 1000);
            
            // The station database lookup is tried first so the reduced names match those stored
            // for a known station; the cursor is closed whether or not it had a row.
            Cursor c = TimetableStationDatabase.getInstance(context).getStation(stname, context);
            if (c.moveToFirst()) {
                vals.put(REDUCED_TOWN_NAME, c.getString(c.getColumnIndex(REDUCED_TOWN_NAME)));
                vals.put(REDUCED_STATION_NAME, c.getString(c.getColumnIndex(REDUCED_STATION_NAME)));
            }
            else {
                vals.put(REDUCED_TOWN_NAME, StationQuery.reduce(st[0]));
                if (st.length > 1) {
                    st[1] = st[1].trim();
                    vals.put(REDUCED_STATION_NAME, StationQuery.reduce(st[1]));
                } else {
                    // A name with no comma gets an empty reduced station name.
                    vals.put(REDUCED_STATION_NAME, "");            	
                }
            }
            c.close();
            
            try {
				// If serializing fails, the column is left out and the row is stored with a null
				// blob.
				vals.put(SERIALIZED_CONNECTION_POINT, cp.serialize());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
            
            try {
            	inserted = getWriteableDatabase().insertOrThrow(DATABASE_TABLE, null, vals);
            }
            catch (SQLiteException e) {
                   
            }
        }
        return inserted;
    }

    public int removeFavorite(String stationName) {
        int deleted = 0;

        String[] whereArgs = new String[] { stationName };

        try {
            deleted = getWriteableDatabase().delete(DATABASE_TABLE, DISPLAY_TOWN_STATION_NAME + " = ?", whereArgs);
        }
        catch (SQLiteException e) {

        }
        
        return deleted;
    }
    
    /**
     * Returns a cursor over the serialized connection point of rows with exactly this display
     * name. On any error it returns an empty cursor with the same column, so callers can always
     * call getCount and close.
     */
    public Cursor fetchFavorite(String stationName) {
        Cursor cursor;
        
        String[] columns = new String[] {SERIALIZED_CONNECTION_POINT};
        String[] whereArgs = new String[] {stationName};
        
        try {
            cursor = getReadableDatabase().query(DATABASE_TABLE, columns, DISPLAY_TOWN_STATION_NAME + " = ?", whereArgs, null, null, null);
        }
        catch (Exception e) {
            cursor = new MatrixCursor(columns);
        }
        
        return cursor;
    }

    /**
     * Deletes every row of the table and returns how many were removed, or 0 on an SQLite error.
     */
    public int clearHistory() {
        int deleted = 0;

        try {
            deleted = getWriteableDatabase().delete(DATABASE_TABLE, null, null);
        }
        catch (SQLiteException e) {

        }
        
        return deleted;
    }
    
	public void addToFavoriteIfNotExisting(ConnectionPoint p, Context context) {
    	try {
	        // Coordinate-based points are never stored. The lookup and the insert go through the
	        // shared instance, and any exception is swallowed so the caller is never interrupted.
	        if (p != null && !(p instanceof CoordConnectionPoint)) {
	            final Cursor c = FavoritesDatabase.getInstance(context).fetchFavorite(p.getName());
				if (c.getCount() == 0) {
					FavoritesDatabase.getInstance(context).insertFavorite(p, context);
				}
				c.close();
	        }
    	}
    	catch (Exception e) {
    	}
	}

}
