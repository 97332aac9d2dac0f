/*
 * Base for read-only station databases that ship as compressed resources or arrive as zip updates
 * and are copied byte for byte over the app's database file. Subclasses supply the file name,
 * version and resource ids and call createDatabase or updateDatabase. These open the file once
 * through an OpenHelper so it exists, then overwrite it with the unpacked stream.
 * getReadableDatabase then opens the copied file through a single lazily built helper, and
 * getInstalledVersion reads the version string the copied database carries in its metadata table.
 */
package ch.sbb.mobile.android.lib.timetable.station;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import ch.sbb.mobile.android.lib.util.SDCardUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class StationDatabase {

    private final Context mContext;
    private SQLiteOpenHelper mHelper;
    
    /**
     * Its empty callbacks leave the schema to the copied file; the helper only opens or creates
     * the database at its path.
     */
    private class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
        	
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	
        }
    }
    
    public StationDatabase (Context ctx) {
        mContext = ctx;
    }
    
    /**
     * The first call builds the helper and every later call reuses it, so dbName and dbVersion
     * passed in later calls are ignored.
     */
    protected SQLiteDatabase getReadableDatabase(String dbName, int dbVersion) throws SQLiteException {
        SQLiteDatabase db;
    	if (mHelper != null) { 
			db = mHelper.getReadableDatabase();
    	}
        else {
        	mHelper = new OpenHelper(mContext, dbName, null, dbVersion);
    		db = mHelper.getReadableDatabase();
        }
        return db;
    }
    
    protected boolean createDatabase(String dbName, int dbVersion, int[] resources) {
    	boolean res = false;
    	try {
			// Opening and closing first makes the database file exist at its path before
			// copyDatabaseOriginal writes over it.
			OpenHelper helper = new OpenHelper(mContext, dbName, null, dbVersion);
			helper.getReadableDatabase();
			helper.close();
	    	if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
	    		Log.v("StationDatabase", "create Database: " + dbName);
	    	}
	    	res = copyDatabaseOriginal(dbName, resources);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return res;
    }

	protected boolean updateDatabase(String dbName, InputStream dbUpdate, int dbVersion) {
		boolean res = false;
		try {
			OpenHelper helper = new OpenHelper(mContext, dbName, null, dbVersion);
			helper.getReadableDatabase();
			helper.close();
	    	if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
	    		Log.v("StationDatabase", "update Database: " + dbName);
	    	}
	    	res = copyDatabaseUpdate(dbName, dbUpdate);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Writes the stream to the app's database path for dbName in 4096-byte chunks, replacing any
	 * existing file. Returns false when the file can't be opened or a read or write fails.
	 */
	private boolean copyDatabase(String dbName, InputStream database) {
		boolean res = false;
		try {
			FileOutputStream internalDatabase;
			internalDatabase = new FileOutputStream(mContext.getDatabasePath(dbName));
			
			byte[] b = new byte[4096];
			while (true) {
				int size = database.read(b);
				if (size == -1) {
					break;
				}
				internalDatabase.write(b, 0, size);
			}
			database.close();
			internalDatabase.close();
			
			res = true;
		} catch (FileNotFoundException e) {
			res = false;
			Log.e("StationDatabase", "Database " + dbName + " couldn't be written: " + e.getMessage());
		} catch (IOException e) {
			res = false;
			Log.e("StationDatabase", "Database " + dbName + " couldn't be written: " + e.getMessage());
		}
		return res;
	}

    private boolean copyDatabaseOriginal(String dbName, int[] resources) {
    	boolean res = false;
    	try {
    		Vector<InputStream> theStreams = new Vector<InputStream>();
    		for (int i : resources) {
			    InputStream rawFile = mContext.getResources().openRawResource(i);
			    theStreams.addElement(rawFile);
    		}
    		// The resources are read in array order and their concatenated bytes are decompressed
    		// as one gzip stream, so the order of the ids must match the order of the pieces.
    		InputStream zippedDatabase = new GZIPInputStream(new SequenceInputStream(theStreams.elements()));
    		res = copyDatabase(dbName, zippedDatabase);
		} catch (Resources.NotFoundException e) {
			res = false;
			e.printStackTrace();
		} catch (IOException e) {
			res = false;
			e.printStackTrace();
		}
    	return res;
    }
    
    private boolean copyDatabaseUpdate(String dbName, InputStream dbUpdate) {
    	boolean res = true;
		// Only the first entry of the archive is copied; an archive with no entries leaves the
		// file unchanged and still returns true.
		ZipInputStream zippedDatabase = new ZipInputStream(dbUpdate);
		try {
			ZipEntry ze = zippedDatabase.getNextEntry();
			if (ze != null) {
				if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
					Log.d("StationDatabase", "Unzipping file : " + ze.getName());
				}
				res = copyDatabase(dbName, zippedDatabase);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return res;
    }

    abstract SQLiteDatabase getReadableDatabase(Context context);
    
	public abstract boolean updateDatabase(InputStream dbUpdate, Context context);

    abstract boolean createDatabase(Context context);
    abstract String getFileName();
    
    /**
     * From API level 8 the file name is prefixed with the folder that SDCardUtil reports; on older
     * levels the bare name is used.
     */
    public static String getDbPath(String fileName, Context context) {
    	boolean fFroyoOrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    	String path = fFroyoOrNewer ? SDCardUtil.getFolderOnSDCard(context) + fileName : fileName;
		return path;
    }

	/**
	 * Returns the version column of the first metadata row, or null when that table has no rows.
	 * It returns an empty string when opening or querying fails, and a fixed constant string when
	 * the database file doesn't exist.
	 */
	public static String getInstalledVersion(Context context, StationDatabase inst) {
		Cursor c = null;
		String version = null;
		File inactiveTimetableDb = context.getDatabasePath(getDbPath(inst.getFileName(), context));
		boolean timetableDbFileExist = inactiveTimetableDb.exists();
		if (!timetableDbFileExist) {
			version = "9999-21-31_23:59";
		}
		else {
			try {
		    	String[] columns = new String[] { "version" };
		    	SQLiteDatabase db = inst.getReadableDatabase(context);
				c = db.query("metadata", columns, null, null, null, null, null);
				if (c != null && c.moveToFirst()) {
					int idx = c.getColumnIndex("version");
					version = c.getString(idx);
				}
			}
			catch (SQLiteException e) {
				version = "";
			}
			catch (Exception e) {
				version = "";
			}
			finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return version;
	}

}
