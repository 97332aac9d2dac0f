/*
 * Drives the app's timetable side features end to end under Robolectric. Most tests store the last
 * from/to stations in preferences, start the app, then click through views and menus. They check
 * the fragments shown, stored preferences, started intents and the requests logged by the
 * timetable and zone-map servers. Static helpers wait by idling the main looper in bounded loops,
 * find the newest resumed fragment of a type or the first visible text with a prefix, and pick
 * options-menu entries only when shown and enabled. SwissClock shifts the app's clock to a chosen
 * Swiss time, while setUp and tearDown reset the shared static state around each test.
 */
package ch.sbb.mobile.android.lib.timetable;

import static ch.sbb.mobile.android.lib.AppRunner.await;
import static ch.sbb.mobile.android.lib.AppRunner.prefs;
import static ch.sbb.mobile.android.lib.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTDlgZoneMap;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.ZoneMapFragment;
import ch.sbb.mobile.android.lib.util.ZoneMapFragmentGM;
import ch.sbb.mobile.android.lib.util.view.LineProgressView;
import standin.TimetableServer;
import standin.ZoneMapServer;

/**
 * The timetable's side jobs: transport filter, line information, formation and messages, calendar export, station
 * maps and stations around me (Google-maps stand-in and osmdroid), zone plans, buying from a connection.
 */
@RunWith(AppTestRunner.class)
public class TimetableExtrasTest {

    /**
     * The host's default zone, captured when JUnit builds the test instance, so tearDown can
     * restore it after a test switches to Zurich time.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    /** Robolectric's own shadow skips ZoomButtonsController's constructor, so osmdroid's zoom buttons would be null. */
    @Implements(ZoomButtonsController.class)
    public static class RealZoomButtons {
    }

    /** The clock the app reads (DateFormatUtil's current time), set to a Swiss time of today; it runs on in real time. */
    @Implements(DateFormatUtil.class)
    public static class SwissClock {
        /**
         * Milliseconds added to the real clock; both implementations read it, and because it is
         * static it keeps its value across tests, so a test using this shadow sets it through
         * setTo before starting the app.
         */
        private static long sOffset;

        /**
         * The offset is the wanted Zurich instant today minus the current time: at 11:00 in
         * Zurich, setTo(12, 10) gives 70 minutes, 4,200,000 ms, and one real minute later the app
         * reads 12:11.
         */
        static void setTo(int hour, int minute) {
            ZoneId zurich = ZoneId.of("Europe/Zurich");
            sOffset = ZonedDateTime.of(LocalDate.now(zurich), LocalTime.of(hour, minute), zurich).toInstant().toEpochMilli()
                    - System.currentTimeMillis();
        }

        /**
         * Builds the calendar in the Zurich zone from the shifted instant, so its hour fields show
         * Swiss local time whatever the default zone is.
         */
        @Implementation
        protected static Calendar getCurrentLocalTimeInSwissTimezone() {
            Calendar now = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
            now.setTimeInMillis(System.currentTimeMillis() + sOffset);
            return now;
        }

        /**
         * The same shifted instant as plain epoch milliseconds.
         */
        @Implementation
        protected static long getCurrentSwissTime() {
            return System.currentTimeMillis() + sOffset;
        }
    }

    /**
     * The servers keep their request logs in static state, so they are emptied here to keep
     * received(...) checks from seeing an earlier test's requests.
     */
    @Before
    public void setUp() {
        TimetableServer.clearReceived();
        ZoneMapServer.REQUESTED.clear();
    }

    /**
     * Both values are process-wide statics some tests change; resetting them puts later tests back
     * on Play Services and the host time zone.
     */
    @After
    public void tearDown() {
        GooglePlayServicesUtil.sAvailability = ConnectionResult.SUCCESS;
        TimeZone.setDefault(mZone);
    }

    // ------------------------------------------------------------------ helpers

    static Activity timetable(String from, String to) throws Exception {
        // commit() writes synchronously, so the stations are stored before the app starts and
        // reads them.
        prefs().edit().putString("lastFrom", from).putString("lastTo", to).commit();
        return AppRunner.start();
    }

    /**
     * Walks the support fragment list from the end, so the most recently added match wins; only
     * resumed fragments count, so one covered by a later screen is skipped; returns null when none
     * matches.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T top(Activity a, Class<T> type) {
        List<Fragment> list = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (type.isInstance(list.get(i)) && list.get(i).isResumed()) {
                return (T) list.get(i);
            }
        }
        return null;
    }

    /** The first shown text view that starts with prefix, waiting for it. */
    static TextView awaitText(Activity a, String prefix) throws Exception {
        // Up to 150 rounds of idling the main looper, searching the whole decor view after each;
        // the failure message lists every text shown.
        for (int i = 0; i < 150; i++) {
            AppRunner.idle();
            TextView t = findText(a.getWindow().getDecorView(), prefix);
            if (t != null) {
                return t;
            }
        }
        throw new AssertionError("no " + prefix + " on " + AppRunner.texts(a));
    }

    /**
     * Depth-first in child order; a view that is not VISIBLE hides its whole subtree, so texts
     * inside gone or invisible containers never match.
     */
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

    /** Taps the view, or the nearest parent that reacts to taps. */
    static void tap(View v) throws Exception {
        // Climbs parents until one has a click listener, so a label inside a clickable row can be
        // passed directly.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppRunner.idle();
    }

    /** Picks an options menu entry as the user does; it must be shown and enabled. */
    static void menu(Activity a, int id) throws Exception {
        // Invalidating first makes the activity rebuild its options menu, so visibility and
        // enabled state match the current screen rather than a stale menu.
        a.invalidateOptionsMenu();
        AppRunner.idle();
        Menu menu = shadowOf(a).getOptionsMenu();
        MenuItem item = menu.findItem(id);
        assertTrue(item.getTitle() + " shown", item.isVisible() && item.isEnabled());
        // Goes through the activity's own menu dispatch, then idles so any fragment or intent the
        // handler starts has settled.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        AppRunner.idle();
    }

    /** The host reports OpenGL ES 2, as phones with maps do (the map entries check it). */
    static void glEs2() {
        // Registered on the package manager's shadow, so the map entries' feature check finds it
        // for the rest of this test.
        FeatureInfo gl = new FeatureInfo();
        gl.reqGlEsVersion = 0x00020000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(gl);
    }

    // ------------------------------------------------------------------ transport filter

    @Test
    public void advancedSearchOptionsAndTransportMeansShapeTheNextSearch() throws Exception {
        Activity a = timetable("Bern", "Zürich HB");
        // The velo and barrier-free choices on the advanced screen are written to preferences at
        // once, before any search.
        a.findViewById(R.id.transportMeansLayout).performClick();
        View adv = await(a, AdvancedSearchFragment.class).getView();
        adv.findViewById(R.id.veloLayout).performClick();
        adv.findViewById(R.id.bfr2Check).performClick();
        assertTrue(prefs().getBoolean("PREF_MEANS_VELO", false));
        assertEquals(2, prefs().getInt("PREF_MEANS_BFR", 0));
        // a barrier-free profile turns its display on
        assertTrue(((CheckBox) adv.findViewById(R.id.bfrShowheck)).isChecked());
        assertTrue(prefs().getBoolean("PREF_ADVANCEDSEARCH_BFR_SHOW", false));

        adv.findViewById(R.id.transportMeansLayout).performClick();
        ListView means = (ListView) await(a, TransportMeansFragment.class).getView().findViewById(R.id.tableList);
        // Ten rows; the default mask 1023 has ten bits set, one per row, so every means starts
        // selected.
        assertEquals(10, means.getAdapter().getCount());
        View ic = means.getAdapter().getView(1, null, means);
        assertEquals("InterCity and EuroCity (IC, EC)", ((TextView) ic.findViewById(R.id.transportMeansItemText)).getText());
        ic.findViewById(R.id.transportMeansCheck).performClick();
        // Unticking row 1 clears the bit of value 2 from 1023, leaving 1021; the default argument
        // of 1023 makes the check fail if nothing was stored.
        assertEquals(1023 & ~2, prefs().getInt("meansPref", 1023));

        a.onBackPressed();
        await(a, AdvancedSearchFragment.class);
        // Back on the advanced screen, the summary reports a partial selection.
        assertEquals("Limited selection", text(a, R.id.meansTextViewSelected));
        a.onBackPressed();
        await(a, TimetableFragment.class);
        // The search run after going back uses the stored mask.
        a.findViewById(R.id.searchButton).performClick();
        await(a, ConnectionOverviewFragment.class);
        List<String> shown = AppRunner.texts(a);
        // without InterCity trains Bern - Zürich HB is the IR 16 (1:08); the IC 1 would take 0:56
        assertTrue(shown.toString(), shown.contains("1:08"));
        assertFalse(shown.toString(), shown.contains("0:56"));
    }

    @Test
    public void noTransportMeansShowsAnErrorAndSendsNoSearch() throws Exception {
        // A mask of 0 selects no means; it is stored before the app starts so the timetable screen
        // reads it.
        prefs().edit().putInt("meansPref", 0).commit();
        Activity a = timetable("Bern", "Zürich HB");
        a.findViewById(R.id.searchButton).performClick();
        AppRunner.idle();
        // The error is the latest dialog created; the search must stop before any overview
        // fragment opens or a connection request is sent.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(a.getString(R.string.transportMeansNo), shadowOf(error).getMessage().toString());
        assertNull(top(a, ConnectionOverviewFragment.class));
        assertFalse(TimetableServer.received("ConReq"));
    }

    // ------------------------------------------------------------------ line information

    @Test
    @Config(shadows = SwissClock.class)
    public void lineInformationLoadsRefreshesAndFollowsTheTrain() throws Exception {
        // The phone is in Switzerland and its clock shows 12:10: the next IC 1 from Zürich HB (12:32) left Genève at
        // 9:42 and runs between Bern (dep. 11:30) and Zürich HB (arr. 12:26), late or not, for the whole test.
        TimeZone.setDefault(DateFormatUtil.TIME_ZONE_ZURICH);
        // Set after the default zone becomes Zurich and before the app starts, so the connections
        // listed are computed from 12:10.
        SwissClock.setTo(12, 10);
        Activity a = timetable("Zürich HB", "Winterthur");
        ConnectionDetailFragment cdf = AppRunner.openFirstConnection(a);
        // Drops the connection search's requests so the next check sees only the journey request
        // sent for the line information.
        TimetableServer.clearReceived();
        cdf.getView().findViewById(R.id.trainRow).performClick();
        LineInformationFragment lif = await(a, LineInformationFragment.class);
        // the whole run of the IC 1 from Genève, which left before the train reaches Zürich HB
        awaitText(a, "Genève");
        awaitText(a, "Lausanne");
        assertTrue(TimetableServer.received("JourneyReq"));

        // The value read from the progress view must lie strictly between 0 and 5 at this time.
        float before = position(lif);
        assertTrue("running: " + before, before > 0 && before < 5);
        // the position updater runs once a second
        AppRunner.waitUntil(() -> position(lif) > before);

        // Cleared again so only the refresh's request counts.
        TimetableServer.clearReceived();
        menu(a, R.id.menu_refresh);
        AppRunner.waitUntil(() -> TimetableServer.received("JourneyReq"));
        assertTrue(TimetableServer.received("JourneyReq"));
        // After the refresh the run is drawn again, down to Winterthur.
        awaitText(a, "Winterthur");
    }

    /**
     * Reads LineProgressView's private _progress field by reflection through the fragment's
     * mLineProgress view, so renaming that field breaks this helper.
     */
    static float position(LineInformationFragment lif) throws Exception {
        java.lang.reflect.Field f = LineProgressView.class.getDeclaredField("_progress");
        f.setAccessible(true);
        return ((LineProgressView.TrainPositionInfo) f.get(lif.mLineProgress)).getPosition();
    }

    // ------------------------------------------------------------------ formation and messages

    @Test
    public void messageAndFormationPagesOpenFromTheDetail() throws Exception {
        Activity a = timetable("Genève", "Zürich Flughafen");
        ConnectionDetailFragment cdf = AppRunner.openFirstConnection(a);
        // The message title is a label inside a clickable row, which tap climbs up to.
        tap(awaitText(a, "IC 1 Zürich HB – Zürich Flughafen: Construction work"));
        await(a, ConnectionMessageFragment.class);
        awaitText(a, "Construction work between Zürich HB and Zürich Flughafen: IC 1 may run up to 3 minutes late.");

        a.onBackPressed();
        await(a, ConnectionDetailFragment.class);
        // The departure row opens the formation of the train at its departure station.
        cdf.getView().findViewById(R.id.depRow).performClick();
        await(a, ConnectionFormationFragment.class);
        List<String> shown = AppRunner.texts(a);
        assertEquals("Genève", text(a, R.id.stationText));
        assertTrue(text(a, R.id.trainText).startsWith("IC 1 "));
        // Each sector, the dining car label and both classes must appear among the shown texts as
        // exact strings.
        for (String part : new String[] {"Sector A", "Sector B", "Sector C", "Sector D", "WR", "1st class", "2nd class"}) {
            assertTrue(part + " in " + shown, shown.contains(part));
        }
    }

    // ------------------------------------------------------------------ calendar and mail

    @Test
    public void connectionGoesToTheCalendarAndByMail() throws Exception {
        // Mounted external storage lets the app write the calendar attachment that the mail step
        // reads back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity a = timetable("Genève", "Zürich Flughafen");
        AppRunner.openFirstConnection(a);
        String dep = text(a, R.id.depTime);

        menu(a, R.id.menu_insert_calendar);
        // getNextStartedActivity removes the intent from the shadow's queue, so the mail step
        // below gets the next one.
        Intent event = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals(dep + " Genève -> Zürich Flughafen", event.getStringExtra("title"));
        // The event spans exactly three hours: 3 × 3,600,000 = 10,800,000 ms between its begin and
        // end extras.
        assertEquals(3 * 3600000L, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0));
        assertTrue(event.getStringExtra("description").contains("Dep. " + dep + " Genève"));

        menu(a, R.id.menu_send_mail);
        // The started activity is a chooser; the send intent is wrapped in its EXTRA_INTENT extra.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/calendar", mail.getType());
        assertEquals("Journey: Genève to Zürich Flughafen", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment is read from the file Uri's path as UTF-8 so accented station names
        // compare.
        String ics = new String(Files.readAllBytes(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(ics, ics.contains("SUMMARY:" + dep + " Genève -> Zürich Flughafen"));
        // The Java literal holds a backslash followed by n, the escaped line break iCalendar uses
        // in text values.
        assertTrue(ics, ics.contains("DESCRIPTION:Journey: Genève to Zürich Flughafen\\n"));
        assertTrue(ics, ics.contains("Arr. ") && ics.contains("IC 1"));
    }

    // ------------------------------------------------------------------ stations around me and maps

    @Test
    public void nearbyStationOnTheGoogleMapFillsFrom() throws Exception {
        // Without the GL ES 2 feature the map button does nothing, as
        // withoutGles2TheMapButtonDoesNothing shows.
        glEs2();
        Activity a = timetable("", "");
        a.findViewById(R.id.fromLocateButton).performClick();
        await(a, StationsAroundMeFragment.class);
        // A location fix near Bern, from which the list of stations around is built.
        AppRunner.fix(a, 46.9500, 7.4420, 5);
        TextView bern = awaitText(a, "Bern (");
        // Each row shows the station name followed by its distance in parentheses.
        assertEquals("Bern (254m)", bern.getText().toString());
        // The from field's list also offers a row for the phone's own location.
        assertNotNull(findText(a.getWindow().getDecorView(), "My location"));
        ((View) bern.getParent()).findViewById(R.id.stationMap).performClick();
        // With Play Services available and GL ES 2 present, the Google Maps fragment opens.
        await(a, StationsMapFragmentGM.class);
        // the focused station's info window; a tap on it picks the station
        tap(awaitText(a, "Bern"));
        // Picking the station returns to the timetable with the from field filled.
        await(a, TimetableFragment.class);
        assertEquals("Bern", text(a, R.id.from));
    }

    @Test
    @Config(shadows = RealZoomButtons.class)
    public void withoutPlayServicesTheOsmdroidMapAndTheListFillTheFields() throws Exception {
        glEs2();
        // Reported as missing, so the app uses the osmdroid screens instead of the Google Maps
        // ones.
        GooglePlayServicesUtil.sAvailability = ConnectionResult.SERVICE_MISSING;
        Activity a = timetable("", "");
        a.findViewById(R.id.viaLocateButton).performClick();
        await(a, StationsAroundMeFragment.class);
        AppRunner.fix(a, 47.3780, 8.5400, 5);
        // the via field gets no "my location" row; a tap on a row picks it
        tap(awaitText(a, "Zürich Stadelhofen ("));
        await(a, TimetableFragment.class);
        assertEquals("Zürich Stadelhofen", text(a, R.id.via));

        // The same list opened from the to field leads here to the osmdroid map.
        a.findViewById(R.id.toLocateButton).performClick();
        await(a, StationsAroundMeFragment.class);
        AppRunner.fix(a, 47.3780, 8.5400, 5);
        TextView hb = awaitText(a, "Zürich HB (");
        ((View) hb.getParent()).findViewById(R.id.stationMap).performClick();
        await(a, StationsMapFragment.class);
        tap(awaitText(a, "Zürich HB"));
        await(a, TimetableFragment.class);
        assertEquals("Zürich HB", text(a, R.id.to));
    }

    @Test
    public void withoutGles2TheMapButtonDoesNothing() throws Exception {
        // Removes every system feature, GL ES version included, so the map entries' check fails.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).clearSystemAvailableFeatures();
        Activity a = timetable("", "");
        a.findViewById(R.id.fromLocateButton).performClick();
        await(a, StationsAroundMeFragment.class);
        AppRunner.fix(a, 46.9500, 7.4420, 5);
        ((View) awaitText(a, "Bern (").getParent()).findViewById(R.id.stationMap).performClick();
        AppRunner.idle();
        // The list stays on top and no map fragment was resumed.
        assertNotNull(top(a, StationsAroundMeFragment.class));
        assertNull(top(a, StationsMapFragmentGM.class));
    }

    // ------------------------------------------------------------------ zone plans

    static Activity zonePlan(String network) throws Exception {
        Activity a = AppRunner.start();
        // openDrawerItem returns the activity now shown, so a is reassigned to the ticketing
        // activity the cast below needs.
        a = AppRunner.openDrawerItem(a, R.id.nav_ticketing);
        // the ticketing dialog's zone map action, as a zone selection screen fires it
        new TKTDlgZoneMap(network).evaluate((AbstractTicketingFragmentActivity) a);
        return a;
    }

    static void assertPlanShown(Activity a, String file) throws Exception {
        // Text must follow the prefix, so the plan's update time was filled in.
        assertTrue(awaitText(a, "Last updated: ").getText().length() > "Last updated: ".length());
        // Exactly one request, for this plan's file name, reached the zone-map server.
        assertEquals(List.of(file), ZoneMapServer.REQUESTED);
        String url = shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
        // The web view loads a local file copy, not a server address.
        assertTrue(url, url.startsWith("file:///") && url.endsWith("/" + file + ".jpg"));
        assertEquals(320, ImageIO.read(new File(url.substring("file://".length()))).getWidth());
    }

    @Test
    public void zonePlanOnTheGoogleMapsVariant() throws Exception {
        Activity a = zonePlan("ZVV");
        await(a, ZoneMapFragmentGM.class);
        assertEquals("ZVV", text(a, R.id.screenTitle));
        // The ZVV network requests the file named zvv.
        assertPlanShown(a, "zvv");
    }

    @Test
    @Config(shadows = RealZoomButtons.class)
    public void zonePlanOnTheOsmdroidVariant() throws Exception {
        // With Play Services missing the osmdroid zone map fragment is used; Onde Verte must
        // request onde-verte.
        GooglePlayServicesUtil.sAvailability = ConnectionResult.SERVICE_MISSING;
        Activity a = zonePlan("Onde Verte");
        await(a, ZoneMapFragment.class);
        assertPlanShown(a, "onde-verte");
    }

    // ------------------------------------------------------------------ buying

    @Test
    public void buyAndReservationHandTheConnectionToTicketing() throws Exception {
        Activity a = timetable("Genève", "Zürich Flughafen");
        ConnectionDetailFragment cdf = AppRunner.openFirstConnection(a);
        // The connection's encoded ticketing handle; both intents below must carry it unchanged.
        String handle = cdf.mConnection.getTktUrlEncoded();
        assertTrue(handle, handle.contains("xmlId="));

        menu(a, R.id.menu_farebuy);
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TicketingFragmentActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(handle, buy.getStringExtra("xmlhandle"));
        // The buy intent has no screen type, which sets it apart from the reservation intent
        // below.
        assertNull(buy.getStringExtra("SCREEN_TYPE"));

        menu(a, R.id.menu_resa);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reservation entry first shows a list dialog; its first item starts the seat
        // reservation.
        shadowOf(choice).clickOnItem(0);
        Intent seat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(handle, seat.getStringExtra("xmlhandle"));
        assertEquals("RESERVATIONSCREEN", seat.getStringExtra("SCREEN_TYPE"));
        assertEquals("Genève", seat.getStringExtra("from"));
        assertEquals("Zürich Flughafen", seat.getStringExtra("to"));
        // The velo flag travels as the string "0", not as a boolean.
        assertEquals("0", seat.getStringExtra("isVelo"));

        // supersaver tickets are not sold in the business app
        a.invalidateOptionsMenu();
        AppRunner.idle();
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.menu_spar).isVisible());
    }
}
