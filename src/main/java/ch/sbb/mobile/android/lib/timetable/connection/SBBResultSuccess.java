/*
 * Holds the result of one connection search and grows it page by page. Connections are kept as a
 * LinkedList of pages. queryLaterConnections appends a page and queryEarlierConnections prepends
 * one. Each sends the stored latest or earliest query context through EarlierLaterConnectionsPost
 * and replaces that context when the answer carries a new one. Pages added with updateStorage true
 * are also saved one connection at a time into ConnectionHistory, whose returned storage id is
 * passed into the next save.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ch.sbb.mobile.android.lib.com.ConnectionRequestAnswer;
import ch.sbb.mobile.android.lib.com.ConnectionRequestAnswerOevNaviProcessor;
import ch.sbb.mobile.android.lib.com.EarlierLaterConnectionsPost;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.history.ConnectionHistory;
import ch.sbb.mobile.android.lib.util.OevNaviInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.TimeZone;

public class SBBResultSuccess implements IResult, Serializable {
	private static final long serialVersionUID = -2558136735489358006L;
	/**
	 * Earliest page first, latest page last; each page is the list object passed to
	 * addConnections, and callers lock on this list while adding.
	 */
	private final LinkedList<ArrayList<Connection>> _connections = new LinkedList<ArrayList<Connection>>();
	/**
	 * -1 until a history insert returns an id; each later insert is given the current value.
	 */
	long _storageId = -1;
	private final ConnectionPoint _from;
	private final ConnectionPoint _to;
	private final ConnectionPoint _via;
	final long _initialQueryTimeMilis;
	private final boolean _isDepartue;
	/**
	 * Set by the creator before any paging or saving; a paging answer with a null context leaves
	 * the old value in place.
	 */
	protected String _earliestQueryContext, _latestQueryContext;


	/**
	 * Used when the storage id is already known; the shorter constructor passes -1.
	 */
	public SBBResultSuccess(ConnectionPoint from, ConnectionPoint to,ConnectionPoint via, long initialQueryTimeMilis, long id, boolean isDeparture) {
		_from = from;
		_to = to;
        _via = via;
		_storageId = id;
		_initialQueryTimeMilis = initialQueryTimeMilis;
        _isDepartue = isDeparture;
	}

    public SBBResultSuccess(ConnectionPoint from, ConnectionPoint to,ConnectionPoint via, long initialQueryTimeMilis, boolean isDeparture) {
        this(from, to, via, initialQueryTimeMilis, -1, isDeparture);
    }

    public void queryEarlierConnections(final Context context, final int moreThan) throws IOException,
    SBBServiceException{
        queryEarlierLater(context, moreThan, false);
    }

    public void queryLaterConnections(final Context context, final int moreThan) throws IOException,
            SBBServiceException{
        queryEarlierLater(context, moreThan, true);
    }

    private void queryEarlierLater(final Context context, final int moreThan, final boolean later) throws IOException,
            SBBServiceException{
        // Later searches continue from the latest context and earlier ones from the earliest, so
        // the two ends of the list move independently.
        final EarlierLaterConnectionsPost earlierLaterConnectionsPost = new EarlierLaterConnectionsPost(context, later, moreThan, later ? _latestQueryContext : _earliestQueryContext);
        final ConnectionRequestAnswer connectionRequestAnswer = earlierLaterConnectionsPost.getAnswer();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final int productFilter = settings.getInt("meansPref", 1023);


        // Updates the connectionQueryContexts when new ones arrive
        if (connectionRequestAnswer.getQueryContext() != null){
            if (later){
                setLatestQueryContext(connectionRequestAnswer.getQueryContext());
            }else{

                setEarliestQueryContext(connectionRequestAnswer.getQueryContext());
            }
        }
        // updateStorage is false, so pages fetched here are not written to the connection history.
        synchronized (getConnections()) {
            final ArrayList<Connection> connections = connectionRequestAnswer.getConnections();
            if (OevNaviInfo.isOevNaviInstalled(context))
                ConnectionRequestAnswerOevNaviProcessor.handleConnections(connections);
            addConnections(connections, productFilter, later, false, context);
        }
    }

    /**
     * later true appends the page and false prepends it. Saving uses the current query contexts,
     * so they must be set before a call with updateStorage true.
     */
    public void addConnections(ArrayList<Connection> newConnections, int productFilter, boolean later, boolean updateStorage, Context ctx){
        if (later){
            _connections.addLast(newConnections);
        }else{
            _connections.addFirst(newConnections);
        }

        if (updateStorage){
            for (Connection connection : newConnections){
                saveConnection(connection, productFilter, ctx);
            }
        }
    }

    private void saveConnection(Connection newConnection, int productFilter, Context ctx){
        _storageId = ConnectionHistory.getInstance().insertHistory(
                newConnection, _from, _to, _via, productFilter, _isDepartue, _initialQueryTimeMilis, _earliestQueryContext, _latestQueryContext, _storageId, ctx);
    }

	public LinkedList<ArrayList<Connection>> getConnections() {
		return _connections;
	}

    public ConnectionPoint getFrom() {
        return _from;
    }

    public ConnectionPoint getTo() {
        return _to;
    }

    public ConnectionPoint getVia() {
        return _via;
    }

    /**
     * Builds a new calendar in the Europe/Zurich zone on each call, so callers may change it
     * without affecting this result.
     */
    public GregorianCalendar getInitialDateTime(){
        GregorianCalendar gCal = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
        gCal.setTimeInMillis(_initialQueryTimeMilis);
        return gCal;
    }

    public long getStorageId(){
        return _storageId;
    }

    public synchronized void setEarliestQueryContext(String earliestQueryContext) {
        this._earliestQueryContext = earliestQueryContext;
    }

    public synchronized void setLatestQueryContext(String latestQueryContext) {
        this._latestQueryContext = latestQueryContext;
    }

    public boolean isDepartue() {
        return _isDepartue;
    }
}
