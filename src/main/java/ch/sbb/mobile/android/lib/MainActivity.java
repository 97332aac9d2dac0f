package ch.sbb.mobile.android.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.sbb.mobile.android.lib.abfahrt.AbfahrtFragmentActivity;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.TimetableFragmentActivity;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.android.lib.util.ResourceVeryfier;
import ch.sbb.mobile.android.lib.util.UriUtil;

/**
 * Entry point of the app: the launcher and the target of links (sbbmobile...:// links, geo:
 * and Google Maps links). Opens the matching tab and finishes.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the app starts here: analytics (off in the b2b build, see Calnenix) records the start
        Calnenix.init(this);
        // Only this entry activity records an app start; the tabs record the stop in
        // onBackPressed.
        Calnenix.registerAppStart(this);

        // after an install or update the update center is asked at once, else once a day
        if (ResourceUtil.isFirstAppStartCallOnce(this)) {
            // commit writes synchronously, so the removal is done before checkUpdates runs.
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("lastUpdateCenterCheck").commit();
        }
        ResourceVeryfier.checkUpdates(getApplicationContext());

        Intent target = getLinkIntent(this, getIntent().getData());
        if (target == null) {
            // With no link, as from the launcher, the timetable tab opens.
            target = new Intent(this, TimetableFragmentActivity.class);
        } else {
            // the tab is started anew, so it reads the link
            target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(target);
        // Finishing keeps this activity off the back stack, so back from a tab never returns here.
        finish();
    }

    /**
     * Intent of the screen a link opens.
     * 
     * @return the intent, or null if the link is none of the app's
     */
    public static Intent getLinkIntent(Context ctx, Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return null;
        }
        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.d(TAG, "Link: " + uri);
        }
        // Schemes are compared in lower case, and every scheme starting with "sbbmobile" is
        // accepted.
        String scheme = uri.getScheme().toLowerCase();
        Intent intent = null;
        if (scheme.startsWith("sbbmobile")) {
            // A missing host becomes "", which matches no branch, so the method returns null.
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            if ("timetable".equals(host)) {
                intent = UriUtil.parseUriFahrplan(uri, ctx);
                intent.setClass(ctx, TimetableFragmentActivity.class);
            } else if ("lineinfo".equals(host)) {
                intent = UriUtil.parseUriLineinfo(uri);
                intent.setClass(ctx, AbfahrtFragmentActivity.class);
            } else if ("ticket".equals(host)) {
                intent = UriUtil.parseUriTicketing(uri);
                // A ticket link carrying "isVelo" opens the reservation screen instead of the top
                // sellers.
                intent.putExtra("SCREEN_TYPE", intent.hasExtra("isVelo") ? "RESERVATIONSCREEN" : "TOPSELLERSCREEN");
            } else if ("reservation".equals(host)) {
                intent = UriUtil.parseUriTicketing(uri);
                intent.putExtra("SCREEN_TYPE", "RESERVATIONSCREEN");
            } else if ("promotion".equals(host)) {
                intent = UriUtil.parseUriPromocode(uri);
                intent.putExtra("SCREEN_TYPE", "PROMOCODESCREEN");
            } else if ("login".equals(host)) {
                intent = UriUtil.parseUriLogin(uri);
                intent.putExtra("SCREEN_TYPE", "STARTSCREEN");
            } else if ("sso".equals(host)) {
                intent = UriUtil.parseUriSso(uri);
                intent.putExtra("SCREEN_TYPE", "SSOSCREEN");
            }
            // The timetable and lineinfo intents already have their class. Every other sbbmobile
            // intent goes to the ticketing tab.
            if (intent != null && intent.getComponent() == null) {
                intent.setClass(ctx, TicketingFragmentActivity.class);
            }
        } else if ("geo".equals(scheme)) {
            intent = new Intent(ctx, TimetableFragmentActivity.class);
            intent.putExtra("geo", uri.toString());
        } else if (("http".equals(scheme) || "https".equals(scheme)) && uri.getHost() != null
                && uri.getHost().toLowerCase().startsWith("maps.google.")) {
            intent = new Intent(ctx, TimetableFragmentActivity.class);
            intent.putExtra("googleMaps", uri);
        }
        return intent;
    }
}
