/*
 * Drives the push-notification features end to end under Robolectric: the tests click through the
 * real screens (connection detail, push list, edit and quiet-hours screens, news, settings), then
 * check both the views and what HcssServer recorded in its USERS, SUBSCRIPTIONS and RECEIVED
 * collections. The helpers chain together: connectionDetail searches and opens a connection,
 * subscribe ticks days on its create screen, pushTab opens the notifications drawer entry and
 * waits for the list's sync, and rows and rowView read that list. The server state is static and
 * shared across tests, so it is reset and the default time zone set before each test, and the zone
 * is restored after. push and tap imitate an incoming message and the user opening the
 * notification it posts.
 */
package ch.sbb.mobile.android.lib.push;

import static ch.sbb.mobile.android.lib.AppRunner.answer;
import static ch.sbb.mobile.android.lib.AppRunner.await;
import static ch.sbb.mobile.android.lib.AppRunner.enter;
import static ch.sbb.mobile.android.lib.AppRunner.shown;
import static ch.sbb.mobile.android.lib.AppRunner.text;
import static ch.sbb.mobile.android.lib.AppRunner.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.news.NewsDetailFragment;
import ch.sbb.mobile.android.lib.news.NewsFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.ConnectionDetailFragment;
import ch.sbb.mobile.android.lib.timetable.TimetableFragmentActivity;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import standin.HcssServer;
import standin.TimetableServer;

/** The push jobs, driven through the app's screens and services against the stand-in HCSS and timetable servers. */
@RunWith(AppTestRunner.class)
public class PushTest {

    /**
     * The Robolectric application, used for preferences, the notification service and the content
     * resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's default preferences, where the tests read back clientId, registrationId and
     * prefActivated.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Captured when the test instance is built, which is before resetStandIns changes the default,
     * so restoreZone can put the real zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void resetStandIns() {
        // The phone is in Switzerland: the app takes the hour of the local clock as Swiss time for its searches
        // (DateFormatUtil.getCurrentTime) but asks the Swiss clock whether a subscribed journey is still ahead.
        TimeZone.setDefault(DateFormatUtil.TIME_ZONE_ZURICH);
        // The server records live in static collections, so they are cleared before every test;
        // otherwise counts such as RECEIVED.size() or checks such as SUBSCRIPTIONS.isEmpty() would
        // see requests from an earlier test.
        HcssServer.reset();
        TimetableServer.clearReceived();
    }

    @After
    public void restoreZone() {
        // Without this, the Zurich default set in @Before would stay in effect for every later
        // test class in the same JVM.
        TimeZone.setDefault(zone);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void subscribingAConnectionCreatesTheUserAndTheSubscriptionAndListsIt() throws Exception {
        // Monday and Friday are ticked, which is why the list row later shows "Mo, Fr".
        Activity a = subscribe(R.id.pushMondayCheck, R.id.pushFridayCheck);

        String status = text(shown(a), R.id.pushStatusText);
        assertTrue(status, status.startsWith("The connection will be monitored until "));
        assertEquals(1, HcssServer.USERS.size());
        Map<String, String> sub = onlySubscription();
        // The subscription carries the clientId and registrationId the app stored in prefs, which
        // shows the user was created and the device registered before the subscription was sent.
        assertEquals(prefs.getString("clientId", null), sub.get("userId"));
        assertEquals("WD1000100", sub.get("selected"));
        assertTrue(sub.get("reconCtx"), sub.get("reconCtx").startsWith("R~"));
        assertEquals(prefs.getString("registrationId", null), sub.get("channelAddress"));
        assertTrue(sub.get("channelAddress").startsWith("standin-gcm-"));

        // Opening the tab triggers a list request and sync; rows counts only tagged subscription
        // rows.
        List<List<String>> rows = rows(pushTab(a));
        assertEquals(1, rows.size());
        assertTrue(rows.toString(), rows.get(0).containsAll(List.of("Basel SBB", "Bern", "Mo, Fr")));
    }

    @Test
    public void thePushTabSyncsWithTheServer() throws Exception {
        Activity a = subscribe(R.id.pushMondayCheck);
        String userId = prefs.getString("clientId", null);
        // the server lost this subscription and holds one that this phone does not know
        HcssServer.SUBSCRIPTIONS.clear();
        // Key 4711 is a subscription for this user that the app never created.
        HcssServer.SUBSCRIPTIONS.put("4711", Map.of("userId", userId, "type", "service", "status", "ACTIVE"));

        // After the sync, the local row the server no longer holds is gone and the server-only
        // subscription has been deleted, so both sides end empty.
        assertEquals(0, rows(pushTab(a)).size());
        assertTrue(HcssServer.SUBSCRIPTIONS.isEmpty());
    }

    @Test
    public void aRowIsEditedThenDeleted() throws Exception {
        FragmentActivity tab = pushTab(subscribe(R.id.pushMondayCheck));
        // Edit mode shows the per-row edit and delete actions that the next steps click.
        shadowOf(tab).clickMenuItem(R.id.menu_edit_push);
        AppRunner.idle();
        rowView(tab, 0).findViewById(R.id.actionEdit).performClick();
        Fragment edit = await(tab, PushCreateFragment.class);
        assertEquals("Edit notification", text(edit, R.id.screenTitle));
        // The activated box starts ticked, so this click turns the subscription off; the server
        // then reports DEACTIVATED_BY_USER.
        edit.getView().findViewById(R.id.pushActivatedCheck).performClick();
        edit.getView().findViewById(R.id.pushSundayCheck).performClick();
        edit.getView().findViewById(R.id.createButton).performClick();
        // follow runs the queued update request and returns once the screen has settled.
        AppRunner.follow(tab);
        assertEquals("Your changes have been saved.", text(edit, R.id.pushStatusText));
        assertEquals("DEACTIVATED_BY_USER", onlySubscription().get("status"));
        assertEquals("WD1000001", onlySubscription().get("selected"));

        // Going back rebuilds the list, and the row now lists Monday and the newly ticked Sunday.
        tab.onBackPressed();
        await(tab, PushListFragment.class);
        AppRunner.follow(tab);
        assertTrue(rows(tab).get(0).contains("Mo, Su"));
        rowView(tab, 0).findViewById(R.id.actionDelete).performClick();
        // Confirms the delete question dialog.
        answer(DialogInterface.BUTTON_POSITIVE);
        AppRunner.follow(tab);
        assertTrue(HcssServer.SUBSCRIPTIONS.isEmpty());
        assertEquals(0, rows(tab).size());
    }

    @Test
    public void openingARowRebuildsTheConnectionFromTheTimetableServer() throws Exception {
        Activity a = subscribe(R.id.pushMondayCheck);
        FragmentActivity tab = pushTab(a);
        String departure = text(rowView(tab, 0), R.id.time);
        // Clears the search requests so the assertion below only sees the reconstruction request
        // sent when the row is opened.
        TimetableServer.clearReceived();

        ListView list = (ListView) tab.findViewById(R.id.tableList);
        list.performItemClick(rowView(tab, 0), 0, 0);
        AppRunner.follow(tab);
        ConnectionDetailFragment detail = await(tab, ConnectionDetailFragment.class);
        List<String> texts = AppRunner.texts(tab);
        assertTrue(texts.toString(), texts.contains("Basel SBB") && texts.contains(departure));
        assertTrue(TimetableServer.received("ConReconstructionReq"));
        // Opened from the list, so the flag is false; the notification test checks the true case.
        assertEquals(false, detail.getArguments().getBoolean("caller_is_notification"));
    }

    @Test
    public void quietHoursMarkTheSubscriptionsInTheWindowAndAreSentInOneBatch() throws Exception {
        FragmentActivity tab = pushTab(subscribe(R.id.pushMondayCheck));
        // The row time is HH:mm, so the first two characters give the hour, for example "08:52"
        // gives 8.
        int hour = Integer.parseInt(text(rowView(tab, 0), R.id.time).substring(0, 2));

        ((View) tab.findViewById(R.id.headerLayout).findViewById(R.id.pushItemLayout)).performClick();
        Fragment ruhe = await(tab, PushRuheFragment.class);
        ruhe.getView().findViewById(R.id.pushActivatedCheck).performClick();
        AppRunner.pickTime(ruhe.getView().findViewById(R.id.startLayout), hour, 0);
        // The window runs from hour:00 to hour+2:30, wrapped by % 24 (hour 23 gives 23:00 to
        // 01:30), so the subscribed departure always lies inside it.
        AppRunner.pickTime(ruhe.getView().findViewById(R.id.endLayout), (hour + 2) % 24, 30);
        AppRunner.follow(tab);
        assertEquals("Notification lies within the quiet hours.", text(ruhe, R.id.pushStatusText));

        // Counting from here isolates the requests caused by Save.
        int before = HcssServer.RECEIVED.size();
        ruhe.getView().findViewById(R.id.saveButton).performClick();
        AppRunner.follow(tab);
        assertEquals("Your changes have been saved.", text(ruhe, R.id.pushStatusText));
        String from = String.format("%02d:00", hour);
        String to = String.format("%02d:30", (hour + 2) % 24);
        assertEquals(from, onlySubscription().get("noMsgFrom"));
        assertEquals(to, onlySubscription().get("noMsgTo"));
        // a list request for the sync, then one request with the updates
        assertEquals(before + 2, HcssServer.RECEIVED.size());
        // Index before + 1 is the second of the two new requests, the one carrying the updates.
        assertTrue(HcssServer.RECEIVED.get(before + 1).contains("<updateSubscriptionRequest "));
        assertTrue(prefs.getBoolean("prefActivated", false));

        tab.onBackPressed();
        await(tab, PushListFragment.class);
        AppRunner.follow(tab);
        List<String> texts = AppRunner.texts(tab);
        // The list header now shows the state and the window, for example "Activated" and "08:00 -
        // 10:30".
        assertTrue(texts.toString(), texts.contains("Activated") && texts.contains(from + " - " + to));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Legend")));
    }

    @Test
    public void aPushMessageShowsANotificationThatOpensTheConnectionOrTheNews() throws Exception {
        subscribe(R.id.pushMondayCheck);
        // The single subscription's server key is what a push sends as its sid.
        String id = HcssServer.SUBSCRIPTIONS.keySet().iterator().next();
        // Today's date in yyyyMMdd is sent as the message's baseDate.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

        // Type "0" with a subscription id is a connection message; its notification text is
        // data.text.
        Notification delay = push("0", id, today);
        assertEquals("IR 26 is 3 minutes late", delay.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Activity opened = tap(delay);
        assertEquals(TimetableFragmentActivity.class, opened.getClass());
        ConnectionDetailFragment detail = await((FragmentActivity) opened, ConnectionDetailFragment.class);
        // True here against false when the same screen is opened from the push list.
        assertEquals(true, detail.getArguments().getBoolean("caller_is_notification"));
        assertTrue(AppRunner.texts(opened).contains("Basel SBB"));

        // Type "1" leads to the news screen; its expected text is not data.text but names the
        // data.origin and data.destination values.
        Notification rss = push("1", "rss-1", today);
        assertEquals("Major disruption between Basel SBB and Bern.", rss.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NewsFragmentActivity.class, tap(rss).getClass());
    }

    @Test
    public void theMajorDisruptionFeedIsSubscribedAndUnsubscribedFromTheNews() throws Exception {
        FragmentActivity news = (FragmentActivity) AppRunner.openDrawerItem(AppRunner.start(), R.id.nav_news);
        ListView menu = (ListView) news.findViewById(R.id.tableList);
        // The third entry of the news menu is the feed whose subscription row later reads "Major
        // disruptions".
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        NewsDetailFragment detail = await(news, NewsDetailFragment.class);
        AppRunner.follow(news);
        CheckBox abo = (CheckBox) detail.getView().findViewById(R.id.aboCheck);
        assertEquals(false, abo.isChecked());

        abo.performClick();
        AppRunner.follow(news);
        assertTrue(abo.isChecked());
        Map<String, String> sub = onlySubscription();
        assertEquals("rss", sub.get("type"));
        assertTrue(sub.get("rssAddress"), sub.get("rssAddress").length() > 0);
        List<List<String>> rows = rows(pushTab(news));
        // An rss subscription row holds only the feed title.
        assertEquals(List.of("Major disruptions"), rows.get(0));

        // Reopening the feed shows the box ticked again, so its state comes from the stored
        // subscription.
        news = (FragmentActivity) AppRunner.openDrawerItem(news, R.id.nav_news);
        menu = (ListView) news.findViewById(R.id.tableList);
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        detail = await(news, NewsDetailFragment.class);
        AppRunner.follow(news);
        abo = (CheckBox) detail.getView().findViewById(R.id.aboCheck);
        assertTrue(abo.isChecked());
        abo.performClick();
        AppRunner.follow(news);
        assertEquals(false, abo.isChecked());
        assertTrue(HcssServer.SUBSCRIPTIONS.isEmpty());
    }

    @Test
    public void resetDeletesEverySubscriptionRemotelyAndLocally() throws Exception {
        Activity a = subscribe(R.id.pushMondayCheck);
        Activity settings = AppRunner.openDrawerItem(a, R.id.nav_settings);
        // The settings reset needs a confirmation, answered positive below.
        AppRunner.tapItem((ListView) settings.findViewById(R.id.tableList), R.id.menu_preferences_reset);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppRunner.follow(settings);

        assertTrue(HcssServer.SUBSCRIPTIONS.isEmpty());
        // Reset leaves the keys as empty strings rather than removing them.
        assertEquals("", prefs.getString("clientId", null));
        assertEquals("", prefs.getString("registrationId", null));
        // The local subscription rows are read through the app's content provider; none must
        // survive the reset.
        android.database.Cursor c = app.getContentResolver().query(
                android.net.Uri.withAppendedPath(HcssContentProvider.getContentUriPush(app), "queryDetails"), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void tooManySubscriptionsIsExplainedAndNothingIsStored() throws Exception {
        Activity a = connectionDetail();
        shadowOf(a).clickMenuItem(R.id.menu_notification);
        Fragment create = await((FragmentActivity) a, PushCreateFragment.class);
        // with no day ticked, Create only asks for one and sends nothing
        int before = HcssServer.RECEIVED.size();
        create.getView().findViewById(R.id.createButton).performClick();
        AppRunner.idle();
        // The no-days alert appears without any request being sent.
        assertEquals(a.getString(R.string.push_noDays), message(a));
        assertEquals(before, HcssServer.RECEIVED.size());
        // Dismisses the alert before the second attempt.
        answer(DialogInterface.BUTTON_POSITIVE);
        // A limit of zero makes the server refuse the next subscription.
        HcssServer.maxSubscriptionsPerUser = 0;
        // Ticking oneDayCheck satisfies the day rule, so this attempt reaches the server.
        create.getView().findViewById(R.id.oneDayCheck).performClick();
        create.getView().findViewById(R.id.createButton).performClick();
        AppRunner.follow(a);
        assertEquals("You have reached the maximum number of notifications. Please delete one first.",
                text(create, R.id.pushStatusText));
        assertTrue(HcssServer.SUBSCRIPTIONS.isEmpty());
        // The refusal leaves no local row either.
        assertEquals(0, rows(pushTab(a)).size());
    }

    @Test
    public void aDeleteTheServerRefusesKeepsTheRowAndSays607() throws Exception {
        FragmentActivity tab = pushTab(subscribe(R.id.pushMondayCheck));
        // The server no longer knows the subscription, so the delete is refused with code 607 and
        // the row must remain.
        HcssServer.SUBSCRIPTIONS.clear();
        shadowOf(tab).clickMenuItem(R.id.menu_edit_push);
        AppRunner.idle();
        rowView(tab, 0).findViewById(R.id.actionDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        AppRunner.follow(tab);
        assertEquals("The notification could not be deleted. (607)", message(tab));
        assertEquals(1, rows(tab).size());
    }

    // ------------------------------------------------------------------ helpers

    /** Searches Basel SBB to Bern from now and opens the first connection's detail. */
    private static Activity connectionDetail() throws Exception {
        // The search runs from the current time, which is why resetStandIns fixes the time zone
        // first.
        FragmentActivity a = (FragmentActivity) AppRunner.start();
        enter(a, R.id.from, "Basel SBB");
        enter(a, R.id.to, "Bern");
        AppRunner.openFirstConnection(a);
        return a;
    }

    /** Subscribes the connection from its detail screen on the given days. */
    private static Activity subscribe(int... days) throws Exception {
        Activity a = connectionDetail();
        shadowOf(a).clickMenuItem(R.id.menu_notification);
        Fragment create = await((FragmentActivity) a, PushCreateFragment.class);
        // Each id is a checkbox clicked once; passing an id twice would untick it again.
        for (int day : days) {
            create.getView().findViewById(day).performClick();
        }
        create.getView().findViewById(R.id.createButton).performClick();
        // follow lets the create request finish and returns the activity then in front.
        return AppRunner.follow(a);
    }

    private static FragmentActivity pushTab(Activity a) throws Exception {
        FragmentActivity tab = (FragmentActivity) AppRunner.openDrawerItem(a, R.id.nav_notifications);
        // await waits for the list fragment, follow for the sync it starts.
        await(tab, PushListFragment.class);
        AppRunner.follow(tab);
        return tab;
    }

    private static View rowView(Activity tab, int i) {
        ListView list = (ListView) tab.findViewById(R.id.tableList);
        // getView with a null convertView builds a fresh row from the adapter, so it reflects the
        // current data and carries the row's click listeners.
        return list.getAdapter().getView(i, null, list);
    }

    /** The texts of the push list's subscription rows. */
    private static List<List<String>> rows(Activity tab) {
        ListView list = (ListView) tab.findViewById(R.id.tableList);
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Views without a tag are skipped so that only subscription rows are counted.
            if (row.getTag() != null) {
                rows.add(texts(row));
            }
        }
        return rows;
    }

    /** The message of the alert that the activity shows. */
    private static String message(Activity a) {
        // Returns the first dialog fragment holding an AlertDialog.
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() instanceof AlertDialog) {
                return shadowOf((AlertDialog) ((DialogFragment) f).getDialog()).getMessage().toString();
            }
        }
        // Fails the test when no alert is showing.
        throw new AssertionError("no alert");
    }

    private static Map<String, String> onlySubscription() {
        // Fails unless the server holds exactly one subscription.
        assertEquals(1, HcssServer.SUBSCRIPTIONS.size());
        return HcssServer.SUBSCRIPTIONS.values().iterator().next();
    }

    /** Delivers a GCM message as the phone does and returns the notification it posted. */
    private Notification push(String type, String id, String date) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Snapshot of earlier notifications so that only the newly posted one is returned.
        List<Notification> before = shadowOf(manager).getAllNotifications();
        // The intent is addressed to HcssGcmBroadcastReceiver with the data.* extras a push
        // message carries.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, HcssGcmBroadcastReceiver.class)
                .putExtra("data.stype", type).putExtra("data.sid", id).putExtra("data.baseDate", date)
                .putExtra("data.text", "IR 26 is 3 minutes late").putExtra("data.origin", "Basel SBB")
                .putExtra("data.destination", "Bern");
        app.sendBroadcast(message);
        // idle delivers the broadcast on the main looper; runServices then runs the services
        // started since, so the notification is posted.
        AppRunner.idle();
        AppRunner.runServices();
        // the shadow lists the notifications in hash order of their ids, not in the order they were posted
        List<Notification> posted = new ArrayList<Notification>(shadowOf(manager).getAllNotifications());
        posted.removeAll(before);
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private static Activity tap(Notification notification) throws Exception {
        // The saved intent of the content PendingIntent is launched as if the notification were
        // tapped.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return AppRunner.follow(AppRunner.launch(intent));
    }
}
