/*
 * Drives the app update notice end to end through AppRunner. NewsServer.release sets the versions
 * the server reports, launch starts the app, and shown reads the fragment on screen. The first
 * test follows the optional notice from its store button to the banner left after Close. The
 * second checks that a blocked app keeps the user on the notice. The third checks the two-day
 * fetch interval kept in prefLastSyncedAppUpdateInfo, and that a newer version makes the notice
 * unread again.
 */
package ch.sbb.mobile.android.lib.appupdateinfo;

import static ch.sbb.mobile.android.lib.AppRunner.shown;
import static ch.sbb.mobile.android.lib.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.TimetableFragment;
import standin.NewsServer;

/** The app update notice: fetched over https by AppUpdateInfoService, shown full screen, then as a banner. */
@RunWith(AppTestRunner.class)
public class AppUpdateInfoTest {

    /**
     * Annotated as both Before and After, so NewsServer is reset around every test, including
     * after a failed one.
     */
    @Before
    @After
    public void resetStandIn() {
        NewsServer.reset();
    }

    @Test
    public void updateNoticeOffersTheStoreAndCloseLeavesTheBanner() throws Exception {
        // 1.1 is offered to the installed 1.0, giving the optional notice; the next test's 2.0/2.0
        // gives the blocking one instead.
        NewsServer.release("b2b", "1.1", "1.0");
        FragmentActivity screen = launch();

        Fragment notice = shown(screen);
        assertTrue(notice instanceof AppUpdateInfoFragment);
        assertEquals("Version 1.1 is available.", text(notice.getView(), R.id.teaserText));
        ViewGroup buttons = (ViewGroup) notice.getView().findViewById(R.id.buttonLayout);
        // The optional notice has two buttons, the store link first and Close second.
        assertEquals(2, buttons.getChildCount());
        buttons.getChildAt(0).performClick();
        // Robolectric records the started activity instead of launching it, so
        // getNextStartedActivity returns the intent of the store button.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=ch.sbb.mobile.android.b2b", store.getDataString());

        assertEquals("Close", ((Button) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(1).performClick();
        // idle lets the fragment transaction queued by Close run before the shown fragment is
        // read.
        AppRunner.idle();
        assertTrue(shown(screen) instanceof TimetableFragment);
        // After Close the notice remains as a banner in the timetable screen's
        // appUpdateInfoLayout, and the stored teaser is marked read.
        ViewGroup banner = (ViewGroup) shown(screen).getView().findViewById(R.id.appUpdateInfoLayout);
        assertEquals("Update available", text(banner.getChildAt(0), R.id.teaserText));
        assertTrue(AppUpdateInfoService.getStoredTeaser(RuntimeEnvironment.getApplication()).isRead());
    }

    @Test
    public void blockedAppHidesTheActionBarAndLocksBackAndDrawer() throws Exception {
        // the close button of a blocked app ends the process (System.exit): it is not pressed here
        NewsServer.release("b2b", "2.0", "2.0");
        FragmentActivity screen = launch();

        Fragment notice = shown(screen);
        assertTrue(notice instanceof AppUpdateInfoFragment);
        assertTrue(text(notice.getView(), R.id.teaserText).contains("This version (1.0) no longer works."));
        // A blocked app hides the action bar and locks the drawer closed, so no other screen can
        // be reached.
        assertFalse(screen.getActionBar().isShowing());
        DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // Back is swallowed: the notice stays shown and the activity does not finish.
        screen.onBackPressed();
        AppRunner.idle();
        assertTrue(shown(screen) instanceof AppUpdateInfoFragment);
        assertFalse(screen.isFinishing());

        // sent to the background and brought back, the app stays blocked
        notice.onStop();
        // onStop then onStart imitate a trip to the background; the checks below show that the
        // restrictions hold afterwards.
        notice.onStart();
        assertFalse(screen.getActionBar().isShowing());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void noticeIsFetchedAtMostEveryTwoDaysAndANewVersionIsUnreadAgain() throws Exception {
        NewsServer.release("b2b", "1.1", "1.0");
        FragmentActivity screen = launch();
        ((ViewGroup) shown(screen).getView().findViewById(R.id.buttonLayout)).getChildAt(1).performClick();
        // Close is the second button; this first launch has fetched and stored the 1.1 teaser.
        AppRunner.idle();

        // A newer release right away must not be fetched within two days, so the timetable shows
        // and the stored teaser still says 1.1.
        NewsServer.release("b2b", "1.2", "1.0");
        assertTrue(shown(launch()) instanceof TimetableFragment);
        assertEquals("Version 1.1 is available.", AppUpdateInfoService.getStoredTeaser(RuntimeEnvironment.getApplication()).getText());

        // Moving the last sync back three days (3 × 24 × 3600000 ms = 259200000 ms) passes the
        // limit, so the next launch fetches 1.2 and shows it unread.
        AppRunner.prefs().edit()
                .putLong("prefLastSyncedAppUpdateInfo", System.currentTimeMillis() - 3 * 24 * 3600000L).commit();
        Fragment notice = shown(launch());
        assertTrue(notice instanceof AppUpdateInfoFragment);
        assertEquals("Version 1.2 is available.", text(notice.getView(), R.id.teaserText));
    }

    /**
     * Each launch goes through AppRunner.start; the cast is needed because the tests read support
     * fragments.
     */
    private static FragmentActivity launch() throws Exception {
        return (FragmentActivity) AppRunner.start();
    }
}
