package ch.sbb.mobile.android.lib.abfahrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import standin.StandInServer;
import standin.TimetableServer;

/** The departures tab: the board of a station, the line information of one of its rows, and its error messages. */
@RunWith(AppTestRunner.class)
public class AbfahrtBoardTest {

    private final TimeZone hostZone = TimeZone.getDefault();

    @Before
    public void swissClock() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
    }

    @After
    public void hostClock() {
        TimeZone.setDefault(hostZone);
    }

    static Activity board() throws Exception {
        Activity a = AppRunner.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return AppRunner.openDrawerItem(a, R.id.nav_abfahrt);
    }

    /** Types into a station field of the form (the typed text opens the station input) and commits it with enter. */
    static void enter(Activity a, int field, String text) throws Exception {
        EditText input = type(a, field, text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppRunner.idle();
    }

    static EditText type(Activity a, int field, String text) throws Exception {
        EditText input = (EditText) a.findViewById(field);
        input.setText(text);
        AppRunner.idle();
        return input;
    }

    static void pickTime(Activity a, int hour, int minute) throws Exception {
        a.findViewById(R.id.timeButton).performClick();
        AppRunner.idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
    }

    /** Waits (bounded) until the screen shows the text. */
    static List<String> waitFor(Activity a, String text) throws Exception {
        for (int i = 0; i < 300 && !AppRunner.texts(a).contains(text); i++) {
            AppRunner.idle();
        }
        return AppRunner.texts(a);
    }

    /** Waits (bounded) until the search has answered with an alert and returns its message. */
    static String alertMessage() throws Exception {
        AlertDialog alert = null;
        for (int i = 0; i < 300 && (alert == null || alert instanceof ProgressDialog); i++) {
            AppRunner.idle();
            alert = ShadowAlertDialog.getLatestAlertDialog();
        }
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    /** The texts of one row of the board. */
    static List<String> row(Activity a, int index) {
        List<String> row = new ArrayList<String>();
        collect(((ViewGroup) a.findViewById(R.id.abfahrtOverviewTable)).getChildAt(index), row);
        return row;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void departureBoardListsTheNextJourneysOfTheStation() throws Exception {
        Activity a = board();
        enter(a, R.id.abAn, "Bern");
        pickTime(a, 8, 0);
        a.findViewById(R.id.searchButton).performClick();

        waitFor(a, "Departures from Bern");
        List<String> first = row(a, 0);
        assertEquals("08:02", first.get(0));
        assertEquals("IR 16", first.get(1));
        assertEquals("Zürich HB", first.get(2));
        assertTrue(first.get(3), first.get(3).startsWith("Pl. "));
        assertEquals(40, ((ViewGroup) a.findViewById(R.id.abfahrtOverviewTable)).getChildCount());
    }

    @Test
    public void arrivalsFromADirectionWithOnlyTheChosenTransportMeans() throws Exception {
        Activity a = board();
        // transport means: InterCity off
        a.findViewById(R.id.transportMeansLayout).performClick();
        AppRunner.idle();
        ListView means = (ListView) a.findViewById(R.id.tableList);
        means.getAdapter().getView(1, null, means).findViewById(R.id.transportMeansCheck).performClick();
        a.onBackPressed();
        AppRunner.idle();

        enter(a, R.id.abAn, "Bern");
        enter(a, R.id.richtung, "Zürich HB");
        a.findViewById(R.id.arrButton).performClick();
        pickTime(a, 8, 0);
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
        Activity a = board();
        enter(a, R.id.abAn, "Bern");
        pickTime(a, 8, 0);
        a.findViewById(R.id.searchButton).performClick();
        waitFor(a, "Departures from Bern");

        ((ViewGroup) a.findViewById(R.id.abfahrtOverviewTable)).getChildAt(0).performClick();

        List<String> texts = waitFor(a, "Olten");
        assertTrue(texts.toString(), texts.contains("IR 16"));
        int olten = texts.indexOf("Olten");
        assertEquals("08:30", texts.get(olten + 1));
        assertTrue(texts.indexOf("Bern") < olten && olten < texts.lastIndexOf("Zürich HB"));
    }

    @Test
    public void unknownStationAsksToSpecifyAndServerErrorShowsItsMessage() throws Exception {
        Activity a = board();
        // a name the timetable server does not know: the station has to be specified, and there is nothing to pick
        enter(a, R.id.abAn, "Xyzzy");
        a.findViewById(R.id.searchButton).performClick();
        waitFor(a, "Please specify");
        assertEquals(0, ((ListView) a.findViewById(R.id.tableList)).getAdapter().getCount());
        a.onBackPressed();
        AppRunner.idle();

        HttpServer server = StandInServer.start();
        server.removeContext("/extxml.exe/");
        server.createContext("/extxml.exe/", exchange -> StandInServer.send(exchange, 500, "text/plain", "down"));
        try {
            a.findViewById(R.id.searchButton).performClick();
            assertEquals("The connection to the server failed (HTTP.500). Please try again later.", alertMessage());
        } finally {
            server.removeContext("/extxml.exe/");
            TimetableServer.register(server);
        }
    }
}
