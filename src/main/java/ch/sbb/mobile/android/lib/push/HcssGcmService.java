/*
 * Turns each incoming push message into a system notification, provided the user has not turned
 * push2mobile off in the default shared preferences. onHandleIntent reads the subscription id,
 * type, date, text, origin and destination from the intent extras. It derives a notification id
 * from the subscription id and picks the screen to open from the type: timetable for "0",
 * timetable for "5" and "6", and news for "1". Any other type shows nothing. The wake lock taken
 * by the starting receiver is released both on the early exit and at the normal end. getSenderId
 * picks one of four sender ids by production versus test and B2B versus B2C.
 */
package ch.sbb.mobile.android.lib.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import ch.sbb.mobile.android.lib.NotificationCenter;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.news.NewsFragment;
import ch.sbb.mobile.android.lib.news.NewsFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.TimetableFragmentActivity;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.util.Random;

public class HcssGcmService extends IntentService {

    /**
     * These are the extra keys under which the incoming push intent carries its payload;
     * onHandleIntent reads the sid, stype, baseDate, text, origin and destination keys.
     */
    public static final String EXTRA_GCM_SUBSCRIPTIONID = "data.sid";
    public static final String EXTRA_GCM_TYPE = "data.stype";
    public static final String EXTRA_GCM_MESSAGE = "message";
    public static final String EXTRA_GCM_DATE = "data.baseDate";
    public static final String EXTRA_GCM_TEXT = "data.text";
    public static final String EXTRA_GCM_LEVEL = "data.level";
    public static final String EXTRA_GCM_REQUEST = "request";
    public static final String EXTRA_GCM_FROM = "data.origin";
    public static final String EXTRA_GCM_TO = "data.destination";
    public static final String EXTRA_GCM_TIME = "data.time";

    static String TAG = "HcssService";

    // B2C production
    public final static String PROJECT_ID_B2C = "YOUR_GCM_SENDER_ID_B2C";

    // B2B production
    public final static String PROJECT_ID_B2B = "YOUR_GCM_SENDER_ID_B2B";

    // B2C test/integration
    public final static String PROJECT_ID_B2C_TESTINT = "YOUR_GCM_SENDER_ID_B2C_TESTINT";

    // B2B test/integration
    public final static String PROJECT_ID_B2B_TESTINT = "YOUR_GCM_SENDER_ID_B2B_TESTINT";


    public HcssGcmService() {
        // The name given to the IntentService labels its worker thread; each intent is handled on
        // that thread, one at a time.
        super("Push2MobileIntentService");
        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.v(HcssGcmService.TAG, "constructor");
        }
    }

    public static void runIntentInService(Context context, Intent intent) {
        // This path starts the service directly and not through the wakeful receiver, so
        // completeWakefulIntent later finds no wake lock to release.
        intent.setClassName(context, HcssGcmService.class.getName());

        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // check if push2mobile has been accepted
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default is true, so a user who never set this preference still receives
        // notifications.
        boolean accepted = prefs.getBoolean("push2mobile_accpted_v2", true);

        if (accepted == false) {
            // The wake lock must be released on this early exit too, or the device would be kept
            // awake.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        String from = intent.getStringExtra(EXTRA_GCM_FROM);
        String to = intent.getStringExtra(EXTRA_GCM_TO);
        String subscriptionId = intent.getStringExtra(EXTRA_GCM_SUBSCRIPTIONID);
        String title = getString(R.string.supportTitle);
        String type = intent.getStringExtra(EXTRA_GCM_TYPE);
        String date = intent.getStringExtra(EXTRA_GCM_DATE);
        String text = intent.getStringExtra(EXTRA_GCM_TEXT);

        // the subscriptionId is used as notification id; if it is not a valid
        // integer, fall back to a random id
        int notificationNumber;
        try {
            // For example, "42" gives notification id 42, so a later message for the same
            // subscription uses the same id again. A null or non-numeric id throws and falls
            // through to the catch block.
            notificationNumber = Integer.valueOf(subscriptionId);
        } catch (NumberFormatException e) {
            Random rand = new Random(System.currentTimeMillis());
            // The fallback id lies between 30030000 and 30129999.
            notificationNumber = 30030000 + rand.nextInt(100000);
        }


        // we have several types of messages to process
        if ("0".equals(type)) {
            // this is a fahrplanmeldung
            Intent fahrplanIntent = new Intent(getApplicationContext(), TimetableFragmentActivity.class);
            // The extra keys are spelled "subscritionId" and "subscritionDate"; the date string is
            // passed on unchanged.
            fahrplanIntent.putExtra("subscritionId", subscriptionId);
            fahrplanIntent.putExtra("subscritionDate", date);
            fahrplanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            NotificationCenter.showNotification(text, title, true, true, notificationNumber, fahrplanIntent, this.getApplicationContext());

        } else if ("5".equals(type) || "6".equals(type)) {
            // push subscription has ended
            String txtEnd = String.format(getString(R.string.push_notification_end), from, to);
            // This intent opens the timetable without any subscription extras.
            Intent pushIntent = new Intent(getApplicationContext(), TimetableFragmentActivity.class);
            pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationCenter.showNotification(txtEnd, title, true, true, notificationNumber, pushIntent, this.getApplicationContext());

        } else if ("1".equals(type)) {
            // grossstoerung in abo
            String textGrossstoerung = String.format(getString(R.string.push_notification_rss), from, to);
            Intent newsIntent = new Intent(getApplicationContext(), NewsFragmentActivity.class);
            newsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The news screen is asked to open on its major-disruption news type.
            newsIntent.putExtra("newsType", NewsFragment.NEWS_TYPE_GROSSSTOERUNG);

            NotificationCenter.showNotification(textGrossstoerung, title, true, true, notificationNumber, newsIntent, this.getApplicationContext());
        }
        // Types without a branch, including a null type, reach this line without posting any
        // notification.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);

    }

    /**
     * Get Project ID of the Google Cloud Project (needed to register an app on Google Cloud Messaging)
     */
    public static String getSenderId(Context context) {
        // Of the four combinations, production B2B gives PROJECT_ID_B2B and test B2C gives
        // PROJECT_ID_B2C_TESTINT.
        if (EnvironmentUtil.isProd(context) == true) {
            if (EnvironmentUtil.isB2B(context) == true) {
                return PROJECT_ID_B2B;
            } else {
                return PROJECT_ID_B2C;
            }
        } else {
            if (EnvironmentUtil.isB2B(context) == true) {
                return PROJECT_ID_B2B_TESTINT;
            } else {
                return PROJECT_ID_B2C_TESTINT;
            }
        }
    }

}
