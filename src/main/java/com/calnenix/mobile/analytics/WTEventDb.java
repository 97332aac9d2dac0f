package com.calnenix.mobile.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/* package */ class WTEventDb extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "Calnenix.db";

    private static final String PARAM_TABLE_NAME = "Param";
    private static final String PARAM_TABLE_EVENTID_COL_NAME = "EventId";
    private static final String PARAM_TABLE_NAME_COL_NAME = "Name";
    private static final String PARAM_TABLE_VALUE_COL_NAME = "Value";

    private static final String PARAM_TABLE_EVENT_ID_INDEX_NAME = "EventIdIndex";

    /**
     * Each event parameter is one row, and rows sharing an EventId make up one event. There is no
     * primary key, so the same name can be inserted twice for one event.
     */
    private static final String PARAM_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + PARAM_TABLE_NAME + " (" +
                    PARAM_TABLE_EVENTID_COL_NAME + " BIGINT," +
                    PARAM_TABLE_NAME_COL_NAME + " VARCHAR," +
                    PARAM_TABLE_VALUE_COL_NAME + " VARCHAR);";
    /**
     * getEvents and removeEvents filter by EventId ranges, which is what this index speeds up.
     */
    private static final String PARAM_TABLE_CREATE_EVENT_ID_INDEX =
            "CREATE INDEX IF NOT EXISTS " + PARAM_TABLE_EVENT_ID_INDEX_NAME + " ON " + PARAM_TABLE_NAME + " (" + PARAM_TABLE_EVENTID_COL_NAME + ");";

    // Min column name
    private static final String MIN_COL_NAME = "minValue";

    // Max column name
    private static final String MAX_COL_NAME = "maxValue";

    // Query to retrieve the min, max EventId
    private static final String EVENT_ID_RANGE_QUERY = "SELECT MIN(" + PARAM_TABLE_EVENTID_COL_NAME +
            ") AS " + MIN_COL_NAME + ", MAX(" +
            PARAM_TABLE_EVENTID_COL_NAME +
            ") AS " + MAX_COL_NAME + " FROM " + PARAM_TABLE_NAME + ";";

    private SQLiteDatabase _db;

    protected WTEventDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The database is opened once here, on the constructor's thread, and every method reuses
        // this handle.
        this._db = getWritableDatabase();
    }

    /**
     * Creates a SQLite database to keep track of an event (parameters) and event IDs
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(PARAM_TABLE_CREATE);
        db.execSQL(PARAM_TABLE_CREATE_EVENT_ID_INDEX);
    }

    /**
     * With DATABASE_VERSION at 1, this is never called. Raising the version without adding code
     * here would keep the old table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This is a no-op, no upgrades for this database.
    }

    /**
     * Inserts an event to be stored in device
     *
     * @param event   the event to be stored
     * @param eventId the key that maps to the event being stored
     */
    protected boolean insertEvent(WTKeyValuePairs event, long eventId) {
        // Insert each parameter inside a single transaction.
        _db.beginTransaction();
        ContentValues paramData = new ContentValues();
        try {
            for (Map.Entry<String, String> param : event.entrySet()) {
                // The ContentValues object is reused, and every pass overwrites all three columns,
                // so no value from the previous pass is left behind.
                paramData.put(PARAM_TABLE_EVENTID_COL_NAME, eventId);
                paramData.put(PARAM_TABLE_NAME_COL_NAME, param.getKey());
                paramData.put(PARAM_TABLE_VALUE_COL_NAME, param.getValue());
                long paramId = _db.insert(PARAM_TABLE_NAME, null, paramData);
                if (paramId == -1) {
                    throw new IllegalStateException("Unable to insert parameter into database.");
                }
            }
            _db.setTransactionSuccessful();
        } finally {
            _db.endTransaction();
        }
        return true;
    }

    /**
     * Gets an event and its parameters
     *
     * @param eventId the key of the event
     * @return event
     */
    protected WTEventBatch getEvent(long eventId) {
        return getEvents(eventId, eventId);
    }

    /**
     * Gets a list of events and their parameters given an event's start key and end key
     *
     * @param eventIdStart first key of the range
     * @param eventIdEnd   last key of the range
     * @return events
     */
    protected WTEventBatch getEvents(long eventIdStart, long eventIdEnd) {
        WTEventBatch events = new WTEventBatch();

        Cursor cursor = null;
        WTKeyValuePairs event = null;

        try {
            String whereClause = PARAM_TABLE_EVENTID_COL_NAME + " BETWEEN ? AND ?";
            String[] whereClauseParams = new String[]{String.valueOf(eventIdStart), String.valueOf(eventIdEnd)};

            cursor = _db.query(PARAM_TABLE_NAME, null, whereClause, whereClauseParams, null, null, PARAM_TABLE_EVENTID_COL_NAME, null);

            int nameColIndex = cursor.getColumnIndex(PARAM_TABLE_NAME_COL_NAME);
            int valueColIndex = cursor.getColumnIndex(PARAM_TABLE_VALUE_COL_NAME);
            int eventIdColIndex = cursor.getColumnIndex(PARAM_TABLE_EVENTID_COL_NAME);
            // A stored EventId of 0 matches this starting value, so the loop also starts a new event
            // while none exists yet.
            long currentEventId = 0;

            while (cursor.moveToNext()) {
                // Check if current set is different from the current event key
                if (event == null || currentEventId != cursor.getLong(eventIdColIndex)) {
                    // If a different set is detected, stored the completed set of parameters
                    if (event != null) {
                        events.addEvent(currentEventId, event);
                    }
                    // Retrieve the set ID and create a new parameters to be stored
                    currentEventId = cursor.getLong(eventIdColIndex);
                    event = new WTKeyValuePairs();
                }
                // Insert param into set
                event.put(cursor.getString(nameColIndex), cursor.getString(valueColIndex));
            }
            // Save the last set of parameters being processed
            if (event != null) {
                events.addEvent(currentEventId, event);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return events;
    }

    /**
     * Deletes an event
     *
     * @param eventId the key of the event
     */
    protected void removeEvent(long eventId) {
        removeEvents(eventId, eventId);
    }

    // Deletes a set of events given the event's start key and end key
    protected boolean removeEvents(long eventIdStart, long eventIdEnd) {
        int rowsAffected = 0;

        String whereClause = PARAM_TABLE_EVENTID_COL_NAME + " BETWEEN ? AND ?";
        String[] whereClauseParams = new String[]{String.valueOf(eventIdStart), String.valueOf(eventIdEnd)};

        // Delete the range of Ids provided in the method call
        rowsAffected = _db.delete(PARAM_TABLE_NAME, whereClause, whereClauseParams);

        return (rowsAffected > 0) ? true : false;
    }

    /**
     * Flushes the SQLite database
     */
    protected void reset() {
        // A where clause of "1" deletes every row and returns the count.
        this._db.delete(PARAM_TABLE_NAME, "1", null);
    }

    /**
     * Retrieve the event id range from the DB
     */
    protected List<Long> getEventIdRange() {
        Cursor cursor = null;
        List<Long> minMaxList = null;
        try {
            cursor = _db.rawQuery(EVENT_ID_RANGE_QUERY, null);

            int minIndex = cursor.getColumnIndex(MIN_COL_NAME);
            int maxIndex = cursor.getColumnIndex(MAX_COL_NAME);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getString(minIndex) != null) {
                    minMaxList = new LinkedList<Long>();
                    minMaxList.add(Long.valueOf(cursor.getLong(minIndex)));
                    minMaxList.add(Long.valueOf(cursor.getLong(maxIndex)));
                }
            }
        } finally {
            cursor.close();
        }
        return minMaxList;
    }
}
