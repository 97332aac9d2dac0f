/*
 * Collects RailCity station names, plus a matching list of links, for the stations of a
 * connection. getRailCities passes each journey's departure and arrival to addStation. addStation
 * turns the station number into a "station_<n>" string resource and adds the name and link only
 * when that resource exists and the name is not already listed. A final "other station" entry with
 * an empty link is appended, so names and links stay aligned by index when the caller's link list
 * starts empty.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.content.Context;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import ch.sbb.mobile.android.lib.timetable.connection.Journey;
import ch.sbb.mobile.android.lib.timetable.connection.SBBStation;
import ch.sbb.mobile.android.lib.util.ConnectionUtil;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.util.ArrayList;

public class RailCityStations {

	public static void addStation(String stationName, String stationNumber, ArrayList<String> rcStationName, ArrayList<String> rcStationLink, Context context) {

        //Try to get uic station number out of it
        long longNr = ConnectionUtil.getUIC(stationNumber);

        //Remove the 8500000 offset from a valid uic number
        if (longNr > 0) {
            // For example, 8507000 becomes 7000, so the lookup is for the resource "station_7000".
            longNr -= 8500000L;
        }

        // getIdentifier returns 0 when no such resource exists, so stations without a RailCity
        // entry are skipped.
        int stringId = context.getResources().getIdentifier("station_" + longNr, "string", context.getPackageName());

        // Names are checked for duplicates, and both lists are appended together so that each name
        // keeps the same index as its link.
        if (stringId > 0 && !rcStationName.contains(stationName)) {
            String baseUrl = context.getString(R.string.station_base);
            // The link joins the environment's RailCity base URL, the station_base string and the
            // station's own resource value.
            String stationLink = EnvironmentUtil.getRailCityBaseUrl(context) + baseUrl + context.getString(stringId);
            rcStationName.add(stationName);
            rcStationLink.add(stationLink);
        }

        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.i("RAILCITY", "For station " + stationName + " found Number " + stationNumber + " an long " + longNr + " and resId " + stringId);
        }
    }

    public static String[] getRailCities(Connection connection, ArrayList<String> rcStationLinks, Context context) {
		String[] rcStationNames;

		// Without a context the method returns an empty array and leaves the caller's link list
		// untouched.
		if (context == null) {
			rcStationNames = new String[0];
		} else {
			ArrayList<String> rcStationName = new ArrayList<String>();

            for (Journey journey : connection.getJourneyList()) {
				// These station numbers stay null for connection points that are not SBBStation.
				String stationNumberDep = null;
				String stationNumberArr = null;
                if (journey.getDeparture().getConnectionPoint() instanceof SBBStation) {
                    stationNumberDep = ((SBBStation)journey.getDeparture().getConnectionPoint()).getExternalId();
                }

                if (journey.getArrival().getConnectionPoint() instanceof SBBStation) {
                    stationNumberArr = ((SBBStation) journey.getArrival().getConnectionPoint()).getExternalId();
                }

                String stationNameDeparture = journey.getDeparture().getConnectionPoint().getName();
                String stationNameArrival = journey.getArrival().getConnectionPoint().getName();


                addStation(stationNameDeparture, stationNumberDep, rcStationName, rcStationLinks, context);
                addStation(stationNameArrival, stationNumberArr, rcStationName, rcStationLinks, context);
			}

			// The last option always has an empty link, so callers can tell it apart from a real
			// station.
			rcStationName.add(context.getString(R.string.other_station));
			rcStationLinks.add("");

			rcStationNames = rcStationName.toArray(new String[rcStationName.size()]);
		}

		return rcStationNames;
	}
}
