/*
 * Stores several kinds of favourites in one SQLite table, which has one shared set of columns:
 * journeys, departure or arrival boards, tickets and stations. Board and station rows carry a
 * marker string in the via column, and ticket and station rows carry a compacted lookup key in the
 * code column. For tickets and stations, the transport-means column holds a usage counter, which
 * repeated inserts raise instead of adding a duplicate row. Sort position lives in the "date"
 * column: inserts write 99999, fetchAll orders ascending by it, and saveSortOrder rewrites it from
 * a list of ids. getInstance lazily creates the instance that callers share.
 */
package ch.sbb.mobile.android.lib.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.station.StationQuery;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * Database access helper for favourite journeys, departure boards, tickets and stations.
 * 
 */
public class FavoritesJourneyDatabase
{

    /**
     * Raising this number makes the helper call onUpgrade on databases created with a lower
     * version.
     */
    public static final String DATABASE_NAME = "FavoritesJourneyDB";
    public static final String DATABASE_TABLE = "favoritesJourney";
    public static final int DATABASE_VERSION = 3;

    public static final String ID = "_id";
    public static final String FROM = "fromStation";
    public static final String TO = "toStation";
    public static final String VIA = "via";	
    /**
     * Despite its name, this constant maps to the "time" column, which updateFavoriteName fills
     * with a custom label; none of the insert methods set it.
     */
    public static final String CUST_NAME = "time";
    /**
     * Journey and board rows store a transport-means filter here, while ticket and station rows
     * store how often they were inserted.
     */
    public static final String FILTER_TRANSPORT = "transport_means";
    /**
     * Holds the reduced, space-free ticket or station key that fetchTicket and fetchBahnhof match
     * on; the other insert methods store an empty string.
     */
    public static final String CODE = "code";
    public static final String SERIALIZED_CONNECTION_POINT = "serialized_connection_point";
    public static final String LAST_USED = "last_used";
    public static final String FILTER_BFR = "filter_bfr";
    /**
     * For journeys this column stores a combination of the MASK_ bit flags defined below, not only
     * the velo flag.
     */
    public static final String FILTER_VELO = "filter_velo";

    public static final String REDUCED_STATION_NAME = "reduced_station_name";
    public static final String REDUCED_TOWN_NAME = "reduced_town_name";
    public static final String STATION_NAME = "station_name";
    public static final String TOWN_NAME = "town_name";
    /**
     * Maps to the "date" column, which holds a sort position rather than a date.
     */
    public static final String SORT_ORDER = "date";

    /**
     * The create statement already contains filter_bfr and filter_velo, so a fresh install reaches
     * version 3 without running the ALTER statements in onUpgrade.
     */
    private static final String DATABASE_CREATE =
          "CREATE TABLE favoritesJourney (_id INTEGER primary key, "
            + "fromStation TEXT not null, toStation TEXT, via TEXT, time TEXT, date LONG, transport_means INT, code TEXT, filter_bfr INT, filter_velo INT);";

    /**
     * Set by the first getInstance call with that call's context; later calls return the same
     * object and ignore their context.
     */
    private static FavoritesJourneyDatabase _inst = null;

    private final DBHelper _helper;

    public FavoritesJourneyDatabase(final Context context)
    {
        this._helper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        if (Log.isLoggable("sbbmobile", Log.DEBUG))
            Log.v("DB", "init fav");
    }

    /**
     * Creates the instance on first use, then returns the cached one.
     */
    public static FavoritesJourneyDatabase getInstance(final Context context)
    {
        if (_inst == null)
        {
            _inst = new FavoritesJourneyDatabase(context);
        }
        return _inst;
    }

    public SQLiteDatabase getReadableDatabase()
    {
        // Goes through SQLiteOpenHelper, which opens or creates the database on first use (running
        // onCreate or onUpgrade) and reuses the open connection afterwards.
        return this._helper.getReadableDatabase();
    }

    public SQLiteDatabase getWriteableDatabase()
    {
        return this._helper.getWritableDatabase();
    }

    /**
     * Non-static inner helper that creates the schema and migrates older versions.
     */
    private class DBHelper extends SQLiteOpenHelper
    {

        public DBHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version)
        {
            super(context, name, factory, version);
            Log.v("DB", "DB helper instance");
        }

        @Override
        public void onCreate(final SQLiteDatabase db)
        {
            Log.v("DB", "create table");
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase _db, final int oldVersion, final int newVersion)
        {
            Log.v("DB", "DB upgrade");
            // Any database older than version 3 gets the two filter columns. Each ALTER runs in
            // its own try block, so if the first one fails (for example, because the column
            // already exists), the second still runs. Errors are printed and not rethrown, so the
            // upgrade completes.
            if (oldVersion < 3 && newVersion >= 3)
            {
                try
                {
                    _db.execSQL("ALTER TABLE favoritesJourney ADD filter_bfr INT");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    _db.execSQL("ALTER TABLE favoritesJourney ADD filter_velo INT");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
  }	

    /**
     * Bit flags that are OR-ed together into the filter_velo column: empty is 0, velo is 1,
     * alternative service is 2, alternative stops is 4.
     */
    public static final int MASK_EMPTY	= Integer.parseInt("000",2);
    public static final int MASK_FILTER_VELO				= Integer.parseInt("001", 2);
    public static final int MASK_SHOW_ALTERNATIVE_SERVICE	= Integer.parseInt("010", 2);
    public static final int MASK_SHOW_ALTERNATIVE_STOPS		= Integer.parseInt("100", 2);
  
    /**
    * Create a new FavoritesJourney using the parameters provided. If the FavoritesJourney is
    * successfully created return the new rowId for that entry, otherwise return
    * a -1 to indicate failure.
    * 
    * @return rowId or -1 if failed
    */
    public long insertFavorite(
        final ConnectionPoint fromPoint,
        final ConnectionPoint toPoint,		
        final ConnectionPoint viaPoint,
        final GregorianCalendar time,
        final GregorianCalendar date,
        final int transportMeans,
        final int favoritesFilterBuildFromReality,
        final boolean favoritesFilterVelo,
        final boolean favoritesShowAlternativeService,
        final boolean favoritesShowAlternativeStops)
    {
        // fromPoint and toPoint are dereferenced without checks, so both must be non-null;
        // viaPoint may be null.
        final ContentValues vals = new ContentValues();
        vals.put(FavoritesJourneyDatabase.FROM, fromPoint.convertToString());
        vals.put(FavoritesJourneyDatabase.TO, toPoint.convertToString());
        // The high sort value places a new favourite after all positions written by saveSortOrder
        // until the list is reordered.
        vals.put(FavoritesJourneyDatabase.SORT_ORDER, 99999);
        if (viaPoint != null)
        {
            vals.put(FavoritesJourneyDatabase.VIA, viaPoint.convertToString());
        }
        else
        {
            // A missing via point is stored as an empty string rather than NULL, so the via column
            // of a journey never holds NULL.
            vals.put(FavoritesJourneyDatabase.VIA, "");			
        }

        final int veloFilter = favoritesFilterVelo ? MASK_FILTER_VELO			: MASK_EMPTY;
        final int alterServiceFilter = favoritesShowAlternativeService ? MASK_SHOW_ALTERNATIVE_SERVICE		: MASK_EMPTY;
        final int alterStopsFilter = favoritesShowAlternativeStops ? MASK_SHOW_ALTERNATIVE_STOPS	: MASK_EMPTY;

        vals.put(FavoritesJourneyDatabase.FILTER_TRANSPORT, transportMeans);
        vals.put(FavoritesJourneyDatabase.FILTER_BFR, favoritesFilterBuildFromReality);
        // Example: velo true, alternative service false and alternative stops true give 1 | 0 | 4
        // = 5.
        vals.put(FavoritesJourneyDatabase.FILTER_VELO, veloFilter | alterServiceFilter | alterStopsFilter);

        vals.put(FavoritesJourneyDatabase.CODE, "");

        if (Log.isLoggable("sbbmobile", Log.DEBUG))
            Log.d("DB", "Inserted: from: " + fromPoint  + " to: " + toPoint + " via: " + viaPoint);
        // Stays -1 if insertOrThrow throws; the stack trace is printed only when ERROR logging is
        // enabled for the "sbbmobile" tag.
        long insertedId = -1;
        try
        {
            insertedId = this.getWriteableDatabase()
                    .insertOrThrow(DATABASE_TABLE, null, vals);
        }
        catch (Exception e)
        {
            if (Log.isLoggable("sbbmobile", Log.ERROR))
                e.printStackTrace();
        }

        return insertedId;
    }

    /**
     * Create a new departure/arrival board favourite using the parameters provided. If it is
     * successfully created return the new rowId for that entry, otherwise return
     * a -1 to indicate failure.
     * 
     * @param aban
     *            the departure or arrival station
     * @param richtung
     *            the direction
     * @param transportMeans
     *            the transport means filter
     * @param isAbfahrt
     *            true for departures, false for arrivals
     * @return rowId or -1 if failed
     */
    public long insertFavoriteAbfahrt(final String aban, final String richtung, final GregorianCalendar date_created, final GregorianCalendar date, final int transportMeans, final boolean isAbfahrt)
    {
        final ContentValues vals = new ContentValues();
        vals.put(FavoritesJourneyDatabase.FROM, aban);
        vals.put(FavoritesJourneyDatabase.TO, richtung);
        // The via column carries a marker that tells departure board rows from arrival board rows,
        // since board rows have no via station.
        if (isAbfahrt)
            vals.put(FavoritesJourneyDatabase.VIA, "STB-AB");
        else
            vals.put(FavoritesJourneyDatabase.VIA, "STB-AN");

        vals.put(FavoritesJourneyDatabase.FILTER_TRANSPORT, transportMeans);
        // Boards get fixed filter values: -1 for build-from-reality and 0 for the flag mask.
        vals.put(FavoritesJourneyDatabase.FILTER_BFR, -1);
        vals.put(FavoritesJourneyDatabase.FILTER_VELO, 0);
        vals.put(FavoritesJourneyDatabase.CODE, "");
        vals.put(FavoritesJourneyDatabase.SORT_ORDER, 99999);
        Log.v("DB", "Inserted: aban: " + aban + " richtung: " + richtung);
        long insertedId = -1;
        try
        {
            insertedId = this.getWriteableDatabase().insertOrThrow(DATABASE_TABLE, null, vals);
        }
        catch (Exception e)
        {}
        return insertedId;
    }

    /**
     * Create a new ticket favourite using the parameters provided, or raise the usage
     * counter of an existing one with the same code. Returns the new rowId, the number
     * of updated rows, or -1 to indicate failure.
     * 
     */
    public long insertFavoriteTicket(final String mainLine, final String subLine, final String infoLine, final String code)
    {
        // The counter starts at 1, and an existing row with the same key adds its stored count.
        // For example, a stored count of 3 gives 4, and the row is updated; with no match the
        // counter stays 1, and a new row is inserted.
        int counter = 1;
        // The key is the reduced code with all spaces removed; fetchTicket applies the same
        // reduction again to this value before querying.
        final String cmpName = StationQuery.reduce(code).replace(" ", "");
        Cursor c = this.fetchTicket(cmpName);
        if (c.moveToFirst())
        {
            counter += c.getInt(c.getColumnIndex(FavoritesJourneyDatabase.FILTER_TRANSPORT));
        }
        // The cursor is closed here because it is only needed to read the previous count.
        c.close();

        final ContentValues vals = new ContentValues();
        vals.put(FavoritesJourneyDatabase.FROM, mainLine);
        vals.put(FavoritesJourneyDatabase.TO, subLine);
        vals.put(FavoritesJourneyDatabase.VIA, infoLine);
        vals.put(FavoritesJourneyDatabase.SORT_ORDER, 99999);
        vals.put(FavoritesJourneyDatabase.FILTER_TRANSPORT, counter);
        vals.put(FavoritesJourneyDatabase.CODE, cmpName);

        String where = CODE  + " = ?";

        if (Log.isLoggable("sbbmobile", Log.DEBUG))
            Log.v("DB", "Inserted Ticket: " + mainLine + ", " + subLine + ", " + infoLine);
        long insertedId = -1;
        // In the update branch the return value is the number of rows changed by update, not a row
        // id.
        if (counter > 1)
        {
            insertedId = this.getWriteableDatabase().update(DATABASE_TABLE, vals, where, new String[] {cmpName});
        }
        else
        {
            try
            {
                insertedId = this.getWriteableDatabase().insertOrThrow(DATABASE_TABLE, null, vals);
            }
            catch (Exception e)
            {}
        }

        return insertedId;
    }

    /**
     * Uses the same counter scheme as insertFavoriteTicket. The station name goes in from, the url
     * in to, and the marker BHF_FAV in via. The lookup goes through fetchTicket, so stations and
     * tickets share the code key space.
     */
    public long insertFavoriteBahnhof(final String bahnhof, final String url)
    {
        int counter = 1;
        final String cmpName = StationQuery.reduce(bahnhof).replace(" ", "");
        Cursor c = this.fetchTicket(cmpName);
        if (c.moveToFirst())
        {
            counter += c.getInt(c.getColumnIndex(FavoritesJourneyDatabase.FILTER_TRANSPORT));
        }
        c.close();

        final ContentValues vals = new ContentValues();
        vals.put(FavoritesJourneyDatabase.FROM, bahnhof);
        vals.put(FavoritesJourneyDatabase.TO, url);
        vals.put(FavoritesJourneyDatabase.VIA, "BHF_FAV");
        vals.put(FavoritesJourneyDatabase.SORT_ORDER, 99999);
        vals.put(FavoritesJourneyDatabase.FILTER_TRANSPORT, counter);
        vals.put(FavoritesJourneyDatabase.CODE, cmpName);

        String where = CODE  + " = ?";

        if (Log.isLoggable("sbbmobile", Log.DEBUG))
            Log.v("DB", "Inserted Bahnhof: " + bahnhof + ", " + url);
        long insertedId = -1;
        if (counter > 1)
        {
            insertedId = this.getWriteableDatabase().update(DATABASE_TABLE, vals, where, new String[] {cmpName});
        }
        else
        {
            try
            {
                insertedId = this.getWriteableDatabase().insertOrThrow(DATABASE_TABLE, null, vals);
            }
            catch (Exception e)
            {}
        }
        return insertedId;
    }

    /**
    * Delete the favourite with the given rowId
    * 
    * @param rowId id of favourite to delete
    * @return number of deleted rows
    */
    public int removeFavorite(final long rowId){
        // Matches the row by its _id, with the id inserted into the where clause as a quoted
        // literal.
        final String where = ID  + " = '" + rowId + "'";

        // Returns 0 if no row had this id.
        final int ret = this.getWriteableDatabase().delete(DATABASE_TABLE, where, null);
        return ret;
    }

    /**
     * Return a Cursor over the favourite with the given rowId
     * 
     * @param rowId id of favourite to retrieve
     * @return Cursor over the matching entry
     */
    public Cursor fetchFavorite(final long rowId)
    {
        final String where = ID  + " = '" + rowId + "'";
        // Returns all columns, including filter_bfr and filter_velo, which fetchAll leaves out;
        // the caller must close the cursor.
        final Cursor mCursor = this.getReadableDatabase().query(DATABASE_TABLE, null, where,
                null, null, null, null);
        return mCursor;
    }

    public Cursor fetchTicket(final String ticketCode){
        // Reduces the argument and strips spaces, so callers may pass either the raw code or the
        // stored key; the caller closes the returned cursor.
        final String cmpName = StationQuery.reduce(ticketCode).replace(" ", "");
        final String where = CODE  + " = ?";
        final Cursor mCursor = this.getReadableDatabase().query(DATABASE_TABLE, null, where, new String[] {cmpName}, null, null, null);
        return mCursor;
    }

    public Cursor fetchBahnhof(final String bahnhof){
        // Runs the same query as fetchTicket, against the same code column.
        final String cmpName = StationQuery.reduce(bahnhof).replace(" ", "");
        final String where = CODE  + " = ?";
        final Cursor mCursor = this.getReadableDatabase().query(DATABASE_TABLE, null, where,
                new String[] {cmpName}, null, null, null);
        return mCursor;
    }

    /**
     * Return a Cursor over the list of all FavoritesJourney in the database
     * 
     * @return Cursor over all FavoritesJourney
     */
    public Cursor fetchAll(){
        // The projection omits filter_bfr, filter_velo and the sort column; callers that need
        // those use fetchFavorite. Rows with equal sort values, such as several at 99999, come
        // back in an order that SQLite does not define.
        return this.getReadableDatabase().query(DATABASE_TABLE,
                new String[] {ID, FROM, TO, VIA, CUST_NAME, FILTER_TRANSPORT, CODE}, null, null, null, null,
                SORT_ORDER + " ASC");
    }

    public int getEntryCount()
    {
        int entryCount = 0;
        final Cursor allItemsForCount = this.fetchAll();
        // The count covers every row of every favourite kind, not only journeys.
        if (allItemsForCount != null)
        {
            entryCount = allItemsForCount.getCount();
            allItemsForCount.close();
        }
        return entryCount;
    }

    public void clearFavorites()
    {
        int columnIndex;
        final Cursor c = this.fetchAll();
        // Deletes row by row, with one removeFavorite call per _id found by fetchAll, so every
        // kind of favourite is removed.
        while (c.moveToNext())
        {
            columnIndex = c.getColumnIndex(FavoritesJourneyDatabase.ID);
            this.removeFavorite(c.getInt(columnIndex));
        }
        c.close();
    }

    public void updateFavoriteName(final long id, final String cstName)
    {
        final String[] whereArgs = new String[] {String.valueOf(id)};
        final ContentValues values = new ContentValues(1);
        // The label goes into the "time" column through CUST_NAME.
        values.put(FavoritesJourneyDatabase.CUST_NAME, cstName);

        this.getWriteableDatabase().update(FavoritesJourneyDatabase.DATABASE_TABLE, values, "_id=?", whereArgs);
    }

    private void updateSortOrder(final Long favoriteId, final int position)
    {
        final String[] whereArgs = new String[] { String.valueOf(favoriteId) };
        final ContentValues values = new ContentValues(1);
        // Writes the position into the "date" column, which fetchAll sorts on.
        values.put(FavoritesJourneyDatabase.SORT_ORDER, position);

        this.getWriteableDatabase().update(FavoritesJourneyDatabase.DATABASE_TABLE, values, "_id=?", whereArgs);
    }


    /**
     * Writes positions 0 to n-1 in list order; for example, ids [7, 3] give row 7 position 0 and
     * row 3 position 1. Rows not in the list keep their old value, so those still at 99999 sort
     * after all listed rows. Each position is written by a separate update call.
     */
    public void saveSortOrder(final List<Long> favoriteIds)
    {
        final int listSize = favoriteIds.size();
        for (int i = 0; i < listSize; i++)
        {
            final Long favId = favoriteIds.get(i);
            this.updateSortOrder(favId, i);
        }
    }

}
