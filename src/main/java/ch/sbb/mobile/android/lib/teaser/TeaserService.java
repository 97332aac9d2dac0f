/*
 * Downloads the teaser XML, turns it into a map of TeaserModel values keyed by a hash of each
 * teaser's text, title and name, and stores that map in one file through DataManager. A sync keeps
 * the read flag of every teaser whose key was already stored. It notifies the caller's
 * ResultReceiver when a teaser was removed or the count changed. getStoredTeasers and
 * markTeaserRead work on the same file, so the key is the id linking a shown teaser to its stored
 * entry.
 */
package ch.sbb.mobile.android.lib.teaser;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Downloader;
import ch.sbb.mobile.android.lib.push.HcssRequestUtils;
import ch.sbb.mobile.android.lib.ticketing.DataManager;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class TeaserService extends IntentService {

    public static final int RESULT_CODE_TEASER_CHANGED = 2;


    public static final String ACTION_SYNC_TEASER = "ACTION_SYNC_TEASER";

    private static final String TAG = "TeaserService";

    private static final String FILENAME = "teaser.dat";


    public TeaserService() {
        super("TeaserService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        // The caller must put a ResultReceiver under EXTRA_RESULT_RECEIVER; without extras nothing
        // is synced.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.e(TAG, "You did not pass extras or data with the Intent.");
        } else {

            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                Log.d(TAG, "Syning teaser now");
            }

            ResultReceiver receiver = extras.getParcelable("EXTRA_RESULT_RECEIVER");

            syncTeaser(receiver);
        }
    }


    private void syncTeaser(ResultReceiver receiver) {
        Map<String, TeaserModel> teaser = getNewTeasers();

        Map<String, TeaserModel> savedTeasers = getStoredTeasers(this.getApplicationContext());


        try {

            // set all teasers to read, which were read before
            boolean hasDeleted = false;
            // Walks the previously stored keys: a key still present keeps its read state, and a
            // key missing from the download counts as a removal.
            for (String key : savedTeasers.keySet()) {
                if (teaser.containsKey(key)) {
                    boolean read = savedTeasers.get(key).isRead();
                    teaser.get(key).setRead(read);
                } else {
                    hasDeleted = true;
                }
            }

            // save back new teasers
            DataManager.saveObjectData(FILENAME, teaser, false, this.getApplicationContext());

            // send new changes to fragment or activity
            boolean hasNewTeaser = hasDeleted || savedTeasers.size() != teaser.size();
            if (hasNewTeaser) {
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_ACTION",
                        ACTION_SYNC_TEASER);
                receiver.send(RESULT_CODE_TEASER_CHANGED, bundle);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty map when nothing is stored, so callers can use the result without a null
     * check.
     */
    public static Map<String, TeaserModel> getStoredTeasers(Context context) {
        // get stored teasers
        Map<String, TeaserModel> savedTeasers = (Map<String, TeaserModel>) DataManager.loadObject(FILENAME, false, context);

        if(savedTeasers == null) {
            savedTeasers = new HashMap<String, TeaserModel>();
        }

        return savedTeasers;
    }

    /**
     * Loads, updates and writes back the whole map; the id is a key built in getNewTeasers.
     */
    public static void markTeaserRead(String id, Context context) {
        Map<String, TeaserModel> teaser = getStoredTeasers(context);

        // get teaser stored and mark them to be read
        if (teaser.containsKey(id)) {
            teaser.get(id).setRead(true);
        }

        // save back all teasers
        try {
            DataManager.saveObjectData(FILENAME, teaser, false, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * load teasers from sbb and return them back as map
     */
    private Map<String, TeaserModel> getNewTeasers() {
        // Returns null rather than an empty map when the download gives no stream or parsing
        // fails.
        Map<String, TeaserModel> teaser = new HashMap<String, TeaserModel>();

        // download teaser xml
        String lang = getString(R.string.lang);
        String url = EnvironmentUtil.getSbbUrlNoI18n(getApplicationContext()) + "/sbbapi/v1/newShop/ghettobox.xml?lang=" + lang + "&apiKey=YOUR_API_KEY";
        InputStream is = Downloader.getData(url, getApplicationContext(), Downloader.TIMEOUT_SHORT, EnvironmentUtil.getUserAgent(getApplicationContext()));

        Serializer serializer = new Persister();

        if (is != null) {
            try {
                TeaserList teasers = serializer.read(TeaserList.class, is, false);

                // map teasers for faster check
                for (TeaserElement t : teasers.getTeaserList()) {
                    // Identical text, title and name give the same key, so an unchanged teaser
                    // keeps its read flag across syncs, any edit to these fields makes a new
                    // teaser, and duplicates in one download collapse into one entry.
                    String key = HcssRequestUtils.hashSha256(t.textMobileApp + t.title + t.name, EnvironmentUtil.getUserAgent(getApplicationContext()), "UTF-8");
                    TeaserModel teaserModel = new TeaserModel();
                    teaserModel.setLinkMobileApp(t.linkMobileApp);
                    teaserModel.setName(t.name);
                    teaserModel.setTitle(t.title);
                    teaserModel.setTextMobileApp(t.textMobileApp);
                    teaserModel.setOffTime(t.offTime);
                    teaserModel.setOnTime(t.onTime);


                    teaser.put(key, teaserModel);

                    if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                        Log.d(TAG, "Teaser: " + t.name + " " + t.textMobileApp);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                teaser = null;
            }
        } else {
            teaser = null;
        }

        return teaser;
    }


}
