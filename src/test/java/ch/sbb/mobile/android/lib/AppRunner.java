package ch.sbb.mobile.android.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import ch.sbb.mobile.android.lib.favorites.FavoritesJourneyDatabase;
import ch.sbb.mobile.android.lib.history.ConnectionHistory;
import ch.sbb.mobile.android.lib.history.ConnectionHistoryDatabase;
import ch.sbb.mobile.android.lib.timetable.station.TicketingStationDatabase;
import ch.sbb.mobile.android.lib.timetable.station.TimetableStationDatabase;
import standin.StandInServer;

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

    /**
     * A new test has a new application and new files, but the app's singletons (database helpers, the loaded
     * history) still hold the previous test's: drop them, as a new process would.
     */
    static void forgetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {ConnectionHistory.class, ConnectionHistoryDatabase.class,
                FavoritesJourneyDatabase.class, TimetableStationDatabase.class, TicketingStationDatabase.class}) {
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
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts that a dialog shows. */
    public static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<String>();
        collect(dialog.getWindow().getDecorView(), texts);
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
