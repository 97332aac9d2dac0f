/*
 * Loads the stations and map focus of one fare network, named by the verbund string given to the
 * constructor, from TicketingStationDatabase. findStations joins stations with that network's
 * zones and keeps rows inside a latitude/longitude box whose zoom_prio reaches the minimum for the
 * map zoom. It wraps each row as a StationInfo: a StationConnectionPoint with location and zone,
 * plus the zone's display colour. findMapFocus reads the network's centre and zoom from the
 * verbundsinfo table. Query failures yield empty cursors, so both methods then return an empty
 * list or zeroed focus.
 */
package ch.sbb.mobile.android.lib.timetable.station;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;

import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.StationConnectionPoint;
import ch.sbb.mobile.android.lib.util.WrappedLocation;

import java.util.ArrayList;
import java.util.List;

public class StationZoneFinder {
	/**
	 * Column set of the empty cursor returned when the station query fails; as that cursor has no
	 * rows, findStations reads none of its columns.
	 */
	final static String[] COLUMNS = new String[] { 
		"_id", 
		"longitude",
		"latitude",
		"ticket_name",
		"zone"
	};
	
	/**
	 * Interpolated into both SQL statements to restrict zones and focus info to this network.
	 */
	public final String verbund;

	/**
	 * Wählt alle Stationen mit Zone, Loc und Weiteres des angegebenen Verbunds.
	 */
	public StationZoneFinder(String pVerbund){
		verbund = pVerbund;
	}
	
	public List<StationInfo> findStations(final int zoomLevel, final Context context){
		// Uses a box from 0 to 180 on both axes, so only stations with non-negative latitude and
		// longitude pass.
		return this.findStations(zoomLevel, 0d, 0d, 180d, 180d, context);
	}
	
	public List<StationInfo> findStations(final int zoomLevel, final double fromLatitude, final double fromLongitude, final double toLatitude, final double toLongitude, final Context context){
		final Cursor c = this.getCursorFromStations(zoomLevel, fromLatitude, fromLongitude, toLatitude, toLongitude, context);
		
		final List<StationInfo> result = new ArrayList<StationInfo>();
		if (c!=null){
			// moveToFirst is false for an empty cursor, which skips the loop and returns an empty
			// list.
			if(c.moveToFirst()){
				do{
					//Ort
					final int zone = c.getInt(c.getColumnIndex(TicketingStationDatabase.ZONES_ZONE));
					
					//Station
					final String ticket_name = c.getString(c.getColumnIndex(TicketingStationDatabase.STATIONS_TICKET_NAME));
					final StationConnectionPoint connection_point = new StationConnectionPoint(ticket_name);
					
					//Lage
					final Location location = new Location("Database");
					final String display_color = c.getString(c.getColumnIndex(TicketingStationDatabase.ZONES_DISPLAY_COLOR));
		
					//Position eintragen
					location.setLongitude(c.getDouble(c.getColumnIndex(TicketingStationDatabase.STATIONS_LONGITUDE)));
					location.setLatitude(c.getDouble(c.getColumnIndex(TicketingStationDatabase.STATIONS_LATITUDE)));
					location.setAltitude(0.d);
					connection_point.setLocation(new WrappedLocation(location));
					
					connection_point.setZone(zone);
					result.add(new StationInfo(connection_point, display_color));
				} while(c.moveToNext());
			}
			// The cursor is closed here; callers receive only the built list.
			c.close();
		}
		return result;
	}
	
	public FocusFetcherResult findMapFocus(final Context context) {
		// Only the first row is read; with no row the result keeps its zero defaults.
		final Cursor c = this.getCursorFocusStation(context);

		//Zoom und Lage
		final FocusFetcherResult fetcherresult = new FocusFetcherResult();
		if (c!=null){
			if(c.moveToFirst()){
				//Lage
				fetcherresult.longitude = (int)(c.getDouble(c.getColumnIndex(TicketingStationDatabase.INFO_LONGITUDE)) * 1000000);
				// Like the longitude above, degrees are multiplied by one million and truncated to
				// int, e.g. 7.439583 becomes 7439583.
				fetcherresult.latitude = (int)(c.getDouble(c.getColumnIndex(TicketingStationDatabase.INFO_LATITUDE)) * 1000000);
				fetcherresult.zoom = (c.getInt(c.getColumnIndex(TicketingStationDatabase.INFO_ZOOM)));
			}
			c.close();
		}

		return fetcherresult;
	}



	/**
	 * Holds the focus as integer millionths of a degree and a zoom value, all zero until a row is
	 * found.
	 */
	public static class FocusFetcherResult{
		public int longitude = 0;
		public int latitude = 0;
		public int zoom = 0;
	}
	
	/**
	 * Builds one raw SELECT joining stations with a subquery Z of the network's zones on
	 * stations.zone_id = Z._id. It filters by zoom_prio at least getZoomPrio(zoomLevel) and by the
	 * inclusive coordinate box. zone and display_color come from Z, the other columns from
	 * stations.
	 */
	private Cursor getCursorFromStations(final int zoomLevel, final double fromLatitude, final double fromLongitude, final double toLatitude, final double toLongitude, final Context context) {
		//WHERE
		final StringBuilder wherebuilder = new StringBuilder(" WHERE ");
		// Doubles are appended in Java's decimal form, e.g. "0.0" for 0d.
		wherebuilder.append(TicketingStationDatabase.STATIONS_ZOOM).append(" >= ").append(getZoomPrio(zoomLevel));
		wherebuilder.append(" AND ").append(TicketingStationDatabase.STATIONS_LONGITUDE).append(" >= ").append(fromLongitude);
		wherebuilder.append(" AND ").append(TicketingStationDatabase.STATIONS_LONGITUDE).append(" <= ").append(toLongitude);
		wherebuilder.append(" AND ").append(TicketingStationDatabase.STATIONS_LATITUDE).append(" >= ").append(fromLatitude);
		wherebuilder.append(" AND ").append(TicketingStationDatabase.STATIONS_LATITUDE).append(" <= ").append(toLatitude);

		//SELECT
		final StringBuilder sqlstatement = new StringBuilder("SELECT ");
		sqlstatement.append(TicketingStationDatabase.STATIONS_LONGITUDE).append(", ");
		sqlstatement.append(TicketingStationDatabase.STATIONS_LATITUDE).append(", ");
		sqlstatement.append(TicketingStationDatabase.STATIONS_TICKET_NAME).append(", ");
		sqlstatement.append(TicketingStationDatabase.ZONES_ZONE).append(", ");
		sqlstatement.append(TicketingStationDatabase.ZONES_DISPLAY_COLOR).append(" ");

		//FROM
		sqlstatement.append("FROM ");
		sqlstatement.append(TicketingStationDatabase.DATABASE_TABLE_STATIONS).append(" ");
		
		//JOIN
		sqlstatement.append("JOIN ");
		sqlstatement.append(" (SELECT ").append("_id").append(", ");
		sqlstatement.append(TicketingStationDatabase.ZONES_ZONE).append(", ");
		sqlstatement.append(TicketingStationDatabase.ZONES_DISPLAY_COLOR).append(" ");
		sqlstatement.append("FROM zones WHERE verbund= '"+verbund+"') AS Z");
		sqlstatement.append(" ON ");
		sqlstatement.append(TicketingStationDatabase.DATABASE_TABLE_STATIONS).append(".").append(TicketingStationDatabase.STATIONS_ZONE_ID).append(" = ");
		sqlstatement.append("Z").append(".").append("_id");
		
		//WHERE
		sqlstatement.append(wherebuilder);
		
		Cursor c=null;
		try{
			// rawQuery gets no bind arguments; all values are already inside the SQL text.
			c = TicketingStationDatabase.getInstance(context).getReadableDatabase(context).rawQuery(sqlstatement.toString(), null);
		}
		catch(Exception e){
			e.printStackTrace();
			c = new MatrixCursor(COLUMNS);
		}

		return c;
	}
	
	/**
	 * Selects the verbundsinfo rows whose verbund equals this network, with centre coordinates and
	 * zoom.
	 */
	private Cursor getCursorFocusStation(final Context context) {
		//Kartenfokus des Verbunds
		final String[] COLUMNS_INFO = new String[] { 
				"_id", 
				TicketingStationDatabase.INFO_LONGITUDE,
				TicketingStationDatabase.INFO_LATITUDE,
				TicketingStationDatabase.INFO_ZOOM
			};


		final StringBuilder sqlstatement = new StringBuilder();
		// The network name is placed in double quotes inside the selection string.
		sqlstatement.append(TicketingStationDatabase.INFO_VERBUND).append(" = \"").append(verbund).append("\"");

		Cursor c=null;
		
		try{
			TicketingStationDatabase db = TicketingStationDatabase.getInstance(context);
			c = db.getReadableDatabase(context).query(TicketingStationDatabase.DATABASE_TABLE_INFO, COLUMNS_INFO, sqlstatement.toString(), null, null, null, null);
		}
		catch(Exception e){
			e.printStackTrace();
			c = new MatrixCursor(COLUMNS_INFO);
		}
		
		return c;
	}

	/**
	 * For example, zoom 17 gives 2, 15 gives 6 and 13 gives 10, meeting the flat 10 used below 13.
	 * Since the filter is zoom_prio >= this value, a lower result at higher zoom lets more
	 * stations through.
	 */
	private static int getZoomPrio(final int zoom){
		//Zoomstufen, wenn zoom > 17: Prio 0 (alle Stationen)
		//Wenn zoom > 12 fallend: zunehmende Prio = (18 - zoom) * 2 <- schliesst 0 aus
		//Ab 12 zoomaufwärts gilt: prio=10
		if (zoom>17){
			return 0;
		}else if (zoom>12){
			return (18-zoom)*2;
		}else {
			return 10;
		}
	}
	
	/**
	 * Pairs a station's connection point with its zone's display colour string as read from the
	 * zones table.
	 */
	public static class StationInfo {
		public final ConnectionPoint mConnectionPoint;
		public final String mZoneColor;
		
		/**
		 * Konstruktor.
		 * 
		 * @param connection_point ConnectionPoint
		 * @param display_color Anzeigefarbe der Zone
		 */
		public StationInfo(ConnectionPoint connection_point, String display_color){
			mConnectionPoint = connection_point;
			mZoneColor = display_color;
		}
	}
}
