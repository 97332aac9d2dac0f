package ch.sbb.mobile.android.lib.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.favorites.FavoritesJourneyDatabase;
import standin.StandInServer;
import standin.TimetableServer;

/** The timetable tab's jobs, driven through its screens against the stand-in timetable server. */
@RunWith(AppTestRunner.class)
public class TimetableSearchTest {

    // ------------------------------------------------------------------ jobs

    @Test
    public void searchListsTheConnectionsFromTheAskedTime() throws Exception {
        Activity a = launch();
        enter(a, R.id.from, "Bern", "Bern");
        enter(a, R.id.to, "Zürich", "Zürich HB");
        setTime(a, 8, 0);
        a.findViewById(R.id.searchButton).performClick();
        ConnectionOverviewFragment overview = await(a, ConnectionOverviewFragment.class);

        assertEquals("Bern", text(overview, R.id.connectionOverviewFrom));
        assertEquals("Zürich HB", text(overview, R.id.connectionOverviewTo));
        // IR 16 leaves Bern at :02 and IC 1 at :30 every hour
        assertEquals(List.of("08:02", "08:30", "09:02", "09:30"), departures(overview));
    }

    @Test
    public void anAmbiguousNameIsClarifiedAndTheSearchGoesOn() throws Exception {
        Activity a = launch();
        enter(a, R.id.from, "Bern", "Bern");
        enter(a, R.id.to, "Zür", "Zür");
        a.findViewById(R.id.searchButton).performClick();
        ClarifyStationFragment clarify = await(a, ClarifyStationFragment.class);

        ListView list = (ListView) clarify.getView().findViewById(R.id.tableList);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.stationText)).getText().toString());
        }
        assertTrue(rows.toString(), rows.contains("Zürich Oerlikon (station/stop)"));
        assertTrue(rows.toString(), rows.contains("Zürich, Kunsthaus (point of interest)"));

        list.getAdapter().getView(rows.indexOf("Zürich Oerlikon (station/stop)"), null, list).performClick();
        ConnectionOverviewFragment overview = await(a, ConnectionOverviewFragment.class);
        assertEquals("Zürich Oerlikon", text(overview, R.id.connectionOverviewTo));
        assertEquals("Zürich Oerlikon", PreferenceManager.getDefaultSharedPreferences(a).getString("lastTo", null));
    }

    @Test
    public void overviewPagesLaterAndEarlierRefreshesAndSavesTheFavourite() throws Exception {
        Activity a = launch();
        ConnectionOverviewFragment overview = search(a, "Bern", "Zürich HB", 8, 0);

        overview.getView().findViewById(R.id.laterButton).performClick();
        awaitRows(overview, "09:30", false);
        assertEquals(List.of("10:02", "10:30", "11:02", "11:30"), departures(overview));

        // back to the first set (kept), then before it (asked anew)
        overview.getView().findViewById(R.id.earlierButton).performClick();
        AppRunner.idle();
        assertEquals("08:02", departures(overview).get(0));
        overview.getView().findViewById(R.id.earlierButton).performClick();
        awaitRows(overview, "08:02", false);
        assertEquals(List.of("06:02", "06:30", "07:02", "07:30"), departures(overview));

        // refresh asks again from now
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        awaitRows(overview, "06:02", false);
        assertEquals(4, departures(overview).size());

        shadowOf(a).clickMenuItem(R.id.menu_favorite);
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
        ConnectionOverviewFragment overview = search(a, "Basel SBB", "Bern", 8, 0);
        rows(overview).get(0).performClick();
        ConnectionDetailFragment detail = await(a, ConnectionDetailFragment.class);

        // IC 6 Basel SBB 08:28 -> Olten -> Bern 09:23
        List<String> texts = texts(detail.getView());
        System.out.println("EXPLORE " + texts);
        assertTrue(texts.toString(), texts.contains("Basel SBB"));
        assertTrue(texts.toString(), texts.contains("08:28"));
        assertTrue(texts.toString(), texts.contains("09:23"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Platform ")));

        ((ViewGroup) detail.getView().findViewById(R.id.connectionTable)).removeAllViews();
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        for (int i = 0; i < 100 && ((ViewGroup) detail.getView().findViewById(R.id.connectionTable)).getChildCount() == 0; i++) {
            AppRunner.idle();
        }
        assertTrue(texts(detail.getView()).contains("08:28"));
        assertTrue(TimetableServer.received("ConReconstructionReq"));
    }

    @Test
    public void takeMeHomeAsksForTheHomeStationThenSearchesFromHere() throws Exception {
        Activity a = launch();
        shadowOf(a).clickMenuItem(R.id.menu_tmh);
        AppRunner.idle();
        clickButton(DialogInterface.BUTTON_POSITIVE); // "set a home station?" yes
        SetHomeStationFragment home = await(a, SetHomeStationFragment.class);

        ((EditText) home.getView().findViewById(R.id.stationInput)).setText("Luz");
        pick((ListView) home.getView().findViewById(R.id.autoCompleteStationList), "Luzern");
        assertEquals("Luzern", PreferenceManager.getDefaultSharedPreferences(a).getString("homePref", null));

        // back on the search screen, waiting for a fix: we are at Zug station
        await(a, TimetableFragment.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.173637);
        here.setLongitude(8.515087);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ConnectionOverviewFragment overview = await(a, ConnectionOverviewFragment.class);
        System.out.println("EXPLORE " + texts(overview.getView()));
        assertEquals("Luzern", text(overview, R.id.connectionOverviewTo));
        assertEquals("Zug", text(overview, R.id.connectionOverviewFrom));
    }

    // ------------------------------------------------------------------ error paths

    @Test
    public void anEmptyToFieldShowsTheInputError() throws Exception {
        Activity a = launch();
        enter(a, R.id.from, "Bern", "Bern");
        a.findViewById(R.id.searchButton).performClick();
        assertEquals(a.getString(R.string.user_error_to_empty), awaitMessage());
    }

    @Test
    public void aConnectionErrorOffersTryAgain() throws Exception {
        Activity a = launch();
        enter(a, R.id.from, "Bern", "Bern");
        enter(a, R.id.to, "Luzern", "Luzern");
        HttpServer server = StandInServer.start();
        server.removeContext("/extxml.exe/");
        server.createContext("/extxml.exe/", HttpExchange::close);
        try {
            a.findViewById(R.id.searchButton).performClick();
            assertEquals(a.getString(R.string.errorServerConnectionGeneralNoCode), awaitMessage());
        } finally {
            server.removeContext("/extxml.exe/");
            TimetableServer.register(server);
        }
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Luzern", text(await(a, ConnectionOverviewFragment.class), R.id.connectionOverviewTo));
    }

    // ------------------------------------------------------------------ helpers

    static Activity launch() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        TimetableServer.clearReceived();
        return AppRunner.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static ConnectionOverviewFragment search(Activity a, String from, String to, int hour, int minute) throws Exception {
        enter(a, R.id.from, from, from);
        enter(a, R.id.to, to, to);
        setTime(a, hour, minute);
        a.findViewById(R.id.searchButton).performClick();
        return await(a, ConnectionOverviewFragment.class);
    }

    /** Types into a field of the search mask and picks the autocomplete row with the given text. */
    static void enter(Activity a, int field, String typed, String row) throws Exception {
        EditText edit = (EditText) a.findViewById(field);
        edit.setText(typed);
        pick((ListView) a.findViewById(R.id.autoCompleteStationList), row);
    }

    static void pick(ListView list, String row) throws Exception {
        for (int round = 0; round < 100; round++) {
            AppRunner.idle();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (row.equals(list.getAdapter().getItem(i).toString())) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    AppRunner.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + row);
    }

    static void setTime(Activity a, int hour, int minute) throws Exception {
        a.findViewById(R.id.timeButton).performClick();
        AppRunner.idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T await(Activity a, Class<T> type) throws Exception {
        for (int round = 0; round < 200; round++) {
            AppRunner.idle();
            List<Fragment> list = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
            for (int i = list.size() - 1; i >= 0; i--) {
                Fragment f = list.get(i);
                if (f != null && f.isResumed() && f.getView() != null && f.getView().getParent() != null) {
                    if (type.isInstance(f)) {
                        return (T) f;
                    }
                    break;
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + ((FragmentActivity) a).getSupportFragmentManager().getFragments());
    }

    /** Waits for the shown dialog's message, with a bound on the time. */
    static String awaitMessage() throws Exception {
        for (int round = 0; round < 200; round++) {
            AppRunner.idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null) {
                return shadowOf((AlertDialog) d).getMessage().toString();
            }
        }
        throw new AssertionError("no message dialog");
    }

    static void clickButton(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppRunner.idle();
    }

    /** Waits until the first row no longer departs at {@code before} (or, with gone, until it does). */
    static void awaitRows(ConnectionOverviewFragment f, String before, boolean gone) throws Exception {
        for (int round = 0; round < 200; round++) {
            AppRunner.idle();
            List<String> now = departures(f);
            if (!now.isEmpty() && !now.get(0).equals(before)) {
                return;
            }
        }
        throw new AssertionError("rows unchanged: " + departures(f));
    }

    static List<View> rows(ConnectionOverviewFragment f) {
        ViewGroup table = (ViewGroup) f.getView().findViewById(R.id.connectionTable);
        List<View> rows = new ArrayList<View>();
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
            times.add(((TextView) row.findViewById(R.id.depText)).getText().toString());
        }
        return times;
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out;
    }
}
