/*
 * Builds and runs a raw SQLite query for ticketing stations in the zones whose verbund equals the
 * filter. Rows are narrowed by the search text, the search mode and the station's start,
 * destination or via flag, then ordered by search_prio and name. Returns the cursor, or null when
 * the query fails or when a multi-word search is asked for in anywhere mode.
 */
package ch.sbb.mobile.android.lib.ticketing.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import ch.sbb.mobile.android.lib.timetable.station.StationQuery;
import ch.sbb.mobile.android.lib.timetable.station.TicketingStationDatabase;

public class TicketingStationQuery {

	public static final String[] TICKETING_STATION_DB_COLUMNS = new String[] { "_id", "longitude", "latitude", "ticket_name" };

	// Doubles single quotes so the value stays inside an SQL string literal.
	private static String escape(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	public Cursor queryTownName(final CharSequence cSequence, int limit, boolean searchAnywhere, final boolean exactMatch, final String filter,
			final String stationType, final Context context) {
		final StringBuilder rawQuery = new StringBuilder("SELECT ");

		rawQuery.append("ticket_name, ");
		rawQuery.append("latitude, ");
		rawQuery.append("longitude FROM ");
		rawQuery.append("stations JOIN ");
		rawQuery.append(" (SELECT _id FROM zones WHERE verbund= '" + escape(filter) + "') AS Z");
		rawQuery.append(" ON ");
		rawQuery.append("stations.zone_id = ");
		rawQuery.append("Z._id");

		final StringBuilder rowFilter = new StringBuilder();

		CharSequence newSearch = (cSequence == null) ? null : StationQuery.reduce(cSequence);
		// The reduced text is split on spaces and commas; consecutive separators yield empty
		// words, which become LIKE '%' and match any name.
		final String[] searchArray = (newSearch != null) ? newSearch.toString().split("[ ,]") : new String[0];

		// Exact mode compares the whole reduced text and ignores the word split.
		if (exactMatch) {
			rowFilter.append("reduced_ticket_name" + "='" + escape(newSearch) + "'");
		} else if (searchArray.length > 1) {
			if (searchAnywhere) {
				// Multi-word searches are not run in anywhere mode; the caller gets a null cursor
				// and so no rows.
				return null;
			}
			// Each word must start the name or start a later word in it, e.g. words w1 and w2 give
			// (n LIKE 'w1%' OR n LIKE '% w1%') AND the same pair for w2.
			for (int i = 0; i < searchArray.length; i++) {
				String searchElement = searchArray[i];
				rowFilter.append('(');
				rowFilter.append("reduced_ticket_name").append(" LIKE '").append(escape(searchElement))
						.append("%' OR ");
				rowFilter.append("reduced_ticket_name").append(" LIKE '% ").append(escape(searchElement))
						.append("%'");
				rowFilter.append(')');
				if (i != searchArray.length - 1) {
					rowFilter.append(" AND ");
				}
			}

		} else if (!searchAnywhere && newSearch != null) {
			rowFilter.append("reduced_ticket_name").append(" LIKE '").append(escape(searchArray[0]))
					.append("%'");
		} else if (searchAnywhere && newSearch != null) {
			// For one word, anywhere mode matches only after a space, so names that begin with the
			// word are left to the beginning query.
			rowFilter.append("reduced_ticket_name").append(" LIKE '% ").append(escape(searchArray[0]))
					.append("%'");

		}

		StringBuilder typeFilter = new StringBuilder();
		// Any other station type adds no flag condition.
		if ("from".equals(stationType)) {
			typeFilter.append("flag_start" + "=1");
		} else if ("to".equals(stationType)) {
			typeFilter.append("flag_destination" + "=1");
		} else if ("via".equals(stationType)) {
			typeFilter.append("flag_via" + "=1");
		}

		if (typeFilter.length() > 0) {
			rawQuery.append(" WHERE ");
			rawQuery.append(typeFilter);
			if (rowFilter.length() > 0) {
				rawQuery.append(" AND ");
				rawQuery.append(rowFilter);
			}
		} else if (rowFilter.length() > 0) {
			rawQuery.append(" WHERE ");
			rawQuery.append(rowFilter);
		}

		rawQuery.append(" ORDER BY ");

		rawQuery.append("search_prio" + " DESC ,");
		rawQuery.append("ticket_name" + " ASC");

		// The row cap is fixed at 20.
		rawQuery.append(" LIMIT 20");
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			Log.i("TicketingStationQuery", "RawQuery: " + rawQuery.toString());
		}

		Cursor result = null;

		try {
			result = TicketingStationDatabase.getInstance(context).getReadableDatabase(context).rawQuery(rawQuery.toString(), null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return result;

	}
}
