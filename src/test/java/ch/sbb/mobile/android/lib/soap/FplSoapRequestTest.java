/*
 * Tests fetching fares for timetable results: the first test runs a landscape search from the
 * app's start screen and reads the departure and price of each connection row, checking that
 * FastTrackServer received a single price request; the second calls FplSoapRequest directly with
 * one connection whose ticket URL yields no prices. StandInServer is started and FastTrackServer
 * reset before each test, so its list of received requests starts empty.
 */
package ch.sbb.mobile.android.lib.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.ConnectionOverviewFragment;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import standin.FastTrackServer;
import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class FplSoapRequestTest {

    @Before
    public void start() throws Exception {
        StandInServer.start();
        FastTrackServer.reset();
    }

    /** In landscape (where this b2b app asks for prices) a search from the timetable tab shows each row's price. */
    @Test
    @Config(qualifiers = "land")
    public void theOverviewShowsTheSaverPriceWhereThereIsOneElseTheFullFare() throws Exception {
        Activity a = AppRunner.start();
        AppRunner.enter(a, R.id.from, "Bern");
        AppRunner.enter(a, R.id.to, "Luzern");
        AppRunner.pickTime(a.findViewById(R.id.timeButton), 8, 0);
        a.findViewById(R.id.searchButton).performClick();
        AppRunner.await(a, ConnectionOverviewFragment.class);
        // Prices arrive after the overview is shown, so the test waits until a price text is
        // visible.
        AppRunner.waitUntil(() -> a.findViewById(R.id.priceText) != null && a.findViewById(R.id.priceText).isShown());

        // All rows are priced with a single request.
        assertEquals(List.of("getFahrplanPreise -"), FastTrackServer.RECEIVED);
        List<String> rows = new ArrayList<String>();
        ViewGroup table = (ViewGroup) a.findViewById(R.id.connectionTable);
        // Starting at 1 skips the table's first child, and rows without a price view are skipped
        // too.
        for (int i = 1; i < table.getChildCount(); i++) {
            if (table.getChildAt(i).findViewById(R.id.priceText) != null) {
                rows.add(AppRunner.text(table.getChildAt(i), R.id.depText) + " " + AppRunner.text(table.getChildAt(i), R.id.priceText));
            }
        }
        // Bern - Luzern costs CHF 6.50; from 9:00 on a saver ticket at half the fare is offered, and shown instead
        assertEquals(List.of("08:52 CHF 6.50", "09:52 Saver CHF 3.25"), rows.subList(0, 2));
    }

    @Test
    public void aReplyWithoutPricesIsNoSuccess() {
        ArrayList<Connection> connections = new ArrayList<Connection>();
        Connection abroad = new Connection("C9");
        abroad.setTktUrl("http://127.0.0.1:18080/bin/query.exe?xmlId=C9.1765000000:0");
        connections.add(abroad);
        FplSoapRequest request = new FplSoapRequest(RuntimeEnvironment.getApplication());
        // The call reports no success although the error type stays SUCCESS: the request itself
        // went through, but its reply held no prices.
        assertFalse(request.sendSoapRequest(connections));
        assertEquals(SoapRequest.RequestResult.SUCCESS, request.getErrorType());
    }
}
