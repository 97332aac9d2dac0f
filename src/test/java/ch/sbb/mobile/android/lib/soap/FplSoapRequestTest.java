package ch.sbb.mobile.android.lib.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

import ch.sbb.mobile.android.lib.AppTestRunner;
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

    static Connection connection(String id, String time) {
        Connection c = new Connection(id);
        c.setTktUrl("http://127.0.0.1:18080/bin/query.exe?xmlId=" + id + ".1765000000:0&from=Bern&to=Luzern&time=" + time);
        return c;
    }

    @Test
    public void pricesComeBackPerConnectionWithTheSaverOfferWhereThereIsOne() {
        ArrayList<Connection> connections = new ArrayList<Connection>();
        connections.add(connection("C0", "10:02"));
        connections.add(connection("C1", "08:02"));
        FplSoapRequest request = new FplSoapRequest(RuntimeEnvironment.getApplication());
        assertTrue(request.sendSoapRequest(connections));
        assertEquals("getFahrplanPreise -", FastTrackServer.RECEIVED.get(0));
        HashMap<String, PreisInfo> prices = request.getPreisInfo();
        assertEquals("CHF 6.50", prices.get("C0").getInfo125());
        assertEquals("Saver CHF 3.25", prices.get("C0").getInfo4004());
        assertTrue(prices.get("C0").has4004());
        assertEquals("CHF 6.50", prices.get("C1").getInfo125());
        assertFalse(prices.get("C1").has4004());
    }

    @Test
    public void aReplyWithoutPricesIsNoSuccess() {
        ArrayList<Connection> connections = new ArrayList<Connection>();
        Connection abroad = new Connection("C9");
        abroad.setTktUrl("http://127.0.0.1:18080/bin/query.exe?xmlId=C9.1765000000:0");
        connections.add(abroad);
        FplSoapRequest request = new FplSoapRequest(RuntimeEnvironment.getApplication());
        assertFalse(request.sendSoapRequest(connections));
        assertEquals(SoapRequest.RequestResult.SUCCESS, request.getErrorType());
    }
}
