/*
 * Keeps one XML text per store ID as a file named STORE_PREFIX plus the ID, written, read and
 * deleted through DataManager. The prefix is the only link between an ID and its file name, and
 * the listing methods find store files by it. loadStoreDatasIntoVariableSpace SAX-parses each
 * store file with a TKTVarXmlHandler and passes the root TKTVarDaten to TKTVariables.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.content.Context;
import android.util.Log;

import ch.sbb.mobile.android.lib.com.SBBServiceException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class StoreManager {
    /**
     * The ID is recovered by stripping this prefix, for example "store_cart" gives "cart".
     */
    public static final String STORE_PREFIX = "store_";

    public static void saveStoreData(String storeID, String xml, Context context) throws FileNotFoundException, IOException {
        String name = STORE_PREFIX + storeID;
        DataManager.saveData(name, xml, context);
    }

    /**
     * Returns true if the map has at least one entry; a null or empty map writes nothing. An
     * IOException on one entry ends the loop, so later entries are not written.
     */
    public static boolean saveStoreDatas(Map<String, String> storeUpdate, Context context) throws FileNotFoundException, IOException {
        boolean storeDataSaved = false;
        if (storeUpdate != null) {
            for (Map.Entry<String, String> storeElement : storeUpdate.entrySet()) {
                saveStoreData(storeElement.getKey(), storeElement.getValue(), context);
                storeDataSaved = true;
            }
        }
        return storeDataSaved;
    }

    public static boolean deleteStoreData(String storeID, Context context) {
        String name = STORE_PREFIX + storeID;
        return DataManager.deleteData(name, context);
    }

    /**
     * Returns true if at least one deletion reported success; a null list returns false.
     */
    public static boolean deleteStoreDatas(List<String> deleteStoreIDs, Context context) {
        boolean storeDataDeleted = false;
        if (deleteStoreIDs != null) {
            for (String storeDelete : deleteStoreIDs) {
                if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                    Log.d("Storemanger", "del: " + storeDelete);
                }
                if (deleteStoreData(storeDelete, context)) {
                    if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                        Log.d("Storemanger", "cannot del: " + storeDelete);
                    }
                    storeDataDeleted = true;
                }
            }
        }
        return storeDataDeleted;
    }

    public static void deleteAllStoreData(Context context) {
        DataManager.deleteAllDataWithPrefix(STORE_PREFIX, context);
    }

    public static String getStoreData(String storeID, Context context) throws SBBServiceException {
        String name = STORE_PREFIX + storeID;
        String xml = DataManager.loadData(name, context);
        return xml;
    }

    public static List<String> getAllStoreIDs(Context context) {
        List<String> storeIDs = new ArrayList<String>();
        List<String> filenames = DataManager.getAllFilenames(context);
        for (String filename : filenames) {
            if (filename.startsWith(STORE_PREFIX)) {
                // replaceFirst reads the prefix as a regex, which matches literally here because
                // "store_" has no special characters. Since startsWith passed, the match removed
                // is the leading one.
                storeIDs.add(filename.replaceFirst(STORE_PREFIX, ""));
            }
        }
        return storeIDs;
    }

    /**
     * Each store file gets a new reader and handler. A parse or IO failure is printed and that
     * file is skipped, so the remaining files still load.
     */
    public static void loadStoreDatasIntoVariableSpace(Context context) {
        List<String> storeIDs = getAllStoreIDsWithPath(context);
        for (String storeID : storeIDs) {
            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                Log.d("StoreManager", "storeID: " + storeID);
            }
            try {

                XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                try {
                    // Turns off external general and parameter entities before parsing. If the
                    // first call throws, the second is not attempted.
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // parser does not support these features, keep its defaults
                }

                TKTVarXmlHandler tktVarDatenHandler = new TKTVarXmlHandler();
                xmlReader.setContentHandler(tktVarDatenHandler);
                // The paths are absolute (see getAllStoreIDsWithPath), so the file is opened
                // directly rather than through Context.
                FileInputStream fstream = new FileInputStream(storeID);
                InputSource inSrc = new InputSource(fstream);

                xmlReader.parse(inSrc);
                TKTVarDaten varDaten = tktVarDatenHandler.getRootTKTVar();
                TKTVariables.addStoreVarDaten(varDaten);
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Unlike getAllStoreIDs, this keeps the prefix and prepends the app's files directory, giving
     * paths such as <filesDir>/store_cart.
     */
    private static List<String> getAllStoreIDsWithPath(Context context) {
        List<String> storeIDs = new ArrayList<String>();
        List<String> filenames = DataManager.getAllFilenames(context);
        String basePath = context.getFilesDir().getAbsolutePath();
        for (String filename : filenames) {
            if (filename.startsWith(STORE_PREFIX)) {
                storeIDs.add(basePath + "/" + filename);
            }
        }
        return storeIDs;
    }

    /**
     * Returns true at the first file name with the store prefix. It checks the file names from
     * DataManager, not the variables already loaded.
     */
    public static boolean hasStoreDataInMemory(Context context) {
        boolean hasStoreData = false;
        List<String> filenames = DataManager.getAllFilenames(context);
        for (String filename : filenames) {
            if (filename.startsWith(STORE_PREFIX)) {
                hasStoreData = true;
                return hasStoreData;
            }
        }
        return hasStoreData;
    }

}
