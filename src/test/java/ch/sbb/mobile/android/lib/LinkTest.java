/*
 * Starts the app through each kind of link it handles and checks which screen comes up and what it
 * shows or stores. Every test goes through open, which builds a VIEW intent from the link, asks
 * the package manager which activity it resolves to, requires that activity to be MainActivity,
 * and hands the now explicit intent to AppRunner.start, which follows on to the activity the app
 * starts next. A refused link shows up as the latest dialog, read through dialogTexts. Ticketing
 * screen data is cleared before each test and again between the links of one test.
 */
package ch.sbb.mobile.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import ch.sbb.mobile.android.lib.abfahrt.AbfahrtFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.TimetableFragmentActivity;

/** The app's links, each started as the phone starts it: a VIEW intent that resolves to the app. */
@RunWith(AppTestRunner.class)
public class LinkTest {

    /**
     * Runs before every test: TKTVariables keeps its screen list at class level, across tests, so
     * clearing it lets each test start with no ticketing screens.
     */
    @Before
    public void startWithoutTicketingScreens() {
        TKTVariables.clearScreenDataList();
    }

    /**
     * Builds the intent the phone would deliver for a tapped link and starts the app with it.
     */
    static Activity open(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // A link that resolves to nothing gives a null target, and the next line then throws, so
        // the test fails either way.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        // Naming the resolved package and class makes the intent explicit while keeping its VIEW
        // action and data.
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return AppRunner.start(intent);
    }

    /**
     * The app reports a refused link with a dialog, so its texts are read from the newest dialog
     * Robolectric recorded.
     */
    static List<String> dialogTexts() {
        return AppRunner.texts(ShadowDialog.getLatestDialog());
    }

    @Test
    public void timetableLinkFillsTheSearchOnlyForAValidAccessId() throws Exception {
        // An accepted access id fills the from and to fields, so both names appear among the
        // screen's texts.
        Activity screen = open("sbbmobileb2c://timetable?from=Bern&to=Luzern&accessid=TEST_ACCESS_ID_PLACEHOLDER");
        assertEquals(TimetableFragmentActivity.class, screen.getClass());
        assertTrue(AppRunner.texts(screen).containsAll(List.of("Bern", "Luzern")));

        // The second link runs in the same test's app; an unknown id brings up the error dialog
        // and leaves the destination unfilled.
        screen = open("sbbmobileb2c://timetable?from=Basel&to=Zug&accessid=unknown");
        assertTrue(dialogTexts().contains("Wrong accessId!"));
        assertTrue(!AppRunner.texts(screen).contains("Zug"));
    }

    @Test
    public void lineinfoLinkShowsTheTrainsStops() throws Exception {
        // Today's 06:28 in Zurich time, sent as epoch milliseconds; the seconds and milliseconds
        // keep the current clock's values.
        Calendar departure = Calendar.getInstance(TimeZone.getTimeZone("Europe/Zurich"));
        departure.set(Calendar.HOUR_OF_DAY, 6);
        departure.set(Calendar.MINUTE, 28);
        Activity screen = open("sbbmobileb2c://lineinfo?lineinfoTime=" + departure.getTimeInMillis()
                + "&lineinfoExternalId=8500010&lineinfoName=Basel SBB&lineinfoLocationX=7589566&lineinfoLocationY=47547408"
                + "&lineinfoTNr=1000&lineinfoCycle=0&lineinfoPuic=85");
        assertEquals(AbfahrtFragmentActivity.class, screen.getClass());
        // The stop list loads in the background, so waitFor idles until Olten shows, for at most
        // 300 rounds, and returns the texts either way; the asserts print the whole screen if they
        // fail.
        List<String> texts = AppRunner.waitFor(screen, "Olten");
        assertTrue(texts.toString(), texts.contains("Olten"));
        assertTrue(texts.toString(), texts.contains("Bern"));
    }

    @Test
    public void ticketLinkNeedsAnAccessId() throws Exception {
        Activity screen = open("sbbmobileb2c://ticket?accessid=partner&article=123");
        assertEquals(TicketingFragmentActivity.class, screen.getClass());
        assertTrue(AppRunner.texts(screen).contains("Buy a ticket"));

        // a station text that holds a literal '%' is taken as it is
        startWithoutTicketingScreens();
        // %20 and %25 decode to a space and a '%', which gives the text "Olten 100%" that the
        // screen must show.
        screen = open("sbbmobileb2c://ticket?accessid=partner&article=123&from=Thun&to=Olten%20100%25");
        assertTrue(AppRunner.texts(screen).toString(), AppRunner.texts(screen).contains("Olten 100%"));

        // Cleared again so that the next link does not find the ticketing screens of the previous
        // one.
        startWithoutTicketingScreens();
        // Without an accessid the app refuses the link with its German message and does not show
        // the ticket screen.
        screen = open("sbbmobileb2c://ticket?article=123");
        assertTrue(dialogTexts().contains("accessid nicht gueltig"));
        assertTrue(!AppRunner.texts(screen).contains("Buy a ticket"));
    }

    @Test
    public void promotionLinkOpensThePromoCodeScreenWithItsCode() throws Exception {
        Activity screen = open("sbbmobileb2c://promotion?code=SUMMER24");
        assertEquals(TicketingFragmentActivity.class, screen.getClass());
        assertTrue(AppRunner.texts(screen).containsAll(List.of("Promotion code", "SUMMER24")));
    }

    @Test
    public void loginLinkOpensTheTicketingStartWithTheUserName() throws Exception {
        Activity screen = open("sbbmobileb2c://login?username=anna");
        assertEquals(TicketingFragmentActivity.class, screen.getClass());
        assertTrue(AppRunner.texts(screen).contains("Log in"));
        // The user name is stored in the ticketing variables under the key the login screen reads,
        // resolved against the screen's context.
        assertEquals("anna", TKTVariables.getValue("$(_inapp.username)", screen));
    }

    @Test
    public void ssoLinkHandsItsSessionToTicketing() throws Exception {
        Activity screen = open("sbbmobileb2c://sso?id=42&customer=ACME");
        assertEquals(TicketingFragmentActivity.class, screen.getClass());
        assertEquals("42", TKTVariables.getValue("$(ssoID)", screen));
        // The default is false, so this assert holds only if the SSO link wrote true into the
        // default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("ch.sbb.mobile.android.hasUsedSSO", false));
    }

    @Test
    public void geoLinkLooksForTheNearestStation() throws Exception {
        // A geo URI carries latitude and longitude; the app shows a progress dialog while it
        // searches for the station nearest that point.
        Activity screen = open("geo:46.948,7.439");
        assertEquals(TimetableFragmentActivity.class, screen.getClass());
        assertTrue(dialogTexts().contains("Looking for the nearest station ..."));
    }

    @Test
    public void mapsLinkFillsFromAndTo() throws Exception {
        // An http maps link with saddr and daddr also resolves to the app and fills from and to,
        // just as the timetable link does.
        Activity screen = open("http://maps.google.com/maps?saddr=Bern&daddr=Luzern");
        assertEquals(TimetableFragmentActivity.class, screen.getClass());
        assertTrue(AppRunner.texts(screen).containsAll(List.of("Bern", "Luzern")));
    }
}
