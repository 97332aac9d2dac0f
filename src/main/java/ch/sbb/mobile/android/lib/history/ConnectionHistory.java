/*
 * Records timetable and station-board queries as history rows and later rebuilds result objects
 * from them. insertHistory and insertHistorySTB create a row when given storage id -1, then queue
 * the result object. A low-priority SerializationThread drains the queue: it saves each object
 * through ConnectionHistoryStorage to get a key, caches the object in memory and hands the key to
 * the row. load and loadSTB read a row's ";"-separated keys_list, take objects from the cache or
 * from storage, and wrap them in a result. Each new row and each saved object is followed by
 * trimming the table to MAX_ENTRIES rows, which deletes the oldest rows with their stored objects.
 */
package ch.sbb.mobile.android.lib.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.sbb.mobile.android.lib.abfahrt.journey.AbfahrtResultSuccess;
import ch.sbb.mobile.android.lib.abfahrt.journey.JourneyTransportSTB;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.SBBResultSuccess;
import ch.sbb.mobile.android.lib.util.LocationUtil;
import ch.sbb.mobile.android.lib.util.WrappedLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

public class ConnectionHistory {

	/**
	 * Upper bound on history rows. createNew, createNewSTB and both addToExisting methods trim the
	 * table to this count after their write.
	 */
	private final int MAX_ENTRIES = 50;
	
	/**
	 * Shared instance handed out by getInstance; it is created on the first request.
	 */
	private static ConnectionHistory _inst;

	/**
	 * Pending work for the serialization thread, holding ConnectionTuple and JourneySTBTuple
	 * objects. Every offer and poll locks on this queue itself.
	 */
	final Queue<Object> _serializationQueue = new LinkedList<Object>();
	
	/**
	 * The running drain thread, or null when none runs. The insert methods check it under the
	 * ConnectionHistory lock and start a new thread only when it is null.
	 */
	SerializationThread _serializationThread;

	public ConnectionHistory()
	{
	}

	public static ConnectionHistory getInstance()
	{
		if (_inst == null)
		{
			_inst = new ConnectionHistory();
		}
		
		return _inst;
	}
	
	/**
	 * Pairs a station-board journey with the history row id it belongs to, so the thread knows
	 * which row receives its key.
	 */
	class JourneySTBTuple {
		final JourneyTransportSTB _journeySTB;
		final long _storageId;
		
		public JourneySTBTuple(JourneyTransportSTB journeySTB, long storageId) {
			this._journeySTB = journeySTB;
			this._storageId = storageId;
		}

		public JourneyTransportSTB getJourneySTB() {
			return _journeySTB;
		}
		
		public long getStorageId() {
			return _storageId;
		}
	}
	
	/**
	 * Queued unit for a connection: the row id plus the earliest and latest query contexts, which
	 * addToExisting passes to the database together with the key.
	 */
	class ConnectionTuple {
		final Connection _connection;
		final long _storageId;
		final String _earliestQueryContext;
		final String _latestQueryContext;
		
		public ConnectionTuple(Connection connection, long storageId, String earliestQueryConetext, String latestQueryContext) {
			this._connection = connection;
			this._storageId = storageId;
			this._earliestQueryContext = earliestQueryConetext;
			this._latestQueryContext = latestQueryContext;
		}
		
		public Connection getConnection() {
			return _connection;
		}
		
		public long getStorageId() {
			return _storageId;
		}

		public String getEarliestQueryContext() {
			return _earliestQueryContext;
		}

		public String getLatestQueryContext() {
			return _latestQueryContext;
		}
	}

	/**
	 * Returns the row id the connection was queued for. Passing -1 creates a new row first;
	 * passing an id returned earlier adds the connection to that same row. The object is written
	 * later on the serialization thread, so returning does not mean it is saved yet.
	 */
	public long insertHistory(Connection connection,
			ConnectionPoint from,
			ConnectionPoint to,
			ConnectionPoint via,
			int productFilter,
			boolean isDeparture,
			long initialQueryTimeMilis,
			String earliestQueryContext,
			String latestQueryContext,
			long storageId,
			Context context)
	{
		long mStorageId = storageId;

		// When createNew fails it returns -1, and that id is still queued and returned.
		if (storageId == -1)
		{
			mStorageId = createNew(from, to, via, earliestQueryContext, latestQueryContext, initialQueryTimeMilis, isDeparture, productFilter, context);
		}
		
		// Enqueuing before the thread check lets a thread that is still draining pick this tuple
		// up; otherwise a new thread is started below.
		synchronized(_serializationQueue) {
			ConnectionTuple connectionTuple = new ConnectionTuple(connection, mStorageId, earliestQueryContext, latestQueryContext);

			_serializationQueue.offer(connectionTuple);
		}

		synchronized(this) {
			if (_serializationThread == null) {
				
				_serializationThread = new SerializationThread(context);
				
				_serializationThread.setPriority(Thread.MIN_PRIORITY);

				_serializationThread.start();
			}
		}
		
		return mStorageId;
	}
	
	/**
	 * Station-board counterpart of insertHistory. It uses the same -1 convention and the same
	 * queue, but the new row comes from createNewSTB, built from the stop and the direction, and
	 * no query contexts are kept.
	 */
	public long insertHistorySTB(JourneyTransportSTB journey,
			ConnectionPoint abAn,
			ConnectionPoint richtung,
			int productFilter,
			boolean isDeparture,
			long initialQueryTimeMilis,
			long storageId,
			Context context)
	{

		long mStorageId = storageId;

		if (storageId == -1)
		{
			mStorageId = ConnectionHistory.getInstance().createNewSTB(abAn, richtung, initialQueryTimeMilis, isDeparture, productFilter, context);
		}
		
		synchronized(_serializationQueue) {
			JourneySTBTuple journeyTuple = new JourneySTBTuple(journey, mStorageId);

			_serializationQueue.offer(journeyTuple);
		}

		synchronized(this) {
			if (_serializationThread == null) {
				
				_serializationThread = new SerializationThread(context);
				
				_serializationThread.setPriority(Thread.MIN_PRIORITY);

				_serializationThread.start();
			}
		}
		
		return mStorageId;
	}

	/**
	 * Inserts the row, then trims the table. Because the new row is already counted, inserting the
	 * 51st row makes clearHistory remove the row that queryOldestID returns. On SQLException the
	 * error is logged and -1 is returned, but trimming still runs.
	 */
	private long createNew(ConnectionPoint from,
			ConnectionPoint to,
			ConnectionPoint via,
			String earliestQueryCtx,
			String latestQueryCtx,
			long initialQueryTimeMilis,
			boolean isDeparture,
			int productFilter,
			Context context) {

		long result = -1;

		try {
			result = ConnectionHistoryDatabase.getInstance(context).newHistoryEntry(
				from, to, via, earliestQueryCtx, latestQueryCtx, initialQueryTimeMilis, isDeparture, productFilter);
		}
		catch (final SQLException ex) {
			Log.e("ConnectionHistory.createNew", "error while inserting into history database", ex);
		}

		clearHistory(MAX_ENTRIES, context);

		return result;
	}
	
	/**
	 * Works like createNew for station-board rows and also logs the new id on success.
	 */
	public long createNewSTB(ConnectionPoint aban, ConnectionPoint richtung,
    		long initialQueryTimeMilis, boolean isDeparture, int productFilter,
			Context context) {

		long result = -1;

		try {
			result = ConnectionHistoryDatabase.getInstance(context).newSTBHistoryEntry(
				aban, richtung, initialQueryTimeMilis, isDeparture, productFilter);
			Log.i("JourneySTBHistory.createNew", "JounreySTB was written into DB with Storage ID: "+ result);
		}
		catch (final SQLException ex) {
			Log.e("JourneySTBHistory.createNew", "Error while inserting into jounreySTB history database", ex);
		}

		clearHistory(MAX_ENTRIES, context);

		return result;
	}

    /**
     * Runs on the serialization thread. It saves the journey, and only if storage returns a key
     * does it cache the journey, record the key with a time on the row and trim the table; a null
     * key drops the entry with no log.
     */
    public synchronized void addToExistingSTB(JourneySTBTuple journeyTuple, Context context) {
    	JourneyTransportSTB journey = journeyTuple.getJourneySTB();
		String key = ConnectionHistoryStorage.getInstance().save(journey, context);

		if (key != null) {
			// Time stored with the key: main-stop departure, else main-stop arrival, else 0 with
			// an error log.
			long departure = 0;

			if (journey.getMainStop() != null && journey.getMainStop().getDepartureDate() != null) {
				departure = journey.getMainStop().getDepartureDate().get().getTimeInMillis();
			}
			else if (journey.getMainStop() != null && journey.getMainStop().getArrivalDate() != null) {
				departure = journey.getMainStop().getArrivalDate().get().getTimeInMillis();
			}
			else {
				Log.e("JourneySTBHistory", "ERROR: Departure and Arrival Date are null.");
			}

			journey.setSerializationKey(key);
			// Caching under the key lets loadSTB return this same object without reading storage
			// again.
			_loadedJourneys.put(key, journey);
			
			try {
				int affectedRows = ConnectionHistoryDatabase.getInstance(context).insertJourneyToExisting(journeyTuple.getStorageId(), key, departure);
				
				// Zero affected rows means the target row no longer exists, for example after
				// trimming or clearHistoryItem removed it before this queued entry was drained.
				// The saved object then stays in storage and in the cache.
				if (affectedRows <= 0) {
					Log.w("JourneyHistory.addToExisting", "existing id couldn't be found, maybe the dataset has already been removed from DB before the serialization thread has finisched");
				}
			}
			catch (final SQLException ex) {
				Log.e("JourneyHistory.addToExisting", "error while inserting into history database", ex);
			}
			
			clearHistory(MAX_ENTRIES, context);
		}
	}
    
	/**
	 * Connection counterpart of addToExistingSTB, also run on the serialization thread. It
	 * additionally stores an arrival time and the tuple's two query contexts with the key.
	 */
	synchronized void addToExisting(ConnectionTuple connectionTuple, Context context) {
		Connection connection = connectionTuple.getConnection();
		String key = ConnectionHistoryStorage.getInstance().save(connection, context);

		if (key != null) {
			
			// Departure comes from the departure stop and arrival from the last stop.
			long departure = connection.getDepartureStop().getDepartureDate().get().getTimeInMillis();
			long arrival = connection.getLastStop().getArrivalDate().get().getTimeInMillis();
			// Arrival is shifted by the arrival stop's delay. With a planned arrival of 10:00 and
			// a changed arrival of 10:07, the delay is 420000 ms, and that amount is added to the
			// last stop's arrival time.
			if(connection.getArrivalStop().getChangedArrivalDate()!=null){
				long delay = connection.getArrivalStop().getChangedArrivalDate().get().getTimeInMillis();
				delay -= connection.getArrivalStop().getArrivalDate().get().getTimeInMillis();
				arrival += delay;
			}
			connection.setSerializationKey(key);
			_loadedConnections.put(key, connection);
			
			try {
				int affectedRows = ConnectionHistoryDatabase.getInstance(context).insertConnectionToExisting(connectionTuple.getStorageId(), key, departure,arrival, 
						connectionTuple.getEarliestQueryContext(), connectionTuple.getLatestQueryContext());
				
				if (affectedRows <= 0) {
					Log.w("ConnectionHistory.addToExisting", "existing id couldn't be found, maybe the dataset has already been removed from DB before the serialization thread has finisched");
				}
			}
			catch (final SQLException ex) {
				Log.e("ConnectionHistory.addToExisting", "error while inserting into history database", ex);
			}
			
			clearHistory(MAX_ENTRIES, context);
		}
	}

	private final Hashtable<String, Connection> _loadedConnections = new Hashtable<String, Connection>();
	private final Hashtable<String, JourneyTransportSTB> _loadedJourneys = new Hashtable<String, JourneyTransportSTB>();

	/**
	 * Orders connections by first-stop departure time, earliest first.
	 */
	static class ConnectionComparer implements Comparator<Connection> {

		@Override
		public int compare(Connection object1, Connection object2) {

			final long firstTime = object1.getFirstStop().getDepartureDate().get().getTimeInMillis();
			final long secondTime = object2.getFirstStop().getDepartureDate().get().getTimeInMillis();

			// Explicit three-way comparison of the long millisecond values; narrowing a long
			// difference to int could flip the sign.
			return firstTime < secondTime ? -1 : firstTime == secondTime ? 0 : 1;
		}

	}
	
	/**
	 * Orders journeys by main-stop departure when both have one, else by main-stop arrival when
	 * both have one. In any other case both times stay 0 and the pair compares equal; this
	 * includes one journey having only a departure and the other only an arrival.
	 */
	static class JourneySTBComparer implements Comparator<JourneyTransportSTB> {

		@Override
		public int compare(JourneyTransportSTB object1, JourneyTransportSTB object2) {

			long firstTime = 0;
			long secondTime = 0;

			if (object1.getMainStop() != null && object2.getMainStop() != null) {
				if (object1.getMainStop().getDepartureDate() != null && object2.getMainStop().getDepartureDate() != null) {
					firstTime = object1.getMainStop().getDepartureDate().get().getTimeInMillis();
					secondTime = object2.getMainStop().getDepartureDate().get().getTimeInMillis();
				}
				else if (object1.getMainStop().getArrivalDate() != null && object2.getMainStop().getArrivalDate() != null) {
					firstTime = object1.getMainStop().getArrivalDate().get().getTimeInMillis();
					secondTime = object2.getMainStop().getArrivalDate().get().getTimeInMillis();
					}
				else
					Log.e("JounreySTBComprer", "ERROR: Departure and Arrival Date are both null");
			}
			else
				Log.e("JounreySTBComprer", "ERROR: No Main Stop in answer");
			
			return firstTime < secondTime ? -1 : firstTime == secondTime ? 0 : 1;
		}

	}

	/**
	 * Returns null when the row is missing, is a station-board row, or none of its keys yields a
	 * connection. Otherwise it returns a result holding the connections sorted by departure, the
	 * row's endpoints, query time, id, direction flag and query contexts. As a side effect it
	 * writes the row's product filter to the default SharedPreferences under "meansPref".
	 */
	public synchronized SBBResultSuccess load(final long id, Context context) {

		SBBResultSuccess result = null;
		
		final Cursor c = ConnectionHistoryDatabase.getInstance(context).query(id);

		// moveToFirst returns false when query(id) matched no row.
		if (!c.moveToFirst()) {
			c.close();
			Log.e("ConnectionHistory.load", "couldn't find database entry: " + id);
		}
		else if ("STB-AB".equalsIgnoreCase(c.getString(c.getColumnIndex("via_point"))) || "STB-AN".equalsIgnoreCase(c.getString(c.getColumnIndex("via_point")))) {
			Log.e("ConnectionHistory.load", "Request ID points to a STB record for a Connection Query: " + id);
			c.close();
		}
		else {
			// A via_point of "STB-AB" or "STB-AN", in any letter case, marks a station-board row
			// (rejected above). keys_list holds the object keys joined by ";".
			String[] keys = c.getString(c.getColumnIndex("keys_list")).split(";");

			final ArrayList<Connection> connections = new ArrayList<Connection>();

			for (final String key : keys) {

				// split drops trailing empty strings but not leading or doubled ones:
				// ";k1;;k2".split(";") gives "", "k1", "", "k2", so empty entries must be skipped.
				if ("".equals(key)) {
					continue;
				}

				Connection connection = null;

				// The cache is checked first. A storage read fills the cache, and every loaded
				// object gets its key set again.
				if (_loadedConnections.containsKey(key)) {
					connection = _loadedConnections.get(key);
				}
				else {
					connection = ConnectionHistoryStorage.getInstance().loadConnection(key, context);
				}

				if (connection != null) {
					connections.add(connection);
					_loadedConnections.put(key, connection);
					connection.setSerializationKey(key);
				}
			}

			// Keys whose objects can't be loaded are left out; if none remain, the result is null.
			if (connections.isEmpty()) {
				result = null;
			}
			else {
				Collections.sort(connections, new ConnectionComparer());

				// stored names become coordinate points where possible
				String from = c.getString(c.getColumnIndex("start_point"));
				String to = c.getString(c.getColumnIndex("end_point"));
				String via = c.getString(c.getColumnIndex("via_point"));
			
				ConnectionPoint fromPoint = LocationUtil.convertToCoordConnectionPointIfPossible(from);
				ConnectionPoint toPoint = LocationUtil.convertToCoordConnectionPointIfPossible(to);
				// A missing via point was stored as ""
				ConnectionPoint viaPoint = "".equals(via) ? null : LocationUtil.convertToCoordConnectionPointIfPossible(via);
			
				fromPoint.setLocation(new WrappedLocation(c.getString(c.getColumnIndex("start_x")), c.getString(c.getColumnIndex("start_y"))));
				toPoint.setLocation(new WrappedLocation(c.getString(c.getColumnIndex("end_x")), c.getString(c.getColumnIndex("end_y"))));

				result = new SBBResultSuccess(fromPoint, toPoint, viaPoint, c.getLong(c.getColumnIndex("initial_query_date")), id, Boolean.valueOf(c.getString(c.getColumnIndex("is_departure"))));

				int productFilter;
				// A cursor with 16 or fewer columns is treated as having no transport_means
				// column, so the filter defaults to 1023.
				if (c.getColumnCount() <= 16) {
					productFilter = 1023;
				} 
				else {
					productFilter = c.getInt(c.getColumnIndex("transport_means"));				
				}
				SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
				e.putInt("meansPref", productFilter);
				e.commit();
				
				// Connections are added with filter 1023 whatever productFilter holds; the stored
				// value only reaches the preference written above.
				result.addConnections(connections, 1023, true, false, context);

				result.setEarliestQueryContext(c.getString(c.getColumnIndex("earliest_query_ctx")));
				result.setLatestQueryContext(c.getString(c.getColumnIndex("latest_query_ctx")));

				c.close();
			}

		}

		return result;
	}
	
	/**
	 * Station-board counterpart of load, accepting only rows whose via_point is "STB-AB" or
	 * "STB-AN". Unlike load, it builds a result even when no journey could be loaded, and it
	 * writes the filter under "meansPrefAbfahrt".
	 */
	public synchronized AbfahrtResultSuccess loadSTB(final long id, Context context) {

		AbfahrtResultSuccess result = null;
		
		final Cursor c = ConnectionHistoryDatabase.getInstance(context).query(id);

		if (!c.moveToFirst()) {
			c.close();
			Log.e("ConnectionHistory.load", "couldn't find database entry: " + id);
		}
		else if (!("STB-AB".equalsIgnoreCase(c.getString(c.getColumnIndex("via_point"))) || "STB-AN".equalsIgnoreCase(c.getString(c.getColumnIndex("via_point"))))) {
			c.close();
			Log.e("ConnectionHistory.load", "Request ID points to a Connection record for a STB Query: " + id);
		}
		else {
			final String[] keys = c.getString(c.getColumnIndex("keys_list")).split(";");

			final ArrayList<JourneyTransportSTB> journeys = new ArrayList<JourneyTransportSTB>();

			for (final String key : keys) {
				if ("".equals(key)) {
					continue;
				}
				JourneyTransportSTB journey = null;

				if (_loadedJourneys.containsKey(key))
					journey = _loadedJourneys.get(key);
				else
					journey = ConnectionHistoryStorage.getInstance().loadJourneySTB(key, context);
				
				if (journey != null) {
					journeys.add(journey);
					_loadedJourneys.put(key, journey);
					journey.setSerializationKey(key);
				}
			}

			// Endpoints are plain ConnectionPoints with no coordinate conversion, and only the
			// start gets a location, from start_x and start_y.
			ConnectionPoint fromPoint = new ConnectionPoint(c.getString(c.getColumnIndex("start_point")));
			ConnectionPoint toPoint = new ConnectionPoint(c.getString(c.getColumnIndex("end_point")));
		
			fromPoint.setLocation(new WrappedLocation(c.getString(c.getColumnIndex("start_x")), c.getString(c.getColumnIndex("start_y"))));

			int productFilter;
			if (c.getColumnCount() <= 16) {
				productFilter = 1023;
			} 
			else {
				productFilter = c.getInt(c.getColumnIndex("transport_means"));				
			}
			
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
			e.putInt("meansPrefAbfahrt", productFilter);
			e.commit();

			result = new AbfahrtResultSuccess(fromPoint, toPoint, c.getLong(c.getColumnIndex("initial_query_date")), id, Boolean.valueOf(c.getString(c.getColumnIndex("is_departure"))));

			result.addJourneysSTB(journeys, false, 1023, context);			

			c.close();
		}

		return result;

	}
	
	/**
	 * Removes each key's stored object and skips the empty keys left by split; the caller deletes
	 * the database row itself.
	 */
	private void deleteConnections(String[] keys, Context context) {
		for (int i = 0; i < keys.length; i++) {
			if ("".equals(keys[i])) {
				continue;
			}
			ConnectionHistoryStorage.getInstance().delete(keys[i], context);
		}
	}

	/**
	 * Deletes every row returned by queryAllNoTM together with its stored objects.
	 */
	public void clearHistory(Context context) {

		final Cursor c = ConnectionHistoryDatabase.getInstance(context).queryAllNoTM();

		while (c.moveToNext()) {
			final String[] keys = c.getString(c.getColumnIndex("keys_list")).split(";");

			deleteConnections(keys, context);

			ConnectionHistoryDatabase.getInstance(context).delete(c.getLong(c.getColumnIndex("_id")));
		}

		c.close();

	}

	/**
	 * Deletes rows until at most maxEntries remain. Each pass deletes the rows queryOldestID
	 * returns, together with their stored objects, and then re-counts through queryIDs. With 53
	 * rows and a limit of 50, passes repeat until the count reaches 50.
	 */
	public void clearHistory(int maxEntries, Context context) {

		Cursor c = ConnectionHistoryDatabase.getInstance(context).queryIDs();

		int count = c.getCount();
		c.close();

		if (Log.isLoggable("sbbmobile", Log.DEBUG))
			Log.i("ConnectionHistory", "Current number of data sets in DB: " + count + ", MAX: " + MAX_ENTRIES); 

		while (count > maxEntries) {

			Cursor oldestC = ConnectionHistoryDatabase.getInstance(context).queryOldestID();

			while (oldestC.moveToNext()) {

				String[] keys = oldestC.getString(oldestC.getColumnIndexOrThrow("keys_list")).split(";");

				deleteConnections(keys, context);

				long id = oldestC.getLong(oldestC.getColumnIndex("_id"));
				
				ConnectionHistoryDatabase.getInstance(context).delete(id);
				
				if (Log.isLoggable("sbbmobile", Log.DEBUG))
					Log.i("ConnectionHistory", "Removing oldest DB entry with ID " + id); 

			}

			oldestC.close();
			c = ConnectionHistoryDatabase.getInstance(context).queryIDs();
			count = c.getCount();
			c.close();
		}
	}

	/**
	 * Deletes the row with this id and its stored objects. If the cursor comes back empty, nothing
	 * is deleted.
	 */
	public void clearHistoryItem(long id, Context context) {
		
		final Cursor c = ConnectionHistoryDatabase.getInstance(context).query(id);

		while (c.moveToNext()) {
			
			final String[] keys = c.getString(c.getColumnIndex("keys_list")).split(";");

			deleteConnections(keys, context);

			long idRetrievedFromCursor = c.getLong(c.getColumnIndex("_id"));

			ConnectionHistoryDatabase.getInstance(context).delete(idRetrievedFromCursor);

			if (Log.isLoggable("sbbmobile", Log.DEBUG))
				Log.i("ConnectionHistory", "Removing history DB entry with ID " + id); 

		}

		c.close();

	}

	/**
	 * Drains the queue once and then ends; the insert methods start a new thread whenever the
	 * field is null.
	 */
	class SerializationThread extends Thread {
		
		Context mContext;
		
		public SerializationThread(Context context) {
			mContext = context;
		}
		
		public void run() {
			
			// short delay before the queued entries are serialized
			try {
				// The pause lets inserts made in the next 1.5 s join this run's queue. An
				// interrupt only ends the pause early.
				Thread.sleep(1500);
			} catch (final InterruptedException e) {
				
			}
			
			while (true)
			{
				Object tuple = null;

				synchronized (_serializationQueue) {
					tuple = _serializationQueue.poll();
				}
				
				// An empty poll ends the run, and the field is cleared after the loop so that the
				// next insert starts a fresh thread.
				if (tuple == null) {
					break;
				}
				else {
					// Tuples of any other type are polled and dropped.
					if (tuple instanceof ConnectionTuple) {
						addToExisting(((ConnectionTuple)tuple), mContext);
					}
					else if (tuple instanceof JourneySTBTuple) {
						addToExistingSTB(((JourneySTBTuple)tuple), mContext);
					}
				}
			}

			// Here this is the thread object, not the ConnectionHistory instance that the insert
			// methods lock on.
			synchronized (this) {
				_serializationThread = null;
			}
		}
	}

}
