/*
 * Turns free-text input into SQL LIKE filters over the station and favorites tables and returns
 * the matching rows as a Cursor. Both query methods first normalise the input with reduce and
 * split it on spaces and commas. They then build a WHERE string on the reduced_town_name or
 * reduced_station_name column. Finally they query either the favorites table of FavoritesDatabase
 * or the stations table of TimetableStationDatabase, capped by limit.
 */
package ch.sbb.mobile.android.lib.timetable.station;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class StationQuery {
	/**
	 * Column order matters: both query methods address the town and station columns by index 3 and
	 * 4.
	 */
	public static final String[] STATION_DB_COLUMNS = new String[] { 
		"_id", 
		"longitude",
		"latitude",
		"reduced_town_name",
		"reduced_station_name",
		"display_town_station_name"
	};
	
	/**
	 * Projection for the favorites table; it also serves as the column set of the empty cursors
	 * returned on a missing filter or a failed query.
	 */
	public static final String[] FAVORITE_DB_COLUMNS = new String[] { 
		"_id", 
		"reduced_town_name",
		"reduced_station_name",
		"display_town_station_name",
		"serialized_connection_point",
	};
	
	/**
	 * Returns null when search_middle is set and the input holds more than one word. Returns an
	 * empty MatrixCursor when word is null or splits into no words. Otherwise returns the query
	 * result, or an empty cursor if the query throws.
	 */
	public Cursor queryTownName(final CharSequence word, final int limit, final boolean search_middle, final boolean is_favorite, final Context context) {
		
		//reduce word
		final CharSequence reduced_word = (word==null?null:StationQuery.reduce(word));

		//Arrays of searchwords
		String[] searchWords;
		if (reduced_word==null){
			searchWords = new String[0];
		}else{
			// A leading separator gives an empty first element, so " bern" counts as two words; a
			// string of only separators such as "," gives an empty array.
			searchWords = reduced_word.toString().split("[ ,]");
		}

		//Where statement
		StringBuilder where_sb = null;
		
		// /**Ortschaft**/
		if (searchWords.length>1){
			//Wenn mehr als Wort: Ignorieren
			if (search_middle){
				return null;
			}
			
			//Erstes Wort von Ort ist das ganze Wort ODER ein Wort darin
			//Zweites Wort von Ort ist das ganze Wort ODER ein Wort darin
			//UND Erstes Wort von Stationsname ist das ganze Wort ODER ein Wort darin
			//UND Zweites Wort von Stationsname ist das ganze Wort ODER ein Wort darin
			where_sb = new StringBuilder();
			// Each word must appear at the start of the town or station name or right after a
			// space in either, and the per-word groups are ANDed. For example, "bern bahnhof"
			// needs both words somewhere in the town or station name.
			for (int i=0; i<searchWords.length; i++){
				final String searchWord = searchWords[i];
				where_sb.append('(');
				where_sb.append(STATION_DB_COLUMNS[3]+" LIKE '"+searchWord+"%' OR ");
				where_sb.append(STATION_DB_COLUMNS[3]+" LIKE '% "+searchWord+"%' OR ");
				where_sb.append(STATION_DB_COLUMNS[4]+" LIKE '"+searchWord+"%' OR ");
				where_sb.append(STATION_DB_COLUMNS[4]+" LIKE '% "+searchWord+"%'");
				where_sb.append(')');
				if (i!=(searchWords.length-1)){
					where_sb.append(" AND ");
				}
			}
			
		}else if (searchWords.length>0){
			//searchWords.length == 1:
			
			if (!search_middle && reduced_word!=null){
				//1 Wort: Ort beginnt damit
				where_sb = new StringBuilder();
				// A prefix match on the town; an empty reduced word yields LIKE '%' and so matches
				// every row up to limit.
				where_sb.append(STATION_DB_COLUMNS[3]+" LIKE '"+searchWords[0]+"%'");
			} else if (search_middle && reduced_word!=null){
				//1 Wort: Ortschaft beinhaltet '<leerzeichen><wort>'
				where_sb = new StringBuilder();
				where_sb.append(STATION_DB_COLUMNS[3]+" LIKE '% "+searchWords[0]+"%'");
			}
		}
		// The filter is logged only when the tag sbbmobile is loggable at DEBUG.
		if (Log.isLoggable("sbbmobile", Log.DEBUG)){
			Log.i("StationQuery", "Rowfilter Town: "+(where_sb==null ? "" : where_sb.toString()));
		}
		
		/**Suche**/
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// where_sb is still null here when word was null or split into no words.
		if(where_sb==null){
			//Null cursor
			return new MatrixCursor(FAVORITE_DB_COLUMNS);
		}
		if (is_favorite){
			//Suche in Favoriten
			try{
				db = FavoritesDatabase.getInstance(context).getReadableDatabase();
				// The limit is passed as the text of the LIMIT clause.
				cursor = db.query("favorites", FAVORITE_DB_COLUMNS, 
				        where_sb.toString(), null, 
				        null, null, null,
				        Integer.toString(limit));
			}
			catch(Exception e){
				cursor = new MatrixCursor(FAVORITE_DB_COLUMNS);
			}
		}else{
			//Suche in Stationen
			try{
				db = TimetableStationDatabase.getInstance(context).getReadableDatabase(context);
				cursor = db.query("stations", STATION_DB_COLUMNS, 
						where_sb.toString(), null, 
				        null, null, null, 
				        Integer.toString(limit));
			}
			catch(Exception e){
				e.printStackTrace();
				cursor = new MatrixCursor(FAVORITE_DB_COLUMNS);
			}
		}
		
		return cursor;
	}
	
	/**
	 * Searches one word in reduced_station_name; more than one word returns null. A null word
	 * leaves the filter null, which queries without a WHERE clause and so returns the first limit
	 * rows.
	 */
	public Cursor queryStationName(final CharSequence word, final int limit, final boolean search_middle, final boolean is_favorite, final Context context) {
		
		//reduce word
		final CharSequence reduced_word = (word==null?null:reduce(word));

		//Arrays of searchwords
		String[] searchWords;
		if (reduced_word==null){
			searchWords = new String[0];
		}else{
			searchWords = reduced_word.toString().split("[ ,]");
		}

		SQLiteDatabase db = null;
		Cursor cursor = null;

		//Where statement
		StringBuilder where_sb = null;

		//wenns mehr als ein worte hat: nichts
		if (searchWords.length>1){
			return null;
		}else{
			//searchWords.length==1:
			
			if (!search_middle && reduced_word!=null){
				// 1 Wort: Stationsname beginnt damit
				where_sb = new StringBuilder();
				// When splitting gave no words, for example for ",", the reduced text itself is
				// used as the pattern.
				where_sb.append(STATION_DB_COLUMNS[4]+" LIKE '"+(searchWords.length>0?searchWords[0]:reduced_word)+"%'");
			} else if (search_middle && reduced_word!=null){
				// 1 Wort: Stationsname beinhaltet '<leerzeichen><wort>'
				where_sb = new StringBuilder();
				where_sb.append(STATION_DB_COLUMNS[4]+" LIKE '% "+(searchWords.length>0?searchWords[0]:reduced_word)+"%'");
			}
			
		}

		if (Log.isLoggable("sbbmobile", Log.DEBUG)){
			Log.i("StationQuery", "Rowfilter Station: "+(where_sb==null ? "" : where_sb.toString()));
		}
		
		/**Suche**/
		if (is_favorite){
			//Suche in Favoriten
			db = FavoritesDatabase.getInstance(context).getReadableDatabase();
			// Exceptions from the favorites query reach the caller.
			cursor = db.query("favorites", FAVORITE_DB_COLUMNS, 
			        where_sb==null?null:where_sb.toString(), null, 
			        null, null, null,
			        Integer.toString(limit));
		}else{
			//Suche in Stationen
			try{
				db = TimetableStationDatabase.getInstance(context).getReadableDatabase(context);
				// A SQLiteException leaves cursor null, so the method then returns null.
				cursor = db.query("stations", STATION_DB_COLUMNS, 
				        where_sb==null?null:where_sb.toString(), null, 
				        null, null, null, 
				        Integer.toString(limit));
			}
			catch(SQLiteException e){
			}
		}
		return cursor;
	}
	
	/**
	 * Lower-cases, folds German and French accented letters to plain ones (æ and œ to two
	 * letters), turns hyphens, dots, slashes, apostrophes and parentheses into spaces, shrinks
	 * space runs and drops angle brackets. Example: "St. Gallen (SG)" becomes "st gallen sg ", and
	 * split later discards the trailing space.
	 */
	public static String reduce(CharSequence source){
		String temp = source.toString();

		temp = temp.toLowerCase();
		temp = temp.replace('ä', 'a');
		temp = temp.replace('ö', 'o');
		temp = temp.replace('ü', 'u');
		temp = temp.replace('-', ' ');

		temp = temp.replace('é', 'e');
		temp = temp.replace('à', 'a');
		temp = temp.replace('è', 'e');
		temp = temp.replace('â', 'a');
		temp = temp.replace("æ", "ae");
		temp = temp.replace('ç', 'c');
		temp = temp.replace('ê', 'e');
		temp = temp.replace('ë', 'e');
		temp = temp.replace('î', 'i');
		temp = temp.replace('ï', 'i');
		temp = temp.replace('ô', 'o');
		temp = temp.replace("œ", "oe");
		temp = temp.replace('ù', 'u');
		temp = temp.replace('û', 'u');
		temp = temp.replace('ÿ', 'y');

		temp = temp.replace('.', ' ');
		temp = temp.replace('/', ' ');
		temp = temp.replace('\'', ' ');
		
		temp = temp.replace('(', ' ');
		temp = temp.replace(')', ' ');
		
		// Each replace is a single left-to-right pass, so runs are shortened rather than fully
		// collapsed: six spaces become three after this line and one after the next.
		temp = temp.replace("    ", " ");
		temp = temp.replace("   ", " ");
		temp = temp.replace("  ", " ");

		//Spitze Klammern entfernen
		temp = temp.replace("<", "");
		temp = temp.replace(">", "");
		return temp;
	}
}
