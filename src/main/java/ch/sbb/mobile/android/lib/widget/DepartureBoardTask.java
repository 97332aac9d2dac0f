/*
 * Background task that resolves a departure name and an optional direction name to stations
 * through SBBStationFinder, then requests a departure board from the timetable service for the
 * current time in Europe/Zurich. Both network steps run in doInBackground. onPostExecute passes
 * the answer, the departure name, any service error text, the widget id and the force flag to
 * WidgetService.onWidgetProcessed. A null answer signals failure, and only SBBServiceException
 * leaves an error message.
 */
package ch.sbb.mobile.android.lib.widget;

import android.os.AsyncTask;
import android.util.Log;

import ch.sbb.mobile.android.lib.com.AbfahrtRequestAnswer;
import ch.sbb.mobile.android.lib.com.AbfahrtRequestPost;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.timetable.connection.Query;
import ch.sbb.mobile.android.lib.timetable.connection.SBBStation;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DepartureBoardTask extends AsyncTask<Void, Void, AbfahrtRequestAnswer> {
    private final String mArrival;
    private final String mDeparture;
    private final WidgetService mWidgetService;
	private final int mWidgetId;
	private final boolean mForceUpdate;
    /**
     * Written in the background step and read in onPostExecute. IO and other failures leave it
     * null, so for those the receiver sees only a null answer.
     */
    private String mErrorMessage = null;

	public DepartureBoardTask(String stationName, String arrival, WidgetService widgetService, int widgetId, boolean forceUpdate) {
        mDeparture = stationName;
        mArrival = arrival;
        mWidgetService = widgetService;
        mWidgetId = widgetId;
        mForceUpdate = forceUpdate;
    }

    private AbfahrtRequestAnswer loadDepartureBoard(SBBStation deptartureStation, SBBStation arrivalStation) {
        AbfahrtRequestAnswer answer = null;


        // The board starts from the present moment, since the calendar is created with the current
        // time.
        final GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
        Query.TimeType timeType = Query.TimeType.DEPARTURE;
        int mProductMask = 1023;

        try {
            // Client label passed to the request: the full app version followed by " AppWidget".
            StringBuilder builder = new StringBuilder(EnvironmentUtil.getVersionFull(mWidgetService.getContext(), false));
            builder.append(" AppWidget");
            AbfahrtRequestPost abfahrtRequestPost =
                    new AbfahrtRequestPost(mWidgetService.getContext(), deptartureStation,
                            arrivalStation, calendar, timeType, mProductMask,
                            builder.toString());
            // Any exception below leaves the answer null, so a failed request never escapes
            // doInBackground.
            answer = abfahrtRequestPost.getAnswer();
        } catch (SBBServiceException e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
            mErrorMessage = e.getMessage();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
            mErrorMessage = null;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), String.valueOf(e.getMessage()), e);
            mErrorMessage = null;
        }
        return answer;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    protected AbfahrtRequestAnswer doInBackground(Void... params) {
        SBBStationFinder finder = new SBBStationFinder(mWidgetService, mDeparture, mArrival);
        // findSBBStation must run before the getters. Names that were not resolved yield null
        // stations, and these are passed on unchanged.
        finder.findSBBStation();
        SBBStation deptartureStation = finder.getDepartureStation();
        SBBStation arrivalStation = finder.getDirectionStation();

        return loadDepartureBoard(deptartureStation, arrivalStation);
    }

    @Override
    protected void onPostExecute(AbfahrtRequestAnswer result) {
        mWidgetService.onWidgetProcessed(result, mDeparture, mErrorMessage, mWidgetId, mForceUpdate);
        super.onPostExecute(result);
    }
}
