/*
 * Tests the home-screen widget through Robolectric's app widget shadow: a widget is created for
 * WidgetProvider, started services are run, a location fix is fed in, and the widget's rendered
 * views are polled until the expected text appears. Settings go through
 * WidgetSettingsDialogActivity's dialog, and results are checked in the per-widget shared
 * preferences, the scheduled alarms and the board WidgetService draws after a forced refresh. Each
 * test runs with the default zone set to Europe/Zurich and the GPS provider enabled, and the host
 * zone is restored afterwards.
 */
package ch.sbb.mobile.android.lib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.abfahrt.AbfahrtFragmentActivity;
import standin.StandInServer;

/** The home-screen widget: provider, update service, settings dialog, refresh button and row links. */
@RunWith(AppTestRunner.class)
public class WidgetTest {

    /**
     * Captured before setUp changes the default zone, so hostClock can put it back.
     */
    private final TimeZone hostZone = TimeZone.getDefault();
    private Context ctx;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        // Every test runs under the Zurich default zone; hostClock restores the host's afterwards.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        StandInServer.start();
        ctx = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // Enables the GPS provider so the widget's location lookup finds a provider that is on.
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void hostClock() {
        TimeZone.setDefault(hostZone);
    }

    /** Places a widget on the home screen and lets its service find the phone at the given place. */
    private int placeWidget(double lat, double lon, String shows) throws Exception {
        // Services are run before the fix is fed in, so the fix arrives once the update service is
        // up.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        AppRunner.runServices();
        AppRunner.fix(ctx, lat, lon, 20);
        // waitFor does not assert; the caller's own checks show a wrong text.
        waitFor(id, shows);
        return id;
    }

    private View view(int id) {
        return widgets.getViewFor(id);
    }

    private List<String> texts(int id) {
        return AppRunner.texts(view(id));
    }

    /**
     * Up to 300 idle rounds, stopping as soon as the text is among the widget's texts; returns the
     * texts either way.
     */
    private List<String> waitFor(int id, String text) throws Exception {
        for (int i = 0; i < 300 && !texts(id).contains(text); i++) {
            AppRunner.idle();
        }
        return texts(id);
    }

    /** Waits (bounded) until the widget's header names the station. */
    private void waitForHeader(int id, String station) throws Exception {
        // The same bounded wait on the header field, but it asserts at the end.
        for (int i = 0; i < 300 && !station.equals(text(id, "widgetTextHaltestelle")); i++) {
            AppRunner.idle();
        }
        assertEquals(station, text(id, "widgetTextHaltestelle"));
    }

    /**
     * Resolves the view id from its resource name at runtime, which lets callers build row ids
     * such as widgetRow0TextAb from the row number.
     */
    private String text(int id, String name) {
        return ((TextView) view(id).findViewById(ctx.getResources().getIdentifier(name, "id", ctx.getPackageName())))
                .getText().toString();
    }

    /** Opens the widget's settings with its button; the dialog is then the latest one. */
    private Activity openSettings(int id) throws Exception {
        // The settings button starts an activity, which must be the settings dialog activity.
        view(id).findViewById(R.id.widgetButtonSettings).performClick();
        Activity settings = AppRunner.follow(null);
        assertEquals(WidgetSettingsDialogActivity.class, settings.getClass());
        return settings;
    }

    /** Taps the settings dialog's OK, which stores the settings and ends the settings screen. */
    private static void save(Activity settings) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        // isFinishing confirms that OK closed the settings screen.
        assertTrue(settings.isFinishing());
    }

    /** Opens the widget's settings with its button and fills in the dialog; null leaves a setting off. */
    private void configure(int id, String station, String direction, String interval) throws Exception {
        // Station, direction, interval are filled in that order; the direction checkbox is
        // disabled while no fixed station is ticked, so the station must come first.
        Activity settings = openSettings(id);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        set(dialog, R.id.widgetSettingsCheckBoxDeparture, R.id.widgetSettingsAutoCompleteDeparture, station);
        set(dialog, R.id.widgetSettingsCheckBoxDirection, R.id.widgetSettingsAutoCompleteDirection, direction);
        set(dialog, R.id.widgetSettingsCheckBoxInterval, R.id.widgetSettingsEditTextInterval, interval);
        save(settings);
    }

    private static void set(AlertDialog dialog, int checkBox, int field, String value) throws Exception {
        // A null value leaves the checkbox and field untouched.
        if (value != null) {
            dialog.findViewById(checkBox).performClick();
            EditText input = (EditText) dialog.findViewById(field);
            input.setText(value);
            // a station field offers its suggestions (the typed name first); OK takes the first one
            for (int i = 0; i < 100 && input instanceof AutoCompleteTextView
                    && ((AutoCompleteTextView) input).getAdapter().getCount() == 0; i++) {
                AppRunner.idle();
            }
        }
    }

    /** Taps the refresh button and runs the service it starts; returns the service. */
    private ServiceController<WidgetService> refresh(int id) throws Exception {
        // The button starts WidgetService with the force-update action; Robolectric only records
        // that start, so the service is built and started by hand from the same intent.
        view(id).findViewById(R.id.widgetButtonUpdate).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WidgetService.ACTION_WIDGET_FORCE_UPDATE, intent.getAction());
        return Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 2);
    }

    @Test
    public void widgetShowsFiveDeparturesOfTheNearestStation() throws Exception {
        // Coordinates close to Bern, so the nearest station is Bern.
        int id = placeWidget(46.9495, 7.4385, "Bern");

        assertEquals("Bern", text(id, "widgetTextHaltestelle"));
        // All five rows are visible, each with an HH:MM time, an IC or IR train with its number, a
        // non-empty destination and a numeric platform.
        for (int row = 0; row < 5; row++) {
            assertEquals(View.VISIBLE, view(id).findViewById(WidgetUtil.getRowLinearLayoutId(ctx, row)).getVisibility());
            assertTrue(text(id, "widgetRow" + row + "TextAb").matches("\\d\\d:\\d\\d"));
            assertTrue(text(id, "widgetRow" + row + "TextFahrt").matches("(IC|IR) \\d+"));
            assertFalse(text(id, "widgetRow" + row + "TextNach").isEmpty());
            assertTrue(text(id, "widgetRow" + row + "TextGleis").matches("\\d+"));
        }
        // The station shown is also stored as the global last station.
        assertEquals("Bern", AppRunner.prefs()
                .getString(WidgetUtil.PREFS_WIDGET_GLOBAL_LASTSTATION, null));
    }

    @Test
    public void rowLinkOpensTheLineInformationInTheApp() throws Exception {
        int id = placeWidget(46.9495, 7.4385, "Bern");
        String train = text(id, "widgetRow0TextFahrt");
        String to = text(id, "widgetRow0TextNach");

        // The first row's link is a line information deep link carrying the station's name and id
        // as query parameters.
        view(id).findViewById(WidgetUtil.getRowLinearLayoutId(ctx, 0)).performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri uri = link.getData();
        assertEquals("sbbmobileb2c://lineinfo", uri.getScheme() + "://" + uri.getHost());
        assertEquals("Bern", uri.getQueryParameter("lineinfoName"));
        assertEquals("8507000", uri.getQueryParameter("lineinfoExternalId"));

        // Starting the app with that Uri must land on the departure board activity listing the
        // same train and destination.
        Activity app = AppRunner.start(new Intent(Intent.ACTION_VIEW, uri));
        assertEquals(AbfahrtFragmentActivity.class, app.getClass());
        List<String> texts = AppRunner.waitFor(app, train);
        assertTrue(texts.toString(), texts.contains(train));
        assertTrue(texts.toString(), texts.contains(to));
    }

    @Test
    public void settingsFixStationDirectionAndIntervalAndRefreshShowsThem() throws Exception {
        int id = placeWidget(46.9495, 7.4385, "Bern");
        configure(id, "Zürich HB", "Olten", "15");

        // Per-widget settings live in a preferences file named by the prefix plus the widget id.
        SharedPreferences prefs = ctx.getSharedPreferences(WidgetUtil.PREFS_STORAGE_PREFIX + id, 0);
        assertTrue(prefs.getBoolean(WidgetUtil.PREFS_WIDGET_DEPARTURE_FLAG, false));
        assertEquals("Zürich HB", prefs.getString(WidgetUtil.PREFS_WIDGET_DEPARTURE, null));
        assertEquals("Olten", prefs.getString(WidgetUtil.PREFS_WIDGET_DIRECTION, null));
        assertEquals(15, prefs.getInt(WidgetUtil.PREFS_WIDGET_INTERVAL, 0));
        // Saving schedules one alarm, due one interval after the last execution: 15 × 60,000 =
        // 900,000 ms later.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(prefs.getLong(WidgetUtil.PREFS_WIDGET_LASTEXECUTION, 0) + 15 * 60000,
                alarms.getNextScheduledAlarm().triggerAtTime);

        ServiceController<WidgetService> service = refresh(id);
        // the service keeps running until the board has been loaded
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        waitForHeader(id, "Zürich HB");
        for (int row = 0; row < 5; row++) {
            // towards Olten only the IR 16 to Bern leaves Zürich HB
            assertEquals("IR 16", text(id, "widgetRow" + row + "TextFahrt"));
            assertEquals("Bern", text(id, "widgetRow" + row + "TextNach"));
        }
        // Once the board is shown the service has stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutTheFixedStationNoDirectionApplies() throws Exception {
        int id = placeWidget(46.9495, 7.4385, "Bern");
        // No interval, so only the station and direction are set.
        configure(id, "Zürich HB", "Olten", null);
        refresh(id);
        waitForHeader(id, "Zürich HB");
        // untick the fixed station again: the direction is greyed out and must no longer filter the nearby board
        Activity settings = openSettings(id);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.widgetSettingsCheckBoxDeparture).performClick();
        assertFalse(dialog.findViewById(R.id.widgetSettingsCheckBoxDirection).isEnabled());
        save(settings);
        // The default true makes the check fail unless the flag was written as false.
        assertFalse(ctx.getSharedPreferences(WidgetUtil.PREFS_STORAGE_PREFIX + id, 0)
                .getBoolean(WidgetUtil.PREFS_WIDGET_DIRECTION_FLAG, true));

        refresh(id);
        // Without a fixed station the board follows location again, so a fix near Bern is fed
        // after the refresh.
        AppRunner.fix(ctx, 46.9495, 7.4385, 20);
        waitForHeader(id, "Bern");
        List<String> trains = new ArrayList<String>();
        for (int row = 0; row < 5; row++) {
            trains.add(text(id, "widgetRow" + row + "TextFahrt"));
        }
        // the IC 1 does not stop at Olten: only the unfiltered board has it
        assertTrue(trains.toString(), trains.contains("IC 1"));
    }

    @Test
    public void noStationNearbyAndServerErrorShowTheirMessages() throws Exception {
        // far from any station
        int id = placeWidget(46.60, 8.00, "No station found nearby (312)");

        // Fixing Bern gives the refresh a station to load, so the server's answer decides the
        // message.
        configure(id, "Bern", null, null);
        // While the timetable server answers every request with HTTP 500, the refresh must show
        // the server error message.
        AppRunner.whileTimetableAnswers(exchange -> StandInServer.send(exchange, 500, "text/plain", "down"), () -> {
            refresh(id);
            String message = "The connection to the server failed (HTTP.500). Please try again later. (316)";
            assertTrue(waitFor(id, message).toString(), texts(id).contains(message));
        });
    }

    @Test
    public void removingTheLastWidgetClearsItsSettingsAndStopsTheUpdates() throws Exception {
        int id = placeWidget(46.9495, 7.4385, "Bern");
        configure(id, "Zürich HB", null, null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Deletion is sent for the widget's id first, then DISABLED, which Android sends when the
        // last widget goes; together they must clear its preferences, cancel its alarm and send
        // the service a stop request.
        WidgetProvider provider = new WidgetProvider();
        provider.onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        provider.onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        assertTrue(ctx.getSharedPreferences(WidgetUtil.PREFS_STORAGE_PREFIX + id, 0).getAll().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WidgetService.ACTION_WIDGET_STOP_SERVICE, stop.getAction());
    }
}
