/*
 * Abstract search request holding endpoints, a search time in the Europe/Zurich zone, whether that
 * time is a departure or an arrival, and a result count; subclasses run it through queryResult.
 * One constructor builds a fresh search, the other resumes from a reconstruction context string
 * with no endpoints, departure time type and one connection. Custom serialization writes only
 * endpoints, time, time type and count, so after reading, the Context and reconstruction context
 * are null and setContext must be called before the Context is needed.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

import android.content.Context;

import ch.sbb.mobile.android.lib.com.InputInvalidException;
import ch.sbb.mobile.android.lib.com.SBBServiceException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Query parameter and results for an search-type 
 * of a search (Connection, Location, Line)
 */
public abstract class Query implements Serializable {
    public enum TimeType {
        DEPARTURE, ARRIVAL
    }

    private static final long serialVersionUID = 3015868553198675111L;

    protected ConnectionPoint _from;
    protected ConnectionPoint _to;
    protected ConnectionPoint _via;
    /**
     * Calendar pinned to Europe/Zurich so its field reads give Swiss local time whatever the
     * device zone.
     */
    protected GregorianCalendar _swissTime;
    protected TimeType _timeType;
    /**
     * Non-null only when built with the second constructor and not since deserialized.
     */
    protected String _reconCtx;
    protected int _numConnections;
    protected Context _ctx;

    protected Query(@SuppressWarnings("hiding") Context _ctx,
                    ConnectionPoint _from, ConnectionPoint _to, ConnectionPoint _via,
                    long _date, TimeType _timeType, int _numConnections) {
        this._ctx = _ctx;
        this._from = _from;
        this._to = _to;
        this._via = _via;
        // The millisecond date is absolute; the zone only changes how the calendar fields read.
        this._swissTime = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
        this._swissTime.setTimeInMillis(_date);
        this._timeType = _timeType;
        this._numConnections = _numConnections;
        this._reconCtx = null;
    }

    protected Query(@SuppressWarnings("hiding") Context _ctx, String reconCtx, long _date) {
        this._ctx = _ctx;
        this._from = null;
        this._to = null;
        this._via = null;
        this._timeType = TimeType.DEPARTURE;
        this._numConnections = 1;
        this._swissTime = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
        this._swissTime.setTimeInMillis(_date);
        this._reconCtx = reconCtx;
    }

    /**
     * Write order defines the stream format, so readObject must read the same fields in the same
     * order; the Context stays out of the stream.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(_from);
        out.writeObject(_to);
        out.writeObject(_via);
        out.writeObject(_swissTime);
        out.writeObject(_timeType);
        out.writeInt(_numConnections);
    }

    /**
     * Without a defaultReadObject call, fields not read here keep their default values, which
     * leaves _ctx and _reconCtx null.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        this._from = (ConnectionPoint) in.readObject();
        _to = (ConnectionPoint) in.readObject();
        _via = (ConnectionPoint) in.readObject();
        _swissTime = (GregorianCalendar) in.readObject();
        _timeType = (TimeType) in.readObject();
        _numConnections = in.readInt();
    }

    public void setContext(@SuppressWarnings("hiding") Context _ctx) {
        this._ctx = _ctx;
    }

    //BEGIN Getter & Setter

    /**
     * Set the from-point of a search
     */
    public void setFrom(ConnectionPoint _from) {
        this._from = _from;
    }

    /**
     * Set the destination of the search
     */
    public void setTo(ConnectionPoint _to) {
        this._to = _to;
    }

    /**
     * Set the via point
     */
    public void setVia(ConnectionPoint _via) {
        this._via = _via;
    }

    /**
     * Get the from-point of the search
     */
    public ConnectionPoint getFrom() {
        return _from;
    }

    /**
     * Get search-time
     */
    public GregorianCalendar getTime() {
        return _swissTime;
    }

    /**
     * Arrival or Departure?
     */
    public TimeType getTimeType() {
        return _timeType;
    }

    /**
     * Get the destination of the query, or null if it has neither a name nor a location
     */
    public ConnectionPoint getTo() {
        // An empty name alone does not drop the point; a location still makes it usable.
        if (_to == null || (_to.getName().length() == 0 && _to.getLocation() == null)) {
            return null;
        }
        return _to;
    }

    /**
     * Get the via point
     */
    public ConnectionPoint getVia() {
        return _via;
    }

    public int getNumConnections() {
        return _numConnections;
    }
    //END Getter & Setter

    public abstract IResult queryResult(Context mContext) throws InputInvalidException, SBBServiceException, IOException;
}
