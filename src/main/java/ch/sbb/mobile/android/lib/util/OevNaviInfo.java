package ch.sbb.mobile.android.lib.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.Journey;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyTransport;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyWalk;
import ch.sbb.mobile.android.lib.timetable.connection.Stop;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Daten fuer den &OumlV Navigator.
 *
 */
public class OevNaviInfo implements Serializable {
    private static final boolean ALWAYS_SHOW_OEVNAVI = true;
    public static final String OEVNAVISCHEME = "oevnavi://";
    public static final String OEVNAVIHOST = "route";

    private static final long serialVersionUID = -6850883110004075663L;

    /**
     * The from fields describe where the walk starts and the transport leg arriving there; the to
     * fields describe where it ends and the leg departing from there. Empty strings mean unknown.
     */
    private final String mFromStation;
    private final String mFromPlatform;
    private final String mFromDirection;
    private final String mFromTransportName;
    private final String mToStation;
    private final String mToPlatform;
    private final String mToDirection;
    private final String mToTransportName;

    public OevNaviInfo(final String fStation,
                       final String fPlatform,
                       final String fDirection,
                       final String fTransportName,
                       final String tStation,
                       final String tPlatform,
                       final String tDirection,
                       final String tTransportName) {
        mFromStation = fStation;
        mFromPlatform = fPlatform;
        mFromDirection = fDirection;
        mFromTransportName = fTransportName;
        mToStation = tStation;
        mToPlatform = tPlatform;
        mToDirection = tDirection;
        mToTransportName = tTransportName;
    }

    public String getLink() {
        StringBuilder url = new StringBuilder(OEVNAVISCHEME).append(OEVNAVIHOST).append("?version=1.1");
        url.append("&stationFrom=").append(enc(mFromStation));
        if (isValidElement(mFromPlatform)) {
            url.append("&plFrom=").append(enc(mFromPlatform));
        } else {
            if (isValidElement(mFromTransportName)) {
                url.append("&transportFrom=").append(enc(mFromTransportName));
            }
            if (isValidElement(mFromDirection)) {
                url.append("&dirFrom=").append(enc(mFromDirection));
            }
        }
        url.append("&stationTo=").append(enc(mToStation));
        if (isValidElement(mToPlatform)) {
            url.append("&plTo=").append(enc(mToPlatform));
        } else {
            if (isValidElement(mToTransportName)) {
                url.append("&transportTo=").append(enc(mToTransportName));
            }
            if (isValidElement(mToDirection)) {
                url.append("&dirTo=").append(enc(mToDirection));
            }
        }
        return url.toString();
    }

    /**
     * Only the two stations are required; platforms, directions and transports may all be empty.
     */
    public boolean isValid() {
        return isValidElement(mFromStation) &&
                isValidElement(mToStation);
    }

    /**
     * If the charset is rejected, the value is encoded as an empty string, so the parameter name
     * is still appended but without a value.
     */
    private String enc(final String s) {
        String s1;
        try {
            s1 = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            s1 = "";
        }
        return s1;
    }

    /**
     * A null value and an empty string are treated the same, so the helpers' "" defaults count as
     * absent.
     */
    private boolean isValidElement(final String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Asks the package manager for a default activity handling the base URI. On API level
     * HONEYCOMB or higher the result is true whether or not one resolves.
     */
    public static boolean isOevNaviInstalled(final Context context) {
        final PackageManager manager = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(OEVNAVISCHEME + OEVNAVIHOST));
        final ResolveInfo ri = manager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        final boolean alwaysTrue = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        return ri != null || alwaysTrue;
    }

    /**
     * Haengt an einen WalkJourney die OevNaviInfo an.
     *
     * @param journeys Alle verf&uumlgbaren Journeys
     * @param index    Index des WalkJourneys.
     * @param depName  "von" Station des WalkJourneys
     * @param arrName  "nach" Station des WalkJourneys
     */
    public static void replaceWalkWithOevNaviJourneyAtIndex(List<Journey> journeys, int index, String depName, String arrName) {

        // Defaults stay empty when there is no neighbouring leg. For index 0 the from side gets no
        // platform, direction or transport, and for the last index the to side gets none.
        String previousDirection = "", previousTransport = "",
                previousArrivalPlatform = "", nextDirection = "", nextTransport = "", nextDeparturePlatform = "";

        // The leg before the walk supplies its arrival platform, because that is where the walk
        // begins.
        if (index > 0) {
            final Journey previousJourney = journeys.get(index - 1);

            previousDirection = getDirection(previousJourney);
            previousTransport = getVmaKurzLine(previousJourney);
            previousArrivalPlatform = getArrivalPlatform(previousJourney);
        }
        // The leg after the walk supplies its departure platform, because that is where the walk
        // ends.
        if (index < journeys.size() - 1) {
            final Journey nextJourney = journeys.get(index + 1);

            nextDirection = getDirection(nextJourney);
            nextTransport = getVmaKurzLine(nextJourney);
            nextDeparturePlatform = getDeparturePlatform(nextJourney);
        }
        /**
         * Only a non-null JourneyWalk at the index gets the OevNaviInfo attached.
         */
        if (index < journeys.size()) {
            final Journey currentJourney = journeys.get(index);

            // The walk object in the list is updated in place; the list itself keeps its size and
            // order.
            if (currentJourney != null && currentJourney instanceof JourneyWalk) {
                final OevNaviInfo info = new OevNaviInfo(depName,
                        previousArrivalPlatform,
                        previousDirection,
                        previousTransport,
                        arrName,
                        nextDeparturePlatform,
                        nextDirection,
                        nextTransport);
                ((JourneyWalk) currentJourney).setOevNaviInfo(info);
            }
        }
    }

    /**
     * @param pJourney      Journey-Object before the walk
     * @param prev1ArrName  The Name of the stop where the walk starts (previousJourney)
     * @param depName       The Name of the stop where the walk ends (nextJourney)
     * @param depPl         The departure platform of the next leg (nextJourney)
     * @param dir           The Direction of the next leg (nextJourney)
     * @param transport     Vmakurzline for the following transport on the connection map
     */
    public static JourneyWalk createOevNaviInfo(Journey pJourney, String prev1ArrName, String depName, String depPl, String dir, String transport) {

        // The from side comes from the preceding journey. The to side is taken as given by the
        // caller, since no following journey object is passed in.
        String prev1Dir, prev1Trans, prev1ArrPl;

        prev1Dir = getDirection(pJourney);
        prev1Trans = getVmaKurzLine(pJourney);
        prev1ArrPl = getArrivalPlatform(pJourney);

        final OevNaviInfo info = new OevNaviInfo(prev1ArrName,
                prev1ArrPl,
                prev1Dir,
                prev1Trans,
                depName,
                depPl,
                dir,
                transport);

        // The new walk gets departure and arrival stops built only from the station names, with no
        // times or platforms set on them.
        JourneyWalk newJourneyWalk = new JourneyWalk(false);

        Stop dep = new Stop();
        dep.setConnectionPoint(new ConnectionPoint(prev1ArrName));

        newJourneyWalk.setDeparture(dep);

        Stop arr = new Stop();
        arr.setConnectionPoint(new ConnectionPoint(depName));

        newJourneyWalk.setArrival(arr);
        newJourneyWalk.setOevNaviInfo(info);

        return newJourneyWalk;
    }

    /**
     * Builds a label such as "IC 8" from the category short name and the normal line name. It
     * returns "" for non-transport journeys or when the category is missing or empty. A line
     * without a category is dropped, while a category without a line yields just "IC".
     */
    public static String getVmaKurzLine(Journey journey) {

        StringBuilder vmakurzline = new StringBuilder();

        if (journey != null && journey instanceof JourneyTransport) {

            JourneyTransport aJourneyTransport = (JourneyTransport) journey;

            if (aJourneyTransport.getCategoryAttribute() != null &&
                    aJourneyTransport.getCategoryAttribute().getShort() != null &&
                    aJourneyTransport.getCategoryAttribute().getShort().length() > 0) {
                vmakurzline.append(aJourneyTransport.getCategoryAttribute().getShort());

                if (aJourneyTransport.getLineAttribute() != null &&
                        aJourneyTransport.getLineAttribute().getNormal() != null &&
                        aJourneyTransport.getLineAttribute().getNormal().length() > 0) {
                    vmakurzline.append(" ").append(aJourneyTransport.getLineAttribute().getNormal());
                }
            }
        }
        return vmakurzline.toString();
    }

    /**
     * A changed arrival platform takes priority over the planned one. It returns "" only when the
     * journey or its arrival is null; otherwise the planned value is returned as it is, even if
     * null.
     */
    public static String getArrivalPlatform(Journey journey) {
        return journey != null && journey.getArrival() != null ? journey.getArrival().getChangedArrivalPlatform() != null ? journey.getArrival().getChangedArrivalPlatform() : journey.getArrival().getArrivalPlatform() : "";
    }

    /**
     * Mirrors getArrivalPlatform for the departure side, preferring the changed departure
     * platform.
     */
    public static String getDeparturePlatform(Journey journey) {
        return journey != null && journey.getDeparture() != null ? journey.getDeparture().getChangedDeparturePlatform() != null ? journey.getDeparture().getChangedDeparturePlatform() : journey.getDeparture().getDeparturePlatform() : "";
    }

    /**
     * Yields the normal direction text only for transport journeys with a direction attribute;
     * walks and null journeys give "".
     */
    public static String getDirection(Journey journey) {
        return journey != null && journey instanceof JourneyTransport && ((JourneyTransport) journey).getDirectionAttribute() != null ? ((JourneyTransport) journey).getDirectionAttribute().getNormal() : "";
    }

}
