package ch.sbb.mobile.android.lib.preferences.updates.persistence;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.preferences.updates.UpdateCenterController;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;

import java.text.ParseException;

/**
 * Content Provider to store UpdateResource information. Update information is stored in table "updates" and the
 * correcponding notifications ("claims") in the table "notifications". Note that an update leads only to one entry
 * in "updates", but the notifications ("claims") can contain more entries for the same update info as the claims can
 * have different languages. All messages for one claim must have the same update-identifier: the update_id.
 */
public class UpdateCenterProvider extends ContentProvider {
	
	/**
	 * URI Identifier element(s) referring to all update elements
	 */
	private static final int UPDATE_ELEMENT_ALL = 1;
	
	/**
	 * URI Identifier element referring to one specific update.
	 */
	private static final int UPDATE_ELEMENT = 2;
	
	/**
	 * URI Identifier to persist update as applied
	 */
	private static final int UPDATE_APPLIED = 3;
	
	/**
	 * URI Identifier which reads all valid updates persisted in the database.
	 */
	private static final int UPDATE_TYPE_VALID = 4;
	
	/**
	 * UriMatcher to calculate which action should be done,
	 * based on the Uri
	 */
	private UriMatcher uriMatcher;

	public static final Integer APPLIED = 1;
	public static final Integer NOT_APPLIED = 0;

	/**
	 * Update Center Database Helper
	 */
	private UpdateCenterDbHelper dbHelper;
	
	// Supported language identifiers
	public static final String LANG_DE = "de";
	public static final String LANG_FR = "fr";
	public static final String LANG_EN = "en";
	public static final String LANG_IT = "it";
	//Identifies no language specifc update. (Just valid for update display ...)
	public static final String LANG_NO = "no";
	
	// Value Key identifier
	public static final String VALUE_UPDATEID = "update_id";
	public static final String VALUE_RECEIVED = "received";
	public static final String VALUE_TYPE = "update_type";
	public static final String VALUE_VERSION = "update_version";
	public static final String VALUE_LANG = "lang";
	public static final String VALUE_FROM = "from";
	public static final String VALUE_TO = "to";
	public static final String VALUE_MESSAGE_DE = "msg_de";
	public static final String VALUE_MESSAGE_FR = "msg_fr";
	public static final String VALUE_MESSAGE_EN = "msg_en";
	public static final String VALUE_MESSAGE_IT = "msg_it";
	public static final String VALUE_APPLIED = "applied";

	/**
	 * Minimum long value, respectively "date value"
	 */
	private static final long DATE_MIN = Long.MIN_VALUE;
	
	/**
	 * Maximum long value, respectively "date value"
	 */
	private static final long DATE_MAX = Long.MAX_VALUE;
	
	@Override
	public boolean onCreate() {
		dbHelper = new UpdateCenterDbHelper(getContext());
		
		//Set up Uri matcher
		if (uriMatcher == null) {
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

            // The authority depends on the package name, so each app embedding this library gets
            // its own provider and database.
            uriMatcher.addURI(getUri(getContext()), "updateElement", UPDATE_ELEMENT_ALL);
            uriMatcher.addURI(getUri(getContext()), "updateElement/*", UPDATE_ELEMENT);
            uriMatcher.addURI(getUri(getContext()), "updateApplied/*", UPDATE_APPLIED);
            uriMatcher.addURI(getUri(getContext()), "updateTypeValid/*", UPDATE_TYPE_VALID);
		}
		
		return true;
	}

	/**
	 * Returns the uri authority of this provider.
	 * @param context context for resource content
	 * @return uri authority
	 */
	public static String getUri(Context context) {
		return context.getPackageName() + ".provider.updatecenter";
	}

	/**
	 * Returns well known uri for update elements. This uri should be used to get information regarding
	 * update elements, like message, version etc.
	 *
	 * @param context the application context
	 *
	 * @return the content uri
	 */
	public static Uri getContentUriElement(Context context) {
		return Uri.parse("content://" + getUri(context) + "/updateElement");
	}

	/**
	 * Returns the uri used to mark updates as applied.
	 * @param context the application context
	 *
	 * @return the content uri
	 */
	public static Uri getContentUriApplied(Context context) {
		return Uri.parse("content://" + getUri(context) + "/updateApplied");
	}

	/**
	 * Returns the uri to access valid types. A valid type is an update which is
	 * not outdated, neither already applied. (Additional update versions are ignored).
	 *
	 * @param context the application context
	 *
	 * @return the content uri
	 */
	public static Uri getContentUriTypeValid(Context context) {
		return Uri.parse("content://" + getUri(context) + "/updateTypeValid");
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		//Get readable (Local) database for query
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		//Define the SQLiteQueryBuilder (Helper class)
		SQLiteQueryBuilder qb =new SQLiteQueryBuilder();
		//Set default language
		String lang = getContext().getString(R.string.lang);
		
		StringBuilder tabUpdateJoined  = new StringBuilder();
		tabUpdateJoined.append(UpdateCenterDbHelper.TABLE_UPDATES).append(" LEFT OUTER JOIN ")
		.append(UpdateCenterDbHelper.TABLE_NOTIFICATIONS).append(" ON (")
		.append(UpdateCenterDbHelper.TABLE_UPDATES).append(".").append(UpdateCenterDbHelper.COL_UPDATEID)
		.append("=")
		.append(UpdateCenterDbHelper.TABLE_NOTIFICATIONS).append(".").append(UpdateCenterDbHelper.COL_UPDATEID)
		.append(")");

		//Switch cases regarding the url!
		switch (uriMatcher.match(uri)) {
		
		case UPDATE_ELEMENT_ALL: {
			qb.setTables(UpdateCenterDbHelper.TABLE_UPDATES);
			break;
		}
		
		case UPDATE_ELEMENT: {
			qb.setTables(tabUpdateJoined.toString());
			qb.appendWhere(UpdateCenterDbHelper.TABLE_UPDATES + "." +
					UpdateCenterDbHelper.COL_UPDATEID + " = ");
			qb.appendWhereEscapeString(uri.getLastPathSegment());
			// The inner join condition on lang drops updates that have no notification in the
			// current language, including those stored only with LANG_NO. In that case the cursor
			// is empty.
			qb.appendWhere("  AND " + UpdateCenterDbHelper.COL_LANG + " = '" + lang + "'");
			break;
		}
		
		case UPDATE_TYPE_VALID: {
			qb.setTables(tabUpdateJoined.toString());
			qb.appendWhere(UpdateCenterDbHelper.COL_TYPE + " = ");
			qb.appendWhereEscapeString(uri.getLastPathSegment());
			qb.appendWhere("  AND ( "+ UpdateCenterDbHelper.COL_LANG + " = '" + lang + "' OR " +
						UpdateCenterDbHelper.COL_LANG + " = '" + LANG_NO + "' )");
			// from_date must be strictly before now. An unparsable from date is stored as
			// Long.MIN_VALUE, so that row always passes this check.
			qb.appendWhere("  AND " + UpdateCenterDbHelper.COL_FROM  + " < " + System.currentTimeMillis());
			// The to date is pushed back one day (86,400,000 ms) because to_date is parsed as
			// midnight at the start of that day. For example, to "2020-01-10" stays valid until
			// midnight starting 2020-01-11.
			qb.appendWhere("  AND " + UpdateCenterDbHelper.COL_TO  + " > "
					+ (System.currentTimeMillis() - (1000*60*60*24)));
			qb.appendWhere("  AND " + UpdateCenterDbHelper.COL_APPLIED  + " = " + NOT_APPLIED);
			break;
		}
		default: {
			throw new IllegalArgumentException("Unsupported QUERY URI: " + uri);
		}
		}
		
		// toString() dumps both tables in full, so this debug log reads the whole database on
		// every query.
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			Log.d("UpdateCenterDB", this.toString());
		}
		//Execute SQL Query
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		
		//Attach content resolver to returned cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri returnUri = null;
		
		switch (uriMatcher.match(uri)) {
		case UPDATE_ELEMENT_ALL:
		case UPDATE_ELEMENT:
			//Get update information, only update if version is newer!
			String dbUpdateId =  values.getAsString(UpdateCenterDbHelper.COL_UPDATEID);
			String dbUpdateVersion =  values.getAsString(UpdateCenterDbHelper.COL_VERSION);
			Uri uriUpdatElement =  Uri.withAppendedPath(getContentUriElement(getContext()), dbUpdateId);

			// The default is true, so an update that is missing, unreadable, or whose lookup
			// throws an exception is always written.
			boolean hasToUpdate = true;
            Cursor c = null;
            try {
				// This lookup goes through the UPDATE_ELEMENT query, which filters on the current
				// language. An existing update with no message in that language is therefore not
				// found and gets replaced regardless of version.
				c = query(uriUpdatElement, null, null, null, null);
				if (c != null && c.moveToFirst()) {
                    String dbInternalVersion = c.getString(c.getColumnIndex(UpdateCenterDbHelper.COL_VERSION));
					hasToUpdate = UpdateCenterController.isUpdateNewer(dbInternalVersion, dbUpdateVersion);
                }
            } catch (Exception ex) {
                if (Log.isLoggable("sbbmobile", Log.ERROR)) {
                    ex.printStackTrace();
                }
				//In case of exception, we have to insert value into db!
            } finally {
                if (c != null) {
                    c.close();
                }
            }

			if (!hasToUpdate) {
                //Return uri and exit method. Update with old version not necessary
				return returnUri;
            }

            //Update value, 1.) delete existing element, 2) insert element!
			delete(uriUpdatElement, null, null);
			
			ContentValues claims = new ContentValues();
			claims.put(UpdateCenterDbHelper.COL_UPDATEID, values.getAsString(VALUE_UPDATEID));
			claims.put(UpdateCenterDbHelper.COL_TYPE, values.getAsString(VALUE_TYPE));
			claims.put(UpdateCenterDbHelper.COL_VERSION, values.getAsString(VALUE_VERSION));
			// A re-inserted newer version always starts as not applied, even if an earlier version
			// was marked applied.
			claims.put(UpdateCenterDbHelper.COL_APPLIED, NOT_APPLIED);

			
			//Common claim values
			ContentValues baseMessage = new ContentValues();
			baseMessage.put(UpdateCenterDbHelper.COL_UPDATEID, values.getAsString(VALUE_UPDATEID));
			// A missing or malformed from date means "valid since ever", and a missing or
			// malformed to date means "valid forever".
			long dateFrom = DATE_MIN;
			try {
				dateFrom = DateFormatUtil.getTimestamp(values.getAsString(VALUE_FROM), "yyyy-MM-dd");
			} catch (ParseException e) {
				//Ignore this value!
			}
			long dateTo = DATE_MAX;
			try {
				dateTo = DateFormatUtil.getTimestamp(values.getAsString(VALUE_TO), "yyyy-MM-dd");
			} catch (ParseException e) {
				//Ignore this value!
			}
			baseMessage.put(UpdateCenterDbHelper.COL_FROM, Long.valueOf(dateFrom));
			baseMessage.put(UpdateCenterDbHelper.COL_TO, Long.valueOf(dateTo));
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				boolean messageFound = false;
				
				if (values.containsKey(VALUE_MESSAGE_DE) && values.getAsString(VALUE_MESSAGE_DE) != null) {
				//Insert information for each message provided.
					messageFound = true;
					ContentValues message = new ContentValues(baseMessage);
					message.put(UpdateCenterDbHelper.COL_MESSAGE, values.getAsString(VALUE_MESSAGE_DE));
					message.put(UpdateCenterDbHelper.COL_LANG, LANG_DE);
					db.insertOrThrow(UpdateCenterDbHelper.TABLE_NOTIFICATIONS, null, message);
				}

				if (values.containsKey(VALUE_MESSAGE_FR) && values.getAsString(VALUE_MESSAGE_FR) != null) {
				//Insert information for each message provided.
					messageFound = true;
					ContentValues message = new ContentValues(baseMessage);
					message.put(UpdateCenterDbHelper.COL_MESSAGE, values.getAsString(VALUE_MESSAGE_FR));
					message.put(UpdateCenterDbHelper.COL_LANG, LANG_FR);
					db.insertOrThrow(UpdateCenterDbHelper.TABLE_NOTIFICATIONS, null, message);
				}

				if (values.containsKey(VALUE_MESSAGE_EN) && values.getAsString(VALUE_MESSAGE_EN) != null) {
				//Insert information for each message provided.
					messageFound = true;
					ContentValues message = new ContentValues(baseMessage);
					message.put(UpdateCenterDbHelper.COL_MESSAGE, values.getAsString(VALUE_MESSAGE_EN));
					message.put(UpdateCenterDbHelper.COL_LANG, LANG_EN);
					db.insertOrThrow(UpdateCenterDbHelper.TABLE_NOTIFICATIONS, null, message);
				}

				if (values.containsKey(VALUE_MESSAGE_IT) && values.getAsString(VALUE_MESSAGE_IT) != null) {
				//Insert information for each message provided.
					messageFound = true;
					ContentValues message = new ContentValues(baseMessage);
					message.put(UpdateCenterDbHelper.COL_MESSAGE, values.getAsString(VALUE_MESSAGE_IT));
					message.put(UpdateCenterDbHelper.COL_LANG, LANG_IT);
					db.insertOrThrow(UpdateCenterDbHelper.TABLE_NOTIFICATIONS, null, message);
				}
				
				//Without any message, a language neutral entry with empty message is stored
				if (!messageFound) {
					ContentValues message = new ContentValues(baseMessage);
					message.put(UpdateCenterDbHelper.COL_MESSAGE, "");
					message.put(UpdateCenterDbHelper.COL_LANG, UpdateCenterProvider.LANG_NO);
					db.insertOrThrow(UpdateCenterDbHelper.TABLE_NOTIFICATIONS, null, message);
				}
				
				// The update row is inserted last, so a failure on any notification rolls
				// everything back. On SQLException the transaction is not marked successful and
				// null is returned.
				long rowId = db.insertOrThrow(UpdateCenterDbHelper.TABLE_UPDATES, null, claims);
				// The row id is appended to the incoming uri, not the update_id. It cannot be used
				// with the UPDATE_ELEMENT path, which expects an update_id.
				returnUri = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver().notifyChange(returnUri, null);
				
				//Successfully ended, mark database transaction as successful executed
				db.setTransactionSuccessful();
			} catch (SQLException sqle) {
				if (Log.isLoggable("sbbmobile", Log.ERROR)) {
					sqle.printStackTrace();
				}
			} finally {
				//Commit or roll back the transaction
				db.endTransaction();
			}
			
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		return returnUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int updCount = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case UPDATE_APPLIED:
			ContentValues cv = new ContentValues();
			cv.put(UpdateCenterDbHelper.COL_APPLIED, APPLIED);
			// Only the updates table changes. The flag is keyed by update_id, so marking an
			// unknown id returns 0 rows.
			updCount = db.update(UpdateCenterDbHelper.TABLE_UPDATES, cv, UpdateCenterDbHelper.COL_UPDATEID  + " = ?",
					new String[] { uri.getLastPathSegment() });
			getContext().getContentResolver().notifyChange(uri, null);
			break;
			
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return updCount;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int delCount = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case UPDATE_ELEMENT_ALL:
			db.beginTransaction();
			try {
				// The same selection is applied to both tables, so it may only reference columns
				// present in both, such as update_id or _id. The returned count adds up rows from
				// both tables.
				delCount += db.delete(UpdateCenterDbHelper.TABLE_NOTIFICATIONS, selection, selectionArgs);
				delCount += db.delete(UpdateCenterDbHelper.TABLE_UPDATES, selection, selectionArgs);
		        db.setTransactionSuccessful();
			} catch (Exception e) {
				if (Log.isLoggable("sbbmobile", Log.ERROR)) {
					e.printStackTrace();
				}
		      } finally {
		        db.endTransaction();
		      }
			
		break;

		case UPDATE_ELEMENT:
			// Notifications are deleted before their update row, without a transaction. A failure
			// between the two deletes leaves an update row with no notifications.
			delCount += db.delete(UpdateCenterDbHelper.TABLE_NOTIFICATIONS,
					UpdateCenterDbHelper.COL_UPDATEID + " = ?",
					new String[] { uri.getLastPathSegment() });
			delCount += db.delete(UpdateCenterDbHelper.TABLE_UPDATES,
					UpdateCenterDbHelper.COL_UPDATEID + " = ?",
					new String[] { uri.getLastPathSegment() });
		
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		// Observers are notified even when nothing was deleted, and even when the transaction
		// above rolled back.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return delCount ;
	}
	
	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any uri.
		return null;
	}
	
	/**
	 * Generates String representation of database content.
	 * @return String value for debug purposes.
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// The dump is produced only when debug logging is enabled. Otherwise, or if the dump
		// fails, a fixed placeholder text is returned.
		String retVal = null;
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			try {
				retVal = this.dumpDB(UpdateCenterDbHelper.TABLE_UPDATES) + "\n\n"
						+ this.dumpDB(UpdateCenterDbHelper.TABLE_NOTIFICATIONS);
			} catch (Exception sqle) {
				sqle.printStackTrace();
			}
		}

		if (retVal == null) {
			// no dump available
			retVal = "UpdateCenterProvider.toString() not supported.";
		}
		
		return retVal;
	}
	
	/**
	 * This method fires for each table the "SELECT *" SQL statement to get database information.
	 * @param tableName The table to access.
	 * @return STring dump information for the specified table.
	 */
	private String dumpDB(String tableName) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The cursor is never closed here. Row values follow one another with no line break
		// between rows.
		Cursor c = db.query(tableName, null, null, null, null, null, null);
		int nbCols = c.getColumnCount();
		//Prepare StringBuilder which contains table in plain text
		StringBuilder dbData = new StringBuilder();
		for (String col : c.getColumnNames()) {
			dbData.append(col).append("  |  ");
		}
		dbData.append("\n");
		
		while (c.moveToNext()) {
			for (int i = 0; i < nbCols; i++) {
				dbData.append(c.getString(i)).append("  |  ");
			}
		}
		
		return dbData.toString();
	}
}
