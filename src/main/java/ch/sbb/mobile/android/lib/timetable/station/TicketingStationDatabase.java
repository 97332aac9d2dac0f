/*
 * Names the tables and columns of the ticketing station database and manages that database as one
 * process-wide instance. Reads, creation from two raw zip resources and updates from a stream all
 * go through StationDatabase with the file name sbbticketing.db and version 1. Creation, update
 * and version lookup hold UPDATE_CREATE_LOCK, so they run one at a time.
 */
package ch.sbb.mobile.android.lib.timetable.station;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import ch.sbb.mobile.android.lib.R;

import java.io.InputStream;

public class TicketingStationDatabase extends StationDatabase{
	
	// ------------------ Database Constants ---------------
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "sbbticketing.db";
	
	//STATIONEN
	public static final String DATABASE_TABLE_STATIONS = "stations";
	public static final String STATIONS_REDUCED_NAME = "reduced_ticket_name";
	public static final String STATIONS_TICKET_NAME = "ticket_name";
	public static final String STATIONS_ZONE_ID = "zone_id";
	public static final String STATIONS_ZOOM = "zoom_prio";
	public static final String STATIONS_LONGITUDE = "longitude";
	public static final String STATIONS_LATITUDE = "latitude";
	public static final String STATIONS_SEARCH_PRIO = "search_prio";
	
	//ZONEN
	public static final String DATABASE_TABLE_ZONES = "zones";
	public static final String ZONES_VERBUND = "verbund";
	public static final String ZONES_ZONE = "zone";
	public static final String ZONES_DISPLAY_COLOR = "display_color";
		
	//VERBUNDSINFO
	public static final String DATABASE_TABLE_INFO = "verbundsinfo";
	public static final String INFO_VERBUND = "verbund";
	public static final String INFO_ZOOM = "zoom_prio";
	public static final String INFO_LATITUDE = "latitude_center";
	public static final String INFO_LONGITUDE = "longitude_center";
	
	/**
	 * Shared lock for the create, update and installed-version calls of this class.
	 */
	public static Object UPDATE_CREATE_LOCK = new Object();
	private static TicketingStationDatabase mInstance;

	// -------------------- Constructor ------------------
	public TicketingStationDatabase(Context context) {
		super(context);
	}
	
	/**
	 * Created on first call with that call's context; later calls return the same object whatever
	 * context they pass, until updateDatabase clears it.
	 */
	public static TicketingStationDatabase getInstance(Context context){
		if (mInstance==null){
			mInstance = new TicketingStationDatabase(context); 
		}
		return mInstance;
	}

	private void resetInstance(){
		mInstance = null;
	}

	// ------------------ Overrides ---------------------
	@Override
	String getFileName(){
		return DATABASE_NAME;
	}
	
	@Override
	public SQLiteDatabase getReadableDatabase(Context context) throws SQLiteException{
		return super.getReadableDatabase(getDbPath(DATABASE_NAME, context), DATABASE_VERSION);
	}
	
	@Override
	public boolean createDatabase(Context context){
		synchronized (UPDATE_CREATE_LOCK) {
			// Both raw resources are passed, in this order, to the base class.
			return super.createDatabase(getDbPath(DATABASE_NAME, context), DATABASE_VERSION, new int[]{R.raw.sbbticketing0_zip, R.raw.sbbticketing1_zip});
		}
	}
	
	@Override
	public boolean updateDatabase(InputStream fis, Context context){
		synchronized (UPDATE_CREATE_LOCK) {
			final String db_path = getDbPath(DATABASE_NAME, context);
			
			//Instanz zurücksetzen und Datenbank löschen
			this.resetInstance();
			context.deleteDatabase(db_path);
			
			boolean success = super.updateDatabase(db_path, fis, DATABASE_VERSION);
			return success;
		}
	}
	
	public static String getInstalledVersion(Context context){
		synchronized (UPDATE_CREATE_LOCK) {
			TicketingStationDatabase instance = TicketingStationDatabase.getInstance(context);
			// Holding the lock keeps this lookup from running while the file is being created or
			// replaced.
			return StationDatabase.getInstalledVersion(context, instance);
		}
	}
}
