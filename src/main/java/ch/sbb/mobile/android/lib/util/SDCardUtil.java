package ch.sbb.mobile.android.lib.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Helpers for the app folder on external storage; failures come back as an empty path or null
 * rather than exceptions.
 */
public class SDCardUtil {

    public static final String SBBMOBILE_FOLDER = "sbbmobile";

    public static boolean canRead() {
        boolean mExternalStorageAvailable = false;

        String state = Environment.getExternalStorageState();

        // Read-only media still counts as readable here, unlike getFolderOnSDCard, which needs
        // write access.
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is
            // we can neither read nor write
        }
        return mExternalStorageAvailable;
    }

    public static void write(String file, String data, Context ctx) {

        try {
            String folderName = getFolderOnSDCard(ctx);

            File dir = new File(folderName);
            // When the folder is unavailable getFolderOnSDCard returns "", so this check is on the
            // process working directory and the file name stands alone.
            if (dir.canWrite()) {
                File tmpfile = new File(folderName + file);
                FileWriter filewriter = new FileWriter(tmpfile);
                BufferedWriter out = new BufferedWriter(filewriter);
                out.write(data);
                // If write throws, close is skipped and the writer stays open until collected.
                out.close();

                if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                    Log.i("SDCardUtil.write", "Written File: " + folderName + file);
                }
            } else {
                Log.e("SDCardUtil.write", "Could not write file: " + folderName + file);
            }
        } catch (IOException e) {
            Log.e("SDCardUtil.write", "Could not write file " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Returns null when the folder cannot be read; the returned File may not exist.
     */
    public static File getFile(String file, Context ctx) {
        File fileOut = null;
        try {
            String folderName = getFolderOnSDCard(ctx);

            File dir = new File(folderName);
            if (dir.canRead()) {
                fileOut = new File(folderName + file);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileOut;

    }

    /**
     * Returns the folder path ending in a separator, or "" when storage is not writable or the
     * folder cannot be created; callers append file names directly.
     */
    public static String getFolderOnSDCard(Context ctx) {
        String folderOnSDCard = "";

        boolean sdCardStatus = false;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
        } else if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            sdCardStatus = true;
        } else {
            // Something else is wrong. It may be one of many other states,
            // but all we need
            // to know is we can neither read nor write
            sdCardStatus = false;
        }

        if (sdCardStatus) {
            File externStorageDirectory = Environment.getExternalStorageDirectory();
            if (externStorageDirectory.canWrite()) {

                String folderSuffixProduction = EnvironmentUtil.getSdCardFolderSuffix(ctx);

                // The suffix from EnvironmentUtil keeps folders of different environments apart.
                File folder = new File(externStorageDirectory.getAbsolutePath() + File.separator + SBBMOBILE_FOLDER
                        + folderSuffixProduction + File.separator);

                boolean success = true;
                if (!folder.exists()) {
                    // mkdir creates only the last level, which works because the storage root
                    // already exists.
                    success = folder.mkdir();
                }
                if (success) {
                    folderOnSDCard = folder.getAbsolutePath() + File.separator;
                }
            }
        }
        return folderOnSDCard;
    }

}
