/*
 * Stores news items and per-item read markers in SQLite and serves them through a content URI
 * built from the package name plus ".provider.news". Callers pick rows with two path segments,
 * column then value. Querying with type or _id returns news rows newest first, and querying with
 * read plus a guid returns a one-row cursor holding "1" or "0". Delete removes news rows and
 * prunes read markers, while update ignores its URI and adds a read marker. Every database call
 * goes through the DBHelper created in onCreate, so onCreate must run first, and any schema
 * version change drops and recreates both tables.
 */
package ch.sbb.mobile.android.lib.news;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class NewsContentProvider extends ContentProvider {

	/**
	 * Column names are shared by both tables and by callers building URIs and ContentValues; READ
	 * is never stored, it is only a path segment and the name of the read-status cursor's single
	 * column.
	 */
	public static final String ID = "_id";
	public static final String TITLE = "title";
	public static final String PUBDATE_MILLIS = "pubDate";
	public static final String GUID = "guid";
	public static final String DESC = "desc";
	public static final String TYPE = "type";
	public static final String LINK = "link";
	public static final String READ = "read";

	public static final String DATABASE_TABLE = "news";
	public static final String DATABASE_READ_TABLE = "news_read";
	private static final String DATABASE_NAME = "NewsDB";
	private static final int DATABASE_VERSION = 8;

	/**
	 * This is 124 days in milliseconds: 86,400,000 per day times 124 gives 10,713,600,000. A
	 * filtered delete removes read markers whose pubDate is older than now minus this.
	 */
	private static final long NEWS_TTL = 1000l * 60l * 60l * 24l * 124l;

	/**
	 * SQLite gives the LONG type name NUMERIC affinity, so millisecond timestamps are stored as
	 * integers.
	 */
	private static final String TABLE_CREATE = 
			"CREATE TABLE " + DATABASE_TABLE + " (" + 
					ID + " INTEGER primary key, " +
					TITLE + " TEXT not null, " + 
					DESC + " TEXT not null, " + 
					TYPE + " INTEGER not null, " + 
					LINK + " TEXT, " + 
					PUBDATE_MILLIS + " LONG, " +
					GUID + " TEXT" +
					");";

	/**
	 * The guid column has no unique constraint, so marking an item twice adds a second row; isRead
	 * only checks that at least one row exists.
	 */
	private static final String TABLE_READ_CREATE = 
			"CREATE TABLE " + DATABASE_READ_TABLE + " (" + 
					ID + " INTEGER primary key, " +
					GUID + " TEXT not null, " +
					PUBDATE_MILLIS + " LONG not null" +
					");";

	private static final String TABLE_DROP = "DROP TABLE " + DATABASE_TABLE;
	private static final String TABLE_READ_DROP = "DROP TABLE " + DATABASE_READ_TABLE;


	/**
	 * The URI has no path, so callers append segments such as "_id/42" or "type/1".
	 */
	public static final Uri getContentUriNews(Context context) {
		return Uri.parse("content://" + context.getPackageName() + ".provider.news");
	}

	private DBHelper _helper;

	private SQLiteDatabase getReadableDatabase() {
		return _helper.getReadableDatabase();
	}

	private SQLiteDatabase getWriteableDatabase() {
		return _helper.getWritableDatabase();
	}

	/**
	 * Returns true only when a marker row for guid exists; a failing query logs and returns false.
	 */
	private boolean isRead(String guid) {
		boolean result = false;
		String[] projection = new String[] {GUID};
		String selection = GUID + "= ?";
		String[] selectionArgs = new String[] { guid };
		Cursor c = null;
		try {
			c = getReadableDatabase().query(DATABASE_READ_TABLE, projection, selection, selectionArgs, null, null, null);
			if (c.moveToFirst()) {
				result = true;
			}
			c.close();
		}catch(Exception e) {
			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
				Log.e("NewsDatabase", "Could not mark as read " + guid + " because " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Guards the column segment that delete concatenates into SQL text; an unknown column skips
	 * the news delete.
	 */
	private static boolean isNewsColumn(String column) {
		return ID.equals(column) || TITLE.equals(column) || DESC.equals(column) || TYPE.equals(column)
				|| LINK.equals(column) || PUBDATE_MILLIS.equals(column) || GUID.equals(column);
	}

	/**
	 * With deleteAll every marker is removed; otherwise only markers with pubDate before now minus
	 * NEWS_TTL go. Errors are logged and reported as false.
	 */
	private boolean removeOldReadIndicator(boolean deleteAll) {
		boolean success = true;
		long oldestPudate = System.currentTimeMillis() - NEWS_TTL;
		String selection = PUBDATE_MILLIS + " < ?";
		String[] selectionArgs = {String.valueOf(oldestPudate)};
		try {
			if (deleteAll) {
				getWriteableDatabase().delete(NewsContentProvider.DATABASE_READ_TABLE, null, null);
			}else {
				getWriteableDatabase().delete(NewsContentProvider.DATABASE_READ_TABLE, selection, selectionArgs);
			}
		}catch (Exception e) {
			success = false;
			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
				Log.e("NewsDatabase", "Could not remove oldReadIndicator because " + e.getMessage());
			}
		}
		return success;
	}

	/*
	 * CRUD methods
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsAffected = 0;

		List<String> segments = uri.getPathSegments();
		// Paths outside the news URI delete nothing and return 0.
		if (uri.getPath().startsWith(getContentUriNews(getContext()).getPath())) {

			boolean deleteOldReadIndicatorsAll = true;
			boolean knownColumn = true;
			// The caller's selection is discarded, so only the path decides which rows go.
			selection = null;
			selectionArgs = null;

			// With two or more segments, e.g. "type/1", the news rows where type = '1' are deleted
			// and only expired markers are pruned. With fewer segments all news rows and all
			// markers are deleted.
			if (segments != null && segments.size() > 1) {
				String column = segments.get(0);
				String value = segments.get(1);
				deleteOldReadIndicatorsAll = false;
				knownColumn = isNewsColumn(column);
				selection = column + " = ?";
				selectionArgs = new String[] {value};
			}

			// Runs before the news delete, even when the column is unknown.
			removeOldReadIndicator(deleteOldReadIndicatorsAll);

			try {
				if (knownColumn) {
					rowsAffected = getWriteableDatabase().delete(DATABASE_TABLE, selection, selectionArgs);
				}
			}catch (Exception e) {
				if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
					Log.e("NewsDatabase", "Could not remove item from "+ DATABASE_TABLE + " because " + e.getMessage());
				}
			}
		}
		return rowsAffected;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		long rowId = -1;
		if (uri.getPath().startsWith(getContentUriNews(getContext()).getPath())) {
			try {
				// insertOrThrow throws on a constraint violation such as a missing title; the
				// exception is caught and rowId stays -1, so the returned URI ends in "_id/-1".
				rowId = getWriteableDatabase().insertOrThrow(DATABASE_TABLE, null, values);
			}catch (Exception e) {
				if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
					Log.e("NewsDatabase", "Could insert news because " + e.getMessage());
				}
			}
		}
		// File.separator is "/" on Android, giving a path like "_id/42" that query understands.
		return Uri.withAppendedPath(uri, ID + File.separator + String.valueOf(rowId));
	}

	@Override
	public boolean onCreate() {
		_helper = new DBHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] innerProjection, String selection, String[] selectionArgs, String sortOrder) {

		Cursor result = null;
		String[] projection;

		List<String> segments = uri.getPathSegments();
		if (uri.getPath().startsWith(getContentUriNews(getContext()).getPath())) {
			if (segments != null && segments.size() > 1) {

				String column = segments.get(0);
				String value = segments.get(1);

				// The caller's selection, arguments, sort order and projection are replaced, so
				// results always hold the seven news columns, newest pubDate first.
				if (TYPE.equals(column) || ID.equals(column)) {

					selection = column + " = ?";
					selectionArgs = new String[] {value};
					sortOrder = PUBDATE_MILLIS + " DESC";

					projection = new String[] {ID, TITLE, PUBDATE_MILLIS, GUID, DESC, TYPE, LINK};

					try {
						result = getReadableDatabase().query(DATABASE_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
					} catch (Exception e) {
						//exception --> create empty cursor
						result = new MatrixCursor(projection);
						if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
							Log.e("NewsDatabase", "Could not fetch news because " + e.getMessage());
						}
					}
				} else if (READ.equals(column)) {

					boolean read = false;
					projection = new String[] {READ};

					// For a raw path ending "read/abc%2Fdef" the substring after the last slash is
					// "abc%2Fdef", which decodes to the guid "abc/def".
					try {
						// The path segment is already decoded once; the guid is decoded from the raw segment.
						String guid = URLDecoder.decode(uri.getEncodedPath().substring(uri.getEncodedPath().lastIndexOf('/') + 1), "UTF-8");
						read = isRead(guid);
						// The read flag is put in selectionArgs so that this array becomes the
						// cursor's single row.
						selectionArgs = new String[] {read ? "1" : "0"};
					}catch (UnsupportedEncodingException e1) {
						selectionArgs = new String[] {"0"};
					}

					result = new MatrixCursor(projection);
					((MatrixCursor) result).addRow((Object[]) selectionArgs);

				}
			}
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The URI and selection are ignored: each call inserts a read marker from values, whose
		// guid and pubDate are required by the table. It returns the new row id cast to int, or -1
		// on failure, not a row count.
		long rowId = -1;
		try {
			rowId = getWriteableDatabase().insertOrThrow(DATABASE_READ_TABLE, null, values);
		}catch (SQLException e) {
			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
				Log.e("NewsDatabase", "Could not mark as read " + values.getAsString(GUID) + " because " + e.getMessage());
			}
		}
		return (int) rowId;
	}

	/*
	 * SQLite helper class
	 */

	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Runs on first open; if a statement fails, the error is logged and the remaining tables
		 * are not created.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(TABLE_CREATE);
				db.execSQL(TABLE_READ_CREATE);
			}catch (SQLiteException e) {
				if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
					Log.e("NewsDatabase", "Could create News tables because " + e.getMessage());
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every version change discards all news and read markers. If a drop fails, the
			// statements after it are skipped.
			try {
				db.execSQL(TABLE_DROP);
				db.execSQL(TABLE_CREATE);
				db.execSQL(TABLE_READ_DROP);
				db.execSQL(TABLE_READ_CREATE);
			}catch (SQLiteException e) {
				if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
					Log.e("NewsDatabase", "Could upgrade News tables because " + e.getMessage());
				}
			}
		}
	}
}
