/*
 * Tests the history tab. Searches run on the timetable and board screens are listed newest first.
 * Reopening an entry restores its results from cache files when they exist, and opens the matching
 * search mask with its values when they do not. Results are written on a background thread, so the
 * helpers poll: awaitSaved watches the keys_list column and awaitActivity watches for the next
 * started activity. TimetableServer's record of received requests shows whether reopening reached
 * the server. list, rowTexts and clickOk are reused from FavoritesTest.
 */
package ch.sbb.mobile.android.lib.history;

import static ch.sbb.mobile.android.lib.AppRunner.await;
import static ch.sbb.mobile.android.lib.AppRunner.enter;
import static ch.sbb.mobile.android.lib.AppRunner.prefs;
import static ch.sbb.mobile.android.lib.AppRunner.text;
import static ch.sbb.mobile.android.lib.AppRunner.texts;
import static ch.sbb.mobile.android.lib.favorites.FavoritesTest.clickOk;
import static ch.sbb.mobile.android.lib.favorites.FavoritesTest.list;
import static ch.sbb.mobile.android.lib.favorites.FavoritesTest.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.abfahrt.AbfahrtFragmentActivity;
import ch.sbb.mobile.android.lib.abfahrt.AbfahrtOverviewFragment;
import ch.sbb.mobile.android.lib.timetable.ConnectionOverviewFragment;
import ch.sbb.mobile.android.lib.timetable.TimetableFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import standin.TimetableServer;

/** The history tab: the searches made, reopened from the cache files or, without them, as a new search. */
@RunWith(AppTestRunner.class)
public class HistoryTest {

    @Before
    public void freshHistory() throws Exception {
        // Preferences are cleared before each test so that form values left by another test do not
        // show in the masks.
        prefs().edit().clear().commit();
    }

    @Test
    public void searchesAreListedNewestFirstAndReopenFromTheCache() throws Exception {
        Activity a = AppRunner.start();
        enter(a, R.id.from, "Bern");
        enter(a, R.id.to, "Zürich HB");
        a.findViewById(R.id.searchButton).performClick();
        // The connection table texts are kept to compare with the table rebuilt from the cache.
        List<String> connections = texts(await(a, ConnectionOverviewFragment.class).getView().findViewById(R.id.connectionTable));

        a = AppRunner.openDrawerItem(a, R.id.nav_abfahrt);
        enter(a, R.id.abAn, "Bern");
        a.findViewById(R.id.searchButton).performClick();
        List<String> journeys = texts(await(a, AbfahrtOverviewFragment.class).getView());
        // This waits until both searches are serialized; otherwise reopening could find no cache
        // files and start a new search.
        awaitSaved(a, 2);

        // Emptying the record means only requests made by reopening count.
        TimetableServer.clearReceived();
        a = AppRunner.openDrawerItem(a, R.id.nav_history);
        ListView list = list(a);
        // Newest first: the board search made second is row 0, and the connection search is row 1.
        assertEquals(List.of("Bern", "Departure"), rowTexts(list, 0).subList(0, 2));
        assertEquals(List.of("Bern", "Zürich HB"), rowTexts(list, 1).subList(0, 2));

        list.performItemClick(list.getChildAt(1), 1, 1);
        ConnectionOverviewFragment overview = await(a, ConnectionOverviewFragment.class);
        assertEquals("Zürich HB", text(overview, R.id.connectionOverviewTo));
        assertEquals(connections, texts(overview.getView().findViewById(R.id.connectionTable)));

        // Back returns to the history list, which is fetched again because its view was replaced.
        a.onBackPressed();
        list = list(a);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AbfahrtOverviewFragment board = await(a, AbfahrtOverviewFragment.class);
        assertTrue(journeys.contains("Departures from Bern"));
        assertEquals(journeys, texts(board.getView()));
        assertTrue(((ViewGroup) board.getView().findViewById(R.id.abfahrtOverviewTable)).getChildCount() > 0);
        // both came from the cache files, not from the server
        assertFalse(TimetableServer.received("ConReq") || TimetableServer.received("STBReq"));

        // a long press removes the board's entry and its files; clear all the rest
        a.onBackPressed();
        list = list(a);
        // The files are counted before the long press so that the removal of the board's files can
        // be seen.
        int files = cacheFiles(a).size();
        // The listener is called directly; the first item of its dialog removes the entry.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AppRunner.idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        list = list(a);
        assertEquals(1, list.getChildCount());
        assertEquals(List.of("Bern", "Zürich HB"), rowTexts(list, 0).subList(0, 2));
        // Fewer files, not none, because the connection entry keeps its own.
        assertTrue(cacheFiles(a).size() < files);

        shadowOf(a).clickMenuItem(R.id.menu_clear_all_history);
        clickOk();
        // Clear all leaves no rows and no cache file with the prefix.
        assertEquals(0, list(a).getChildCount());
        assertEquals(List.of(), cacheFiles(a));
    }

    @Test
    public void withoutItsCacheFilesAnEntryOpensTheSearchMaskWithItsValues() throws Exception {
        Activity a = AppRunner.start();
        // entries whose result files are gone (the system may clear the cache directory)
        ConnectionHistoryDatabase db = ConnectionHistoryDatabase.getInstance(a);
        // The keys inserted below name no file in the cache directory, so neither entry can load
        // results.
        long now = System.currentTimeMillis();
        long journey = db.newHistoryEntry(new ConnectionPoint("Basel SBB"), new ConnectionPoint("Luzern"), new ConnectionPoint("Olten"), "c0", "c1", now, true, 1023);
        db.insertConnectionToExisting(journey, "connection_abcdefghijklmnop", now, now, "c0", "c1");
        long board = db.newSTBHistoryEntry(new ConnectionPoint("Olten"), new ConnectionPoint("Bern"), now, false, 1023);
        db.insertJourneyToExisting(board, "journeystb_abcdefghijklmnop", now);

        a = AppRunner.openDrawerItem(a, R.id.nav_history);
        ListView list = list(a);
        // The board made second lists first. The journey row shows from, via, to, while the mask
        // below gets from, to, via.
        assertEquals(List.of("Olten", "Arrival", "Direction: Bern"), rowTexts(list, 0).subList(0, 3));
        assertEquals(List.of("Basel SBB", "Olten", "Luzern"), rowTexts(list, 1).subList(0, 3));

        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity mask = awaitActivity(a);
        assertEquals(TimetableFragmentActivity.class, mask.getClass());
        assertEquals(List.of("Basel SBB", "Luzern", "Olten"), List.of(text(mask, R.id.from), text(mask, R.id.to), text(mask, R.id.via)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        mask = awaitActivity(a);
        assertEquals(AbfahrtFragmentActivity.class, mask.getClass());
        assertEquals(List.of("Olten", "Bern"), List.of(text(mask, R.id.abAn), text(mask, R.id.richtung)));
        // The board entry saved with false reopens with the arrival button disabled.
        assertFalse(mask.findViewById(R.id.arrButton).isEnabled());
    }

    // ------------------------------------------------------------------ helpers

    /** Waits until the serialization thread has written the results of the given number of searches. */
    static void awaitSaved(Activity a, int searches) throws Exception {
        // At most 400 rounds of 20 ms, about 8 s, before failing.
        for (int round = 0; round < 400; round++) {
            Cursor c = ConnectionHistoryDatabase.getInstance(a).queryAllNoTM();
            int saved = 0;
            while (c.moveToNext()) {
                // An entry counts as saved once its keys_list is not empty.
                saved += c.getString(c.getColumnIndex("keys_list")).isEmpty() ? 0 : 1;
            }
            c.close();
            if (saved >= searches) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("results not saved");
    }

    /** Waits for the background load to end in a newly started activity, and launches it. */
    static Activity awaitActivity(Activity a) throws Exception {
        // Up to 200 idle rounds; peek leaves the intent in place so that follow can launch it.
        for (int round = 0; round < 200; round++) {
            AppRunner.idle();
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
                return AppRunner.follow(a);
            }
        }
        throw new AssertionError("no screen opened");
    }

    static List<String> cacheFiles(Activity a) {
        List<String> files = new ArrayList<String>();
        // Only files starting with CACHE_FILE_PREFIX count, and other cache files are ignored.
        for (String name : a.getCacheDir().list()) {
            if (name.startsWith(ConnectionHistoryStorage.CACHE_FILE_PREFIX)) {
                files.add(name);
            }
        }
        return files;
    }
}
