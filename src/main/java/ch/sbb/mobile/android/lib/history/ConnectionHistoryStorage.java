/*
 * Stores history objects as gzip-compressed Java serialization files in the app cache directory
 * and reads them back by key. Both save overloads pass a type prefix to saveObject, which gets a
 * fresh random key from getUnusedKey and generateKey and writes a file named CACHE_FILE_PREFIX
 * plus that key. The returned key is the caller's only handle for later loading or deleting.
 * loadConnection and loadJourneySTB go through loadObject and type-check its result. loadObject
 * and delete fall back to internal app storage under the bare key when no cache file exists, and
 * getInstance hands out one shared instance.
 */
package ch.sbb.mobile.android.lib.history;

import android.content.Context;
import android.util.Log;

import ch.sbb.mobile.android.lib.abfahrt.journey.JourneyTransportSTB;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ConnectionHistoryStorage {

    /**
     * Prepended to every key to form the cache file name; internal-storage files are addressed by
     * the bare key without it.
     */
    public static final String CACHE_FILE_PREFIX = "ssbmobile_";
    private static ConnectionHistoryStorage _inst = null;

    /**
     * Buffer-Size for the History saving
     */
    private static final int BUFFER = 8192;
    /**
     * Number of random letters appended after the type prefix in each key.
     */
    private static final int KEY_LENGTH = 16;
    private static final char[] KEY_CHARACTERS = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
            'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };

    /**
     * Shared by all generateKey calls on the single instance.
     */
    private final Random random = new Random();

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ConnectionHistoryStorage getInstance() {
        if (_inst == null) {
            _inst = new ConnectionHistoryStorage();
        }
        return _inst;
    }

    /**
     * Saves the given connection to the device and returns the key used to save the connection return null, if the
     * connection could not be saved.
     *
     */
    public String save(Connection connection, Context context) {
        // The setter runs on the caller's own object before serialization, so the caller's
        // connection loses its price info as well.
        connection.setPreisInfo(null);
        return saveObject(connection, "connection_", context);
    }

    /**
     * Keys from this overload start with "journeystb_" and are read back with loadJourneySTB.
     */
    public String save(JourneyTransportSTB journey, Context context) {
        return saveObject(journey, "journeystb_", context);
    }

    private String saveObject(Object object, String prefix, Context context) {
        FileOutputStream fos;
        // The key is chosen before the file is opened so that the new file never takes the name of
        // an existing cache or internal-storage file.
        String key = getUnusedKey(prefix, context);
        String fileName = ConnectionHistoryStorage.getCacheFileName(context);
        try {
            // Example: prefix "connection_" (11 characters) plus 16 letters gives a 27-character
            // key, stored as the cache directory path plus "/ssbmobile_connection_" and the 16
            // letters.
            File file = new File(fileName, CACHE_FILE_PREFIX + key);
            fos = new FileOutputStream(file);
            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                Log.d("ConnectionHistoryStorage", "Saving history file to " + fileName + File.separator
                        + CACHE_FILE_PREFIX + key);
            }
        } catch (FileNotFoundException e) {
            Log.e("ConnectionHistoryStorage", "Could not open file to write connection: " + key);
            return null;
        } catch (Exception e) {
            // Any other failure while opening also makes the save return null.
            Log.e("ConnectionHistoryStorage", "Error while saving history entry: " + key);
            return null;
        }

        ObjectOutputStream oos = null;

        try {
            // Layers are object stream, gzip, buffer, then file; loadObject must unwrap the same
            // layers in the same order or the data cannot be read.
            oos = new ObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(fos, BUFFER)));
            oos.writeObject(object);
        } catch (IOException e) {
            Log.e("ConnectionHistoryStorage", "An IOException occured when writing the file: " + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            // Closing oos finishes the gzip trailer and flushes the buffer; if that fails the file
            // may be incomplete, so null is returned even though writeObject succeeded.
            try {
                if (oos != null) {
                    oos.close();
                }
                fos.close();
            } catch (IOException e) {
                Log.e("ConnectionHistoryStorage", "An IOException occured when closing the file: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        }

        // The key is returned only after writing and closing both streams without an IOException.
        return key;
    }

    /**
     * For a cache file the result of file.delete() is returned; otherwise the internal-storage
     * file named by the bare key is deleted and true is returned whatever deleteFile reports, also
     * when no file exists under either name.
     */
    public boolean delete(String key, Context context) {
        boolean result = true;
        String fileName = ConnectionHistoryStorage.getCacheFileName(context);
        File file = new File(fileName, CACHE_FILE_PREFIX + key);
        if (file.exists()) {
            result = file.delete();
        } else {
            context.deleteFile(key);
        }
        return result;
    }

    /**
     * Returns null both when loading fails and when the key holds another type, such as a key
     * created by the journey save overload.
     */
    public Connection loadConnection(String key, Context context) {
        Connection connection;
        Object object = loadObject(key, context);
        if (object instanceof Connection) {
            connection = (Connection) object;
        } else {
            connection = null;
            Log.e("ConnectionHistoryStorage", "Read object is not of type connection, file: " + key);
        }
        return connection;
    }

    public JourneyTransportSTB loadJourneySTB(String key, Context context) {
        JourneyTransportSTB journey;
        Object object = loadObject(key, context);
        if (object instanceof JourneyTransportSTB) {
            journey = (JourneyTransportSTB) object;
        } else {
            journey = null;
            Log.e("ConnectionHistoryStorage", "Read object is not of type journeyTransport, file: " + key);
        }
        return journey;
    }

    /**
     * Every failure is logged and yields null, so callers must null-check and type-check the
     * result.
     */
    public Object loadObject(String key, Context context) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object input = null;
        try {
            // File in the cache directory
            File file = new File(getCacheFileName(context), CACHE_FILE_PREFIX + key);
            if (file.exists()) {
                fis = new FileInputStream(file);
            } else { // Older file in internal storage.
                // Internal-storage files use the bare key, without CACHE_FILE_PREFIX.
                fis = context.openFileInput(key);
            }

            try {
                // If the gzip header cannot be read, the constructor throws and ois stays null,
                // which is why fis is closed separately below.
                ois = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(fis, BUFFER)));
                input = ois.readObject();
            } catch (FileNotFoundException e) {
                Log.e("ConnectionHistoryStorage", "could not find connection file: " + key);
            } catch (IOException e) {
                Log.e("ConnectionHistoryStorage",
                        "An IOException occured when reading the file '" + key + "': " + e.getMessage());
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                Log.e("ConnectionHistoryStorage", "Class not found while deserializing history object: "
                        + e.getMessage());
                e.printStackTrace();
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        Log.e("ConnectionHistoryStorage",
                                "An IOException occured when closing the file: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("ConnectionHistoryStorage", "could not find connection file: " + key);
        } finally {
            // Closing fis here releases the file even when ObjectInputStream was never created.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Log.e("ConnectionHistoryStorage", "An IOException occured when closing the file: " + e.getMessage());
                e.printStackTrace();
            }
        }

        return input;
    }

    /**
     * Regenerates until the key is neither among the names returned by context.fileList() nor an
     * existing cache file; the loop has no upper bound.
     */
    private String getUnusedKey(String prefix, Context context) {
        // Internal-storage names are compared with the bare key, while the cache directory is
        // checked for the prefixed file name.
        final List<String> usedFiles = new ArrayList<String>();
        for (final String fileName : context.fileList()) {
            usedFiles.add(fileName);
        }
        String newKey = generateKey(prefix);
        while (usedFiles.contains(newKey) || new File(getCacheFileName(context), CACHE_FILE_PREFIX + newKey).exists()) {
            newKey = generateKey(prefix);
        }
        return newKey;
    }

    private String generateKey(String prefix) {
        final StringBuilder result = new StringBuilder(prefix);
        for (int i = 0; i < KEY_LENGTH; i++) {
            // nextInt(16) yields indexes 0 to 15, so each character is one of the first sixteen
            // entries of KEY_CHARACTERS, 'a' through 'p'.
            result.append(KEY_CHARACTERS[random.nextInt(16)]);
        }
        return result.toString();
    }

    /**
     * Returns the cache directory's absolute path, which every history file in this class uses as
     * its parent directory.
     */
    public static String getCacheFileName(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

}
