/*
 * Manages the timetable station database file sbbtimetable.db as a single lazily created instance
 * and looks up stations by display name. It delegates reading, creation from one raw zip resource
 * and replacement from a stream to StationDatabase. Create, update, lookup and version calls hold
 * UPDATE_CREATE_LOCK.
 */
package ch.sbb.mobile.android.lib.timetable.station;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import ch.sbb.mobile.android.lib.R;

import java.io.InputStream;

public class TimetableStationDatabase extends StationDatabase {

	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "sbbtimetable.db";
	public static final String DATABASE_TABLE="stations";
	
	/**
	 * Column names of the stations table; StationQuery projects the same names.
	 */
	public final static String DISPLAY_TOWN_STATION_NAME = "display_town_station_name";
	public static final String REDUCED_TOWN_NAME = "reduced_town_name";
	public static final String REDUCED_STATION_NAME = "reduced_station_name";
	public static final String LONGITUDE = "longitude";
	public static final String LATITUDE = "latitude";
	
	public static Object UPDATE_CREATE_LOCK = new Object();
	private static TimetableStationDatabase mInstance;
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private TimetableStationDatabase(Context context) {
		super(context);
	}
	
	/**
	 * Not synchronised itself; the first caller's context is kept for every later call until
	 * updateDatabase clears the instance.
	 */
	public static TimetableStationDatabase getInstance(Context context){
		if (mInstance==null){
			mInstance = new TimetableStationDatabase(context); 
		}
		return mInstance;
	}
	
	private static void resetInstance(){
		mInstance = null;
	}
	
	@Override
	public SQLiteDatabase getReadableDatabase(Context context) throws SQLiteException{
		return super.getReadableDatabase(getDbPath(DATABASE_NAME, context), DATABASE_VERSION);
	}
	
	@Override
	public boolean createDatabase(Context context){
		synchronized (UPDATE_CREATE_LOCK) {
			int[] dbIds =new int[]{R.raw.sbbstations0_zip};
			return super.createDatabase(getDbPath(DATABASE_NAME, context), DATABASE_VERSION, dbIds);
		}
	}
	
	@Override
	public boolean updateDatabase(InputStream fis, Context context){
		synchronized (UPDATE_CREATE_LOCK) {
			final String db_path = getDbPath(DATABASE_NAME, context);
			
			//Instanz zurücksetzen und Datenbank löschen
			resetInstance();
			// The instance was cleared just above so the next getInstance builds a fresh object;
			// the file is deleted before delegating to the base class with the stream.
			context.deleteDatabase(db_path);
			
			boolean success = super.updateDatabase(db_path, fis, DATABASE_VERSION);
			return success;
	
		}
	}

	@Override
	String getFileName() {
		return DATABASE_NAME;
	}

	/**
	 * Matches display_town_station_name exactly through a bound ? argument and returns the reduced
	 * station and town names. A SQLiteException yields an empty cursor with the same two columns.
	 * Holding the lock keeps this read from running during create or update.
	 */
	public Cursor getStation(String displayName, Context context) {
		synchronized (UPDATE_CREATE_LOCK) {
			String[] columns = {
				TimetableStationDatabase.REDUCED_STATION_NAME,
				TimetableStationDatabase.REDUCED_TOWN_NAME
			};
			String[] selectionArgs={displayName};
			Cursor cursor;
			try{
				cursor = getReadableDatabase(context).query(TimetableStationDatabase.DATABASE_TABLE, columns, TimetableStationDatabase.DISPLAY_TOWN_STATION_NAME + " = ?", selectionArgs, null, null, null);
			}
			catch(SQLiteException sqle){
				cursor = new MatrixCursor(columns);
			}
			return cursor;
		}
		
	}

	public static String getInstalledVersion(Context context) {
		synchronized (UPDATE_CREATE_LOCK) {
			TimetableStationDatabase instance = TimetableStationDatabase.getInstance(context);
			return StationDatabase.getInstalledVersion(context, instance);
		}
	}
}
