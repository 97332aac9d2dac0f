package ch.sbb.mobile.android.lib.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTDlgZoneMap;
import ch.sbb.mobile.android.lib.util.ZoneMapFragmentGM;
import standin.ZoneMapServer;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import android.widget.ZoomButtonsController;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;

@RunWith(AppTestRunner.class)
public class TimetableExtrasTest {

    static Activity timetable(String from, String to) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastFrom", from).putString("lastTo", to).commit();
        return AppRunner.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T top(Activity a, Class<T> type) {
        List<Fragment> list = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (type.isInstance(list.get(i))) {
                return (T) list.get(i);
            }
        }
        return null;
    }

    static <T extends Fragment> T await(Activity a, Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            AppRunner.idle();
            T f = top(a, type);
            if (f != null && f.isResumed()) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + AppRunner.texts(a));
    }

    static void glEs2() {
        FeatureInfo gl = new FeatureInfo();
        gl.reqGlEsVersion = 0x00020000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(gl);
    }

    static void fix(Activity a, double lat, double lon) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        AppRunner.idle();
    }

    /** The first view under root that shows a text starting with prefix, waiting for it. */
    static TextView awaitText(Activity a, String prefix) throws Exception {
        for (int i = 0; i < 100; i++) {
            AppRunner.idle();
            TextView t = findText(a.getWindow().getDecorView(), prefix);
            if (t != null) {
                return t;
            }
        }
        throw new AssertionError("no " + prefix + " on " + AppRunner.texts(a));
    }

    static TextView findText(View v, String prefix) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) v).getChildAt(i), prefix);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void exploreDb() throws Exception {
        Activity a = timetable("", "");
        Thread.sleep(1000);
        AppRunner.idle();
        java.io.File f = a.getDatabasePath(ch.sbb.mobile.android.lib.timetable.station.StationDatabase.getDbPath("sbbtimetable.db", a));
        System.out.println("EXPLORE db " + f + " " + f.exists() + " " + f.length());
        Location l = new Location("gps"); l.setLatitude(46.95); l.setLongitude(7.442);
        android.database.Cursor c = ch.sbb.mobile.android.lib.timetable.station.TimetableStationDatabase.getInstance(a).getReadableDatabase(a).query("stations", null, null, null, null, null, null);
        System.out.println("EXPLORE rows " + c.getCount());
        System.out.println("EXPLORE find " + new ch.sbb.mobile.android.lib.timetable.station.StationLocationFinder().findStations(l, 20, a).list);
    }

    @Test
    public void exploreMaps() throws Exception {
        glEs2();
        Activity a = timetable("", "");
        a.findViewById(R.id.fromLocateButton).performClick();
        StationsAroundMeFragment sam = await(a, StationsAroundMeFragment.class);
        fix(a, 46.9500, 7.4420);
        TextView bern = awaitText(a, "Bern (");
        System.out.println("EXPLORE sam " + AppRunner.texts(a));
        ((View) bern.getParent()).findViewById(R.id.stationMap).performClick();
        StationsMapFragmentGM gm = await(a, StationsMapFragmentGM.class);
        AppRunner.screenshot(a, "target/gm.png");
        System.out.println("EXPLORE gm " + AppRunner.texts(a));
        awaitText(a, "Bern").performClick();
        TimetableFragment tf = await(a, TimetableFragment.class);
        System.out.println("EXPLORE tf " + AppRunner.texts(a));
    }

    /** Robolectric's own shadow skips ZoomButtonsController's constructor, leaving osmdroid's zoom buttons null. */
    @Implements(ZoomButtonsController.class)
    public static class RealZoomButtons {
    }

    @Test
    @Config(shadows = RealZoomButtons.class)
    public void exploreOsm() throws Exception {
        glEs2();
        GooglePlayServicesUtil.sAvailability = ConnectionResult.SERVICE_MISSING;
        try {
            Activity a = timetable("", "");
            a.findViewById(R.id.toLocateButton).performClick();
            StationsAroundMeFragment sam = await(a, StationsAroundMeFragment.class);
            fix(a, 47.3780, 8.5400);
            TextView hb = awaitText(a, "Zürich HB (");
            System.out.println("EXPLORE sam " + AppRunner.texts(a));
            ((View) hb.getParent()).findViewById(R.id.stationMap).performClick();
            StationsMapFragment osm = await(a, StationsMapFragment.class);
            AppRunner.screenshot(a, "target/osm.png");
            System.out.println("EXPLORE osm " + AppRunner.texts(a));
            awaitText(a, "Zürich HB").performClick();
            TimetableFragment tf = await(a, TimetableFragment.class);
            System.out.println("EXPLORE tf " + AppRunner.texts(a));
        } finally {
            GooglePlayServicesUtil.sAvailability = ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void exploreZone() throws Exception {
        Activity a = AppRunner.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        a = AppRunner.openDrawerItem(a, R.id.nav_ticketing);
        new TKTDlgZoneMap("ZVV").evaluate((AbstractTicketingFragmentActivity) a);
        ZoneMapFragmentGM z = await(a, ZoneMapFragmentGM.class);
        awaitText(a, "Last");
        System.out.println("EXPLORE zone " + AppRunner.texts(a) + ZoneMapServer.REQUESTED + " " + shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void explore() throws Exception {
        Activity a = timetable("Bern", "Zürich HB");
        a.findViewById(R.id.transportMeansLayout).performClick();
        AdvancedSearchFragment adv = await(a, AdvancedSearchFragment.class);
        adv.getView().findViewById(R.id.transportMeansLayout).performClick();
        TransportMeansFragment tm = await(a, TransportMeansFragment.class);
        ListView list = (ListView) tm.getView().findViewById(R.id.tableList);
        System.out.println("EXPLORE means " + list.getAdapter().getCount() + AppRunner.texts(a));
        list.getAdapter().getView(1, null, list).findViewById(R.id.transportMeansCheck).performClick();
        a.onBackPressed();
        AppRunner.idle();
        System.out.println("EXPLORE adv " + AppRunner.texts(a));
        a.onBackPressed();
        AppRunner.idle();
        System.out.println("EXPLORE tf " + AppRunner.texts(a));
        a.findViewById(R.id.searchButton).performClick();
        ConnectionOverviewFragment cof = await(a, ConnectionOverviewFragment.class);
        System.out.println("EXPLORE cof " + AppRunner.texts(a));
    }
}
