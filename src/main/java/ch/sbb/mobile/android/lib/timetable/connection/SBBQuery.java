/*
 * Runs a timetable connection search in one of two ways and returns either a finished
 * SBBResultSuccess or a ResultSpecify that asks the user to choose among candidate places. When
 * the query is built from a reconstruction context string, queryResult sends that context straight
 * to ConnectionRequestPost. Otherwise it checks the inputs and sends one LocationQueryPost for
 * every from, to or via point that is not yet usable. It then sends the connection request with
 * the resolved points. On both paths the stored product filter is read, the answer's connections
 * are passed to ConnectionRequestAnswerOevNaviProcessor when OevNaviInfo reports it installed, and
 * the connections are added to the result while holding the lock on the result's connection list.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.com.ConnectionRequestAnswer;
import ch.sbb.mobile.android.lib.com.ConnectionRequestAnswerOevNaviProcessor;
import ch.sbb.mobile.android.lib.com.ConnectionRequestPost;
import ch.sbb.mobile.android.lib.com.InputInvalidException;
import ch.sbb.mobile.android.lib.com.LocationQueryAnswer;
import ch.sbb.mobile.android.lib.com.LocationQueryPost;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.timetable.station.FavoritesDatabase;
import ch.sbb.mobile.android.lib.util.OevNaviInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class SBBQuery extends Query {
	private static final long serialVersionUID = 2271573746042796618L;

	/**
	 * Search without a via point; the superclass receives null for via.
	 */
	public SBBQuery(Context ctx, ConnectionPoint from, ConnectionPoint to,
			long time, TimeType timeType, int numConnections) {
		super(ctx, from, to, null, time, timeType, numConnections);
	}

	/**
	 * Builds a query that is answered from an earlier query context string instead of from
	 * stations, so queryResult takes the branch where _reconCtx is non-null.
	 */
	public SBBQuery(Context ctx, String reconCtx, long time) {
		super(ctx, reconCtx, time);
	}

    /**
     * Also carries the via point; queryResult uses it to hand ResultSpecify a copy of all current
     * inputs.
     */
    protected SBBQuery(Context ctx, ConnectionPoint from, ConnectionPoint to, long time, TimeType timeType, int numConnections, ConnectionPoint via) {
        super(ctx, from, to, via, time, timeType, numConnections);
    }

    /**
     * Throws InputInvalidException from checkInput, and SBBServiceException with
     * FPL_1000_NO_CONNECTIONS when the answer holds no connections. On the ambiguous path it
     * returns early, without a connection request and without touching favorites.
     */
    @Override
    public IResult queryResult(Context ctx) throws InputInvalidException,
            SBBServiceException, IOException {
        IResult result;
        if (_reconCtx != null){
            ConnectionRequestPost connectionRequestPost = new ConnectionRequestPost(ctx, _reconCtx, _swissTime);
            ConnectionRequestAnswer connectionRequestAnswer = connectionRequestPost.getAnswer();

            // Checked before the endpoints are read, since they come from get(0) of the connection
            // list.
            if(connectionRequestAnswer.getConnections().size() == 0){
                throw new SBBServiceException(SBBServiceException.ERROR_CODE.FPL_1000_NO_CONNECTIONS, _ctx);
            }
            // With only a context to go on, the endpoints are taken from the first connection's
            // first and last stops, and the result gets no via point.
            ConnectionPoint fromConnectionPoint = connectionRequestAnswer.getConnections().get(0).getFirstStop().getConnectionPoint();
            ConnectionPoint toConnectionPoint = connectionRequestAnswer.getConnections().get(0).getLastStop().getConnectionPoint();
            // Both paging contexts start as the answer's single context, so earlier and later
            // searches both continue from the same point.
            result = new SBBResultSuccess(fromConnectionPoint, toConnectionPoint, null, _swissTime.getTimeInMillis(), _timeType == TimeType.DEPARTURE);
            ((SBBResultSuccess)result).setEarliestQueryContext(connectionRequestAnswer.getQueryContext());
            ((SBBResultSuccess)result).setLatestQueryContext(connectionRequestAnswer.getQueryContext());

            // meansPref defaults to 1023 when nothing is stored; addConnections uses the filter
            // only when it saves to history.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_ctx);
            int productFilter = settings.getInt("meansPref", 1023);
            // Locks the result's connection list, the same monitor queryEarlierLater takes, while
            // the answer is processed and appended as one page. later is true and updateStorage is
            // false, so nothing is written to the connection history on this path.
            synchronized (((SBBResultSuccess)result).getConnections()){
                ArrayList<Connection> connections = connectionRequestAnswer.getConnections();
                // The list goes to the processor only when OevNaviInfo reports the app installed;
                // the same list object is then added to the result.
                if (OevNaviInfo.isOevNaviInstalled(ctx))
                    ConnectionRequestAnswerOevNaviProcessor.handleConnections(connections);
                ((SBBResultSuccess)result).addConnections(connections, productFilter, true, false, ctx);
            }
            if(connectionRequestAnswer.getConnections().size() == 0){
                throw new SBBServiceException(SBBServiceException.ERROR_CODE.FPL_1000_NO_CONNECTIONS, _ctx);
            }
        }else{
            // Requires named endpoints and a date in range before any network request is sent.
            checkInput();
            ConnectionPoint fromConnectionPoint, toConnectionPoint;
            ConnectionPoint viaConnectionPoint;
            if (locationQueryRequired()) {
                // Generate Locationquery
                Hashtable<String, LocationQueryPost.LocationQuery> locationQueryPairs = new Hashtable<String, LocationQueryPost.LocationQuery>();
                // Only points that fail isConnectionPointValid are looked up; the keys fromInput,
                // toInput and via0 are reused below to read their answers.
                if (!isConnectionPointValid(getFrom())) {
                    locationQueryPairs.put("fromInput", generateQuery(getFrom()));
                }
                if (!isConnectionPointValid(getTo())) {
                    locationQueryPairs.put("toInput", generateQuery(getTo()));
                }
                if (getVia() != null){
                    if (!isConnectionPointValid(getVia())) {
                        locationQueryPairs.put("via0", generateQuery(getVia()));
                    }
                }

                // A single request resolves all unresolved points together.
                LocationQueryPost locationQueryPost = new LocationQueryPost(_ctx,
                        locationQueryPairs);
                LocationQueryAnswer locationQueryAnswer = locationQueryPost
                        .getAnswer();
                // Check if for some values unambiguous could not be determined
                boolean morethanOne = false;
                // morethanOne becomes true if any looked-up point lacks a single unambiguous
                // answer; points that were already valid are never checked against the answer.
                if (!isConnectionPointValid(getFrom()))
                    if (!locationQueryAnswer.isUnambiguous("fromInput"))
                        morethanOne = true;
                if (!isConnectionPointValid(getTo()))
                    if (!locationQueryAnswer.isUnambiguous("toInput"))
                        morethanOne = true;
                if (getVia() != null)
                    if (!isConnectionPointValid(getVia()))
                        if (!locationQueryAnswer.isUnambiguous("via0"))
                            morethanOne = true;


                // If question is asked to the user, prefill his choices
                // for which we could determine a unique value. Additionally
                // check for some choices, only a single answer was found.
                // These are not ambiguous and have not to be asked to the
                // user.
                if (morethanOne) {
                    // The new query copies every input, including via, through the protected
                    // constructor, so ResultSpecify holds a complete search to run after the
                    // user's choices.
                    result = new ResultSpecify(new SBBQuery(_ctx, _from, _to,
                            _swissTime.getTimeInMillis(), _timeType,
                            _numConnections, _via));
                    if (!isConnectionPointValid(getFrom()))
                        ((ResultSpecify) result)
                                .setFromChoice(locationQueryAnswer
                                        .getResults("fromInput"));
                    else
                        ((ResultSpecify) result).setFrom(getFrom());
                    if (!isConnectionPointValid(getTo()))
                        ((ResultSpecify) result)
                                .setToChoice(locationQueryAnswer
                                        .getResults("toInput"));
                    else
                        ((ResultSpecify) result).setTo(getTo());
                    if (getVia() != null)
                        if (!isConnectionPointValid(getVia()))
                            ((ResultSpecify) result)
                                    .setViaChoice(locationQueryAnswer.getResults("via0"));
                        else
                            ((ResultSpecify) result).setVia(getVia());
                    ((ResultSpecify) result).calculateOpenChoices();
                    return result;
                } else {
                    // Fill request object from location query answer
                    if (!isConnectionPointValid(getFrom()))
                        fromConnectionPoint = ((LocationQueryAnswer.ConnectionPointElement) locationQueryAnswer
                                .getResults("fromInput").get(0))
                                .getConnectionPoint();
                    else
                        fromConnectionPoint = getFrom();
                    // Every answer was unambiguous, so the first candidate of each looked-up point
                    // is taken, and a point that was already valid keeps its own value.
                    if (!isConnectionPointValid(getTo()))
                        toConnectionPoint = ((LocationQueryAnswer.ConnectionPointElement) locationQueryAnswer
                                .getResults("toInput").get(0))
                                .getConnectionPoint();
                    else
                        toConnectionPoint = getTo();
                    if (getVia() != null){
                         if (!isConnectionPointValid(getVia()))
                             viaConnectionPoint = ((LocationQueryAnswer.ConnectionPointElement) locationQueryAnswer
                                    .getResults("via0").get(0))
                                    .getConnectionPoint();
                        else
                            viaConnectionPoint = getVia();
                    }else{
                        // A missing via stays null and is passed on as null to the favorites
                        // database and to the connection request.
                        viaConnectionPoint = null;
                    }
                }
            } else {
                // No location query necessary, all inputs are already valid
                fromConnectionPoint = getFrom();
                toConnectionPoint = getTo();
                viaConnectionPoint = getVia();
            }
    
            // add stations to favorites
            FavoritesDatabase.getInstance(ctx).addToFavoriteIfNotExisting(fromConnectionPoint, ctx);
            // The resolved points, not the raw user input, are what get added to favorites.
            FavoritesDatabase.getInstance(ctx).addToFavoriteIfNotExisting(toConnectionPoint, ctx);
            FavoritesDatabase.getInstance(ctx).addToFavoriteIfNotExisting(viaConnectionPoint, ctx);

            // getNumConnections sets how many connections are requested; the via point may be
            // null.
            ConnectionRequestPost connectionRequestPost = new ConnectionRequestPost(
                    _ctx, fromConnectionPoint, toConnectionPoint, viaConnectionPoint, _swissTime, _timeType, getNumConnections());
            ConnectionRequestAnswer connectionRequestAnswer = connectionRequestPost
                    .getAnswer();
    
            // Create result object from answer and return
            // Coordinate points are replaced by the stops of the first connection

            if (fromConnectionPoint instanceof CoordConnectionPoint && connectionRequestAnswer.getConnections().size() > 0){
                // Needs at least one connection; with an empty answer the coordinate point stays
                // and the exception below is thrown.
                fromConnectionPoint = connectionRequestAnswer.getConnections().get(0).getFirstStop().getConnectionPoint();
            }
            if (toConnectionPoint instanceof CoordConnectionPoint && connectionRequestAnswer.getConnections().size() > 0){
                toConnectionPoint = connectionRequestAnswer.getConnections().get(0).getLastStop().getConnectionPoint();
            }
            if (viaConnectionPoint != null && viaConnectionPoint instanceof CoordConnectionPoint && connectionRequestAnswer.getConnections().size() > 0){
                // The via coordinate is replaced by the first connection's stop nearest to it.
                Location viaLocation = viaConnectionPoint.getLocation().get();
                // Starting at Float.MAX_VALUE makes the first compared stop always win the first
                // round.
                float nearest = Float.MAX_VALUE;
                for (Journey journey : connectionRequestAnswer.getConnections().get(0).getJourneyList()) {
                    if (journey instanceof JourneyTransport) {
                        for (Stop stop : ((JourneyTransport) journey).getPassList()) {
                            float distance = stop.getConnectionPoint().getLocation().get().distanceTo(viaLocation);
                            // Example: pass-list stops at 300 m, 120 m and 500 m from the via
                            // coordinate set nearest to 300, then to 120, and the 120 m stop
                            // becomes the via point. Only stops of JourneyTransport legs of the
                            // first connection are compared, and Location.distanceTo measures in
                            // metres.
                            if (distance < nearest) {
                                nearest = distance;
                                viaConnectionPoint = stop.getConnectionPoint();
                            }
                        }
                    }
                }
            }

            // Unlike the context path, this result keeps the resolved via point.
            result = new SBBResultSuccess(fromConnectionPoint, toConnectionPoint,
                    viaConnectionPoint, _swissTime.getTimeInMillis(), _timeType == TimeType.DEPARTURE);
            ((SBBResultSuccess)result).setEarliestQueryContext(connectionRequestAnswer.getQueryContext());
            ((SBBResultSuccess)result).setLatestQueryContext(connectionRequestAnswer.getQueryContext());


            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_ctx);
            int productFilter = settings.getInt("meansPref", 1023);
            // updateStorage is true here, so each connection is saved to the connection history;
            // the query contexts are set just above so that the saved entries carry them.
            synchronized (((SBBResultSuccess)result).getConnections()){
                ArrayList<Connection> connections = connectionRequestAnswer.getConnections();
                if (OevNaviInfo.isOevNaviInstalled(ctx))
                    ConnectionRequestAnswerOevNaviProcessor.handleConnections(connections);
                ((SBBResultSuccess)result).addConnections(connections, productFilter, true, true, ctx);
            }
            // An empty answer is reported as FPL_1000_NO_CONNECTIONS rather than returned as an
            // empty result.
            if(connectionRequestAnswer.getConnections().size() == 0){
                throw new SBBServiceException(SBBServiceException.ERROR_CODE.FPL_1000_NO_CONNECTIONS, _ctx);
            }
        }
        return result;
    }

    /**
     * From and to must be non-null and, unless they are a CoordConnectionPoint, have a non-empty
     * name. Because && binds tighter than ||, a coordinate point with an empty name passes. From
     * and to may not share a name unless either one is a coordinate point. The year must lie in
     * 2000..2099, so 1999 and 2100 are both rejected. Each message comes from a string resource
     * through _ctx.
     */
    private void checkInput() throws InputInvalidException {
		// No station chosen, raise error
        if (getFrom() == null || !(getFrom() instanceof CoordConnectionPoint) && "".equals(getFrom().getName())) {
			throw new InputInvalidException(_ctx
					.getString(R.string.user_error_from_empty));
		}
        if (getTo() == null || !(getTo() instanceof CoordConnectionPoint) && "".equals(getTo().getName())) {
			throw new InputInvalidException(
					_ctx.getString(R.string.user_error_to_empty));
		}

		if (getFrom().getName().equals(getTo().getName())
                && !(getFrom() instanceof CoordConnectionPoint)
                && !(getTo() instanceof CoordConnectionPoint)) {
			throw new InputInvalidException(_ctx
					.getString(R.string.user_error_from_equals_to));
		}
		if (getTime().get(Calendar.YEAR) < 2000
				|| getTime().get(Calendar.YEAR) >= 2100) {
			throw new InputInvalidException(
					_ctx.getString(R.string.error_invalid_date));
		}

	}

	/**
	 * A plain StationConnectionPoint name is searched among stations only, a coordinate point by
	 * its location, and any other type by name across all kinds. An SBBStation never reaches this
	 * method, because isConnectionPointValid accepts it.
	 */
	private LocationQueryPost.LocationQuery generateQuery(ConnectionPoint input) {
        if (input instanceof StationConnectionPoint){
            return new LocationQueryPost.LocationQuery(
                    input.getName(), LocationQueryPost.LocationQueryType.STATION);
        }else if (input instanceof CoordConnectionPoint){
            return new LocationQueryPost.LocationQuery(input.getLocation());
        }else{
            return new LocationQueryPost.LocationQuery(
                    input.getName(), LocationQueryPost.LocationQueryType.ALL);
        }
	}

	/**
	 * A null via does not force a lookup; a null from or to does, though checkInput has already
	 * rejected those.
	 */
	private boolean locationQueryRequired() {
		// If one of the inputs is not a valid ConnectionPoint,
		// a location query must be executed
		if (!isConnectionPointValid(getFrom()) || !isConnectionPointValid(getTo()) || (!isConnectionPointValid(getVia()) && getVia() != null))
			return true;
		else
			return false;
	}

	/**
	 * SBBStation is always valid. Address, point-of-interest and coordinate points are valid only
	 * with a non-null getLocation(). null and every other type, plain StationConnectionPoint
	 * included, are not valid.
	 */
	private boolean isConnectionPointValid(ConnectionPoint connectionPoint) {
		boolean result = false;
		if (connectionPoint == null) {
			result = false;
		} else if (connectionPoint instanceof AddressConnectionPoint
				|| connectionPoint instanceof PointOfInterestConnectionPoint) {
			// Addresses and points of interest need a location
			if (connectionPoint.getLocation() != null) {
				result = true;
			} else {
				result = false;
			}
		} else if (connectionPoint instanceof SBBStation) {
			result = true;
		} else if (connectionPoint instanceof CoordConnectionPoint) {
			if (connectionPoint.getLocation() != null) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}
}
