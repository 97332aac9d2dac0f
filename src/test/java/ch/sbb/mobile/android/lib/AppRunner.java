package ch.sbb.mobile.android.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import ch.sbb.mobile.android.lib.favorites.FavoritesJourneyDatabase;
import ch.sbb.mobile.android.lib.history.ConnectionHistory;
import ch.sbb.mobile.android.lib.history.ConnectionHistoryDatabase;
import ch.sbb.mobile.android.lib.timetable.ConnectionDetailFragment;
import ch.sbb.mobile.android.lib.timetable.ConnectionOverviewFragment;
import ch.sbb.mobile.android.lib.timetable.station.FavoritesDatabase;
import ch.sbb.mobile.android.lib.timetable.station.TicketingStationDatabase;
import ch.sbb.mobile.android.lib.timetable.station.TimetableStationDatabase;
import standin.StandInServer;
import standin.TimetableServer;

/**
 * Does the host's part of a run, as the phone would: starts the stand-in server, launches activities, hands on the
 * activities and services that the app starts (Robolectric only records them), and reads the screen.
 */
public final class AppRunner {

    private AppRunner() {
    }

    private static Application application;

    public static Activity start(Intent intent) throws Exception {
        if (RuntimeEnvironment.getApplication() != application) {
            application = RuntimeEnvironment.getApplication();
            forgetSingletons();
        }
        StandInServer.start();
        if (intent.getComponent() == null) {
            intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        }
        return follow(launch(intent));
    }

    /** Starts the app as the phone's launcher does. */
    public static Activity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * A new test has a new application and new files, but the app's singletons (database helpers, the loaded
     * history) still hold the previous test's: drop them, as a new process would.
     */
    static void forgetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {ConnectionHistory.class, ConnectionHistoryDatabase.class,
                FavoritesJourneyDatabase.class, FavoritesDatabase.class, TimetableStationDatabase.class,
                TicketingStationDatabase.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Launches the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the services the app started and launches the activities it started; returns the newest activity. */
    public static Activity follow(Activity current) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 20; round++) {
            runServices();
            Intent next = app.getNextStartedActivity();
            if (next == null) {
                return current;
            }
            if (next.getComponent() == null) {
                // an outside app (browser, dialer, market): not ours to start
                continue;
            }
            current = launch(next);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent service;
        while ((service = app.getNextStartedService()) != null) {
            Class<?> type = Class.forName(service.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, service).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<? extends Service>) type, service).create().startCommand(0, 1);
            }
            idle();
        }
    }

    /** Lets the main looper and the app's background work settle. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Opens a drawer item (an id of the drawer menu) the way a tap on its row does. */
    public static Activity openDrawerItem(Activity activity, int itemId) throws Exception {
        ListView drawer = findDrawer(activity.getWindow().getDecorView());
        NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, drawer);
            if (row.getId() == itemId) {
                adapter.onItemClick(drawer, row, i, itemId);
                idle();
                return follow(activity);
            }
        }
        throw new IllegalArgumentException("no drawer item " + itemId);
    }

    static ListView findDrawer(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof NavigationDrawerAdapter) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findDrawer(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts that the screen shows. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts that a dialog shows. */
    public static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** The texts that a view and the views in it show. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    // ------------------------------------------------------------------ steps the tests share

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The fragment that the screen's content frame shows. */
    public static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits (bounded) until the fragment on top (the newest resumed one in the window) is of the type. */
    public static <T extends Fragment> T await(Activity activity, Class<T> type) throws Exception {
        List<Fragment> list = null;
        for (int round = 0; round < 200; round++) {
            idle();
            list = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            for (int i = list.size() - 1; i >= 0; i--) {
                Fragment f = list.get(i);
                if (f != null && f.isResumed() && f.getView() != null && f.getView().getParent() != null) {
                    if (type.isInstance(f)) {
                        return type.cast(f);
                    }
                    break;
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + list);
    }

    /** Types into a station field and picks the autocomplete row with the given text. */
    public static void enter(Activity activity, int field, String typed, String row) throws Exception {
        ((EditText) activity.findViewById(field)).setText(typed);
        pick((ListView) activity.findViewById(R.id.autoCompleteStationList), row);
    }

    public static void enter(Activity activity, int field, String name) throws Exception {
        enter(activity, field, name, name);
    }

    /** Waits (bounded) until the list offers the row, and taps it. */
    public static void pick(ListView list, String row) throws Exception {
        for (int round = 0; round < 100; round++) {
            idle();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (row.equals(list.getAdapter().getItem(i).toString())) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** Starts the search of the timetable mask and opens the first connection that it lists. */
    public static ConnectionDetailFragment openFirstConnection(Activity activity) throws Exception {
        activity.findViewById(R.id.searchButton).performClick();
        ViewGroup table = (ViewGroup) await(activity, ConnectionOverviewFragment.class).getView().findViewById(R.id.connectionTable);
        for (int round = 0; round < 200; round++) {
            for (int i = 1; i < table.getChildCount(); i++) {
                if (table.getChildAt(i).findViewById(R.id.depText) != null) {
                    table.getChildAt(i).performClick();
                    return await(activity, ConnectionDetailFragment.class);
                }
            }
            idle();
        }
        throw new AssertionError("no connection");
    }

    /** Taps the row of the list whose item id is the given one (a menu id in the app's menu lists). */
    public static void tapItem(ListView list, long itemId) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == itemId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, itemId);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + itemId);
    }

    /** Taps a button of the newest alert. */
    public static void answer(int button) throws Exception {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Taps the field that opens a time picker and sets the time. */
    public static void pickTime(View field, int hour, int minute) throws Exception {
        field.performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(Fragment fragment, int id) {
        return text(fragment.getView(), id);
    }

    /** Waits (bounded) until the screen shows the text; returns the texts it shows. */
    public static List<String> waitFor(Activity activity, String text) throws Exception {
        for (int i = 0; i < 300 && !texts(activity).contains(text); i++) {
            idle();
        }
        return texts(activity);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits (bounded) until the check holds. */
    public static void waitUntil(Check check) throws Exception {
        for (int i = 0; i < 300; i++) {
            idle();
            if (check.ok()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    public interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps while the stand-in timetable server answers with the handler instead. */
    public static void whileTimetableAnswers(HttpHandler answer, Steps steps) throws Exception {
        HttpServer server = StandInServer.start();
        server.removeContext("/extxml.exe/");
        server.createContext("/extxml.exe/", answer);
        try {
            steps.run();
        } finally {
            server.removeContext("/extxml.exe/");
            TimetableServer.register(server);
        }
    }

    /** The phone's GPS reports a fix at the place. */
    public static void fix(Context context, double lat, double lon, float accuracy) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(accuracy);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
    }

    public static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
