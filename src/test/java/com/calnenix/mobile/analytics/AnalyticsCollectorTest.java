/*
 * Robolectric tests of the app's analytics collector (WTDataCollector) against a local
 * AnalyticsServer that records posted events and remote-configuration polls. The app itself runs
 * as the b2b build and must record and send nothing. B2cMainActivity and B2cNotrufActivity run the
 * same screens with resources whose is_b2b flag reads false, which switches the collector on.
 * Every test starts with stopCollector and AnalyticsServer.reset, because the collector singleton
 * and its threads otherwise outlive a test. The remaining tests cover event content, remote
 * configuration stored across starts, and retry or drop depending on the server's answer.
 */
package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.MainActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.notruf.NotrufFragmentActivity;
import standin.AnalyticsServer;
import standin.StandInServer;

/**
 * The app's analytics: the b2b build (this app) keeps it off by its own switch (R.bool.is_b2b); the b2c variant of
 * the same screens (the switch answered false) records start, screen views and stop and sends them to the collector.
 */
@RunWith(AppTestRunner.class)
public class AnalyticsCollectorTest {

    /**
     * The collector account id: it is checked on every event, and it is the first segment of every
     * configuration poll path.
     */
    private static final String DCSID = "dcs_sbbmobile_android";

    /** The same screens as the b2c build runs them: only R.bool.is_b2b answers false. */
    public static Resources b2c(Resources base) {
        // Builds a Resources on the base's assets, metrics and configuration and overrides only
        // getBoolean. getBoolean(R.bool.is_b2b) gives false whatever the resource says, and every
        // other id gives the base value. Only code that reads resources through these activities
        // sees the change.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id != R.bool.is_b2b && super.getBoolean(id);
            }
        };
    }

    public static class B2cMainActivity extends MainActivity {
        private Resources mResources;

        @Override
        public Resources getResources() {
            // Built on the first call and cached, so every later call returns the same object. It
            // cannot be built in a field initializer, because super.getResources() needs the base
            // context, which is attached after construction.
            return mResources != null ? mResources : (mResources = b2c(super.getResources()));
        }
    }

    public static class B2cNotrufActivity extends NotrufFragmentActivity {
        private Resources mResources;

        @Override
        public Resources getResources() {
            return mResources != null ? mResources : (mResources = b2c(super.getResources()));
        }
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Clears any collector left by a test that failed before its tearDown, so this test starts
        // its own.
        stopCollector();
        AnalyticsServer.reset();
    }

    @After
    public void tearDown() throws Exception {
        stopCollector();
        AnalyticsServer.reset();
    }

    @Test
    public void b2bAppRecordsAndSendsNothing() throws Exception {
        Activity screen = AppRunner.start();
        // Backing out of the only screen finishes the app, which in the b2c variant would record
        // the terminate event.
        screen.onBackPressed();
        AppRunner.idle();
        assertTrue(screen.isFinishing());
        // The collector singleton was never created and its database file never written.
        assertNull(field(WTDataCollector.class, null, "_instance"));
        assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("Calnenix.db").exists());
        // Gives any background send or poll time to arrive before the server's records are checked
        // as empty.
        Thread.sleep(200);
        assertTrue(AnalyticsServer.EVENTS.isEmpty());
        assertTrue(AnalyticsServer.RCS_REQUESTS.isEmpty());
    }

    @Test
    public void b2cRunSendsStartScreenViewAndStopWithTheAppsValues() throws Exception {
        // the remote configuration shortens the send interval, so the batch goes out at once
        AnalyticsServer.putConfig(DCSID, "3", Map.of("wt_dc_send_interval_millis", "200"));
        // Setting up the main screen records the start event, the Notruf screen records its screen
        // view, and backing out of it records the terminate event.
        Robolectric.buildActivity(B2cMainActivity.class).setup();
        Activity notruf = Robolectric.buildActivity(B2cNotrufActivity.class).setup().get();
        notruf.onBackPressed();

        // the poll stores the version after it applied the configuration; the sender empties the store after the answer
        waitFor(() -> AnalyticsServer.EVENTS.size() >= 3 && WTDataCollector.getInstance().getEventStore().getEventCount() == 0
                && RuntimeEnvironment.getApplication().getSharedPreferences("WTRcs", 0).contains("remoteConfigVersion"));
        List<String> uris = new ArrayList<String>();
        for (AnalyticsServer.Event event : AnalyticsServer.EVENTS) {
            assertEquals(DCSID, event.dcsid());
            assertEquals(2, event.api());
            assertTrue(event.userAgent(), event.userAgent().startsWith("CalnenixClientLibrary"));
            assertEquals("192.168.0.1", event.params().get("dcscip"));
            uris.add(event.params().get("dcsuri"));
        }
        // The order of the batch must follow the app's order of events: start, screen view, stop.
        assertEquals(List.of("/application/start", "/screens/notruf", "/application/terminate"), uris);
        Map<String, String> start = AnalyticsServer.EVENTS.get(0).params();
        assertEquals("Timetable Business", start.get("wt.ti"));
        assertEquals("startup", start.get("wt.sys"));
        assertEquals("Notruf", AnalyticsServer.EVENTS.get(1).params().get("wt.ti"));
        assertEquals("exit", AnalyticsServer.EVENTS.get(2).params().get("wt.sys"));

        // the first poll asked for version 0; the applied configuration and its version are kept
        assertTrue(AnalyticsServer.RCS_REQUESTS.get(0), AnalyticsServer.RCS_REQUESTS.get(0).startsWith(DCSID + "/0?"));
        // The configuration version is kept in the WTRcs preferences and the applied values in
        // WTConfig, which is what the next start loads.
        assertEquals("3", RuntimeEnvironment.getApplication().getSharedPreferences("WTRcs", 0).getString("remoteConfigVersion", null));
        assertEquals("200", RuntimeEnvironment.getApplication().getSharedPreferences("WTConfig", 0).getString("wt_dc_send_interval_millis", null));
        assertEquals(0, WTDataCollector.getInstance().getEventStore().getEventCount());
    }

    @Test
    public void remoteConfigurationSwitchesToV1AndIsKeptForTheNextStart() throws Exception {
        // The new collection URL base ends in /v1/, which the collector must take as API version 1
        // for the events it sends afterwards.
        AnalyticsServer.putConfig(DCSID, "9", Map.of("wt_dc_collection_url_base", "http://127.0.0.1:18080/v1/",
                "wt_dc_send_interval_millis", "200"));
        Robolectric.buildActivity(B2cMainActivity.class).setup();
        // The version is stored only after the configuration was applied, so the screen view below
        // is sent under it.
        waitFor(() -> "9".equals(RuntimeEnvironment.getApplication().getSharedPreferences("WTRcs", 0).getString("remoteConfigVersion", null)));
        Robolectric.buildActivity(B2cNotrufActivity.class).setup();
        waitFor(() -> AnalyticsServer.EVENTS.size() >= 2);
        // Event 0 is the start event; event 1 is the Notruf screen view.
        AnalyticsServer.Event event = AnalyticsServer.EVENTS.get(1);
        assertEquals(1, event.api());
        assertEquals("/screens/notruf", event.params().get("dcsuri"));
        assertEquals("192.168.0.1", event.params().get("dcscip"));

        // the next start loads the stored settings and asks for changes after version 9 (none: 304)
        stopCollector();
        // Clearing the server's records means the first poll seen next must come from the
        // restarted collector.
        AnalyticsServer.EVENTS.clear();
        AnalyticsServer.RCS_REQUESTS.clear();
        Robolectric.buildActivity(B2cMainActivity.class).setup();
        waitFor(() -> !AnalyticsServer.RCS_REQUESTS.isEmpty());
        // The restarted collector asks for changes after the stored version 9.
        assertTrue(AnalyticsServer.RCS_REQUESTS.get(0).startsWith(DCSID + "/9?"));
        // API version 1 comes back from the stored settings alone, since the poll brings no new
        // configuration.
        assertEquals(1, WTDataCollector.getInstance().getConfig().getDcApiVersion());
    }

    @Test
    public void outageKeepsEventsForLaterAndRefusalDropsThem() throws Exception {
        AnalyticsServer.putConfig(DCSID, "1", Map.of("wt_dc_send_interval_millis", "100"));
        // With every post answered 503 and a 100 ms send interval, the start event is kept and
        // sent again.
        AnalyticsServer.refuseWith = 503;
        Robolectric.buildActivity(B2cMainActivity.class).setup();
        WTEventStore store = WTDataCollector.getInstance().getEventStore();
        waitFor(() -> AnalyticsServer.refusedPosts() >= 2);
        // Two refused posts and a store still holding the start event show that the event was kept
        // for another try.
        assertEquals(1, store.getEventCount());
        AnalyticsServer.refuseWith = 0;
        waitFor(() -> AnalyticsServer.EVENTS.size() == 1);
        assertEquals("/application/start", AnalyticsServer.EVENTS.get(0).params().get("dcsuri"));

        // a 4xx answer rejects the data: the batch is dropped, not sent again
        AnalyticsServer.refuseWith = 400;
        // Remembers the refusals so far, so the wait below counts only the new screen view's
        // posts.
        int refused = AnalyticsServer.refusedPosts();
        Robolectric.buildActivity(B2cNotrufActivity.class).setup();
        // The 400 refusal must empty the store instead of keeping the screen view.
        waitFor(() -> AnalyticsServer.refusedPosts() > refused && store.getEventCount() == 0);
        AnalyticsServer.refuseWith = 0;
        // 300 ms is three send intervals of 100 ms; no new post may arrive in that time, so only
        // the start event is on record.
        Thread.sleep(300);
        assertEquals(1, AnalyticsServer.EVENTS.size());
    }

    /**
     * Polls every 20 ms and fails the test with "timed out" once 10 s have passed without the
     * condition holding.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Stops the collector's send and poll threads and forgets it, and the device info it cached (the app keeps both for
     * the process's life, so the next test would get the screen of whichever test started a collector first).
     */
    public static void stopCollector() throws Exception {
        Object collector = field(WTDataCollector.class, null, "_instance");
        if (collector != null) {
            // Each pair names a field of the collector and the ExecutorService field of the object
            // it holds. shutdownNow interrupts the running task, and awaitTermination waits up to
            // 5 s for it to end.
            for (String[] queue : new String[][] {{"_eventSender", "_sendQueue"}, {"_rcsMonitor", "_rcsPollQueue"}}) {
                Object owner = field(WTDataCollector.class, collector, queue[0]);
                ExecutorService executor = (ExecutorService) field(owner.getClass(), owner, queue[1]);
                executor.shutdownNow();
                executor.awaitTermination(5, TimeUnit.SECONDS);
            }
        }
        // The static fields are cleared even when no collector exists, so nothing cached by an
        // earlier test remains.
        setField(WTDataCollector.class, "_instance");
        setField(WTDataCollector.class, "_application");
        setField(WTClientInfo.class, "_deviceInfo");
    }

    /**
     * With a null owner this reads a static field.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Sets a static field to null; it is used only on static fields, since no owner is passed.
     */
    private static void setField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
