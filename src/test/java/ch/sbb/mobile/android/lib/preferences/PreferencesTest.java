/*
 * Tests the preferences tab and the screens it leads to, each reached through the drawer. Rows are
 * found by the adapter's item id, which is the menu id, built with getView and tapped through
 * AppRunner. Dialogs are answered with AppRunner.answer. Results are checked in the default
 * SharedPreferences, in the databases, and in Robolectric's records of started activities,
 * services, toasts and notifications. The update center tests run UpdateDownloaderService with
 * AppRunner.runServices against UpdatesServer, which is reset before each test and records the
 * requests it receives.
 */
package ch.sbb.mobile.android.lib.preferences;

import static ch.sbb.mobile.android.lib.AppRunner.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.preferences.updates.UpdateCenterController;
import ch.sbb.mobile.android.lib.preferences.updates.UpdateCenterFragment;
import ch.sbb.mobile.android.lib.preferences.updates.UpdateDownloaderService;
import ch.sbb.mobile.android.lib.preferences.updates.UpdateElementFT;
import ch.sbb.mobile.android.lib.preferences.updates.UpdateInfo;
import ch.sbb.mobile.android.lib.preferences.updates.UpdateInfoParser;
import ch.sbb.mobile.android.lib.push.HcssBackendService;
import ch.sbb.mobile.android.lib.ticketing.DataManager;
import ch.sbb.mobile.android.lib.timetable.SetHomeStationFragment;
import ch.sbb.mobile.android.lib.timetable.station.FavoritesDatabase;
import ch.sbb.mobile.android.lib.util.GenericWebViewFragment;
import ch.sbb.mobile.android.lib.util.LocationUtil;
import standin.UpdatesServer;

/** The preferences tab, support, disclaimer, reset and the update center, each reached as the user reaches it. */
@RunWith(AppTestRunner.class)
public class PreferencesTest {

    /**
     * prefs is the application's default shared preferences, the same ones the screens under test
     * read and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void resetStandIn() throws Exception {
        UpdatesServer.reset();
    }

    private static Activity openSettings() throws Exception {
        Activity screen = AppRunner.openDrawerItem(AppRunner.start(), R.id.nav_settings);
        assertEquals(PreferencesFragmentActivity.class, screen.getClass());
        return screen;
    }

    private static ListView list(Activity screen, int id) {
        // shown returns the fragment on screen, so the list is looked up in whichever fragment is
        // current.
        return (ListView) shown(screen).getView().findViewById(id);
    }

    /** The row of the preferences list with this menu id, or null when the list does not show it. */
    private static View row(Activity screen, int menuId) {
        // The scan is over adapter positions and compares each item id with the menu id.
        ListView list = list(screen, R.id.tableList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == menuId) {
                // The row is built fresh, not taken from the screen, so it shows the adapter's
                // current state.
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    private static void click(Activity screen, int listId, int position) throws Exception {
        ListView list = list(screen, listId);
        // The item id of the position is passed, so listeners that use the id receive the right
        // one.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        AppRunner.idle();
    }

    private static void clickItem(Activity screen, int menuId) throws Exception {
        AppRunner.tapItem(list(screen, R.id.tableList), menuId);
    }

    private static boolean checked(Activity screen, int menuId) {
        // Call this only for items the list shows, because row returns null for the others.
        return ((CheckBox) row(screen, menuId).findViewById(R.id.check)).isChecked();
    }

    private static String status(Activity screen) {
        return ((TextView) shown(screen).getView().findViewById(R.id.updateCenterStatus)).getText().toString();
    }

    @Test
    public void onOffItemsShowTheirStateAndTheDialogChangesIt() throws Exception {
        Activity screen = openSettings();
        List<String> labels = new ArrayList<String>();
        ListView items = list(screen, R.id.tableList);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Labels are read in adapter order, which the assertion below fixes.
            labels.add(((TextView) items.getAdapter().getView(i, null, items).findViewById(R.id.textMainline)).getText().toString());
        }
        assertEquals(List.of("Home station", "Notifications", "Search contacts", "Hide advertising", "Update center", "Support",
                "Privacy policy", "Licences", "Delete personal data"), labels);
        // not logged in: no account, shake or terms items
        assertNull(row(screen, R.id.menu_preferences_shake));
        // These items are absent, so row returns null for them.
        assertNull(row(screen, R.id.menu_preferences_changeuser));
        assertNull(row(screen, R.id.menu_preferences_agb));
        assertFalse(checked(screen, R.id.menu_preferences_ads));
        assertFalse(checked(screen, R.id.menu_preferences_contacts));

        // Each on/off item asks first; the positive answer stores the preference, and the row's
        // check follows it.
        clickItem(screen, R.id.menu_preferences_ads);
        AppRunner.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("prefads", false));
        assertTrue(checked(screen, R.id.menu_preferences_ads));

        clickItem(screen, R.id.menu_preferences_contacts);
        AppRunner.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("searchContactsPrefNew", false));
        assertTrue(checked(screen, R.id.menu_preferences_contacts));
        assertTrue(prefs.getBoolean("push2mobile_accpted_v2", true));
    }

    @Test
    public void homeStationAndPrivacyOpenTheirScreens() throws Exception {
        // The value is set before opening so that the row's subline shows it.
        prefs.edit().putString("homePref", "Bern").commit();
        Activity screen = openSettings();
        assertEquals("Bern", ((TextView) row(screen, R.id.menu_preferences_homestation).findViewById(R.id.textSubline)).getText().toString());

        clickItem(screen, R.id.menu_preferences_homestation);
        assertTrue(shown(screen) instanceof SetHomeStationFragment);
        assertTrue(AppRunner.texts(screen).contains("Bern"));

        ((FragmentActivity) screen).getSupportFragmentManager().popBackStackImmediate();
        clickItem(screen, R.id.menu_preferences_privacy);
        assertTrue(shown(screen) instanceof GenericWebViewFragment);
        WebView page = (WebView) shown(screen).getView().findViewById(R.id.webView);
        // The web view's last loaded URL must be the privacy URL string resource.
        assertEquals(app.getString(R.string.preferences_privacy_url), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void supportLinksCarryThePushTokenAndTheDisclaimerListsTheLicences() throws Exception {
        // The registrationId is expected to reappear as the token in the support link.
        prefs.edit().putString("registrationId", "token-42").commit();
        Activity screen = openSettings();
        clickItem(screen, R.id.menu_preferences_support);
        assertTrue(shown(screen) instanceof SupportFragment);
        assertTrue(AppRunner.texts(screen).contains("Help for business customers"));

        // Position 0 starts nothing.
        click(screen, R.id.tableList, 0); // an info row without link
        assertNull(shadowOf(app).getNextStartedActivity());
        // Position 3 opens the push support page with the token as its query, ending in
        // ?token=token-42.
        click(screen, R.id.tableList, 3);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://" + app.getString(R.string.sbb_ch_cms) + "/mobile/b2b/support/push.html?token=token-42",
                browser.getDataString());

        ((FragmentActivity) screen).getSupportFragmentManager().popBackStackImmediate();
        clickItem(screen, R.id.menu_preferences_disclaimer);
        assertTrue(shown(screen) instanceof DisclaimerFragment);
        String licences = ((TextView) shown(screen).getView().findViewById(R.id.textView)).getText().toString();
        // Passing licences as the message shows the text when the check fails.
        assertTrue(licences, licences.contains("Google Play services") && licences.contains("zxing"));
    }

    @Test
    public void resetDeletesTheUserDataAndSaysSo() throws Exception {
        Activity screen = openSettings();
        // These values are stored after the screen has opened, and the reset must clear them.
        prefs.edit().putString("homePref", "Bern").putString("lastFrom", "Basel").putInt("meansPref", 3).commit();
        FavoritesDatabase.getInstance(app).addToFavoriteIfNotExisting(LocationUtil.convertToCoordConnectionPointIfPossible("Zug"), app);
        // Draining the started services means the service read after the reset is one the reset
        // started.
        while (shadowOf(app).getNextStartedService() != null) {
            // forget the services the start ran
        }

        clickItem(screen, R.id.menu_preferences_reset);
        AppRunner.answer(AlertDialog.BUTTON_POSITIVE);
        // The toast comes after background work, so up to 100 idle rounds wait for it.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            AppRunner.idle();
        }
        assertEquals("Your personal data has been deleted.", ShadowToast.getTextOfLatestToast());
        // Reset writes empty strings instead of removing the keys, so getString returns "" rather
        // than the null default.
        assertEquals("", prefs.getString("homePref", null));
        assertEquals("", prefs.getString("lastFrom", null));
        assertEquals(1023, prefs.getInt("meansPref", 0));
        assertEquals(0, FavoritesDatabase.getInstance(app).fetchFavorite("Zug").getCount());
        // The reset also sends HcssBackendService an ACTION_RESET.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(HcssBackendService.class.getName(), push.getComponent().getClassName());
        assertEquals(HcssBackendService.ACTION_RESET, push.getStringExtra(HcssBackendService.EXTRA_ACTION));
        assertEquals("Not set", ((TextView) row(screen, R.id.menu_preferences_homestation).findViewById(R.id.textSubline)).getText().toString());
    }

    /** What a check that got through earlier left: updates.xml as the server lists it, parsed and saved by the app's code. */
    private void earlierCheckSaw() throws Exception {
        // Reads updates.xml over HTTP from the host in sbb_ch_cms, parses it with UpdateInfoParser
        // and saves it with DataManager under UpdateInfo.getFilename.
        URL list = new URL("http://" + app.getString(R.string.sbb_ch_cms) + "/updates/updates.xml");
        try (InputStream in = list.openStream()) {
            UpdateInfo info = new UpdateInfoParser().parse(in);
            DataManager.saveObjectData(UpdateInfo.getFilename(app), info, true, app);
        }
    }

    @Test
    public void updateCenterListsTheUpdatesAndThePinnedDownloadReportsItsError() throws Exception {
        Activity screen = openSettings();
        earlierCheckSaw();
        clickItem(screen, R.id.menu_preferences_updatecenter);
        assertTrue(shown(screen) instanceof UpdateCenterFragment);
        // the check went out as ACTION_UPDATEINFO; the stand-in's key is not the pinned one, so the download fails with 9
        Intent check = shadowOf(app).peekNextStartedService();
        assertEquals(UpdateDownloaderService.ACTION_UPDATEINFO, check.getStringExtra(UpdateDownloaderService.EXTRA_ACTION));
        AppRunner.runServices();
        assertEquals("The update failed (error 9).", status(screen));
        List<String> texts = AppRunner.texts(screen);
        assertTrue(texts.toString(), texts.contains("Timetable stations"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Version 2015-01-15_06:00") && t.contains("New timetable stations.")));

        ListView updates = list(screen, R.id.updateCenterList);
        // The test does not fix the order of the two rows, so it picks whichever position shows
        // "Timetable stations".
        int position = ((TextView) updates.getAdapter().getView(0, null, updates).findViewById(android.R.id.text1)).getText()
                .toString().equals("Timetable stations") ? 0 : 1;
        click(screen, R.id.updateCenterList, position);
        Intent download = shadowOf(app).peekNextStartedService();
        assertEquals(UpdateDownloaderService.ACTION_DBFPL, download.getStringExtra(UpdateDownloaderService.EXTRA_ACTION));
        assertEquals("sbbtimetable_2015-01-15.zip", download.getStringExtra(UpdateDownloaderService.EXTRA_URL));
        // The download carries the file name and a checksum equal to UpdatesServer.sha1 of that
        // file's content.
        assertEquals(UpdatesServer.sha1(UpdatesServer.FILES.get("sbbtimetable_2015-01-15.zip").content()),
                download.getStringExtra(UpdateDownloaderService.EXTRA_CHECKSUM));
        // The status reads "Installing" until the service has run.
        assertEquals("Installing Timetable stations…", status(screen));
        AppRunner.runServices();
        assertEquals("The update failed (error 9).", status(screen));
        // the pin stopped both downloads before any request reached the server
        assertFalse(UpdatesServer.RECEIVED.toString(), UpdatesServer.RECEIVED.contains("GET sbbtimetable_2015-01-15.zip"));
    }

    @Test
    public void notification3001OpensTheUpdateCenterOnce() throws Exception {
        Intent fromNotification = new Intent(app, PreferencesFragmentActivity.class);
        // EXTRA_SHOW_UPDATE_CENTER makes the activity open the update center directly.
        fromNotification.putExtra("EXTRA_SHOW_UPDATE_CENTER", true);
        Activity screen = AppRunner.start(fromNotification);
        assertTrue(shown(screen) instanceof UpdateCenterFragment);
        // After recreate the back stack still holds one entry, so the restored state does not add
        // the update center a second time.
        screen.recreate();
        AppRunner.idle();
        assertEquals(1, ((FragmentActivity) screen).getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theStartAsksForMobileWorldUpdatesAndKeepsTheServersList() throws Exception {
        // One MOBILEWORLD update is offered before the app starts.
        UpdatesServer.UPDATES.put("mw1", new UpdatesServer.Update("mw1", "MOBILEWORLD", "2015-02-01_08:00", "Meet the new app world."));
        AppRunner.start();
        // The start's request carries isB2B=1 and an empty known list.
        assertTrue(UpdatesServer.RECEIVED.toString(), UpdatesServer.RECEIVED.contains("checkUpdates isB2B=1 known="));
        List<UpdateElementFT> stored = UpdateCenterController.getAllUpdates(app);
        assertEquals(1, stored.size());
        assertEquals("mw1", stored.get(0).getId());
        // The update's text is the content text of notification 3004.
        assertEquals("Meet the new app world.", shadowOf(shadowOf((NotificationManager) app.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getNotification(3004)).getContentText());

        // the server withdraws mw1 and offers mw2; the next check reports what the app knows
        UpdatesServer.UPDATES.clear();
        UpdatesServer.UPDATES.put("mw2", new UpdatesServer.Update("mw2", "MOBILEWORLD", "2015-03-01_08:00", "More news."));
        // Starting UpdateDownloaderService with ACTION_MOBILEWORLD makes the next check, which
        // runServices then runs.
        app.startService(new Intent(app, UpdateDownloaderService.class)
                .putExtra(UpdateDownloaderService.EXTRA_ACTION, UpdateDownloaderService.ACTION_MOBILEWORLD));
        AppRunner.runServices();
        // The known list holds each update the app had, as id, date and a trailing value, here
        // "mw1:2015-02-01_08:00:0".
        assertTrue(UpdatesServer.RECEIVED.toString(), UpdatesServer.RECEIVED.contains("checkUpdates isB2B=1 known=mw1:2015-02-01_08:00:0"));
        // The stored list follows the server: mw1 is gone and mw2 is the only entry.
        stored = UpdateCenterController.getAllUpdates(app);
        assertEquals(1, stored.size());
        assertEquals("mw2", stored.get(0).getId());
    }
}
