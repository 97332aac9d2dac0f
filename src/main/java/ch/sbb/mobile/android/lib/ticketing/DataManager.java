/*
 * Stores and reads app data as files: plain strings go to the app's private files directory, and
 * serialized objects go to either that directory or the cache directory, chosen by a flag that
 * must match between save and load. loadObject catches every exception and returns null, deleting
 * a file it failed to read so later loads do not fail on the same data, while a missing file is
 * only logged. The delete and listing helpers act on the private files directory only, through the
 * context's file list and delete calls.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataManager {
	private static final String TAG = DataManager.class.getName();

	public static void saveData(final String fileTitle, final String data, final Context context)
			throws FileNotFoundException, IOException {

		// MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
		final FileOutputStream fos = context.openFileOutput(fileTitle, Context.MODE_PRIVATE);
		// getBytes uses the platform default charset, the same one loadData's InputStreamReader
		// decodes with, so a string survives a save and load round trip.
		fos.write(data.getBytes());
		fos.close();

	}

	public static void saveObjectData(final String fileTitle, final Object data, final boolean cacheOnly,
			final Context context) throws FileNotFoundException, IOException {
		FileOutputStream fos;

		if (cacheOnly) {
			// The cache directory may be cleared by the system, and loadObject only finds this
			// file again when it is called with fromCache set to true.
			final String path = context.getCacheDir().getAbsolutePath() + File.separator + fileTitle;
			final File file = new File(path);

			fos = new FileOutputStream(file);
		} else {
			fos = context.openFileOutput(fileTitle, Context.MODE_PRIVATE);
		}

		final ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(data);
		oos.close();
		fos.close();
	}

	public static Object loadObject(final String fileTitle, final boolean fromCache, final Context context) {
		Object result = null;
		FileInputStream fis = null;

		try {
			if (fromCache) {
				final String path = context.getCacheDir().getAbsolutePath() + File.separator + fileTitle;
				final File file = new File(path);

				fis = new FileInputStream(file);
			} else {
				fis = context.openFileInput(fileTitle);
			}

			final ObjectInputStream ois = new ObjectInputStream(fis);
			// The result is assigned before the streams are closed, so if a close throws, the
			// object is still returned while the file is deleted in the catch below.
			result = ois.readObject();
			ois.close();
			fis.close();
		} catch (final FileNotFoundException e) {
			// A missing file only yields null, and the warning is logged only when debug logging
			// is enabled for the "sbbmobile" tag.
			if (Log.isLoggable("sbbmobile", Log.DEBUG))
				Log.w(TAG, e.getMessage());
		} catch (final StreamCorruptedException e) {
			if (Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
			// A corrupt stream, an unknown class or any other failure removes the file, so the
			// next load returns null without retrying the broken data.
			deleteBroken(fileTitle, fromCache, context);
		} catch (final IOException e) {
			if (Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
			deleteBroken(fileTitle, fromCache, context);
		} catch (final ClassNotFoundException e) {
			if (Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
			deleteBroken(fileTitle, fromCache, context);
		} catch (final IllegalArgumentException e) {
			if (Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
			deleteBroken(fileTitle, fromCache, context);
		} catch (final Exception e) {
			if (Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
			deleteBroken(fileTitle, fromCache, context);
		}

		return result;
	}

	/**
	 * deleteData goes through context.deleteFile, which addresses the files directory, so a broken
	 * cache file is removed directly.
	 */
	private static void deleteBroken(final String fileTitle, final boolean fromCache, final Context context) {
		if (fromCache) {
			new File(context.getCacheDir(), fileTitle).delete();
		} else {
			deleteData(fileTitle, context);
		}
	}

	/**
	 * Method to load data from files
	 * 
	 * @param fileTitle
	 * @param context
	 * @return the file content, or an empty string if it can't be read
	 */
	public static String loadData(final String fileTitle, final Context context) {
		final StringBuffer strContent = new StringBuffer("");
		String resultString = "";
		int ch;
		try {
			final FileInputStream fis = context.openFileInput(fileTitle);
			final InputStreamReader reader = new InputStreamReader(fis);
			// Reads one character at a time until read returns -1, so an empty file gives an empty
			// string.
			while ((ch = reader.read()) != -1)
				strContent.append((char) ch);
			fis.close();
			resultString = strContent.toString();
		} catch (final FileNotFoundException e) {
			// no such file: return an empty string
		} catch (final IOException e) {
			// read error: return an empty string
		}
		return resultString;
	}

	/**
	 * Method deleting data from files
	 * 
	 * @param fileTitle
	 * @param context
	 * @return true if the file was deleted
	 */
	public static boolean deleteData(final String fileTitle, final Context context) {
		boolean success = false;
		if (null != context) {
			// A null context returns false without touching any file.
			success = context.deleteFile(fileTitle);
		}
		return success;
	}

	public static void deleteAllDataWithPrefix(final String prefix, final Context context) {
		// fileList only covers the private files directory, so cache files whose names start with
		// the prefix are kept.
		for (final String file : context.fileList()) {
			if (file.startsWith(prefix)) {
				DataManager.deleteData(file, context);
			}
		}
	}

	/**
	 * Method to get all filenames from files
	 * 
	 * @param context
	 * @return the file names, empty if there are none
	 */
	public static List<String> getAllFilenames(final Context context) {
		List<String> list = new ArrayList<String>();
		if (context != null) {
			try {
				// Copied into a new ArrayList because Arrays.asList is fixed-size, so callers can
				// add or remove entries; a null context or any exception gives an empty list.
				list = new ArrayList<String>(Arrays.asList(context.fileList()));
			} catch (final Exception e) {
				list = new ArrayList<String>();
			}
		}
		return list;
	}
}
