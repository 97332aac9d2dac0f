/*
 * Stores a search history of connections and station-board queries in one SQLite table and hands
 * rows back as cursors. A lazily created shared instance wraps an SQLiteOpenHelper that either
 * creates the table or, on a version upgrade, adds the transport-means column. Callers insert a
 * row with one of the two insert methods and keep the returned id. They then merge trip keys and
 * time bounds into that row with the two insertToExisting methods, which read the row through
 * query before updating it. The public read and write methods catch exceptions from the database
 * calls and return -1, 0 or an empty MatrixCursor instead of throwing.
 */
package ch.sbb.mobile.android.lib.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;

public class ConnectionHistoryDatabase {

	public final static String DATABASE_NAME = "ConnectionHistoryDB"; //$NON-NLS-1$
	public final static String DATABASE_TABLE = "history"; //$NON-NLS-1$
	/**
	 * Raising this above an installed database's version makes the helper call onUpgrade, which
	 * runs DATABASE_ALTER.
	 */
	public final static int DATABASE_VERSION = 5;

	private final DBHelper dbHelper;

	public static final String ID = "_id"; //$NON-NLS-1$
	public static final String START_POINT = "start_point"; //$NON-NLS-1$
	public static final String END_POINT = "end_point"; //$NON-NLS-1$
	public static final String VIA_POINT = "via_point"; //$NON-NLS-1$
	/**
	 * Trip keys joined by semicolons; the insert methods start it as an empty string and the
	 * insertToExisting methods append to it.
	 */
	public static final String KEYS_LIST = "keys_list"; //$NON-NLS-1$
	/**
	 * Earliest connection time, merged as a minimum; a new row starts at Long.MAX_VALUE so the
	 * first merged value always replaces it.
	 */
	public static final String EARLIEST_CONNECTION_MILIS = "earliest_connection_milis"; //$NON-NLS-1$
	/**
	 * Latest arrival time, merged as a maximum; a new row starts at Long.MIN_VALUE so the first
	 * merged value always replaces it.
	 */
	public static final String LATEST_ARRIVAL_MILIS = "latest_arrival_milis"; //$NON-NLS-1$
	public static final String EARLIEST_QUERY_CONTEXT = "earliest_query_ctx"; //$NON-NLS-1$
	public static final String LATEST_QUERY_CONTEXT = "latest_query_ctx"; //$NON-NLS-1$
	public static final String INITIAL_QUERY_DATE_MILIS = "initial_query_date"; //$NON-NLS-1$
	public static final String IS_FAVORITE = "is_favorite"; //$NON-NLS-1$
	public static final String IS_DEPARTURE = "is_departure"; //$NON-NLS-1$
	public static final String START_X = "start_x"; //$NON-NLS-1$
	public static final String START_Y = "start_y"; //$NON-NLS-1$
	public static final String END_X = "end_x"; //$NON-NLS-1$
	public static final String END_Y = "end_y"; //$NON-NLS-1$
	public static final String TRANSPORT_MEANS = "transport_means"; //$NON-NLS-1$

	/**
	 * Shared instance created on the first getInstance call; later calls return it regardless of
	 * the Context they pass.
	 */
	private static ConnectionHistoryDatabase instance;

	/**
	 * Full current schema, used only when the database file does not exist yet; it already
	 * contains TRANSPORT_MEANS, so a fresh database never needs DATABASE_ALTER.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + DATABASE_TABLE + " (" +
			ID + " INTEGER primary key, " +
			START_POINT + " TEXT not null, " +
			END_POINT + " TEXT not null, " +
			VIA_POINT + " TEXT not null, " +
			KEYS_LIST + " TEXT, " +
			EARLIEST_CONNECTION_MILIS + " LONG, " +
			LATEST_ARRIVAL_MILIS + " LONG, " +
			EARLIEST_QUERY_CONTEXT + " TEXT not null, " +
			LATEST_QUERY_CONTEXT + " TEXT not null, " +
			INITIAL_QUERY_DATE_MILIS + " LONG, " +
			IS_FAVORITE + " TEXT not null, " +
			IS_DEPARTURE + " TEXT not null, " +
			START_X + " TEXT, " +
			START_Y + " TEXT, " +
			END_X + " TEXT, " +
			END_Y + " TEXT, " +
			TRANSPORT_MEANS + " INTEGER not null);"; //$NON-NLS-1$

	/**
	 * Same columns as FETCH_PROJECTION minus TRANSPORT_MEANS, for reading tables that lack that
	 * column.
	 */
	public static final String[] FETCH_PROJECTION_OLD = new String[] { ID,
			START_POINT,
			END_POINT,
			VIA_POINT,
			KEYS_LIST,
			EARLIEST_CONNECTION_MILIS,
			LATEST_ARRIVAL_MILIS,
			EARLIEST_QUERY_CONTEXT,
			LATEST_QUERY_CONTEXT,
			INITIAL_QUERY_DATE_MILIS,
			IS_FAVORITE,
			IS_DEPARTURE,
			START_X,
			START_Y,
			END_X,
			END_Y };


	public static final String FETCH_PROJECTION[] = new String[] { ID,
			START_POINT,
			END_POINT,
			VIA_POINT,
			KEYS_LIST,
			EARLIEST_CONNECTION_MILIS,
			LATEST_ARRIVAL_MILIS,
			EARLIEST_QUERY_CONTEXT,
			LATEST_QUERY_CONTEXT,
			INITIAL_QUERY_DATE_MILIS,
			IS_FAVORITE,
			IS_DEPARTURE,
			START_X,
			START_Y,
			END_X,
			END_Y,
			TRANSPORT_MEANS };
	/**
	 * Adds TRANSPORT_MEANS to an existing table; the NOT NULL constraint requires a default, and
	 * that default also fills the column in every row already present with 1023.
	 */
	private static final String DATABASE_ALTER =
			"ALTER TABLE " + DATABASE_TABLE +
					" ADD COLUMN "+TRANSPORT_MEANS+" INTEGER NOT NULL DEFAULT '1023';"; //$NON-NLS-1$

	/**
	 * Helper class to open, create and upgrade database.
	 */
	private class DBHelper extends SQLiteOpenHelper {
		public DBHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory,
				final int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		/**
		 * Runs the same ALTER for any version step without looking at oldVersion; if it fails, for
		 * example because the column already exists, the error is printed and the upgrade still
		 * completes.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			try {
				db.execSQL(DATABASE_ALTER);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}


	public ConnectionHistoryDatabase(final Context context) {
		dbHelper = new DBHelper(context,
				DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static ConnectionHistoryDatabase getInstance(final Context context)
	{
		if (instance == null) instance = new ConnectionHistoryDatabase(context);
		return instance;
	}

	/**
	 * Both accessors leave opening to the helper, which creates or upgrades the database file on
	 * first use and may throw SQLiteException.
	 */
	private SQLiteDatabase getReadableDatabase()
			throws SQLiteException {
		return dbHelper.getReadableDatabase();
	}

	private SQLiteDatabase getWriteableDatabase()
			throws SQLiteException {
		return dbHelper.getWritableDatabase();
	}

	/**
	 * Inserts new History entry into the History
	 *
	 * @param startPoint
	 * @param endPoint
	 * @param viaPoint
	 * @param earliestQueryContext
	 * @param latestQueryContext
	 * @param initialQueryTimeMilis
	 * @return id of the new inserted connection
	 */
	public long newHistoryEntry(final ConnectionPoint startPoint,
			final ConnectionPoint endPoint,
			final ConnectionPoint viaPoint,
			final String earliestQueryContext,
			final String latestQueryContext,
			final long initialQueryTimeMilis,
			final boolean isDeparture,
			final int productFilter) {

		// startPoint and endPoint must be non-null because convertToString is called on them; only
		// viaPoint may be null, and it is then stored as an empty string to satisfy its NOT NULL
		// constraint.
		final ContentValues vals = new ContentValues();
		vals.put(START_POINT, startPoint.convertToString());
		vals.put(END_POINT, endPoint.convertToString());
		vals.put(VIA_POINT, viaPoint != null ? viaPoint.convertToString() : ""); //$NON-NLS-1$
		vals.put(KEYS_LIST, ""); //$NON-NLS-1$
		// Sentinel bounds lose to any real time in the min/max merge of
		// insertConnectionToExisting, so a first merge with 1000 and 5000 stores exactly 1000 and
		// 5000.
		vals.put(EARLIEST_CONNECTION_MILIS, Long.MAX_VALUE);
		vals.put(LATEST_ARRIVAL_MILIS, Long.MIN_VALUE);
		vals.put(EARLIEST_QUERY_CONTEXT, earliestQueryContext);
		vals.put(LATEST_QUERY_CONTEXT, latestQueryContext);
		vals.put(INITIAL_QUERY_DATE_MILIS, initialQueryTimeMilis);
		vals.put(IS_DEPARTURE, Boolean.toString(isDeparture));
		// A point without a location is stored as 0, like an empty WrappedLocation
		vals.put(START_X, startPoint.getLocation() != null ? startPoint.getLocation().getXE6() : "0");
		vals.put(START_Y, startPoint.getLocation() != null ? startPoint.getLocation().getYE6() : "0");
		vals.put(END_X, endPoint.getLocation() != null ? endPoint.getLocation().getXE6() : "0");
		vals.put(END_Y, endPoint.getLocation() != null ? endPoint.getLocation().getYE6() : "0");
		vals.put(TRANSPORT_MEANS, productFilter);
		// IS_FAVORITE is put as a Boolean while IS_DEPARTURE is put as the text true or false, so
		// the two columns hold differently typed values.
		vals.put(IS_FAVORITE, Boolean.FALSE);
		// Stays -1 when both insert attempts fail, because the outer catch swallows the exception.
		long id = -1;

		try {
			try {
				// insertOrThrow raises SQLException on failure, for example when the table has no
				// TRANSPORT_MEANS column, and that is what lets the retry below run.
				id = getWriteableDatabase().insertOrThrow(DATABASE_TABLE, null, vals);
			}catch (final SQLException e) {
				if (Log.isLoggable("sbbmobile", Log.DEBUG)) { //$NON-NLS-1$
					e.printStackTrace();
				}
				// Probably old PROJECTION - create new connection without transport means
				vals.remove(TRANSPORT_MEANS);
				// Retry without TRANSPORT_MEANS; vals is otherwise unchanged, so the row matches
				// FETCH_PROJECTION_OLD.
				id = getWriteableDatabase().insertOrThrow(DATABASE_TABLE, null, vals);
			}
		}catch (final Exception e){

		}
		return id;
	}

	/**
	 * Inserts new History entry into the History
	 *
	 * @param aban Abfahrtsbahnhof
	 * @param richtung Fahrtrichtung; may be null
	 * @param initialQueryTimeMilis
	 * @return id of the new inserted connection
	 */
	public long newSTBHistoryEntry(final ConnectionPoint aban,
			final ConnectionPoint richtung,
			final long initialQueryTimeMilis,
			final boolean isDeparture,
			final int transportMeans) {

		// Station-board entries share the table. The station names go into START_POINT and
		// END_POINT instead of the convertToString form, VIA_POINT carries STB-AB for departures
		// and STB-AN otherwise, and the query contexts and end coordinates are set to 0. aban must
		// be non-null; richtung may be null and becomes an empty string.
		final ContentValues vals = new ContentValues();
		vals.put(START_POINT, aban.getName());
		vals.put(END_POINT, richtung != null ? richtung.getName() : ""); //$NON-NLS-1$
		vals.put(VIA_POINT, isDeparture ? "STB-AB" : "STB-AN"); //$NON-NLS-1$
		vals.put(KEYS_LIST, ""); //$NON-NLS-1$
		vals.put(EARLIEST_CONNECTION_MILIS, Long.MAX_VALUE);
		vals.put(LATEST_ARRIVAL_MILIS, Long.MIN_VALUE);
		vals.put(EARLIEST_QUERY_CONTEXT, new Integer(0));
		vals.put(LATEST_QUERY_CONTEXT, new Integer(0));
		vals.put(INITIAL_QUERY_DATE_MILIS, initialQueryTimeMilis);
		vals.put(IS_DEPARTURE, Boolean.toString(isDeparture));
		vals.put(START_X, aban.getLocation() != null ? aban.getLocation().getXE6() : "0");
		vals.put(START_Y, aban.getLocation() != null ? aban.getLocation().getYE6() : "0");
		vals.put(END_X, new Integer(0));
		vals.put(END_Y, new Integer(0));
		vals.put(TRANSPORT_MEANS, transportMeans);
		vals.put(IS_FAVORITE, Boolean.FALSE);

		// Logs the values only when the sbbmobile tag is loggable at DEBUG level.
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) { //$NON-NLS-1$
			Log.i("JourneyHistory", vals.get(START_POINT)+" "+vals.get(END_POINT)+" "+vals.get(VIA_POINT)+" "+vals.get(EARLIEST_CONNECTION_MILIS)
					+" "+vals.get(LATEST_ARRIVAL_MILIS)+" "+vals.get(INITIAL_QUERY_DATE_MILIS)+" "+vals.get(START_X)+" "+vals.get(START_Y)+vals.get(END_X)+" "+vals.get(END_Y));
		}
		long id;
		try {
			try {
				id = getWriteableDatabase().insertOrThrow(DATABASE_TABLE, null, vals);
			}catch (final SQLException e) {
				if (Log.isLoggable("sbbmobile", Log.DEBUG)) { //$NON-NLS-1$
					e.printStackTrace();
				}
				// Probably old PROJECTION - create new connection without transport means
				vals.remove(TRANSPORT_MEANS);
				id = getWriteableDatabase().insertOrThrow(DATABASE_TABLE, null, vals);
			}
		}catch (final Exception e){
			e.printStackTrace();
			// id has no initial value here, so a failure of both attempts must set -1 explicitly.
			id = -1;
		}
		return id;
	}

	/**
	 * inserts a new trip id into an existing entry
	 * @param id id of the existing entry
	 * @param storageKey the trip id
	 *
	 * @return the number of rows affected
	 */
	public int insertConnectionToExisting(final long id, final String storageKey,
			final long earliestDateTime, final long latestArrDateTime,
			final String earliestQueryContext, final String latestQueryContext) {
		// Reads the current row so that its stored bounds and key list can be merged; query never
		// returns null, and an unknown id gives an empty cursor, so the method returns 0.
		final Cursor c = query(id);
		int affectedRows = 0;

		// only one row should be in this cursor
		if (c.moveToFirst()) {
			long earliestMilis = c.getLong(c.getColumnIndex(EARLIEST_CONNECTION_MILIS));
			long latestMilis = c.getLong(c.getColumnIndex(LATEST_ARRIVAL_MILIS));
			// Keeps the minimum: stored 1000 and new 800 gives 800, while new 1200 keeps 1000.
			if (earliestDateTime < earliestMilis) {
				earliestMilis = earliestDateTime;
			}

			if (latestArrDateTime > latestMilis) {
				latestMilis = latestArrDateTime;
			}

			final String keys = c.getString(c.getColumnIndex(KEYS_LIST));
			String keyString;

			// Appends with a semicolon separator: empty keys plus k2 gives k2, and k1 plus k2
			// gives k1;k2. Duplicates are not checked, so adding k1 again yields k1;k2;k1.
			if ("".equals(keys)) { //$NON-NLS-1$
				keyString = storageKey;
			} else {
				keyString = keys + ";" + storageKey; //$NON-NLS-1$
			}
			final ContentValues vals = new ContentValues();
			vals.put(KEYS_LIST, keyString);
			vals.put(EARLIEST_CONNECTION_MILIS, earliestMilis);
			vals.put(LATEST_ARRIVAL_MILIS, latestMilis);
			// The query contexts are overwritten with the caller's values, not merged.
			vals.put(EARLIEST_QUERY_CONTEXT, earliestQueryContext);
			vals.put(LATEST_QUERY_CONTEXT, latestQueryContext);
			try {
				final String[] whereArgs = { String.valueOf(id) };
				// The id is bound as an argument; if the update throws, affectedRows stays 0.
				affectedRows = getWriteableDatabase().update(DATABASE_TABLE, vals, "_id = ?", //$NON-NLS-1$
						whereArgs);
			} catch (final Exception ex) {
				// ignore
			}
		}
		// The cursor is opened before the moveToFirst check, so it is closed on both branches.
		c.close();

		return affectedRows;
	}

	/**
	 * inserts a new trip id into an existing entry
	 * @param id id of the existing entry
	 * @param storageKey the trip id
	 *
	 * @return the number of rows affected
	 */
	public int insertJourneyToExisting(final long id, final String storageKey, long earliestDateTime) {
		// Same merge as insertConnectionToExisting, but only the earliest bound and the key list
		// change; LATEST_ARRIVAL_MILIS and the query contexts keep their stored values.
		final Cursor c = query(id);

		int affectedRows = 0;

		if (c.moveToFirst()) {
			long earliestMilis = c.getLong(c.getColumnIndex(EARLIEST_CONNECTION_MILIS));
			if (earliestDateTime < earliestMilis) {
				earliestMilis = earliestDateTime;
			}
			final String keys = c.getString(c.getColumnIndex(KEYS_LIST));
			String keyString;

			if ("".equals(keys)) { //$NON-NLS-1$
				keyString = storageKey;
			} else {
				keyString = keys + ";" + storageKey; //$NON-NLS-1$
			}
			final ContentValues vals = new ContentValues();
			vals.put(KEYS_LIST, keyString);
			vals.put(EARLIEST_CONNECTION_MILIS, earliestMilis);

			try {
				final String[] whereArgs = { String.valueOf(id) };
				affectedRows = getWriteableDatabase().update(DATABASE_TABLE, vals, "_id = ?", //$NON-NLS-1$
						whereArgs);
			} catch (final Exception ex) {
				// ignore
			}
		}
		c.close();

		return affectedRows;
	}

	/**
	 * Delete a history entry
	 *
	 * @param id id of the connection
	 * @return the number of rows affected
	 */
	public int delete(final long id) {
		// id is a long, so the concatenated clause contains only digits and possibly a minus sign;
		// the method returns 0 when no row matched or the delete failed.
		final String where = ConnectionHistoryDatabase.ID + " = " + id; //$NON-NLS-1$
		int affectedRows = 0;
		try {
			affectedRows = getWriteableDatabase().delete(DATABASE_TABLE, where, null);
		} catch (final Exception e) {
			// ignore
		}
		return affectedRows;
	}

	/**
	 * Returns a cursor with the selected history entry.
	 *
	 * @param id id of the connection
	 * @return cursor with matching entry
	 */
	public Cursor query(final long id) {
		final String where = ConnectionHistoryDatabase.ID + " = " + id; //$NON-NLS-1$
		Cursor cursor;
		try {
			try {
				// Tries the full projection first. If the table lacks TRANSPORT_MEANS, the query
				// throws SQLException and the old projection is used, so callers must not assume
				// that column is present.
				cursor = getReadableDatabase().query(DATABASE_TABLE, FETCH_PROJECTION, where, null, null, null, null);
			}catch (final SQLException e){
				// Probably old PROJECTION - get cursor with old projection
				cursor =  getReadableDatabase().query(DATABASE_TABLE, FETCH_PROJECTION_OLD, where, null, null, null, null);
			}
		} catch (final Exception e) {
			// Any other failure yields an empty cursor with the full column set, so a caller's
			// moveToFirst simply returns false.
			cursor = new MatrixCursor(FETCH_PROJECTION);
		}
		return cursor;
	}

	/**
	 * Returns every row with the highest _id first, always without TRANSPORT_MEANS, so it works
	 * with either schema.
	 */
	public Cursor queryAllNoTM() {
		Cursor cursor;
		try {
			cursor = getReadableDatabase().query(DATABASE_TABLE, FETCH_PROJECTION_OLD, null, null, null, null,
					ID + " DESC"); //$NON-NLS-1$
		} catch (final Exception e) {
			cursor = new MatrixCursor(FETCH_PROJECTION_OLD);
		}
		return cursor;
	}

	/**
	 * Returns only the row with the lowest _id, via the ascending order and the limit of 1, and
	 * reads just ID and KEYS_LIST.
	 */
	public Cursor queryOldestID() {
		final String[] projection = { ID, KEYS_LIST};
		Cursor cursor;
		try {
			cursor = getReadableDatabase().query(DATABASE_TABLE, projection, null, null, null, null,
					ID + " ASC", "1"); //$NON-NLS-1$
		} catch (final Exception e) {
			cursor = new MatrixCursor(projection);
		}
		return cursor;
	}

	/**
	 * Returns ID and KEYS_LIST of every row in no specified order, or an empty MatrixCursor with
	 * the same columns on failure.
	 */
	public Cursor queryIDs() {
		final String[] projection = { ID, KEYS_LIST};
		Cursor cursor;
		try {
			cursor = getReadableDatabase().query(DATABASE_TABLE, projection, null, null, null, null, null);
		} catch (final Exception e) {
			cursor = new MatrixCursor(projection);
		}
		return cursor;
	}
}
