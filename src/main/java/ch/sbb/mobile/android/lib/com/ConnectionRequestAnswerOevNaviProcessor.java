/*
 * Rewrites the legs of each connection in place around a fixed set of station names: a walk
 * between two listed stations is replaced, and a change between two non-walk legs at listed
 * stations gets an inserted walk leg built by OevNaviInfo. Station matching uses exact string
 * equality on connection-point names.
 */
package ch.sbb.mobile.android.lib.com;

import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import ch.sbb.mobile.android.lib.timetable.connection.Journey;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyWalk;
import ch.sbb.mobile.android.lib.util.OevNaviInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a helper class for the {@link ConnectionRequestAnswer}
 * 
 */
public class ConnectionRequestAnswerOevNaviProcessor {
	
	/**
	 * A public mutable list; contains() compares names exactly, so spelling and punctuation must
	 * match the station names the service returns.
	 */
	public static final ArrayList<String> oevNaviStation = new ArrayList<String>();
	static {
		oevNaviStation.add("Zürich HB");
		oevNaviStation.add("Zürich, Bahnhofplatz/HB");
		oevNaviStation.add("Zürich, Bahnhofquai/HB");
		oevNaviStation.add("Zürich, Sihlpost/HB");
		oevNaviStation.add("Zürich HB SZU");
		oevNaviStation.add("Zürich, Bahnhofstrasse/HB");
		oevNaviStation.add("Zürich Landesmuseum");
		oevNaviStation.add("Zürich HB SZU");		
	}
	
	public static void handleConnections(List<Connection> connections ) {
		for (Connection conn : connections) {
			for (int i = 0; i <conn.getJourneyList().size() ; i++) {
				Journey j = conn.getJourneyList().get(i);
				boolean isWalk = j instanceof JourneyWalk;
				String departureStation = j.getDeparture().getConnectionPoint().getName();
				String arrivalStation = j.getArrival().getConnectionPoint().getName();
				final String departurePlatform = OevNaviInfo.getDeparturePlatform(j);
				final String direction = OevNaviInfo.getDirection(j);
				final String transport = OevNaviInfo.getVmaKurzLine(j);
				if (oevNaviStation.contains(departureStation)) {
					if (oevNaviStation.contains(arrivalStation) && isWalk) {
						OevNaviInfo.replaceWalkWithOevNaviJourneyAtIndex(conn.getJourneyList(), i,
								departureStation, arrivalStation);
					} else if (i > 0) {
						Journey previous = conn.getJourneyList().get(i - 1);
						boolean isPreviousWalk = previous instanceof JourneyWalk;
						String previousArrivalStation = previous.getArrival().getConnectionPoint().getName();
						if (oevNaviStation.contains(previousArrivalStation) && !isWalk && !isPreviousWalk) {
							JourneyWalk oevjourney = OevNaviInfo.createOevNaviInfo(previous, previousArrivalStation,
									departureStation, departurePlatform, direction, transport);
							// Example: legs [A, B] with B at index 1, A arriving and B departing
							// at listed stations, neither a walk; the new walk goes to index 1
							// giving [A, W, B], i becomes 2, the loop increment makes it 3, and
							// the loop stops because the size is re-read on each pass.
							conn.getJourneyList().add(i, oevjourney);
							// skip past the inserted walk
							i += 1;
						}
					}
				}
			}
		}
	}

}
