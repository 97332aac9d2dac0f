/*
 * Resolves a departure name and an optional direction name to SBBStation objects with a single
 * LocationQueryPost. The names go out as the keyed queries "fromInput" and "toInput". For each
 * key, the first result is taken only when the answer marks that key unambiguous. Callers run
 * findSBBStation and then read the getters, which return null for any name that was not resolved
 * or when the request failed.
 */
package ch.sbb.mobile.android.lib.widget;

import android.util.Log;

import ch.sbb.mobile.android.lib.com.LocationQueryAnswer;
import ch.sbb.mobile.android.lib.com.LocationQueryPost;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.timetable.connection.SBBStation;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

class SBBStationFinder {

    private final WidgetService mWidgetService;
    private final String mDepartureStationName;
    private final String mDirectionStationName;
    private SBBStation mDepartureSbbStation;
	private SBBStation mDirectionSbbStation;

    /**
     * With an empty direction name, findStation queries the departure only.
     */
    public SBBStationFinder(WidgetService widgetService, String departureStationName) {
        mWidgetService = widgetService;
        mDepartureStationName = departureStationName;
        mDirectionStationName = "";
    }

    public SBBStationFinder(WidgetService widgetService, String departureStationName,
                            String directionStationName) {
        mWidgetService = widgetService;
        mDepartureStationName = departureStationName;
        mDirectionStationName = directionStationName;
    }

    public void findSBBStation() {
        findStation(mDepartureStationName, mDirectionStationName);
    }

    /**
     * Results are stored in the two fields. The returned value is always null and findSBBStation
     * ignores it.
     */
    private SBBStation findStation(String depStationName, String dirStationName) {
        // create Querymap;
        boolean useDirectionStation = false;
        Hashtable<String, LocationQueryPost.LocationQuery> queries = new Hashtable<String, LocationQueryPost.LocationQuery>();
        queries.put("fromInput", new LocationQueryPost.LocationQuery(depStationName, LocationQueryPost.LocationQueryType.STATION));
        // A null or empty direction name adds no "toInput" query and skips the direction lookup.
        if(dirStationName != null && dirStationName.length() > 0) {
            useDirectionStation = true;
        }
        if(useDirectionStation) {
            queries.put("toInput", new LocationQueryPost.LocationQuery(dirStationName, LocationQueryPost.LocationQueryType.STATION));
        }
        try {
            LocationQueryPost locationQueryPost = new LocationQueryPost(mWidgetService, queries);
            LocationQueryAnswer locationQueryAnswer = locationQueryPost.getAnswer();
            // An ambiguous or empty result leaves the station field null instead of picking a
            // candidate.
            if (locationQueryAnswer.isUnambiguous("fromInput")) {
                List<LocationQueryAnswer.ResultElement> connectionPoints = locationQueryAnswer.getResults("fromInput");
                if (connectionPoints != null) {
                    if (connectionPoints.size() > 0) {
                        // The cast requires the first result to be a ConnectionPointElement whose
                        // connection point is an SBBStation.
                        LocationQueryAnswer.ConnectionPointElement connectionPoint = (LocationQueryAnswer.ConnectionPointElement)connectionPoints
                                .get(0);
                        mDepartureSbbStation = (SBBStation)connectionPoint.getConnectionPoint();
                    }
                }
            }
            if (useDirectionStation && locationQueryAnswer.isUnambiguous("toInput")) {
                List<LocationQueryAnswer.ResultElement> cPoints = locationQueryAnswer.getResults("toInput");
                if (cPoints != null) {
                    if (cPoints.size() > 0) {
                        LocationQueryAnswer.ConnectionPointElement connectionPoint = (LocationQueryAnswer.ConnectionPointElement)cPoints.get(0);
                        mDirectionSbbStation = (SBBStation)connectionPoint.getConnectionPoint();
                    }
                }
            }
        } catch (SBBServiceException e) {
            // Only SBBServiceException and IOException are caught here. They are logged and leave
            // the fields as they were.
            Log.e(getClass().getSimpleName(), e.getMessage());
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
        return null;
    }

    public SBBStation getDepartureStation() {
        return mDepartureSbbStation;
    }

    public SBBStation getDirectionStation() {
        return mDirectionSbbStation;
    }
}
