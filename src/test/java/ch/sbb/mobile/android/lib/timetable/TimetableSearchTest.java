/*
 * Runs the timetable jobs end to end. launch clears the TimetableServer's request log and starts
 * the app at its launcher screen; fields are then filled by picking autocomplete rows, and results
 * are read from the fragment that await finds on top. search fills from, to and time, runs the
 * search and clears the log again, so a later awaitAnswer sees only the requests that follow it.
 * awaitAnswer and awaitMessage bound their waits at 200 idle rounds, and rows and departures read
 * the overview's connection table. The error paths either swap the timetable handler for the span
 * of a lambda or pick stations that give an error.
 */
package ch.sbb.mobile.android.lib.timetable;

import static ch.sbb.mobile.android.lib.AppRunner.answer;
import static ch.sbb.mobile.android.lib.AppRunner.await;
import static ch.sbb.mobile.android.lib.AppRunner.enter;
import static ch.sbb.mobile.android.lib.AppRunner.pick;
import static ch.sbb.mobile.android.lib.AppRunner.prefs;
import static ch.sbb.mobile.android.lib.AppRunner.text;
import static ch.sbb.mobile.android.lib.AppRunner.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.favorites.FavoritesJourneyDatabase;
import ch.sbb.mobile.android.lib.timetable.station.FavoritesDatabase;
import standin.TimetableServer;

/** The timetable tab's jobs, driven through its screens against the stand-in timetable server. */
@RunWith(AppTestRunner.class)
public class TimetableSearchTest {

    // ------------------------------------------------------------------ jobs

    @Test
    public void searchListsTheConnectionsFromTheAskedTime() throws Exception {
        Activity a = launch();
        enter(a, R.id.from, "Bern", "Bern");
        // The typed text and the picked row can differ: typing "Zürich" is answered with the row
        // "Zürich HB".
        enter(a, R.id.to, "Zürich", "Zürich HB");
        // Picks 08:00, so the search asks for departures from that time.
        AppRunner.pickTime(a.findViewById(R.id.timeButton), 8, 0);
        a.findViewById(R.id.searchButton).performClick();
        ConnectionOverviewFragment overview = await(a, ConnectionOverviewFragment.class);

        assertEquals("Bern", text(overview, R.id.connectionOverviewFrom));
        assertEquals("Zürich HB", text(overview, R.id.connectionOverviewTo));
        // IR 16 leaves Bern at :02 and IC 1 at :30 every hour
        assertEquals(List.of("08:02", "08:30", "09:02", "09:30"), departures(overview));
    }

    @Test
    public void anArrivalSearchListsTheLastConnectionsArrivingInTime() throws Exception {
        Activity a = launch();
        // Switches to an arrival search before the fields are filled; search keeps this mode
        // because it sets only stations and time.
        a.findViewById(R.id.arrButton).performClick();
        ConnectionOverviewFragment overview = search(a, "Bern", "Zürich HB", 9, 0);
        // The overview header shows the asked time with the arrival marker.
        assertEquals("09:00 arr.", text(overview, R.id.connectionOverviewTime));
        List<String> arrivals = new ArrayList<String>();
        // Arrival times come from each row's arrText, in the order the table lists them.
        for (View row : rows(overview)) {
            arrivals.add(text(row, R.id.arrText));
        }
        // IC 1 at 23:30 the day before arrives at 00:26
        assertEquals(List.of("00:26", "07:10", "08:10", "08:26"), arrivals);
    }

    @Test
    public void anAmbiguousNameIsClarifiedAndTheSearchGoesOn() throws Exception {
        Activity a = launch();
        enter(a, R.id.from, "Bern", "Bern");
        // "Zür", picked as typed, matches no single station, so the search stops at the clarify
        // screen and shows no overview.
        enter(a, R.id.to, "Zür", "Zür");
        a.findViewById(R.id.searchButton).performClick();
        ClarifyStationFragment clarify = await(a, ClarifyStationFragment.class);

        ListView list = (ListView) clarify.getView().findViewById(R.id.tableList);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built from the adapter rather than read from the screen, so rows
            // that are not laid out still count.
            rows.add(text(list.getAdapter().getView(i, null, list), R.id.stationText));
        }
        assertTrue(rows.toString(), rows.contains("Zürich Oerlikon (station/stop)"));
        assertTrue(rows.toString(), rows.contains("Points of interest: Zür"));

        // the refine entry asks again; its one answer continues the search
        list.getAdapter().getView(rows.indexOf("Points of interest: Zür"), null, list).performClick();
        // The refined choice becomes the destination and is saved as lastTo in the default
        // preferences.
        ConnectionOverviewFragment overview = await(a, ConnectionOverviewFragment.class);
        assertEquals("Zürich, Kunsthaus", text(overview, R.id.connectionOverviewTo));
        assertEquals("Zürich, Kunsthaus", prefs().getString("lastTo", null));
    }

    @Test
    public void overviewPagesLaterAndEarlierRefreshesAndSavesTheFavourite() throws Exception {
        Activity a = launch();
        ConnectionOverviewFragment overview = search(a, "Bern", "Zürich HB", 8, 0);

        // Later asks the server for the next set with a scroll request (ConScrReq), and
        // awaitAnswer waits for that request.
        overview.getView().findViewById(R.id.laterButton).performClick();
        awaitAnswer("ConScrReq");
        // With 08:02, 08:30, 09:02 and 09:30 shown, the next set starts at 10:02.
        assertEquals(List.of("10:02", "10:30", "11:02", "11:30"), departures(overview));

        // back to the first set (kept), then before it (asked anew)
        overview.getView().findViewById(R.id.earlierButton).performClick();
        // The first earlier tap goes back to the set already held, so nothing is requested and an
        // idle is enough.
        AppRunner.idle();
        assertEquals("08:02", departures(overview).get(0));
        // The second earlier tap goes past what is held and needs a new ConScrReq.
        overview.getView().findViewById(R.id.earlierButton).performClick();
        awaitAnswer("ConScrReq");
        // IC 1 first leaves Bern at 07:30; the one before is the day before's last
        assertEquals(List.of("23:30", "06:02", "07:02", "07:30"), departures(overview));

        // refresh asks again from now
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        // Refresh sends a new connection request (ConReq), not a scroll; only the count is checked
        // because the times depend on the current clock.
        awaitAnswer("ConReq");
        assertEquals(4, departures(overview).size());

        shadowOf(a).clickMenuItem(R.id.menu_favorite);
        // The favourite is read straight from the journey database, whose first row must hold the
        // searched stations; the cursor is closed even if an assert fails.
        Cursor c = FavoritesJourneyDatabase.getInstance(a).fetchAll();
        try {
            assertTrue(c.moveToFirst());
            assertEquals("Bern", c.getString(c.getColumnIndexOrThrow("fromStation")));
            assertEquals("Zürich HB", c.getString(c.getColumnIndexOrThrow("toStation")));
        } finally {
            c.close();
        }
    }

    @Test
    public void detailShowsTheSectionsAndRefreshesThroughTheReconstruction() throws Exception {
        Activity a = launch();
        // updateDate takes a zero-based month, so 11 picks the twelfth month.
        setDate(a, 2026, 11, 14);
        ConnectionOverviewFragment overview = search(a, "Basel SBB", "Bern", 8, 0);
        // Opens the first row, the 08:00 departure from Basel SBB.
        rows(overview).get(0).performClick();
        ConnectionDetailFragment detail = await(a, ConnectionDetailFragment.class);

        // IR 26 Basel SBB 08:00 -> Olten 08:25, IR 16 Olten 08:44 -> Bern 09:12, both 3 minutes late that day
        List<String> texts = texts(detail.getView());
        for (String shown : List.of("Basel SBB", "08:00", "Pl. 9", "Olten", "08:44", "Pl. 12", "09:12", "+3'",
                "Duration 1:12; daily", "IR 16 2005 is running about 3 minutes late.")) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }

        ((ViewGroup) detail.getView().findViewById(R.id.connectionTable)).removeAllViews();
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        // Refresh on the detail sends a reconstruction request (ConReconstructionReq), not a new
        // search.
        awaitAnswer("ConReconstructionReq");
        assertTrue(texts(detail.getView()).containsAll(List.of("08:00", "Olten", "09:12")));
    }

    @Test
    public void takeMeHomeAsksForTheHomeStationThenSearchesFromHere() throws Exception {
        Activity a = launch();
        // Take me home with no home station set first asks through a yes/no alert.
        shadowOf(a).clickMenuItem(R.id.menu_tmh);
        AppRunner.idle();
        answer(DialogInterface.BUTTON_POSITIVE); // "set a home station?" yes
        SetHomeStationFragment home = await(a, SetHomeStationFragment.class);

        ((EditText) home.getView().findViewById(R.id.stationInput)).setText("Luz");
        // Picking the row stores Luzern as homePref straight away.
        pick((ListView) home.getView().findViewById(R.id.autoCompleteStationList), "Luzern");
        assertEquals("Luzern", prefs().getString("homePref", null));

        // back on the search screen, waiting for a fix: we are at Zug station
        await(a, TimetableFragment.class);
        // The simulated GPS fix ends the wait for a position and starts the search toward the home
        // station.
        AppRunner.fix(a, 47.173637, 8.515087, 0);
        ConnectionOverviewFragment overview = await(a, ConnectionOverviewFragment.class);
        assertEquals("Luzern", text(overview, R.id.connectionOverviewTo));
        // the walk starts at the coordinate, which the app names by its position
        assertTrue(text(overview, R.id.connectionOverviewFrom).endsWith("47.174° N"));
    }

    @Test
    public void aHomeStationSetInThePreferencesIsWhereTakeMeHomeGoes() throws Exception {
        // The settings list is reached through the drawer; tapItem finds its row by item id, here
        // the menu id of the home station entry.
        Activity a = AppRunner.openDrawerItem(launch(), R.id.nav_settings);
        AppRunner.tapItem((ListView) a.findViewById(R.id.tableList), R.id.menu_preferences_homestation);
        SetHomeStationFragment home = await(a, SetHomeStationFragment.class);
        EditText input = (EditText) home.getView().findViewById(R.id.stationInput);
        input.setText("Olten");
        // Enter confirms the typed name without picking a row; waitUntil then polls for the saved
        // preference for up to 300 rounds.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppRunner.waitUntil(() -> "Olten".equals(prefs().getString("homePref", "")));
        assertEquals("Olten", prefs().getString("homePref", null));

        a = AppRunner.openDrawerItem(a, R.id.nav_timetable);
        shadowOf(a).clickMenuItem(R.id.menu_tmh);
        AppRunner.idle();
        // A home station is already set, so no alert comes up and this fix leads straight to a
        // search toward Olten.
        AppRunner.fix(a, 47.378177, 8.540192, 0);
        assertEquals("Olten", text(await(a, ConnectionOverviewFragment.class), R.id.connectionOverviewTo));
    }

    @Test
    public void aViaPlaceBecomesTheNearestStationOnTheWayAndOnlyATapOnItsClearAreaDropsIt() throws Exception {
        // lastVia holds a name and a coordinate joined by '#'; after the search it is saved as
        // just the nearest station's name, Olten.
        prefs().edit().putString("lastFrom", "Bern").putString("lastTo", "Zürich HB")
                .putString("lastVia", "Olten, Bahnhofquai#47.3515° N, 7.9080° E").commit();
        Activity a = launch();
        // a touch that starts on the clear area and is taken back keeps the via
        touch(a.findViewById(R.id.via), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL);
        a.findViewById(R.id.searchButton).performClick();
        await(a, ConnectionOverviewFragment.class);
        assertEquals("Olten", prefs().getString("lastVia", null));

        // A second launch in the same test, with the preferences written by the first search.
        a = launch();
        touch(a.findViewById(R.id.via), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        a.findViewById(R.id.searchButton).performClick();
        await(a, ConnectionOverviewFragment.class);
        // A full down and up tap on the clear area empties the via, which is then saved as an
        // empty string, not as a missing key.
        assertEquals("", prefs().getString("lastVia", null));
    }

    @Test
    public void stationListOffersAndKeepsAFavouriteStoredWithoutItsPointAndMarksIntoAnEmptyList() throws Exception {
        Activity a = launch();
        FavoritesDatabase favourites = FavoritesDatabase.getInstance(a);
        ContentValues row = new ContentValues();
        row.put(FavoritesDatabase.DISPLAY_TOWN_STATION_NAME, "Olten, Bahnhof Nord");
        row.put(FavoritesDatabase.REDUCED_TOWN_NAME, "olten");
        row.put(FavoritesDatabase.REDUCED_STATION_NAME, "bahnhof nord");
        row.put(FavoritesDatabase.LAST_USED, 0);
        // The favourite is inserted straight into the table with only its names and LAST_USED and
        // no coordinate columns; this is the case the autocomplete must still offer.
        favourites.getWriteableDatabase().insert(FavoritesDatabase.DATABASE_TABLE, null, row);
        // Typing Olten must offer that favourite row, and picking it fills the field with its
        // display name.
        enter(a, R.id.from, "Olten", "Olten, Bahnhof Nord");
        assertEquals("Olten, Bahnhof Nord", text(a, R.id.from));
        Cursor c = favourites.fetchFavorite("Olten, Bahnhof Nord");
        // Picking must not add a second row under the same name: exactly one row matches.
        assertEquals(1, c.getCount());
        c.close();

        // marking a station while the list is empty puts it first
        StationAdapter adapter = new StationAdapter(a, null, true);
        // The query is cancelled before any results arrive, so the list is still empty when the
        // station is marked.
        adapter.cancelQuery();
        adapter.markAsFavorite("Luzern");
        // Position 0 holds the marked station.
        assertEquals("Luzern", adapter.getItem(0).toString());
    }

    // ------------------------------------------------------------------ error paths

    @Test
    public void anEmptyToFieldShowsTheInputError() throws Exception {
        Activity a = launch();
        enter(a, R.id.from, "Bern", "Bern");
        a.findViewById(R.id.searchButton).performClick();
        // With from set and to left empty, the app shows the input error and asks the server
        // nothing.
        assertEquals(a.getString(R.string.user_error_to_empty), awaitMessage());
    }

    @Test
    public void aServerErrorShowsItsMessage() throws Exception {
        Activity a = launch();
        enter(a, R.id.from, "Bern", "Bern");
        enter(a, R.id.to, "Thun", "Thun"); // a station that no line of the stand-in serves
        a.findViewById(R.id.searchButton).performClick();
        // The server's error code, K890, is appended in brackets after the localized message.
        assertEquals(a.getString(R.string.error_k890) + " (K890)", awaitMessage());
    }

    @Test
    public void aConnectionErrorOffersTryAgain() throws Exception {
        Activity a = launch();
        enter(a, R.id.from, "Bern", "Bern");
        enter(a, R.id.to, "Luzern", "Luzern");
        // HttpExchange::close ends each timetable request with no response, which the app reports
        // as a connection error without a code; the usual handler is registered again when the
        // lambda returns.
        AppRunner.whileTimetableAnswers(HttpExchange::close, () -> {
            a.findViewById(R.id.searchButton).performClick();
            assertEquals(a.getString(R.string.errorServerConnectionGeneralNoCode), awaitMessage());
        });
        // Try again is the positive button; the usual handler answers this time, so the overview
        // appears.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Luzern", text(await(a, ConnectionOverviewFragment.class), R.id.connectionOverviewTo));
    }

    // ------------------------------------------------------------------ helpers

    static Activity launch() throws Exception {
        // Clears the request log so that requests from an earlier test or launch cannot satisfy
        // awaitAnswer.
        TimetableServer.clearReceived();
        return AppRunner.start();
    }

    static ConnectionOverviewFragment search(Activity a, String from, String to, int hour, int minute) throws Exception {
        enter(a, R.id.from, from, from);
        enter(a, R.id.to, to, to);
        AppRunner.pickTime(a.findViewById(R.id.timeButton), hour, minute);
        a.findViewById(R.id.searchButton).performClick();
        ConnectionOverviewFragment overview = await(a, ConnectionOverviewFragment.class);
        // Cleared again so that this search's ConReq does not count as the answer in a later
        // awaitAnswer.
        TimetableServer.clearReceived();
        return overview;
    }

    /** Touches the right end of a station field, where its clear area is, with the given events. */
    static void touch(View field, int... actions) throws Exception {
        // One timestamp serves as both the down time and the event time of every event, so the
        // events form a single gesture.
        long t = SystemClock.uptimeMillis();
        for (int action : actions) {
            // x lies 10 pixels inside the right edge and y is the vertical middle of the field;
            // the meta state is 0.
            field.dispatchTouchEvent(MotionEvent.obtain(t, t, action, field.getWidth() - 10, field.getHeight() / 2f, 0));
        }
        AppRunner.idle();
    }

    static void setDate(Activity a, int year, int month, int day) throws Exception {
        a.findViewById(R.id.dateButton).performClick();
        AppRunner.idle();
        // The date button opens a DatePickerDialog, which is then the newest dialog.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
    }

    /** Waits for the shown dialog's message, with a bound on the time. */
    static String awaitMessage() throws Exception {
        for (int round = 0; round < 200; round++) {
            AppRunner.idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // An alert that is dismissed, or that has no message, is passed over and the wait goes
            // on.
            if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null) {
                return shadowOf((AlertDialog) d).getMessage().toString();
            }
        }
        throw new AssertionError("no message dialog");
    }

    /** Waits until the stand-in answered the request and the app took the answer (its progress dialog is gone). */
    static void awaitAnswer(String request) throws Exception {
        for (int round = 0; round < 200; round++) {
            AppRunner.idle();
            // The answer counts as taken only once the request has reached the server and the
            // latest dialog is no longer showing; the log is then cleared for the next wait.
            if (TimetableServer.received(request) && !ShadowDialog.getLatestDialog().isShowing()) {
                TimetableServer.clearReceived();
                return;
            }
        }
        throw new AssertionError("no answer to " + request);
    }

    static List<View> rows(ConnectionOverviewFragment f) {
        ViewGroup table = (ViewGroup) f.getView().findViewById(R.id.connectionTable);
        List<View> rows = new ArrayList<View>();
        // Index 0 is skipped, and only children that hold a departure time view count as
        // connection rows.
        for (int i = 1; i < table.getChildCount(); i++) {
            if (table.getChildAt(i).findViewById(R.id.depText) != null) {
                rows.add(table.getChildAt(i));
            }
        }
        return rows;
    }

    static List<String> departures(ConnectionOverviewFragment f) {
        List<String> times = new ArrayList<String>();
        for (View row : rows(f)) {
            // Departure times in table order, for example 08:02, 08:30, 09:02 and 09:30 for the
            // 08:00 search.
            times.add(text(row, R.id.depText));
        }
        return times;
    }
}
