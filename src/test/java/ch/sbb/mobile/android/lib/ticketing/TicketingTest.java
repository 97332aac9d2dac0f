/*
 * Runs the ticket shop through the app's screens against FastTrackServer, whose RECEIVED list
 * records every request as an operation name followed by its user. Screens are driven by their
 * visible texts: waitFor polls until a text shows and follows activity restarts, click taps the
 * clickable view holding a label, and edits lists the visible text fields in layout order. login,
 * buy and buyAs chain these into the login and purchase flows most job tests share, and reset
 * clears the shop's static variables, the session id, the server and the cached dialog tree before
 * every test. The last group calls the XML handler, a dialog term and the data store directly.
 */
package ch.sbb.mobile.android.lib.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.soap.FTTicket;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTDlgOperand;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTDlgTerm;
import ch.sbb.mobile.android.lib.ticketing.util.SsoSessionPing;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.FahrplanUtil;
import ch.sbb.mobile.android.lib.timetable.TimetableFragmentActivity;
import standin.FastTrackServer;

@RunWith(AppTestRunner.class)
public class TicketingTest {

    @Before
    public void reset() throws Exception {
        // The shop keeps screen data, stored server data and runtime values in static fields,
        // which would otherwise carry one test's login into the next.
        TKTVariables.clearScreenDataList();
        TKTVariables.clearStoreData();
        TKTVariables.clearRuntimeVars();
        TKTVariables.setTicketingRestartRequired(false);
        SsoSessionPing.setSessionId("");
        FastTrackServer.reset();
        // the parsed dialog tree keeps the SSO choice of the test that parsed it
        java.lang.reflect.Field parser = AbstractTicketingFragmentActivity.class.getDeclaredField("parser");
        parser.setAccessible(true);
        parser.set(null, null);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void startScreenMenusFormsAndBack() throws Exception {
        Activity a = openTab();
        // Logged out, the start screen offers the login, network ticket, terms and help but no
        // purchase.
        assertTrue(AppRunner.texts(a).containsAll(List.of("Log in", "Network ticket", "Terms and conditions", "Help")));
        assertFalse(AppRunner.texts(a).contains("Buy a ticket"));
        click(a, "Help");
        waitFor(a, "Ticket shop help");
        a.onBackPressed();
        // Back may restart the activity, so the screen waitFor returns replaces the old one.
        a = waitFor(a, "Log in");
        click(a, "Log in");
        waitFor(a, "Please log in with your ticket shop account.");
        // The login form has exactly three fields, in the order user name, contract number,
        // password, which login relies on.
        assertEquals(3, edits(a).size());
        assertTrue(AppRunner.texts(a).containsAll(List.of("User name", "Contract number", "Password")));
    }

    @Test
    public void loginStoresTheUserAndAPurchaseStoresTheTicket() throws Exception {
        Activity a = login("secret");
        // The login stores the user's server data in a file named store_userinfo, and the first
        // request the server saw is the login with user and contract.
        assertTrue(new File(a.getFilesDir(), "store_userinfo").exists());
        assertEquals("anmelden anna|4711", FastTrackServer.RECEIVED.get(0));
        a = buy(a, "Bern", "Thun");
        assertTrue(FastTrackServer.RECEIVED.contains("ticketKaufen anna|4711"));
        FTTicket ticket = TicketManager.getFirstTicket(a);
        assertEquals("Bern - Thun", ticket.getTicketData().getListview().getMainline());
        // a ticket file left half written does not keep the list from showing the others
        try (FileOutputStream broken = new FileOutputStream(new File(a.getFilesDir(), TicketManager.TICKET_PREFIX + "9"))) {
            broken.write("partial".getBytes());
        }
        click(a, "Continue");
        waitFor(a, "Bern - Thun");
        assertTrue(AppRunner.texts(a).contains("My tickets"));
    }

    @Test
    public void serverFaultsShowTheServersMessage() throws Exception {
        Activity a = login("wrong");
        // A wrong password makes the server answer with a fault, and its text is what the screen
        // shows.
        waitFor(a, "The request could not be completed. Wrong user name, contract number or password.");
        assertFalse(TKTUtils.isUserLoggedIn(a));

        a = login("secret");
        click(a, "Continue");
        a = AppRunner.follow(a);
        click(a, "Buy a ticket");
        // Same departure and destination: the server's fault text is awaited instead of the
        // thanks, and no ticket is stored.
        a = buyAs(a, "Bern", "bern", "secret", "Departure and destination are the same.");
        assertEquals(0, TicketManager.getAllTicketIDs(a).size());
    }

    @Test
    public void ticketViewerShowsTheTicketWithItsCodeAndALoggedOutUserGoesToTheStart() throws Exception {
        Activity a = buy(login("secret"), "Bern", "Thun");
        click(a, "Continue");
        a = waitFor(a, "Request tickets");
        ListView tickets = (ListView) a.findViewById(R.id.tableList);
        // The list is not laid out here, so the row view for position 0 is built from the adapter
        // and passed with the click.
        tickets.performItemClick(tickets.getAdapter().getView(0, null, tickets), 0, 0);
        // The viewer's page counter reads one of one, as only one ticket was bought.
        waitFor(a, "1/1");
        TicketViewerFragment viewer = top(a, TicketViewerFragment.class);
        assertTrue(AppRunner.texts(a).contains("Bern - Thun\n2nd class, " + java.time.LocalDate.now()));
        ImageView qr = (ImageView) viewer.getView().findViewById(R.id.qrCode);
        // 21 is the width in modules of the smallest QR code version, so a narrower bitmap cannot
        // hold a code.
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() >= 21);

        // Deleting the user info logs the user out; the earlier started activities are cleared so
        // the next one seen is the start the viewer's onResume makes.
        StoreManager.deleteStoreDatas(List.of("userinfo"), a);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        viewer.onResume();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TicketingFragmentActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void stationPickerListsTheStopsOfTheNetworkAndFillsTheField() throws Exception {
        Activity a = openTab();
        click(a, "Network ticket");
        waitFor(a, "Zone map");
        EditText from = edits(a).get(0);
        long now = SystemClock.uptimeMillis();
        // The field opens the picker on a touch-up event rather than on a click, so a single
        // ACTION_UP at (1, 1) is sent.
        from.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        AppRunner.idle();
        EditText input = (EditText) a.findViewById(R.id.inputEditText);
        // Typing "zur" is expected to list the Zürich stops, so matching ignores case and umlauts.
        input.setText("zur");
        ListView list = (ListView) a.findViewById(R.id.autoCompleteStationList);
        List<String> rows = waitForRows(a, list, "Zürich HB");
        assertTrue(rows.containsAll(List.of("Zürich Stadelhofen", "Zürich Flughafen")));
        input.setText("bern");
        // For "bern" a row reading exactly "bern" is awaited, and the station Bern must not be
        // listed.
        rows = waitForRows(a, list, "bern");
        assertFalse(rows.contains("Bern"));
        input.setText("zurich h");
        waitForRows(a, list, "Zürich HB");
        // Only laid-out children exist, which waitForRows has just made; every row showing "Zürich
        // HB" is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppRunner.texts(row).contains("Zürich HB")) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
            }
        }
        a = waitFor(a, "Zone map");
        // Picking a row returns to the network form with the first field holding the chosen stop.
        assertEquals("Zürich HB", edits(a).get(0).getText().toString());
    }

    @Test
    public void zoneMapStepOpensTheMapOfTheNetwork() throws Exception {
        Activity a = openTab();
        click(a, "Network ticket");
        waitFor(a, "Zone map");
        click(a, "Zone map");
        Fragment map = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The fragment the zone map step puts in the content frame receives the network's name as
        // its verbund argument.
        assertEquals("ZVV", map.getArguments().getString("verbund"));
    }

    @Test
    public void contactImportFillsTheTravellerOfThePurchase() throws Exception {
        // Registers the Contacts provider under the contacts authority, so the app's contact
        // queries are answered by it.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        Activity a = login("secret");
        click(a, "Continue");
        a = AppRunner.follow(a);
        click(waitFor(a, "Ticket for another person"), "Ticket for another person");
        click(waitFor(a, "Import from contacts"), "Import from contacts");
        // The import starts a pick activity for a result; the answer is the contact URI with id 7.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // The fields are read after onResume of the newest TicketingFragment has been called by
        // hand.
        top(a, TicketingFragment.class).onResume();
        List<String> fields = new ArrayList<String>();
        for (EditText e : edits(a)) {
            fields.add(e.getText().toString());
        }
        // First name, last name and birth date, the date turned from the provider's 1990-05-17
        // into 17.05.1990.
        assertEquals(List.of("Erika", "Muster", "17.05.1990"), fields);
        click(a, "Continue");
        a = buyAs(a, "Bern", "Thun", "secret", "Thank you");
        // The traveller's full name reaches the sold ticket as its info line.
        assertEquals("Erika Muster", TicketManager.getFirstTicket(a).getTicketData().getListview().getInfoline());
    }

    /** The phone's contacts: contact 7, Erika Muster, born 1990-05-17. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c;
            if (uri.getPath().startsWith("/contacts")) {
                c = new MatrixCursor(new String[] {ContactsContract.Data._ID});
                c.addRow(new Object[] {7L});
            } else if (args[0].equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                c = new MatrixCursor(projection);
                c.addRow(new Object[] {"Erika Muster", "1990-05-17"});
            } else {
                c = new MatrixCursor(projection);
                c.addRow(new Object[] {"Muster", "Erika"});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void buyForAConnectionSendsTheConnection() throws Exception {
        Activity a = login("secret");
        String url = "http://127.0.0.1:18080/bin/query.exe?xmlId=C1.1765000000:0&amp;from=Bern&amp;to=Luzern&amp;time=10:02";
        // With UrlType.TICKET the link opens the purchase for that connection, which the follow
        // that comes next picks up.
        FahrplanUtil.startTicketing(url, FahrplanUtil.UrlType.TICKET, null, null, (TicketingFragmentActivity) a);
        a = AppRunner.follow(a);
        // Empty from and to leave the fields as filled from the connection.
        a = buyAs(a, "", "", "secret", "Thank you");
        FTTicket ticket = TicketManager.getFirstTicket(a);
        assertEquals("Bern - Luzern", ticket.getTicketData().getListview().getMainline());
        // The ticket text says it was bought for a connection, which only a purchase sent with the
        // connection should produce.
        assertTrue(ticket.getTicketData().getTextview().contains("for your connection"));
    }

    @Test
    public void favouriteTicketOpensThePurchaseWithItsValues() throws Exception {
        Activity a = buy(login("secret"), "Bern", "Thun");
        // The tktFav extra names a favourite ticket, and the purchase form opens with its
        // departure and destination filled in.
        Intent fav = new Intent(a, TicketingFragmentActivity.class).putExtra("tktFav", "Bern - Thun 2");
        a = AppRunner.launch(fav);
        waitFor(a, "Travel date");
        assertEquals("Bern", edits(a).get(0).getText().toString());
        assertEquals("Thun", edits(a).get(1).getText().toString());
    }

    @Test
    public void termsOpenFromThePreferences() throws Exception {
        Activity a = AppRunner.openDrawerItem(login("secret"), R.id.nav_settings);
        // The terms are reached from the settings list's entry with the id menu_preferences_agb,
        // then through the activity that entry starts.
        AppRunner.tapItem((ListView) a.findViewById(R.id.tableList), R.id.menu_preferences_agb);
        a = AppRunner.follow(a);
        waitFor(a, "Terms and conditions");
        waitFor(a, "Tickets bought in this app are personal");
    }

    @Test
    public void ssoLoginPingRenewsTheSessionOrOpensTheLoginPage() throws Exception {
        // An SSO link carries the user id, the customer and an encoded login URL; opening it logs
        // in through the server and keeps a non-empty session id.
        Activity a = AppRunner.start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                "sbbmobileb2c://sso?id=42&customer=ACME&loginUrl=http%3A%2F%2Flogin.example%2Fsso")));
        a = waitFor(a, "Continue");
        assertEquals("anmelden sso", FastTrackServer.RECEIVED.get(0));
        assertTrue(SsoSessionPing.getSessionId().length() > 0);

        // the next start of the app asks to renew the session; yes pings the server
        Activity next = AppRunner.start();
        // The next start asks whether to renew the session; yes sends a session ping, which the
        // toast and the recorded request confirm.
        answerYes();
        AppRunner.waitUntil(() -> "Session renewed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(FastTrackServer.RECEIVED.contains("ssoSessionPing -"));

        // a session the server no longer knows opens the company login page
        FastTrackServer.reset();
        // After the reset the server forgets the session; building the timetable activity asks
        // again, and waitUntil peeks at started activities until one opens the decoded login URL
        // from the first link.
        Robolectric.buildActivity(TimetableFragmentActivity.class).setup();
        answerYes();
        AppRunner.waitUntil(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return started != null && "http://login.example/sso".equals(String.valueOf(started.getData()));
        });
        assertNotNull(next);
    }

    @Test
    public void ssoUserBuysWithoutAPasswordThroughTheSession() throws Exception {
        // This link has no login URL; the login alone shows the user as logged in under the id
        // from the link.
        Activity a = waitFor(AppRunner.start(new Intent(Intent.ACTION_VIEW, Uri.parse("sbbmobileb2c://sso?id=42&customer=ACME"))),
                "You are logged in as 42.");
        click(a, "Continue");
        a = AppRunner.follow(a);
        click(a, "Buy a ticket");
        waitFor(a, "Travel date");
        edits(a).get(0).setText("Thun");
        edits(a).get(1).setText("Lausanne");
        click(a, "Buy");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // An SSO user is told that no password is needed, and confirming this dialog sends the
        // purchase.
        assertEquals(a.getString(R.string.sso_no_password), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        a = waitFor(a, "Thank you");
        // the shop knows the company user only by the session id the login handed out
        assertTrue(FastTrackServer.RECEIVED.toString(), FastTrackServer.RECEIVED.contains("ticketKaufen sso|ACME"));
        click(a, "Continue");
        a = waitFor(a, "Thun - Lausanne");
        assertTrue(AppRunner.texts(a).contains("My tickets"));
    }

    @Test
    public void ticketLinkClassReductionJourneyAndDateReachTheSoldTicket() throws Exception {
        // A login first, so the ticket link opens for a known user.
        login("secret");
        // Eight days ahead as an ISO date, which the link carries and the ticket's subline must
        // show.
        String day = java.time.LocalDate.now().plusDays(8).toString();
        // The link fills the form; its travel time showing is the sign it has been read.
        Activity a = waitFor(AppRunner.start(new Intent(Intent.ACTION_VIEW, Uri.parse("sbbmobileb2c://ticket?accessid=partner"
                + "&from=Thun&to=Olten&class=1&reduced=y_hta&journeytype=return&traveldate=" + day + "&traveltime=07:10"))), "07:10");
        a = buyAs(a, "", "", "secret", "Thank you");
        FTTicket ticket = TicketManager.getFirstTicket(a);
        assertEquals("Thun - Olten", ticket.getTicketData().getListview().getMainline());
        // Class, reduction, journey type and date from the link all appear in the sold ticket's
        // subline, in that order.
        assertEquals("1st class, half-fare travelcard, return, " + day, ticket.getTicketData().getListview().getSubline());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void serverDataKeepsItsValuesAndLaterComparesNumbers() throws Exception {
        // The handler maps each root element name to a list of contents, and each content maps
        // child element names to lists of values.
        TKTVarXmlHandler handler = new TKTVarXmlHandler();
        javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().parse(new org.xml.sax.InputSource(
                new java.io.StringReader("<userinfo>\n  <name>anna</name>\n</userinfo>")), handler);
        TKTVarDatenContent user = handler.getRootTKTVar().get("userinfo").get(0);
        assertEquals("anna", user.getVarDaten().get("name").get(0).getValue());

        // The term named later with operands 5 and 3 holds, as a boolean true and as an int 1.
        TKTDlgTerm later = new TKTDlgTerm("later");
        later.addExpr(new TKTDlgOperand("5"));
        later.addExpr(new TKTDlgOperand("3"));
        assertTrue(later.boolOfExpression(RuntimeEnvironment.getApplication()));
        assertEquals(1, later.intOfExpression(RuntimeEnvironment.getApplication()));

        // stored server data is read back as the UTF-8 it was written in
        DataManager.saveData("store_userinfo", "<name>Zoë</name>", RuntimeEnvironment.getApplication());
        assertEquals("<name>Zoë</name>", DataManager.loadData("store_userinfo", RuntimeEnvironment.getApplication()));
    }

    // ---------------------------------------------------------------- helpers

    static Activity openTab() throws Exception {
        // The start screen counts as shown once its Help entry is.
        return waitFor(AppRunner.openDrawerItem(AppRunner.start(), R.id.nav_ticketing), "Help");
    }

    /** Logs in as anna (contract 4711) with the password; returns the screen that follows. */
    static Activity login(String password) throws Exception {
        Activity a = openTab();
        click(a, "Log in");
        waitFor(a, "Password");
        // Fields are filled by position: user name, contract number, password.
        List<EditText> e = edits(a);
        e.get(0).setText("anna");
        e.get(1).setText("4711");
        e.get(2).setText(password);
        click(a, "Log in");
        // Any recorded request means the login reached the server; only "secret" is accepted, so
        // other passwords return the current screen at once for the caller to check the fault.
        AppRunner.waitUntil(() -> FastTrackServer.RECEIVED.size() > 0);
        return "secret".equals(password) ? waitFor(a, "You are logged in as anna.") : a;
    }

    /** From the screen after the login: buys a ticket from the menu and waits for the thanks. */
    static Activity buy(Activity a, String from, String to) throws Exception {
        click(a, "Continue");
        // Continue may start another activity, which follow returns.
        a = AppRunner.follow(a);
        click(a, "Buy a ticket");
        return buyAs(a, from, to, "secret", "Thank you");
    }

    /** On the purchase form: fills from and to (unless empty), taps Buy, gives the password, waits for a text. */
    static Activity buyAs(Activity a, String from, String to, String password, String expected) throws Exception {
        waitFor(a, "Travel date");
        if (!from.isEmpty()) {
            edits(a).get(0).setText(from);
            edits(a).get(1).setText(to);
        }
        click(a, "Buy");
        // Buy opens a password dialog, the latest dialog, whose positive button sends the
        // purchase.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.password)).setText(password);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return waitFor(a, expected);
    }

    static void answerYes() throws Exception {
        // The question must be the latest dialog after idle; any other message fails the test.
        AppRunner.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your company login session may have expired. Renew it now?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits until a text (a part of one) shows; follows a restart of the activity. */
    static Activity waitFor(Activity a, String text) throws Exception {
        // A one-element array lets the lambda replace the activity each time it polls, since it
        // may capture only effectively final locals.
        Activity[] current = {a};
        try {
            AppRunner.waitUntil(() -> {
                current[0] = AppRunner.follow(current[0]);
                for (String t : AppRunner.texts(current[0])) {
                    if (t.contains(text)) {
                        return true;
                    }
                }
                return false;
            });
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + AppRunner.texts(current[0]));
        }
        return current[0];
    }

    /**
     * Each poll measures and lays out the list at 480 by 800 so it creates its rows, then collects
     * their texts afresh; it waits for a row equal to text and returns the rows of that poll.
     */
    static List<String> waitForRows(Activity a, ListView list, String text) throws Exception {
        List<String> rows = new ArrayList<String>();
        AppRunner.waitUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            rows.clear();
            rows.addAll(AppRunner.texts(list));
            return rows.contains(text);
        });
        return rows;
    }

    /** Clicks the last view showing the text (the continue row comes after a same-named title). */
    static void click(Activity a, String text) throws Exception {
        View[] found = new View[1];
        // find keeps overwriting found, so it ends on the last match in tree order.
        find(a.getWindow().getDecorView(), text, found);
        View v = found[0];
        // Climbs from the text to the nearest clickable ancestor, since a row rather than its
        // label often takes the click.
        while (v != null && !v.isClickable()) {
            v = (View) v.getParent();
        }
        assertNotNull("no " + text + " in " + AppRunner.texts(a), v);
        v.performClick();
        AppRunner.idle();
    }

    /**
     * Walks the tree depth first, parent before children, skipping invisible and gone subtrees;
     * only exact text matches count.
     */
    static void find(View v, String text, View[] found) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            found[0] = v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }

    /**
     * Visible text fields in tree order, which for these forms is their order on screen.
     */
    static List<EditText> edits(Activity a) {
        List<EditText> list = new ArrayList<EditText>();
        collect(a.getWindow().getDecorView(), EditText.class, list);
        return list;
    }

    /**
     * Adds every visible view of the type, parents before their children, and skips hidden
     * subtrees whole.
     */
    static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    @SuppressWarnings("unchecked")
    /** The newest fragment of the type (the fragment manager lists the older ones first). */
    static <T extends Fragment> T top(Activity a, Class<T> type) {
        List<Fragment> list = new ArrayList<Fragment>();
        // Null entries are skipped, and each fragment is followed by its direct children, so
        // children count as newer than their parent; deeper levels are not searched.
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f != null) {
                list.add(f);
                if (f.getChildFragmentManager().getFragments() != null) {
                    list.addAll(f.getChildFragmentManager().getFragments());
                }
            }
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            if (type.isInstance(list.get(i))) {
                return (T) list.get(i);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
