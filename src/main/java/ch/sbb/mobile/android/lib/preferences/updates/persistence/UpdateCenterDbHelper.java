package ch.sbb.mobile.android.lib.preferences.updates.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database Helper for SBB Update Center Provider.
 */
public class UpdateCenterDbHelper extends SQLiteOpenHelper {
	
	/**
	 * Name of the table contains update information
	 */
	public static final String TABLE_UPDATES = "updates";

	/**
	 * Table column key identifier
	 */
	public static final String COL_ID = "_id";

	/**
	 * Table column for unique update identifier
	 */
	public static final String COL_UPDATEID = "update_id";

	/**
	 * Table column for shortcut update identifier
	 */
	public static final String COL_TYPE = "update_type";

	/**
	 * Table column for update version
	 */
	public static final String COL_VERSION = "update_version";

	/**
	 * Table column, integer flag wheter update is applied or not
	 */
	public static final String COL_APPLIED = "applied";

	/**
	 * Table column, DateTime when record arrived in the system.
	 */
	public static final String COL_RECEIVED = "received";

	/**
	 * Name of the table contains notification information
	 */
	public static final String TABLE_NOTIFICATIONS = "notifications";

	/**
	 * Table colum language information of message.
	 */
	public static final String COL_LANG = "lang";
	
	/**
	 * Table colum for date when notification should be displayed.
	 */
	public static final String COL_FROM = "from_date";

	/**
	 * Table colum for date when notification should <b>not</b> anymore displayed.
	 */
	public static final String COL_TO = "to_date";

	/**
	 * Table column with localized message for update.
	 */
	public static final String COL_MESSAGE = "msg";

	/**
	 * Database name.
	 */
	private static final String DATABASE_NAME = "updatecenter.db";

	/**
	 * Database version.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Constructor
	 *
	 * @param context the application context
	 */
	public UpdateCenterDbHelper(Context context) {
		// Passing a null cursor factory makes queries return the default cursor type. Raising
		// DATABASE_VERSION triggers onUpgrade, which currently changes nothing, so schema edits
		// would not reach existing installs.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//Create table definition for update information to store
		StringBuilder createUpdateTable = new StringBuilder();
		createUpdateTable.append("create table ").append(TABLE_UPDATES)
				.append(" (");
		createUpdateTable.append(COL_ID)
				.append(" integer primary key autoincrement, ");
		// The unique constraint allows at most one row per update_id, so an insert must delete the
		// old row first or insertOrThrow fails.
		createUpdateTable.append(COL_UPDATEID).append(" text unique, ");
		createUpdateTable.append(COL_TYPE).append(" text, ");
		createUpdateTable.append(COL_VERSION).append(" text, ");
		createUpdateTable.append(COL_APPLIED).append(" integer, ");
		// The current_timestamp default stores a text date-time, even though the column is
		// declared integer like from_date and to_date.
		createUpdateTable.append(COL_RECEIVED).append(" integer default current_timestamp);");
		
		//Create table definition for notification information
		StringBuilder createNotificationTable = new StringBuilder();
		createNotificationTable.append("create table ")
				.append(TABLE_NOTIFICATIONS).append(" (");
		createNotificationTable.append(COL_ID)
				.append(" integer primary key autoincrement, ");
		// This column is not unique, because one update_id can own several notification rows, one
		// per language.
		createNotificationTable.append(COL_UPDATEID).append(" text, ");
		createNotificationTable.append(COL_LANG).append(" text, ");
		// The from and to dates hold epoch milliseconds, which the provider compares directly
		// against System.currentTimeMillis().
		createNotificationTable.append(COL_FROM).append(" integer, ");
		createNotificationTable.append(COL_TO).append(" integer, ");
		createNotificationTable.append(COL_MESSAGE).append(" text);");
		
		//Execute SQL statements
		db.execSQL(createUpdateTable.toString());
		// The notifications table has no foreign key to updates, so any code deleting an update
		// must remove its notifications itself.
		db.execSQL(createNotificationTable.toString());
	}
	
	/**
	 * Version 1 is the only schema, so this method is never called yet.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//No db-update functions introduced
	}
}
