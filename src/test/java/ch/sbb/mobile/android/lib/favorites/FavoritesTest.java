/*
 * Tests the favourites tab through its UI. Favourites are saved from the connection and board
 * overviews with the favourite menu item, or inserted straight into FavoritesJourneyDatabase; the
 * tab is then opened from the drawer and its rows are read and tapped. Taps are read back from
 * Robolectric's record of started activities, and drag replays a touch sequence on the ListView.
 * Changes made in edit mode are checked both on screen and in the stored order. HistoryTest
 * imports the static helpers list, layout, clickOk and rowTexts, so any change to them affects
 * both tests.
 */
package ch.sbb.mobile.android.lib.favorites;

import static ch.sbb.mobile.android.lib.AppRunner.await;
import static ch.sbb.mobile.android.lib.AppRunner.enter;
import static ch.sbb.mobile.android.lib.AppRunner.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.abfahrt.AbfahrtFragmentActivity;
import ch.sbb.mobile.android.lib.abfahrt.AbfahrtOverviewFragment;
import ch.sbb.mobile.android.lib.stationservices.StationsFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.ConnectionOverviewFragment;
import ch.sbb.mobile.android.lib.timetable.TimetableFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;

/** The favourites tab: saved journeys, boards, stations and tickets; reopening them; the edit mode. */
@RunWith(AppTestRunner.class)
public class FavoritesTest {

    @Test
    public void journeySavedFromTheOverviewReopensTheSearchMaskWithItsValues() throws Exception {
        Activity a = AppRunner.start();
        // PREF_ALTERNATIVE_STOPS is set before the search so it is saved with the favourite.
        prefs().edit().putBoolean("PREF_ALTERNATIVE_STOPS", true).commit();
        enter(a, R.id.from, "Bern");
        enter(a, R.id.to, "Zürich HB");
        a.findViewById(R.id.searchButton).performClick();
        await(a, ConnectionOverviewFragment.class);
        shadowOf(a).clickMenuItem(R.id.menu_favorite);
        // Clearing every preference means any value seen after reopening can only have come from
        // the saved favourite.
        prefs().edit().clear().commit();

        a = AppRunner.openDrawerItem(a, R.id.nav_favorites);
        ListView list = list(a);
        assertEquals(List.of("Bern", "Zürich HB"), rowTexts(list, 0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // follow launches the activity that the row tap started and returns it.
        a = AppRunner.follow(a);

        assertEquals(TimetableFragmentActivity.class, a.getClass());
        assertEquals("Bern", AppRunner.text(a, R.id.from));
        assertEquals("Zürich HB", AppRunner.text(a, R.id.to));
        assertTrue(prefs().getBoolean("PREF_ALTERNATIVE_STOPS", false));
        // Read with the default true, PREF_MEANS_VELO comes back false, so reopening wrote it
        // after the clear.
        assertFalse(prefs().getBoolean("PREF_MEANS_VELO", true));
    }

    @Test
    public void eachKindOfFavouriteOpensItsScreenWithTheSavedValues() throws Exception {
        Activity a = AppRunner.openDrawerItem(AppRunner.start(), R.id.nav_abfahrt);
        // meansPrefAbfahrt 5 and the arrival button are saved with the board, and both are checked
        // again after its row is tapped.
        prefs().edit().putInt("meansPrefAbfahrt", 5).commit();
        enter(a, R.id.abAn, "Bern");
        enter(a, R.id.richtung, "Zürich HB");
        a.findViewById(R.id.arrButton).performClick();
        a.findViewById(R.id.searchButton).performClick();
        await(a, AbfahrtOverviewFragment.class);
        shadowOf(a).clickMenuItem(R.id.menu_favorite);
        prefs().edit().clear().commit();
        // the station page (from its web page's script) and a ticket purchase save these
        FavoritesJourneyDatabase db = FavoritesJourneyDatabase.getInstance(a);
        db.insertFavoriteBahnhof("Luzern", "8505000");
        db.insertFavoriteTicket("Bern - Thun", "2nd class", "Half fare", "Bern - Thun 2");
        a = AppRunner.openDrawerItem(a, R.id.nav_favorites);
        ListView list = list(a);
        // The rows follow the order of saving, board, station, ticket, and each kind shows its own
        // text lines.
        assertEquals(List.of("Bern", "Arrival", "Direction: Zürich HB"), rowTexts(list, 0));
        assertEquals(List.of("Luzern"), rowTexts(list, 1));
        assertEquals(List.of("Bern - Thun", "2nd class"), rowTexts(list, 2));

        Intent opened = tap(list, 0);
        assertEquals(AbfahrtFragmentActivity.class.getName(), opened.getComponent().getClassName());
        // Opening a board favourite writes its values into the preferences the board form reads
        // (lastAbAn, lastRichtung, meansPrefAbfahrt, isAbfahrt) before the form starts.
        assertEquals("Bern", prefs().getString("lastAbAn", null));
        assertEquals("Zürich HB", prefs().getString("lastRichtung", null));
        assertEquals(5, prefs().getInt("meansPrefAbfahrt", 0));
        assertFalse(prefs().getBoolean("isAbfahrt", true));
        Activity form = AppRunner.launch(opened);
        assertEquals("Bern", AppRunner.text(form, R.id.abAn));
        assertEquals("Zürich HB", AppRunner.text(form, R.id.richtung));
        // The arrival button comes back disabled, which matches isAbfahrt being false above.
        assertFalse(form.findViewById(R.id.arrButton).isEnabled());

        opened = tap(list, 1);
        assertEquals(StationsFragmentActivity.class.getName(), opened.getComponent().getClassName());
        // The station row passes the id given to insertFavoriteBahnhof as bundle_id.
        assertEquals("8505000", opened.getStringExtra("bundle_id"));

        opened = tap(list, 2);
        assertEquals(TicketingFragmentActivity.class.getName(), opened.getComponent().getClassName());
        // tktFav is the fourth value lower-cased without spaces or dashes: "Bern - Thun 2" becomes
        // "bernthun2".
        assertEquals("bernthun2", opened.getStringExtra("tktFav"));
    }

    @Test
    public void editModeRenamesReordersByDraggingDeletesAndClearsAll() throws Exception {
        Activity a = AppRunner.start();
        FavoritesJourneyDatabase db = FavoritesJourneyDatabase.getInstance(a);
        // Three journeys to Bern are inserted in this order and are listed in the same order.
        for (String from : new String[] {"Basel SBB", "Olten", "Luzern"}) {
            db.insertFavorite(new ConnectionPoint(from), new ConnectionPoint("Bern"), null, null, null, 1023, 0, false, false, false);
        }
        a = AppRunner.openDrawerItem(a, R.id.nav_favorites);
        ListView list = list(a);

        // outside the edit mode a drag from the handle's place does nothing
        drag(list, 0, 2);
        // Outside edit mode nothing moves.
        assertEquals(List.of("Basel SBB", "Olten", "Luzern"), froms(list));

        shadowOf(a).clickMenuItem(R.id.menu_edit_favorites);
        // layout runs after the menu click so the rows are rebuilt with their drag handles.
        layout();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.drag).getVisibility());
        // In edit mode a row tap starts no activity.
        assertEquals(null, tap(list, 0));

        // Dragging row 0 onto row 2 moves Basel SBB to the end, and the other rows move up.
        drag(list, 0, 2);
        assertEquals(List.of("Olten", "Luzern", "Basel SBB"), froms(list));

        // Row 1 is now Luzern; its edit button opens the rename dialog, and the new name replaces
        // the from text on screen.
        list.getChildAt(1).findViewById(R.id.actionEdit).performClick();
        AppRunner.idle();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edittext)).setText("To work");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        layout();
        assertEquals(List.of("Olten", "To work", "Basel SBB"), froms(list));

        shadowOf(a).clickMenuItem(R.id.menu_done_favorites);
        // Done saves on another thread, so the test polls. The stored fromStation stays Luzern
        // because the name is kept apart from the station.
        AppRunner.waitUntil(() -> storedOrder(db).equals(List.of("Olten", "Luzern", "Basel SBB")));
        assertEquals(List.of("Olten", "Luzern", "Basel SBB"), storedOrder(db));

        // the saved order and name hold when the tab is opened anew
        a = AppRunner.openDrawerItem(a, R.id.nav_favorites);
        list = list(a);
        // When reopened, the tab shows the saved order with the new name in place of Luzern.
        assertEquals(List.of("Olten", "To work", "Basel SBB"), froms(list));

        shadowOf(a).clickMenuItem(R.id.menu_edit_favorites);
        layout();
        // Deleting asks for confirmation, which clickOk gives.
        list.getChildAt(0).findViewById(R.id.actionDelete).performClick();
        clickOk();
        assertEquals(List.of("To work", "Basel SBB"), froms(list));
        assertEquals(2, db.getEntryCount());

        // Clear all also asks first, then empties both the list and the database.
        shadowOf(a).clickMenuItem(R.id.menu_clear_all_favorites);
        clickOk();
        assertEquals(0, list.getChildCount());
        assertEquals(0, db.getEntryCount());
    }

    // ------------------------------------------------------------------ helpers

    public static ListView list(Activity a) throws Exception {
        // layout runs first because getChildAt only reaches rows that have been laid out.
        layout();
        return (ListView) a.findViewById(R.id.tableList);
    }

    /** Lets pending layout passes of the screen run. */
    public static void layout() throws Exception {
        AppRunner.idle();
        // idleFor moves the main looper clock on by 100 ms, so posts delayed by up to 100 ms run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static void clickOk() throws Exception {
        // answer presses the positive button of the open dialog, and layout lets the list refresh.
        AppRunner.answer(DialogInterface.BUTTON_POSITIVE);
        layout();
    }

    /** Taps a row; returns the activity the tap started (null for none). */
    static Intent tap(ListView list, int row) throws Exception {
        // The row index is passed both as position and as id.
        list.performItemClick(list.getChildAt(row), row, row);
        AppRunner.idle();
        // getNextStartedActivity removes the intent it returns, so each call sees only what
        // started since the call before.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Drags a row by its handle (where the handle sits in edit mode) onto another row. */
    static void drag(ListView list, int from, int to) throws Exception {
        View row = list.getChildAt(from);
        // x lies 4 px inside the row's left padding, where the handle sits in edit mode; a row
        // with left 0 and padding 16 gives x 20.
        float x = row.getLeft() + row.getPaddingLeft() + 4;
        float y = row.getTop() + row.getHeight() / 2f;
        float targetY = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
        // All events share the down time t; the move passes the midpoint between the two rows and
        // ends on the middle of the target row, where the finger lifts.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y + targetY) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, targetY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, targetY, 0));
        // layout runs before the clear, so any activity the touch started is already recorded and
        // then removed.
        layout();
        // a plain touch must not leave a click behind
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    public static List<String> rowTexts(ListView list, int row) {
        // AppRunner.texts reads the texts of one row view.
        return AppRunner.texts(list.getChildAt(row));
    }

    static List<String> froms(ListView list) {
        List<String> froms = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out rows are covered, as each comes from getChildAt.
            froms.add(((TextView) list.getChildAt(i).findViewById(R.id.favoritesFrom)).getText().toString());
        }
        return froms;
    }

    static List<String> storedOrder(FavoritesJourneyDatabase db) {
        List<String> order = new ArrayList<String>();
        // fetchAll's row order is the stored order; the cursor is closed once it has been read.
        Cursor c = db.fetchAll();
        while (c.moveToNext()) {
            order.add(c.getString(c.getColumnIndex("fromStation")));
        }
        c.close();
        return order;
    }
}
