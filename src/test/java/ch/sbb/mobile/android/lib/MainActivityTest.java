package ch.sbb.mobile.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.LinkedHashMap;
import java.util.Map;

import ch.sbb.mobile.android.lib.abfahrt.AbfahrtFragmentActivity;
import ch.sbb.mobile.android.lib.favorites.FavoritesFragmentActivity;
import ch.sbb.mobile.android.lib.history.HistoryFragmentActivity;
import ch.sbb.mobile.android.lib.news.NewsFragmentActivity;
import ch.sbb.mobile.android.lib.notruf.NotrufFragmentActivity;
import ch.sbb.mobile.android.lib.preferences.PreferencesFragmentActivity;
import ch.sbb.mobile.android.lib.push.PushFragmentActivity;
import ch.sbb.mobile.android.lib.stationservices.ServicesFragmentActivity;
import ch.sbb.mobile.android.lib.stationservices.StationsFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.TimetableFragmentActivity;
import ch.sbb.mobile.promocodescanner.SbbCaptureFragmentActivity;

/**
 * AppTestRunner keeps the app's own org.apache.http classes visible, which the app's server
 * requests need.
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    private static Activity launch() throws Exception {
        // The intent names no component, so AppRunner.start points it at MainActivity, as a tap on
        // the launcher icon would.
        return AppRunner.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void plainLaunchOpensTheTimetableTab() throws Exception {
        Activity screen = launch();
        // MainActivity is not the result: follow() launches the activity it started, and the
        // timetable screen is what remains.
        assertEquals(TimetableFragmentActivity.class, screen.getClass());
        // AppRunner.texts skips views that are not visible, so a non-empty list means the screen
        // shows at least one non-empty text view.
        assertTrue(AppRunner.texts(screen).size() > 0);
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        // LinkedHashMap keeps insertion order, so the items open in this sequence; nav_timetable
        // comes last and returns to the start screen.
        Map<Integer, Class<?>> screens = new LinkedHashMap<Integer, Class<?>>();
        screens.put(R.id.nav_abfahrt, AbfahrtFragmentActivity.class);
        screens.put(R.id.nav_ticketing, TicketingFragmentActivity.class);
        screens.put(R.id.nav_favorites, FavoritesFragmentActivity.class);
        screens.put(R.id.nav_history, HistoryFragmentActivity.class);
        screens.put(R.id.nav_news, NewsFragmentActivity.class);
        screens.put(R.id.nav_notifications, PushFragmentActivity.class);
        screens.put(R.id.nav_settings, PreferencesFragmentActivity.class);
        screens.put(R.id.nav_stations, StationsFragmentActivity.class);
        screens.put(R.id.nav_services, ServicesFragmentActivity.class);
        screens.put(R.id.nav_notruf, NotrufFragmentActivity.class);
        screens.put(R.id.nav_qrreader, SbbCaptureFragmentActivity.class);
        screens.put(R.id.nav_timetable, TimetableFragmentActivity.class);
        Activity screen = launch();
        for (Map.Entry<Integer, Class<?>> entry : screens.entrySet()) {
            // openDrawerItem taps the drawer row with this id and follows any activity it starts;
            // it throws IllegalArgumentException if the drawer has no such row.
            screen = AppRunner.openDrawerItem(screen, entry.getKey());
            assertEquals(entry.getValue(), screen.getClass());
        }
    }
}
