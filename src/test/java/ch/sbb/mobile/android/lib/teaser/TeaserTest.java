/*
 * Publishes teasers on NewsServer, starts the app and checks how the timetable screen deals with
 * them. A teaser that applies to this app and is valid now opens full screen first; after its read
 * button the timetable shows the valid teasers as rows, while TeaserService keeps every teaser it
 * fetched with a read flag each. The second test starts the app again to check that the read flag
 * lasts through the next sync and is lost once the teaser's text changes. NewsServer is cleared
 * around every test so published teasers never reach the next one.
 */
package ch.sbb.mobile.android.lib.teaser;

import static ch.sbb.mobile.android.lib.AppRunner.shown;
import static ch.sbb.mobile.android.lib.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.TimetableFragment;
import standin.NewsServer;

/** Teasers on the timetable screen: fetched by TeaserService, shown full screen once, then as rows. */
@RunWith(AppTestRunner.class)
public class TeaserTest {

    /** The app reads teaser times as Swiss wall-clock times, so windows here are wide. */
    private static final long DAY = 24 * 3600000L;

    /**
     * Running before and after each test means even a failed test leaves no teasers behind.
     */
    @Before
    @After
    public void resetStandIn() {
        NewsServer.reset();
    }

    @Test
    public void newTeaserOpensFullScreenIsMarkedReadAndStaysAsARow() throws Exception {
        // With DAY as 86,400,000 ms, the first two windows run from a day ago to a day ahead and
        // hold now, while the third ended a day ago.
        long now = System.currentTimeMillis();
        NewsServer.publishTeaser("en", "Bahnverkehrsinfo", "Works at Zürich HB", "Trains to Bern run 5 minutes late.",
                "http://127.0.0.1:18080/de/mobileworld.html", now - DAY, now + DAY);
        NewsServer.publishTeaser("en", "Systeminformation B2C", "Shop closed", "The B2C shop is closed.", null, now - DAY, now + DAY);
        NewsServer.publishTeaser("en", "Systeminformation B2B", "Maintenance", "Over already.", null, now - 3 * DAY, now - DAY);
        // The app fetches the teasers while starting, so everything must be published before
        // launch.
        FragmentActivity screen = launch();

        // Of the three teasers only the traffic one is shown full screen, because the other two
        // are not valid for this app now.
        Fragment teaser = shown(screen);
        assertTrue(teaser instanceof TeaserFragment);
        assertEquals("Works at Zürich HB", text(teaser, R.id.teaserTitle));
        assertEquals("Trains to Bern run 5 minutes late.", text(teaser, R.id.teaserText));
        // The read button closes the full-screen teaser and marks it read; the timetable is
        // checked after idle.
        teaser.getView().findViewById(R.id.teaserReadButton).performClick();
        AppRunner.idle();

        // only the valid traffic teaser is a row: B2C is for the other app, the B2B one has ended
        assertTrue(shown(screen) instanceof TimetableFragment);
        ViewGroup rows = (ViewGroup) shown(screen).getView().findViewById(R.id.teaserLayout);
        assertEquals(1, rows.getChildCount());
        assertEquals("Works at Zürich HB", text(rows.getChildAt(0), R.id.teaserText));
        // All three teasers are stored, even the ended one and the one for the other app, and only
        // the one just read carries the read flag.
        Map<String, TeaserModel> stored = TeaserService.getStoredTeasers(RuntimeEnvironment.getApplication());
        assertEquals(3, stored.size());
        int read = 0;
        for (TeaserModel each : stored.values()) {
            read += each.isRead() ? 1 : 0;
        }
        assertEquals(1, read);
    }

    @Test
    public void readFlagSurvivesTheNextSyncButAChangedTextIsNewAgain() throws Exception {
        long now = System.currentTimeMillis();
        NewsServer.publishTeaser("en", "Bahnverkehrsinfo", "Strike", "No trains in Ticino.", null, now - DAY, now + DAY);
        FragmentActivity screen = launch();
        shown(screen).getView().findViewById(R.id.teaserReadButton).performClick();
        AppRunner.idle();

        // The unchanged teaser comes back in the next sync, and the timetable opens directly
        // because its read flag was kept.
        assertTrue(shown(launch()) instanceof TimetableFragment);

        // Republished under the same title with a longer text; the changed text makes the app
        // treat it as unread and open it full screen again.
        NewsServer.reset();
        NewsServer.publishTeaser("en", "Bahnverkehrsinfo", "Strike", "No trains in Ticino until 18:00.", null, now - DAY, now + DAY);
        Fragment again = shown(launch());
        assertTrue(again instanceof TeaserFragment);
        assertEquals("No trains in Ticino until 18:00.", text(again, R.id.teaserText));
    }

    /**
     * Each call starts the app anew and returns its activity, so a later launch replaces the
     * screen a test held before.
     */
    private static FragmentActivity launch() throws Exception {
        return (FragmentActivity) AppRunner.start();
    }
}
