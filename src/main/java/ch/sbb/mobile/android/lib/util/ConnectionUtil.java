package ch.sbb.mobile.android.lib.util;

import android.content.Context;

import ch.sbb.mobile.android.lib.timetable.StationAdapter;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.CoordConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.Journey;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyAttribute;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyTransport;
import ch.sbb.mobile.android.lib.timetable.connection.StationConnectionPoint;

import java.util.HashMap;

/**
 * Helpers around connections and the connection points of a timetable query.
 */
public class ConnectionUtil {

    /** Journey attribute: seat reservation compulsory. */
    private static final String ATTR_RESERVATION_REQUIRED = "RR";
    /** Journey attribute: seat reservation possible. */
    private static final String ATTR_RESERVATION_POSSIBLE = "R";
    /** Journey attribute: bike reservation compulsory. */
    private static final String ATTR_BIKE_RESERVATION_REQUIRED = "VR";
    /** Journey attributes: bikes not carried (the same codes the bike filter of the request excludes). */
    private static final String ATTR_BIKE_NOT_POSSIBLE_1 = "VN";
    private static final String ATTR_BIKE_NOT_POSSIBLE_2 = "VX";

    /** Bits of {@link #getJourneyAttribute(Connection)}. */
    public static final int MASK_RESERVATION_REQUIRED = 2;
    public static final int MASK_RESERVATION_POSSIBLE = 4;
    public static final int MASK_BIKE_RESERVATION_REQUIRED = 8;
    public static final int MASK_BIKE_RESERVATION_NOT_POSSIBLE = 0x10;

    /**
     * Turns an entry of the station input into a connection point of the query. Points that are
     * no resolved station, address or coordinate are resolved by a location query later: a via
     * point only among stations, other input among all kinds of locations.
     * 
     * @param item
     *            entry of the station input
     * @param isVia
     *            true for the via point
     */
    public static ConnectionPoint generateConnectionPoint(StationAdapter.Item item, boolean isVia) {
        if (item == null) {
            return null;
        }
        ConnectionPoint cp;
        if (item instanceof StationAdapter.StationItem) {
            cp = ((StationAdapter.StationItem) item).getConnectionPoint();
        } else if (item instanceof StationAdapter.FavoriteItem) {
            cp = ((StationAdapter.FavoriteItem) item).getConnectionPoint();
        } else if (item instanceof StationAdapter.CoordItem) {
            StationAdapter.CoordItem coordItem = (StationAdapter.CoordItem) item;
            // The coordinate point is named by the item's text so it still has a display name.
            cp = new CoordConnectionPoint(coordItem.getLocation());
            cp.setName(coordItem.toString());
        } else if (item instanceof StationAdapter.ContactItem) {
            String address = ((StationAdapter.ContactItem) item).getAddress();
            // A via point must be a station, so the address is then resolved among stations only.
            cp = isVia ? new StationConnectionPoint(address) : new ConnectionPoint(address);
        } else if (item instanceof StationAdapter.KnownItem) {
            // a name from the station list
            cp = new StationConnectionPoint(item.toString());
        } else {
            // free text input
            cp = isVia ? new StationConnectionPoint(item.toString()) : new ConnectionPoint(item.toString());
        }
        return cp;
    }

    /**
     * Reservation attributes of the connection's trains as bits: 2 seat reservation compulsory, 4
     * seat reservation possible, 8 bike reservation compulsory, 0x10 bikes not carried.
     */
    public static int getJourneyAttribute(Connection connection) {
        int mask = 0;
        // Only transport journeys carry train attributes; other journey kinds are skipped. An
        // empty list gives 0.
        for (Journey journey : connection.getJourneyList()) {
            if (!(journey instanceof JourneyTransport)) {
                continue;
            }
            for (JourneyAttribute attr : journey.getAdditionalAttributes()) {
                // Codes are trimmed and compared whole. A null code becomes "" and matches
                // nothing.
                String code = attr.getCode() == null ? "" : attr.getCode().trim();
                // Whole-string comparison means "RR" never also sets the "R" bit. An attribute
                // sets at most one bit.
                if (ATTR_RESERVATION_REQUIRED.equals(code)) {
                    mask |= MASK_RESERVATION_REQUIRED;
                } else if (ATTR_RESERVATION_POSSIBLE.equals(code)) {
                    mask |= MASK_RESERVATION_POSSIBLE;
                } else if (ATTR_BIKE_RESERVATION_REQUIRED.equals(code)) {
                    mask |= MASK_BIKE_RESERVATION_REQUIRED;
                } else if (ATTR_BIKE_NOT_POSSIBLE_1.equals(code) || ATTR_BIKE_NOT_POSSIBLE_2.equals(code)) {
                    mask |= MASK_BIKE_RESERVATION_NOT_POSSIBLE;
                }
            }
        }
        return mask;
    }

    /**
     * Service attributes of the connection's trains: attribute code to legend text, each code
     * once (the first text found).
     */
    public static HashMap<String, String> getSelectedJourneyAttributes(Connection connection, Context context) {
        HashMap<String, String> attributes = new HashMap<String, String>();
        for (Journey journey : connection.getJourneyList()) {
            if (!(journey instanceof JourneyTransport)) {
                continue;
            }
            for (JourneyAttribute attr : journey.getAdditionalAttributes()) {
                String code = attr.getCode() == null ? "" : attr.getCode().trim();
                // Empty codes are dropped. The map is a HashMap, so the order of the codes is not
                // kept.
                if (code.length() > 0 && !attributes.containsKey(code)) {
                    attributes.put(code, attr.getNormal());
                }
            }
        }
        return attributes;
    }

    /**
     * True when the attributes contain the compulsory seat reservation.
     */
    public static boolean isReservationRequired(HashMap<String, String> attributes) {
        // Looks up the trimmed code as stored by getSelectedJourneyAttributes. A null map counts
        // as no reservation.
        return attributes != null && attributes.containsKey(ATTR_RESERVATION_REQUIRED);
    }

    /**
     * UIC number of a HAFAS station id, e.g. "008503000" or "8503000#85" gives 8503000.
     * 
     * @return the number, or -1 when the id is no number
     */
    public static long getUIC(String externalId) {
        if (externalId == null) {
            return -1;
        }
        String id = externalId.trim();
        // Everything from '#' on is dropped, e.g. "8503000#85" keeps "8503000". Leading zeros
        // vanish in parsing.
        int hash = id.indexOf('#');
        if (hash >= 0) {
            id = id.substring(0, hash);
        }
        try {
            // An empty id, as from "#85", is no number and gives -1.
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
