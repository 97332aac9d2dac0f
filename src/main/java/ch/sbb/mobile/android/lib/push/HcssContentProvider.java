/*
 * Keeps the app's push subscriptions in a local SQLite table and exposes them through a content
 * provider whose authority is the package name plus ".provider.push". Inserts and updates
 * translate caller keys such as PUSH_ID or FROM into table columns, while deletes take a
 * subscription id from the last path segment or clear the whole table. Queries return in-memory
 * MatrixCursor rows built from the table, and two of them call the HCSS server through
 * getSubscriptionDetails: one adds remote status and message counts to every local row, the other
 * flattens one subscription's event history into title and message rows. The UriMatcher and
 * database helper are built in onCreate, so every other entry point depends on it having run;
 * deletes and updates notify observers of the base content URI, which the list query's cursor is
 * registered on.
 */
package ch.sbb.mobile.android.lib.push;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import ch.sbb.mobile.android.lib.push.model.request.GetSubscriptionDetailsRequestElement;
import ch.sbb.mobile.android.lib.push.model.request.ISubscriptionRequest;
import ch.sbb.mobile.android.lib.push.model.response.EventHistoryResponseElement;
import ch.sbb.mobile.android.lib.push.model.response.GetSubscriptionDetailsResponseElement;
import ch.sbb.mobile.android.lib.push.model.response.HimEventHistoryResponseElement;
import ch.sbb.mobile.android.lib.push.model.response.HimEventResponseElement;
import ch.sbb.mobile.android.lib.push.model.response.ResultCodeResponseElement;
import ch.sbb.mobile.android.lib.push.model.response.RtConSectionInfoResponseElement;
import ch.sbb.mobile.android.lib.push.model.response.RtEventHistoryResponseElement;
import ch.sbb.mobile.android.lib.push.model.response.RtEventResponseElement;
import ch.sbb.mobile.android.lib.push.model.response.SubscriptionItemResponseElement;
import ch.sbb.mobile.android.lib.push.model.response.SubscriptionResponseList;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Only query and delete route through the UriMatcher built in onCreate; insert and update just
 * check that the request path starts with the base URI's path.
 */
public class HcssContentProvider extends ContentProvider {

	/**
	 * Empty constructor: the platform creates the provider, and setup waits for onCreate, where a
	 * Context is available.
	 */
	public HcssContentProvider() {
    }

    private static final String TAG = "HcssContentProvider";

    /**
     * Column names of the SQLite table; these also name most columns of the cursors returned by
     * query, so readers of those cursors use these constants rather than the upper-case keys.
     */
    public static final String DB_ABOTYPE = "abotype";
    public static final String DB_NOTE = "note";
	public static final String DB_FROM = "fromStation";
	public static final String DB_TO = "toStation";
	public static final String DB_VIAS = "viaStations";
	public static final String DB_TIMEDEP = "timedep";
	public static final String DB_TIMEARR = "timearr";
	public static final String DB_SUBSCRIPTIONID = "subscriptionid";
	public static final String DB_STATUS = "status";
	public static final String DB_WEEKDAYS = "weekedays";
	public static final String DB_SORTORDER = "sortorder";
	public static final String DB_ENDATE = "enddate";
	public static final String DB_RECON = "recon";
    
	/**
	 * Primary key column of the table and the first column of every cursor that query returns.
	 */
	public static final String ID = "_id";
    /**
     * Keys expected in the ContentValues passed to insert and update; each is copied into the
     * matching DB_ column, for example FROM into fromStation.
     */
    public static final String SUBSCRIPTION_ID = "PUSH_ID";
    public static final String ABOTYPE = "ABOTYPE";
	public static final String FROM = "FROM";
	public static final String TO = "TO";
	public static final String VIAS = "VIAS";
	public static final String TIMEDEP = "TIMEDEP";
	public static final String TIMEARR = "TIMEARR";
	public static final String RECON = "RECON";
    public static final String STATUS = "STATUS";
    public static final String WEEKDAYS = "WEEKDAYS";
    public static final String LANG = "LANG";
    public static final String ENDDATE = "ENDDATE";                   
    public static final String SELECTED = "SELECTED";
	// here must be define constants as external representation of database information:
    public static final String TITLE = "title";
	public static final String MESSAGE = "message";
	/**
	 * NB_MESSAGES and EXISTS_REMOTE are filled with real values only by the remote list query; the
	 * local queries put an empty string and EXISTS_REMOTE_NOT_CHECKED.
	 */
	public static final String NB_MESSAGES = "NB_MESSAGES";
	public static final String EXISTS_REMOTE = "EXISTS_REMOTE";
    public static final String NOTE = "NOTE";

    /**
     * Values placed in the EXISTS_REMOTE column: "0" for the purely local queries, "1" when the
     * server returned details for the subscription, and "-1" when it did not, which includes a
     * failed server call because that yields an empty map.
     */
    public final static String EXISTS_REMOTE_NOT_CHECKED = "0";
	public final static String EXISTS_REMOTE_YES = "1";
	public final static String EXISTS_REMOTE_NO = "-1";
	/**
	 * Cursor column holding "1" or "0" depending on HcssRequestUtils.isConnectionInRuhe for the
	 * row's departure and arrival times.
	 */
	public final static String IN_RUHE = "IN_RUHE";
	
	public final static String TYPE = "type";

    /**
     * Path segments appended to the authority; delete and queryDetailsRemote also accept a
     * trailing segment that carries a subscription id, e.g. delete/ABC123 removes the row whose
     * subscriptionid is ABC123.
     */
    public static final String URI_QUERY_LIST = "queryList";
    public static final String URI_QUERY_DETAILS = "queryDetails";
    public static final String URI_QUERY_DETAILS_REMOTE = "queryDetailsRemote";
    public static final String URI_DELETE = "delete";

    /**
     * Match codes returned by uriMatcher and switched on in query and delete.
     */
    private static final int QUERY_LOCAL_LIST = 1;
    private static final int QUERY_LOCAL_DETAILS = 2;
    private static final int QUERY_REMOTE_DETAILS = 4;
    private static final int QUERY_REMOTE_DETAILS_ALL = 5;
    private static final int DELETE_ONE = 6;
    private static final int DELETE_ALL = 7;


	private static final String DB_NAME = "PushDB";
    /**
     * Raising DB_VERSION triggers DBHelper.onUpgrade, which drops the table and so discards every
     * stored subscription.
     */
    private static final int DB_VERSION = 3;
    public static final String DB_TABLE = "push";

    /**
     * Every column except sortorder and note is NOT NULL, so an insert whose ContentValues lacks
     * one of the mapped keys fails the constraint and insert returns an _id of -1.
     */
    private static final String TABLE_CREATE = "CREATE TABLE " + DB_TABLE + " ("
                                                    + ID + " INTEGER primary key, "
                                                    + DB_FROM + " TEXT not null, "
                                                    + DB_TO + " TEXT not null, "
                                                    + DB_VIAS + " TEXT not null, "
                                                    + DB_TIMEDEP + " LONG not null, "
                                                    + DB_TIMEARR + " LONG not null, "
                                                    + DB_RECON + " TEXT not null, "
                                                    + DB_SUBSCRIPTIONID + " TEXT not null, "
                                                    + DB_STATUS + " TEXT not null, "
                                                    + DB_WEEKDAYS + " INTEGER not null, "
                                                    + DB_ENDATE + " LONG not null, "
                                                    + DB_SORTORDER + " INTEGER ,"
                                                    + DB_ABOTYPE + " TEXT not null,"
                                                    + DB_NOTE + " TEXT"
                                                    + ");";

    private static final String TABLE_DROP = "DROP TABLE " + DB_TABLE + ";";

	/**
	 * Created in onCreate; every database access goes through it, so the wrappers below throw a
	 * NullPointerException if used before onCreate.
	 */
	private DBHelper _helper;

    /**
     * SQLiteOpenHelper opens, creates or upgrades the database file on the first of these calls,
     * so DBHelper.onCreate and onUpgrade run lazily here rather than in the provider's onCreate.
     */
    private SQLiteDatabase getReadableDatabase() {
		return(_helper.getReadableDatabase());
	}

    private SQLiteDatabase getWriteableDatabase() {
        return(_helper.getWritableDatabase());
    }

    public static final Uri getContentUriPush(Context context) {
        return(Uri.parse("content://" + getUriPush(context)));
    }

    /**
     * Authority string shared by the URI builder above and the UriMatcher patterns, so both change
     * together.
     */
    public static String getUriPush(Context context) {
        return context.getPackageName() + ".provider.push";
    }

    @Override
	public boolean onCreate() {

		// Only constructs the helper; the database file is opened on the first getReadableDatabase
		// or getWritableDatabase call.
		_helper = new DBHelper(getContext(), DB_NAME, null, DB_VERSION);

        // setup uriMatcher
        if(uriMatcher == null) {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(getUriPush(getContext()), URI_QUERY_LIST, QUERY_LOCAL_LIST);
            uriMatcher.addURI(getUriPush(getContext()), URI_QUERY_DETAILS, QUERY_LOCAL_DETAILS);
            uriMatcher.addURI(getUriPush(getContext()), URI_QUERY_DETAILS_REMOTE, QUERY_REMOTE_DETAILS_ALL);
            uriMatcher.addURI(getUriPush(getContext()), URI_QUERY_DETAILS_REMOTE + "/*", QUERY_REMOTE_DETAILS);
            uriMatcher.addURI(getUriPush(getContext()), URI_DELETE + "/*", DELETE_ONE);
            uriMatcher.addURI(getUriPush(getContext()), URI_DELETE, DELETE_ALL);
        }
		return true;
	}

	/**
	 * Owns the schema: creates the push table on first open and recreates it on any version
	 * change.
	 */
	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name,	SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
	        // A failure is only logged, and only when the sbbmobile tag is loggable at DEBUG; the
	        // helper goes on as if the table exists.
	        try {
                db.execSQL(TABLE_CREATE);
            } catch (SQLiteException e) {
                if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                    Log.e(TAG, "Could create tables because " + e.getMessage());
                }
            }
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                // Drop then create, in this order; no data is migrated, whatever oldVersion and
                // newVersion are.
                db.execSQL(TABLE_DROP);
                db.execSQL(TABLE_CREATE);
            } catch (SQLiteException e) {
                if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                    Log.e(TAG, "Could upgrade tables because " + e.getMessage());
                }
            }
		}
	}// DBHelper-class 

	/**
	 * Removes one subscription by id or all of them, depending on the match; selection and
	 * selectionArgs are ignored.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;
        switch ( uriMatcher.match(uri)) {
            case DELETE_ONE:
                // The id is the last path segment, so for .../delete/ABC123 the bound argument is
                // ABC123 and result is the number of rows removed, 0 if none matched.
                String id = uri.getLastPathSegment();
                String whereClause = DB_SUBSCRIPTIONID + " = ?";

                result = getWriteableDatabase().delete(DB_TABLE, whereClause, new String[]{id});
                if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                    Log.d(TAG, "Deleted " + id + "  in DB. Result: " + result);
                }
                List<String> subscriptionIds = new ArrayList<String>();
                subscriptionIds.add(id);
                if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                    Log.d(TAG, "Deleted " + id + "  locally.");
                }
                break;
            case DELETE_ALL:
                // Collects the ids of all stored subscriptions before the table is cleared.
                SQLiteQueryBuilder qbLocalList = new SQLiteQueryBuilder();
                qbLocalList.setTables(DB_TABLE);
                Cursor localListCursor = qbLocalList.query(getReadableDatabase(), new String[] {DB_SUBSCRIPTIONID},null, null, null, null, null);
                List<String> subScriptionsToDelete = new ArrayList<String>();
                if (localListCursor != null) {
                    while (localListCursor.moveToNext()) {
                        String subscriptionIdFromDb = localListCursor.getString(localListCursor.getColumnIndex(DB_SUBSCRIPTIONID));
                        subScriptionsToDelete.add(subscriptionIdFromDb);
                    }
                    localListCursor.close();
                }
                // A null where clause deletes every row of the push table.
                result = getWriteableDatabase().delete(DB_TABLE, null, null);

                if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                    Log.d(TAG, "Deleted " + result + "  subscriptions locally.");
                }
                break;
            // Unmatched URIs delete nothing and return 0, but still reach the notification below.
            default:
                break;
        }
        // Observers of the base URI, including cursors from the list query, are told to reload
        // after every delete call.
        getContext().getContentResolver().notifyChange(getContentUriPush(getContext()), null);
		return(result);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues vals) {
        ContentValues cv = new ContentValues();
        long insertResult = -1;

        cv.put(DB_SUBSCRIPTIONID, vals.getAsString(SUBSCRIPTION_ID));
        cv.put(DB_RECON, vals.getAsString(RECON));
        cv.put(DB_FROM, vals.getAsString(FROM));
        cv.put(DB_TO, vals.getAsString(TO));
        cv.put(DB_VIAS, vals.getAsString(VIAS));
        cv.put(DB_TIMEDEP, vals.getAsLong(TIMEDEP));
        cv.put(DB_TIMEARR, vals.getAsLong(TIMEARR));
        cv.put(DB_STATUS, vals.getAsString(STATUS));
        cv.put(DB_WEEKDAYS, vals.getAsInteger(WEEKDAYS));
        cv.put(DB_ENDATE, vals.getAsLong(ENDDATE));
        cv.put(DB_ABOTYPE, vals.getAsString(ABOTYPE));
        cv.put(DB_NOTE, vals.getAsString(NOTE));

        // Writes only when the request path starts with the base URI's path; otherwise
        // insertResult stays -1.
        if (uri.getPath().startsWith(getContentUriPush(getContext()).getPath())) {
            try {
                // insertOrThrow raises on constraint errors such as a missing not-null value; the
                // catch turns any failure into a -1 row id after logging.
                insertResult = getWriteableDatabase().insertOrThrow(DB_TABLE, null, cv);
            } catch (Exception e) {
                if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                    Log.e(TAG, "Could not insert data because " + e.getMessage());
                }
            }
        }
        Uri newUri = Uri.withAppendedPath(uri, ID + File.separator + String.valueOf(insertResult));
        return(newUri);
	}

	@Override
	public int update(Uri uri, ContentValues vals, String where, String[] whereArgs) {
		// the row is always selected by the subscription id given in vals; where and whereArgs are ignored
        ContentValues cv = new ContentValues();
        int updateResult = -1;

        // Both keys must be present; supplying only TIMEDEP leaves the stored times unchanged.
        if (vals.containsKey(TIMEDEP) && vals.containsKey(TIMEARR)) {
            cv.put(DB_TIMEDEP, vals.getAsString(TIMEDEP));
            cv.put(DB_TIMEARR, vals.getAsString(TIMEARR));
        }

        if (vals.containsKey(ENDDATE) && vals.containsKey(WEEKDAYS)) {
            cv.put(DB_ENDATE, vals.getAsLong(ENDDATE));
            cv.put(DB_WEEKDAYS, vals.getAsString(WEEKDAYS));
        }

        if (vals.containsKey(STATUS)) {
            cv.put(DB_STATUS, vals.getAsString(STATUS));
        }

        // The row is matched on PUSH_ID; if vals carries no PUSH_ID the bound argument is null,
        // the binding throws and the catch below yields -1.
        String[] whereArg = new String[]{vals.getAsString(SUBSCRIPTION_ID)};

        if (uri.getPath().startsWith(getContentUriPush(getContext()).getPath())) {
            try {
                // If none of the groups was present, cv is empty and SQLiteDatabase.update throws
                // IllegalArgumentException, which also ends in the catch and a -1 result.
                updateResult = getWriteableDatabase().update(DB_TABLE, cv, DB_SUBSCRIPTIONID + " = ?", whereArg);
            } catch (Exception e) {
                if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                    Log.e(TAG, "Could not insert data because " + e.getMessage());
                }
            }
        }
        // Observers are notified even when nothing was written.
        getContext().getContentResolver().notifyChange(getContentUriPush(getContext()), null);
        return updateResult;
	}

    /**
     * Instance field filled once in onCreate; query and delete read it, so both require onCreate
     * to have run.
     */
    private UriMatcher uriMatcher;


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor result = null;

        // Columns read from the table by the local list and details queries.
        String[] projectionDb = new String[] {ID, DB_SUBSCRIPTIONID, DB_RECON, DB_FROM, DB_TO, DB_VIAS, DB_TIMEDEP,
                DB_TIMEARR, DB_STATUS, DB_WEEKDAYS, DB_ENDATE, DB_ABOTYPE, DB_NOTE};

        // Shape of the subscription cursors; the value arrays passed to addRow below must follow
        // this order position by position, e.g. the twelfth value fills NB_MESSAGES.
        String[] projectionList = new String[] {ID, DB_SUBSCRIPTIONID, DB_RECON, DB_FROM, DB_TO, DB_VIAS,
                DB_TIMEDEP, DB_TIMEARR, DB_STATUS, DB_WEEKDAYS, DB_ENDATE,
                NB_MESSAGES, EXISTS_REMOTE, DB_ABOTYPE, NOTE, IN_RUHE};

        // Shape of the event cursor returned for queryDetailsRemote/<id>.
        String[] projectionEvents = new String[] {ID, TITLE, MESSAGE};

        // Row counter written into the _id column; the remote branches advance it once per added
        // row.
        int i = 0;

        switch ( uriMatcher.match(uri) ){

			case QUERY_LOCAL_LIST:{
                result = new MatrixCursor(projectionList);
                SQLiteQueryBuilder qbLocalList = new SQLiteQueryBuilder();
				qbLocalList.setTables(DB_TABLE);
				// Sorted by abotype descending, then subscription id ascending, and the cursor
				// rows keep that order.
				Cursor localListCursor = qbLocalList.query(getReadableDatabase(), projectionDb, null, null, null, null, DB_ABOTYPE + " DESC, " + DB_SUBSCRIPTIONID + " ASC");
				if (localListCursor != null)        {
					while (localListCursor.moveToNext()) {
						String subscriptionIdFromDb = localListCursor.getString(localListCursor.getColumnIndex(DB_SUBSCRIPTIONID));
						String recon  = localListCursor.getString(localListCursor.getColumnIndex(DB_RECON));
						String from = localListCursor.getString(localListCursor.getColumnIndex(DB_FROM));
						String to = localListCursor.getString(localListCursor.getColumnIndex(DB_TO));
						String vias = localListCursor.getString(localListCursor.getColumnIndex(DB_VIAS));
						long timedep = localListCursor.getLong(localListCursor.getColumnIndex(DB_TIMEDEP));
						long timearr = localListCursor.getLong(localListCursor.getColumnIndex(DB_TIMEARR));
						String status = localListCursor.getString(localListCursor.getColumnIndex(DB_STATUS));
						String weekdays = localListCursor.getString(localListCursor.getColumnIndex(DB_WEEKDAYS));
						long enddate = localListCursor.getLong(localListCursor.getColumnIndex(DB_ENDATE));
                        String abotype = localListCursor.getString(localListCursor.getColumnIndex(DB_ABOTYPE));
                        String note = localListCursor.getString(localListCursor.getColumnIndex(DB_NOTE));

                        String inRuhe;
                        if (HcssRequestUtils.isConnectionInRuhe(getContext(), timedep, timearr)) {
                            inRuhe = "1";
                        } else {
                            inRuhe = "0";
                        }

                        // Rows whose end date is not after the current Swiss time are left out,
                        // e.g. enddate 1000 with now 1000 is dropped; kept rows carry the local
                        // status and weekdays, an empty NB_MESSAGES and EXISTS_REMOTE "0".
                        long now = DateFormatUtil.getCurrentSwissTime();
                        if (enddate > now ) {
                            ((MatrixCursor) result).addRow(new String[]{String.valueOf(i), subscriptionIdFromDb, recon, from, to, vias,
                                    String.valueOf(timedep), String.valueOf(timearr), status, weekdays,
                                    String.valueOf(enddate), "", EXISTS_REMOTE_NOT_CHECKED, abotype, note, inRuhe});
                        }
					}
					localListCursor.close();
				}
                // Registers the cursor on the base URI so a delete or update makes its observers
                // reload.
                result.setNotificationUri(getContext().getContentResolver(), getContentUriPush(getContext()));
                break;
			}
            case QUERY_LOCAL_DETAILS:{
                result = new MatrixCursor(projectionList);
                SQLiteQueryBuilder qbDetails = new SQLiteQueryBuilder();
                qbDetails.setTables(DB_TABLE);
                // Unlike the list query, this one honours the caller's selection, applies no
                // end-date filter and sets no notification URI; with a null selection it returns
                // every row.
                Cursor localDetailsCursor = qbDetails.query(getReadableDatabase(), projectionDb, selection, selectionArgs, null, null, null);
                try {
                    while ( localDetailsCursor != null && localDetailsCursor.moveToNext() ) {
                        String subscriptionIdFromDb = localDetailsCursor.getString(localDetailsCursor.getColumnIndex(DB_SUBSCRIPTIONID));
                        String recon  = localDetailsCursor.getString(localDetailsCursor.getColumnIndex(DB_RECON));
                        String from = localDetailsCursor.getString(localDetailsCursor.getColumnIndex(DB_FROM));
                        String to = localDetailsCursor.getString(localDetailsCursor.getColumnIndex(DB_TO));
                        String vias = localDetailsCursor.getString(localDetailsCursor.getColumnIndex(DB_VIAS));
                        long timedep = localDetailsCursor.getLong(localDetailsCursor.getColumnIndex(DB_TIMEDEP));
                        long timearr = localDetailsCursor.getLong(localDetailsCursor.getColumnIndex(DB_TIMEARR));
                        String status = localDetailsCursor.getString(localDetailsCursor.getColumnIndex(DB_STATUS));
                        String weekdays = localDetailsCursor.getString(localDetailsCursor.getColumnIndex(DB_WEEKDAYS));
                        long enddate = localDetailsCursor.getLong(localDetailsCursor.getColumnIndex(DB_ENDATE));
                        String abotype = localDetailsCursor.getString(localDetailsCursor.getColumnIndex(DB_ABOTYPE));
                        String note = localDetailsCursor.getString(localDetailsCursor.getColumnIndex(DB_NOTE));

                        String inRuhe;
                        if (HcssRequestUtils.isConnectionInRuhe(getContext(), timedep, timearr)) {
                            inRuhe = "1";
                        } else {
                            inRuhe = "0";
                        }

                        ((MatrixCursor) result).addRow(new String[]{String.valueOf(i), subscriptionIdFromDb, recon, from, to, vias,
                                String.valueOf(timedep), String.valueOf(timearr), status, weekdays,
                                String.valueOf(enddate), "", EXISTS_REMOTE_NOT_CHECKED, abotype,note, inRuhe});
                    }
                }catch(Exception ce){
					ce.printStackTrace();
				}
                finally {
                    if (localDetailsCursor != null) {
                        localDetailsCursor.close();
                    }
                }
                break;
            }
            case QUERY_REMOTE_DETAILS: {
                result = new MatrixCursor(projectionEvents);
                // The id comes from the last path segment of queryDetailsRemote/<id>, and a
                // single-element list is sent to the server.
                String subscritpionId = uri.getLastPathSegment();
                List<String> localSubscriptionIdList = new ArrayList<String>();
                localSubscriptionIdList.add(subscritpionId);
                Map< String, SubscriptionItemResponseElement > tmpRemoteSubscription = getSubscriptionDetails(localSubscriptionIdList, HcssRequestUtils.getUserId(getContext()), false);
                SubscriptionItemResponseElement remoteSubscription = tmpRemoteSubscription.get(subscritpionId);
                // A subscription the server did not return, or a failed server call, leaves the
                // cursor empty.
                if (remoteSubscription != null) {
                    // Flattens the history in order: for each event, its HIM messages as title and
                    // content rows, then each realtime message followed by one row per section
                    // info; e.g. one event with two HIM entries and one realtime message with one
                    // section gives four rows with _id 0 to 3.
                    for (EventHistoryResponseElement event : remoteSubscription.getEventHistory()) {
                        if (event != null && event.getHimEventHistory() != null) {
                            for (HimEventHistoryResponseElement himEventHistory :  event.getHimEventHistory()) {
                                if ( himEventHistory.getHimEventHistory() != null) {
                                    for (HimEventResponseElement himEvent : himEventHistory.getHimEventHistory()) {
                                        ((MatrixCursor)result).addRow(new String[]{String.valueOf(i), himEvent.getTitle(), himEvent.getContent()});
                                        i++;
                                    }
                                }
                            }
                        }
                        if (event != null && event.getRtEventHistory() != null) {
                            for (RtEventHistoryResponseElement rtEvent : event.getRtEventHistory()) {
                                for (RtEventResponseElement rt : rtEvent.getRtEventHistory()) {
                                    ((MatrixCursor) result).addRow(new String[]{String.valueOf(i), rt.getMessage(), ""});
                                    i++;
                                    for (RtConSectionInfoResponseElement gi : rt.getRtConsectionInfo()) {
                                        ((MatrixCursor) result).addRow(new String[]{String.valueOf(i), gi.getAligthingPossible() + " " + gi.getAttributesChanged() + " " + gi.getDestinationDelay(), ""});
                                        i++;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case QUERY_REMOTE_DETAILS_ALL: {
                // Reports every local row, whether or not its end date has passed, merged with
                // what the server says about it.
                result = new MatrixCursor(projectionList);
                SQLiteQueryBuilder qbLocalList = new SQLiteQueryBuilder();
                qbLocalList.setTables(DB_TABLE);
                // A null projection reads all table columns.
                Cursor localAboListCursor = qbLocalList.query(getReadableDatabase(), null, null, null, null, null, null);
                    if (localAboListCursor != null) {
                        List<String> localSubscriptionIds = new ArrayList<String>();
                        // First pass collects every id so a single server request covers all
                        // subscriptions; the cursor is then rewound with moveToFirst for the
                        // second pass.
                        while (localAboListCursor.moveToNext()) {
                            String subscriptionIdFromDb = localAboListCursor.getString(localAboListCursor.getColumnIndex(DB_SUBSCRIPTIONID));
                            localSubscriptionIds.add(subscriptionIdFromDb);
                        }
                        Map<String, SubscriptionItemResponseElement> remoteSubscriptions = getSubscriptionDetails(localSubscriptionIds, HcssRequestUtils.getUserId(getContext()), false);
                        if (localAboListCursor.moveToFirst()) {
                            do {
                                String subscriptionIdFromDb = localAboListCursor.getString(localAboListCursor.getColumnIndex(DB_SUBSCRIPTIONID));
                                String recon = localAboListCursor.getString(localAboListCursor.getColumnIndex(DB_RECON));
                                String from = localAboListCursor.getString(localAboListCursor.getColumnIndex(DB_FROM));
                                String to = localAboListCursor.getString(localAboListCursor.getColumnIndex(DB_TO));
                                String vias = localAboListCursor.getString(localAboListCursor.getColumnIndex(DB_VIAS));
                                long timedep = localAboListCursor.getLong(localAboListCursor.getColumnIndex(DB_TIMEDEP));
                                long timearr = localAboListCursor.getLong(localAboListCursor.getColumnIndex(DB_TIMEARR));
                                String status = localAboListCursor.getString(localAboListCursor.getColumnIndex(DB_STATUS));
                                String weekdays = localAboListCursor.getString(localAboListCursor.getColumnIndex(DB_WEEKDAYS));
                                long enddate = localAboListCursor.getLong(localAboListCursor.getColumnIndex(DB_ENDATE));
                                SubscriptionItemResponseElement oneRemoteSubscription = remoteSubscriptions.get(subscriptionIdFromDb);
                                String abotype = localAboListCursor.getString(localAboListCursor.getColumnIndex(DB_ABOTYPE));
                                String note = localAboListCursor.getString(localAboListCursor.getColumnIndex(DB_NOTE));

                                String inRuhe;
                                if (HcssRequestUtils.isConnectionInRuhe(getContext(), timedep, timearr)) {
                                    inRuhe = "1";
                                } else {
                                    inRuhe = "0";
                                }

                                // When the server knows the subscription, its status and selected
                                // weekdays replace the local ones and NB_MESSAGES is the number of
                                // event history entries; otherwise the local values are kept,
                                // NB_MESSAGES is empty and EXISTS_REMOTE is "-1".
                                if (oneRemoteSubscription != null) {
                                    int nbMessages = oneRemoteSubscription.getEventHistory().size();
                                    int selected = 0;
                                    // The selected days arrive as "WD" followed by a binary
                                    // string; the digits after the prefix are parsed in base 2,
                                    // e.g. "WD1111100" becomes 124. A value without the prefix, or
                                    // with digits other than 0 and 1, leaves selected at 0.
                                    if (oneRemoteSubscription.getSelected() != null
                                            && oneRemoteSubscription.getSelected().startsWith("WD")) {
                                        try {
                                            selected = Integer.parseInt(oneRemoteSubscription.getSelected().substring(2), 2);
                                        } catch (NumberFormatException nfe) {
                                            nfe.printStackTrace();
                                        }
                                    }
                                    ((MatrixCursor) result).addRow(new String[]{String.valueOf(i), subscriptionIdFromDb, recon, from, to, vias,
                                            String.valueOf(timedep), String.valueOf(timearr), oneRemoteSubscription.getSubscriptionStatus(),
                                            String.valueOf(selected), String.valueOf(enddate),
                                            String.valueOf(nbMessages), EXISTS_REMOTE_YES, abotype, note, inRuhe});
                                } else {
                                    ((MatrixCursor) result).addRow(new String[]{String.valueOf(i), subscriptionIdFromDb, recon, from, to, vias,
                                            String.valueOf(timedep), String.valueOf(timearr), status, weekdays,
                                            String.valueOf(enddate), "", EXISTS_REMOTE_NO, abotype, note, inRuhe});
                                }
                                // Unlike the local list branch, i advances here, so _id runs 0, 1,
                                // 2 across the rows.
                                i++;
                            }
                            while (localAboListCursor.moveToNext());
                        }
                        localAboListCursor.close();
                    }
                break;
            }
            default:
                // Also reached by delete URIs, which the matcher recognises but query does not
                // handle.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return result;
	}
	
	/**
	 * Get details from HCSS server regarding the given list of subscriptionids
	 * 
	 * @param _list either single element list (QUERY_REMOTE_DETAILS) or list of all subscriptionids found in local DB (QUERY_REMOTE_DETAILS_ALL)
	 * @return the remote subscriptions found, keyed by subscription id
	 */
	private Map< String, SubscriptionItemResponseElement > getSubscriptionDetails(List<String> _list, String userId, boolean immediately) {
		HcssRequest hcss = new HcssRequest();
		Serializer serializer = new Persister();
        SubscriptionResponseList detailReponseList;
        Class<SubscriptionResponseList> c;
        GetSubscriptionDetailsRequestElement request;
        String getSubscriptionDetail;
        HcssRequest.ServerResponse detailResponse;
        SubscriptionItemResponseElement sub;
        HashMap< String, SubscriptionItemResponseElement > remoteSubscriptions = new HashMap<String, SubscriptionItemResponseElement>();

        try {
            List<ISubscriptionRequest> requests = new ArrayList<ISubscriptionRequest>();
            Map<String, String> requestsMap = new HashMap<String, String>();

            for (String subscritpionId:_list) {
                // One request element per id; requestsMap records which subscription each request
                // id refers to.
                request = new GetSubscriptionDetailsRequestElement(userId, subscritpionId);
                requests.add(request);
                requestsMap.put(request.getId(), subscritpionId);
            }

            c = SubscriptionResponseList.class;

            // HcssRequestUtils turns the list into a single request body, and HcssRequest.send
            // sends it with the provider's context.
            getSubscriptionDetail = HcssRequestUtils.getSubscriptionRequest(requests);
            detailResponse = hcss.send(getSubscriptionDetail, getContext());

            // Persister.read maps the response text onto SubscriptionResponseList; a malformed
            // reply throws and reaches the catch below while the map is still empty.
            detailReponseList = serializer.read(c, detailResponse.response);

            // A failed overall result code skips every entry and only logs the server's error
            // text.
            if (ResultCodeResponseElement.CODE_OK.equals(detailReponseList.getResult().getResultCode())) {
                for (GetSubscriptionDetailsResponseElement response:detailReponseList.getGetSubscriptionDetailsResponseElementList()) {
                    if (ResultCodeResponseElement.CODE_OK.equals(response.getResult().getResultCode())) {
                        sub = response.getSubscription();
                        // An OK entry without a subscription is skipped, so query treats that id
                        // as unknown to the server.
                        if (sub != null) {
                            remoteSubscriptions.put(sub.getSubscriptionId(), sub);
                        } else if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                            Log.d(TAG, "Missing subscription in getSubscriptionDetailsResponse");
                        }
                    } else if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                        Log.d(TAG, response.getResult().getError());
                    }
                }
            } else if (Log.isLoggable("sbbmobile", Log.DEBUG)){
                Log.d(TAG, detailReponseList.getResult().getError());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
		// Gated on TAG rather than the sbbmobile tag used by the other log calls in this class.
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Found " + remoteSubscriptions.size() + " Subscritpion detials.");
		}
		return remoteSubscriptions;
	}

}
