package ch.sbb.mobile.android.lib.abfahrt;

import static ch.sbb.mobile.android.lib.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.TimeZone;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import standin.StandInServer;

/** The departures tab: the board of a station, the line information of one of its rows, and its error messages. */
@RunWith(AppTestRunner.class)
public class AbfahrtBoardTest {

    /**
     * Read when the test instance is built, before swissClock changes it, so hostClock can restore
     * the host's zone.
     */
    private final TimeZone hostZone = TimeZone.getDefault();

    @Before
    public void swissClock() {
        // The expected times such as 08:02 are Swiss local times. Setting the default zone makes
        // the app format them the same on any host.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
    }

    @After
    public void hostClock() {
        TimeZone.setDefault(hostZone);
    }

    static Activity board() throws Exception {
        return AppRunner.openDrawerItem(AppRunner.start(), R.id.nav_abfahrt);
    }

    /** Types into a station field of the form (the typed text opens the station input) and commits it with enter. */
    static void enter(Activity a, int field, String text) throws Exception {
        EditText input = type(a, field, text);
        // Only the key-down event is sent, and that is enough to commit the field.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppRunner.idle();
    }

    static EditText type(Activity a, int field, String text) throws Exception {
        EditText input = (EditText) a.findViewById(field);
        input.setText(text);
        AppRunner.idle();
        return input;
    }

    /** Waits (bounded) until the search has answered with an alert and returns its message. */
    static String alertMessage() throws Exception {
        AlertDialog alert = null;
        // A ProgressDialog is also an AlertDialog, so it is skipped until the search's own alert
        // replaces it. The method gives null if none comes within 300 rounds.
        for (int i = 0; i < 300 && (alert == null || alert instanceof ProgressDialog); i++) {
            AppRunner.idle();
            alert = ShadowAlertDialog.getLatestAlertDialog();
        }
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    /** The texts of one row of the board. */
    static List<String> row(Activity a, int index) {
        // The index counts children of the board table, and each child is one row.
        return AppRunner.texts(((ViewGroup) a.findViewById(R.id.abfahrtOverviewTable)).getChildAt(index));
    }

    /** Searches the departures from Bern at 08:00 on the board form and waits for the board. */
    static Activity departuresFromBernAt8() throws Exception {
        Activity a = board();
        enter(a, R.id.abAn, "Bern");
        // A fixed time makes the board the same on every run.
        AppRunner.pickTime(a.findViewById(R.id.timeButton), 8, 0);
        a.findViewById(R.id.searchButton).performClick();
        waitFor(a, "Departures from Bern");
        return a;
    }

    @Test
    public void departureBoardListsTheNextJourneysOfTheStation() throws Exception {
        Activity a = departuresFromBernAt8();
        List<String> first = row(a, 0);
        assertEquals("08:02", first.get(0));
        assertEquals("IR 16", first.get(1));
        assertEquals("Zürich HB", first.get(2));
        assertTrue(first.get(3), first.get(3).startsWith("Pl. "));
        // The board shows 40 rows.
        assertEquals(40, ((ViewGroup) a.findViewById(R.id.abfahrtOverviewTable)).getChildCount());
    }

    @Test
    public void arrivalsFromADirectionWithOnlyTheChosenTransportMeans() throws Exception {
        Activity a = board();
        // transport means: InterCity off
        a.findViewById(R.id.transportMeansLayout).performClick();
        AppRunner.idle();
        ListView means = (ListView) a.findViewById(R.id.tableList);
        // Row 1 of the transport means list is the InterCity row. Its check view is toggled
        // directly.
        means.getAdapter().getView(1, null, means).findViewById(R.id.transportMeansCheck).performClick();
        // Back closes the means list and returns to the form.
        a.onBackPressed();
        AppRunner.idle();

        enter(a, R.id.abAn, "Bern");
        enter(a, R.id.richtung, "Zürich HB");
        a.findViewById(R.id.arrButton).performClick();
        AppRunner.pickTime(a.findViewById(R.id.timeButton), 8, 0);
        a.findViewById(R.id.searchButton).performClick();

        List<String> texts = waitFor(a, "Arrivals at Bern");
        assertTrue(texts.toString(), texts.contains("Direction Zürich HB"));
        // the IR 16 from Zürich HB arrives at 08:12; the IC 1 from Zürich is filtered out
        assertEquals("08:12", row(a, 0).get(0));
        assertEquals("IR 16", row(a, 0).get(1));
        assertFalse(texts.contains("IC 1"));
    }

    @Test
    public void rowOpensTheLineInformationOfItsJourney() throws Exception {
        Activity a = departuresFromBernAt8();

        ((ViewGroup) a.findViewById(R.id.abfahrtOverviewTable)).getChildAt(0).performClick();

        // Waits for a stop of the line, since the line information loads after the tap.
        List<String> texts = waitFor(a, "Olten");
        assertTrue(texts.toString(), texts.contains("IR 16"));
        int olten = texts.indexOf("Olten");
        // In depth-first text order, a stop's time follows its name.
        assertEquals("08:30", texts.get(olten + 1));
        // lastIndexOf is used so that an earlier mention of Zürich HB does not satisfy the order
        // check.
        assertTrue(texts.indexOf("Bern") < olten && olten < texts.lastIndexOf("Zürich HB"));
    }

    @Test
    public void unknownStationAsksToSpecifyAndServerErrorShowsItsMessage() throws Exception {
        Activity a = board();
        // a name the timetable server does not know: the station has to be specified, and there is nothing to pick
        enter(a, R.id.abAn, "Xyzzy");
        a.findViewById(R.id.searchButton).performClick();
        waitFor(a, "Please specify");
        // An unknown name offers no station to pick.
        assertEquals(0, ((ListView) a.findViewById(R.id.tableList)).getAdapter().getCount());
        a.onBackPressed();
        AppRunner.idle();

        // Every timetable request made inside the steps gets status 500 with the body "down".
        AppRunner.whileTimetableAnswers(exchange -> StandInServer.send(exchange, 500, "text/plain", "down"), () -> {
            a.findViewById(R.id.searchButton).performClick();
            // The alert's message carries the HTTP status.
            assertEquals("The connection to the server failed (HTTP.500). Please try again later.", alertMessage());
        });
    }
}
