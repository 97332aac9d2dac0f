/*
 * Runs a departure or arrival board query. It checks the input, looks up any point that cannot be
 * used yet, and records both points as favorites. It then requests the board and wraps the
 * journeys in an AbfahrtResultSuccess. If the lookup returns more than one candidate for an input,
 * it instead returns a ResultSpecify with the candidate lists and a copy of this query. A product
 * filter of 0 ends the query with null before any board request.
 */
package ch.sbb.mobile.android.lib.abfahrt.journey;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.com.AbfahrtRequestAnswer;
import ch.sbb.mobile.android.lib.com.AbfahrtRequestPost;
import ch.sbb.mobile.android.lib.com.InputInvalidException;
import ch.sbb.mobile.android.lib.com.LocationQueryAnswer;
import ch.sbb.mobile.android.lib.com.LocationQueryPost;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.timetable.connection.AddressConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.CoordConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.IResult;
import ch.sbb.mobile.android.lib.timetable.connection.PointOfInterestConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.Query;
import ch.sbb.mobile.android.lib.timetable.connection.ResultSpecify;
import ch.sbb.mobile.android.lib.timetable.connection.SBBStation;
import ch.sbb.mobile.android.lib.timetable.station.FavoritesDatabase;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class AbfahrtQuery extends Query {

  private static final long serialVersionUID = 2271573746042796618L;

  /**
   * Stays -1 when the five-argument constructor is used. The value goes unchanged into the board
   * request, and 0 makes queryResult return null.
   */
  private int _productFilter = -1;

  public AbfahrtQuery(Context ctx, ConnectionPoint from, ConnectionPoint to, long time, Query.TimeType timeType) {
    super(ctx, from, to, null, time, timeType, 0);
  }

  public AbfahrtQuery(Context ctx, ConnectionPoint from, ConnectionPoint to, long time, Query.TimeType timeType, int productFilter) {
    super(ctx, from, to, null, time, timeType, 0);
    _productFilter = productFilter;
  }

  @Override
  public IResult queryResult(Context context) throws InputInvalidException, SBBServiceException, IOException {
    // Throws InputInvalidException before any network call is made.
    checkInput();
    ConnectionPoint abAn, richtung;

    // from must be resolvable; to is optional, and null means no direction is given.
    if (locationQueryRequired()) {
      LocationQueryPost post = null;
      Log.i("AbfahrtQuery", "queryResult: ");
      Hashtable<String, LocationQueryPost.LocationQuery> queries = new Hashtable<String, LocationQueryPost.LocationQuery>();
      // Only invalid points are looked up, under the keys "fromInput" and "toInput" that the
      // answer is read back with below.
      if (!isConnectionPointValid(getFrom())) {
        queries.put("fromInput", generateQuery(getFrom()));
      }
      if (getTo() != null && !isConnectionPointValid(getTo())) {
        queries.put("toInput", generateQuery(getTo()));
      }
      post = new LocationQueryPost(_ctx, queries);
      LocationQueryAnswer answer = post.getAnswer();

      boolean unambiguous = true;

      if (!isConnectionPointValid(getFrom()) && !answer.isUnambiguous("fromInput")) {
        unambiguous = false;
      }
      if ((getTo() != null) && !isConnectionPointValid(getTo()) && !answer.isUnambiguous("toInput")) {
        unambiguous = false;
      }
      // The copy keeps the time, time type and product filter, so it can be run again once the
      // choices are made. Points that were already valid go in as fixed values rather than as
      // choice lists.
      if (!unambiguous) {
        AbfahrtQuery query = new AbfahrtQuery(_ctx, _from, _to, _swissTime.getTimeInMillis(), _timeType, _productFilter);
        ResultSpecify specify = new ResultSpecify(query);
        if (!isConnectionPointValid(getFrom())) {
          specify.setFromChoice(answer.getResults("fromInput"));
        } else {
          specify.setFrom(getFrom());
        }
        if ((getTo() != null)) {
          if (!isConnectionPointValid(getTo())) {
            specify.setToChoice(answer.getResults("toInput"));
          } else {
            specify.setTo(getTo());
          }
        }
        specify.calculateOpenChoices();
        return specify;
      } else {
        if (!isConnectionPointValid(getFrom())) {
          // When the answer is unambiguous, its first result is taken as the resolved point.
          abAn = ((LocationQueryAnswer.ConnectionPointElement) answer.getResults("fromInput").get(0)).getConnectionPoint();
        } else {
          abAn = getFrom();
        }

        if ((getTo() != null) && !isConnectionPointValid(getTo())) {
          richtung = ((LocationQueryAnswer.ConnectionPointElement) answer.getResults("toInput").get(0)).getConnectionPoint();
        } else {
          richtung = getTo();
        }
      }
    } else {
      abAn = getFrom();
      richtung = getTo();
    }

    // Both points are stored as favorites before the product-filter check, so a query that returns
    // null still adds them. richtung is null when no direction was given.
    FavoritesDatabase.getInstance(context).addToFavoriteIfNotExisting(abAn, context);
    FavoritesDatabase.getInstance(context).addToFavoriteIfNotExisting(richtung, context);

    // A filter of 0 logs a warning and returns null without any board request, so callers must
    // handle a null result.
    if (_productFilter == 0) {
      if (Log.isLoggable("sbbmobile", Log.WARN)) {
        Log.w("AbfahrtQuery", "TransportMeans Filter is 0");
      }
      return null;
    }
    AbfahrtRequestPost post = new AbfahrtRequestPost(_ctx, abAn, richtung, getTime(), getTimeType(), _productFilter);

    AbfahrtRequestAnswer answer = post.getAnswer();

    // The string put in lock here is used only for the log line; lock is then pointed at the
    // journey list.
    Object lock = "time in milis: " + _swissTime.getTimeInMillis();
    Log.i("AbfahrtQuery", (String) lock);

    AbfahrtResultSuccess result = new AbfahrtResultSuccess(abAn, richtung, _swissTime.getTimeInMillis(), _timeType == Query.TimeType.DEPARTURE);

    // The history rows use the saved preference rather than _productFilter, with 0x03FF as the
    // default when the key is absent.
    int productFilter = PreferenceManager.getDefaultSharedPreferences(_ctx).getInt("meansPrefAbfahrt", 0x03FF);
    lock = result.getJourneys();

    // Synchronises on the result's journey list, the same object that getJourneys hands out.
    synchronized (lock) {
      result.addJourneysSTB(answer.getJourneys(), true, productFilter, context);
    }
    return result;
  }

  /**
   * Rules: from must be non-null and, unless it is a coordinate point, have a non-empty name.
   * Equal from and to names are rejected unless either point is a coordinate point. The year must
   * be from 2000 to 2099.
   */
  private void checkInput() throws InputInvalidException {
    if (getFrom() == null || !(getFrom() instanceof CoordConnectionPoint) && "".equals(getFrom().getName())) {
      String errorMsg = _ctx.getString(R.string.user_error_from_empty);
      throw new InputInvalidException(errorMsg);
    }
    // Names are compared exactly, so "Bern" against "bern" passes this check.
    if (((getTo() != null) && getFrom().getName().equals(getTo().getName())) && !(getFrom() instanceof CoordConnectionPoint) && !(getTo() instanceof CoordConnectionPoint)) {
      String errorMsg = _ctx.getString(R.string.user_error_from_equals_to);
      throw new InputInvalidException(errorMsg);
    }
    // For example, a year of 1999 or 2100 is rejected and 2099 is accepted.
    if (getTime().get(GregorianCalendar.YEAR) < 2000 || getTime().get(GregorianCalendar.YEAR) >= 2100) {
      String errorMsg = _ctx.getString(R.string.error_invalid_date);
      throw new InputInvalidException(errorMsg);
    }
  }

  /**
   * Every lookup asks for the STATION type, even for address or point-of-interest inputs.
   */
  private LocationQueryPost.LocationQuery generateQuery(ConnectionPoint connectionPoint) {
    return new LocationQueryPost.LocationQuery(connectionPoint.getName(), LocationQueryPost.LocationQueryType.STATION);
  }

  private boolean locationQueryRequired() {
    return !(isConnectionPointValid(getFrom())) || ((getTo() != null) && !isConnectionPointValid(getTo()));
  }

  /**
   * A station is always valid. Address, point-of-interest and coordinate points are valid only
   * with a location. Any other type, including null, is invalid.
   */
  private boolean isConnectionPointValid(ConnectionPoint connectionPoint) {
    boolean isValid = true;
    if (connectionPoint instanceof AddressConnectionPoint || connectionPoint instanceof PointOfInterestConnectionPoint) {
      if (connectionPoint.getLocation() == null) {
        isValid = false;
      }
    } else if (!(connectionPoint instanceof SBBStation)) {
      if (connectionPoint instanceof CoordConnectionPoint) {
        if (connectionPoint.getLocation() == null) {
          isValid = false;
        }
      } else {
        isValid = false;
      }
    }
    return isValid;
  }
}
