// Stand-in for the fast-track ticket shop (SOAP at <tkt_f2>/mct/ft/...): the user service (anmelden with Basic auth
// "user|contract:password" or an SSO id, ssoSessionPing), the ticket service (ticketKaufen, promocodeEinloesen,
// ticketsAnfordern, bestellungenAbfragen) and the price service the connection overview asks (getFahrplanPreise at
// spar_url). Answers are computed from the request and from the users, sessions and tickets it stored earlier.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class FastTrackServer {

    /** A customer of the shop; contract is "" for a private customer. */
    record User(String name, String contract, String password) {
        String key() { return contract.isEmpty() ? name : name + "|" + contract; }
    }

    /** A ticket the shop sold; klasse is 1 or 2, reduction and journey are the form's values (JA_HTA, RETOUR, ...). */
    record Ticket(String id, int sort, String user, String holder, String from, String to, String date, String klasse,
                  String reduction, String journey, String price, String connection) {
    }

    static final List<User> USERS = List.of(new User("anna", "4711", "secret"), new User("ben", "", "geheim"));
    static final Map<String, Integer> PROMOCODES = Map.of("SUMMER24", 50, "HALF", 50, "FREE", 100);
    /** The reductions that halve the fare, as the ticket names them. */
    static final Map<String, String> REDUCTIONS = Map.of("JA_HTA", "half-fare travelcard", "JA_KIND16", "child under 16");

    /** What the stand-in received, one line per request: "operation user" (user "-" when none was sent). */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());
    static final List<Ticket> SOLD = new ArrayList<Ticket>();
    static final Map<String, String> SESSIONS = new LinkedHashMap<String, String>();

    private FastTrackServer() {
    }

    /** Forgets every request, sale and session (tests call it between runs). */
    public static synchronized void reset() {
        RECEIVED.clear();
        SOLD.clear();
        SESSIONS.clear();
    }

    public static void register(HttpServer server) {
        server.createContext("/mct/ft/benutzerservice/services/benutzerverwaltenServiceSOAP", FastTrackServer::handle);
        server.createContext("/mct/ft/ticketservice/services/ticketServiceSOAP", FastTrackServer::handle);
        server.createContext("/spar", FastTrackServer::handle);
    }

    static void handle(HttpExchange ex) throws IOException {
        String reply;
        int status = 200;
        try {
            Element op = operation(StandInServer.readBody(ex));
            String[] auth = basicAuth(ex.getRequestHeaders().getFirst("Authorization"));
            RECEIVED.add(op.getLocalName() + " " + (auth == null ? "-" : auth[0]));
            synchronized (FastTrackServer.class) {
                reply = answer(ex, op, auth);
            }
        } catch (Fault f) {
            status = 500;
            reply = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(f.getMessage())
                    + "</faultstring><detail><code>" + f.code + "</code><message>" + esc(f.getMessage())
                    + "</message></detail></soap:Fault>";
        } catch (Exception e) {
            status = 500;
            reply = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(String.valueOf(e))
                    + "</faultstring></soap:Fault>";
        }
        StandInServer.send(ex, status, "text/xml", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + reply + "</soap:Body></soap:Envelope>");
    }

    static String answer(HttpExchange ex, Element op, String[] auth) throws Exception {
        String name = op.getLocalName();
        if ("getFahrplanPreise".equals(name)) {
            return response(name, "", prices(op));
        }
        if ("ssoSessionPing".equals(name)) {
            String id = attr(op, "request", "sessionID");
            return response(name, " ssoSessionIDValid=\"" + (SESSIONS.containsKey(id) ? 1 : 0) + "\"", update("", op));
        }
        User user = login(auth, op, ex);
        switch (name) {
            case "anmelden":
                String info = "<userinfo><name>" + esc(user.name) + "</name><vertragsnummer>" + esc(user.contract)
                        + "</vertragsnummer></userinfo>";
                return response(name, "", update("<storeupdate><object id=\"userinfo\">" + esc(info)
                        + "</object></storeupdate>", op));
            case "ticketKaufen":
                String from = text(op, "von");
                String to = text(op, "nach");
                String con = text(op, "verbindung");
                if (from.isEmpty() && !con.isEmpty()) {
                    from = query(con, "from");
                    to = query(con, "to");
                }
                if (from.isEmpty() || to.isEmpty()) {
                    throw new Fault(20, "Please enter departure and destination.");
                }
                if (from.equalsIgnoreCase(to)) {
                    throw new Fault(21, "Departure and destination are the same.");
                }
                String klasse = "ERSTE".equals(text(op, "klasse")) ? "1" : "2";
                String reduction = text(op, "ermaessigt");
                String journey = text(op, "fahrart");
                String date = text(op, "datum").isEmpty() ? LocalDate.now().toString() : text(op, "datum");
                String holder = text(op, "reisender").isEmpty() ? user.name : text(op, "reisender");
                return response(name, "", update(sell(user, holder, from, to, date, klasse, reduction, journey,
                        fare(from, to, klasse, reduction, journey), con), op));
            case "promocodeEinloesen":
                String code = text(op, "promocode").toUpperCase();
                Integer off = PROMOCODES.get(code);
                if (off == null) {
                    throw new Fault(30, "The promotion code " + code + " is not valid.");
                }
                String day = text(op, "datum").isEmpty() ? LocalDate.now().toString() : text(op, "datum");
                return response(name, "", update(sell(user, user.name, "Promotion " + code, off + "% off", day, "2", "", "",
                        String.format(java.util.Locale.ROOT, "%.2f", 20.0 * (100 - off) / 100), ""), op));
            case "ticketsAnfordern":
                Set<String> onDevice = new HashSet<String>();
                NodeList held = op.getOwnerDocument().getElementsByTagNameNS("*", "ticket");
                for (int i = 0; i < held.getLength(); i++) {
                    onDevice.add(((Element) held.item(i)).getAttribute("id"));
                }
                StringBuilder tickets = new StringBuilder();
                Set<String> owned = new HashSet<String>();
                for (Ticket t : SOLD) {
                    if (t.user.equals(user.key())) {
                        owned.add(t.id);
                        if (!onDevice.contains(t.id)) {
                            tickets.append(ticket(t));
                        }
                    }
                }
                for (String id : onDevice) {
                    if (!owned.contains(id)) {
                        tickets.append("<delete id=\"").append(esc(id)).append("\"/>");
                    }
                }
                return response(name, "", update("<ticketupdate>" + tickets + "</ticketupdate>", op));
            case "bestellungenAbfragen":
                StringBuilder orders = new StringBuilder("<bestellungen>");
                for (int i = SOLD.size() - 1; i >= 0; i--) {
                    Ticket t = SOLD.get(i);
                    if (t.user.equals(user.key())) {
                        orders.append("<bestellung><titel>").append(esc(t.from + " - " + t.to)).append("</titel><datum>")
                                .append(esc(t.date)).append("</datum><preis>").append(t.price).append("</preis></bestellung>");
                    }
                }
                return response(name, "", update("", op) + orders + "</bestellungen>");
            default:
                throw new Fault(99, "Unknown operation " + name + ".");
        }
    }

    /** The user the request's Basic auth or SSO id names (user "sso", in b2b "sso|contract"); a wrong password is a fault. */
    static User login(String[] auth, Element op, HttpExchange ex) throws Fault {
        if (auth != null && auth[0].matches("sso(\\|.*)?")) {
            String ssoId = text(op, "ssoID");
            String session = ex.getRequestHeaders().getFirst("X-Session-Id");
            if (!ssoId.isEmpty()) {
                session = "S" + Integer.toHexString((ssoId + SESSIONS.size()).hashCode());
                SESSIONS.put(session, ssoId);
            }
            if (session == null || !SESSIONS.containsKey(session)) {
                throw new Fault(11, "Your company login has expired. Please log in again.");
            }
            ex.getResponseHeaders().set("X-Session-Id", session);
            return new User(SESSIONS.get(session), auth[0].startsWith("sso|") ? auth[0].substring(4) : text(op, "ssoCustomer"), "");
        }
        if (auth == null) {
            throw new Fault(10, "Please log in.");
        }
        // a device that holds the user's store object may fetch tickets and orders without the password
        boolean device = auth[1].isEmpty() && "userinfo".equals(attr(op, "object", "id"))
                && (op.getLocalName().equals("ticketsAnfordern") || op.getLocalName().equals("bestellungenAbfragen"));
        for (User u : USERS) {
            if (u.key().equalsIgnoreCase(auth[0]) && (device || u.password.equals(auth[1]))) {
                return u;
            }
        }
        throw new Fault(12, "Wrong user name, contract number or password.");
    }

    static String sell(User user, String holder, String from, String to, String date, String klasse, String reduction,
                       String journey, String price, String con) {
        Ticket t = new Ticket("T" + (1000 + SOLD.size() + 1), SOLD.size() + 1, user.key(), holder, from, to, date, klasse,
                reduction, journey, price, con);
        SOLD.add(t);
        return "<ticketupdate>" + ticket(t) + "</ticketupdate>";
    }

    /** A ticket as the app stores it, with a favourite to buy it again and its control code as an image. */
    static String ticket(Ticket t) {
        String route = t.from + " - " + t.to;
        String cls = t.klasse + (t.klasse.equals("1") ? "st" : "nd") + " class"
                + (REDUCTIONS.containsKey(t.reduction) ? ", " + REDUCTIONS.get(t.reduction) : "")
                + ("RETOUR".equals(t.journey) ? ", return" : "");
        String code = Integer.toHexString((t.id + route + t.date).hashCode()).toUpperCase();
        return "<ticket id=\"" + t.id + "\"><ticketdata sort=\"" + t.sort + "\"><listview><mainline>" + esc(route)
                + "</mainline><subline>" + esc(cls + ", " + t.date) + "</subline><infoline>" + esc(t.holder)
                + "</infoline></listview><textview>" + esc("<b>" + esc(route) + "</b><br/>" + cls + ", valid on "
                + t.date + "<br/>CHF " + t.price + (t.connection.isEmpty() ? "" : "<br/>for your connection"))
                + "</textview><copyview>" + code + "</copyview><extraview label=\"Control code\" type=\"qr\" option=\"intscale-100%\">"
                + codeImage(code) + "</extraview></ticketdata><favdata code=\"" + esc(route + " " + t.klasse)
                + "\"><listview><mainline>" + esc(route) + "</mainline><subline>" + esc(cls) + "</subline><infoline>"
                + esc(t.holder) + "</infoline></listview><textview>" + esc(route) + "</textview><intdata><fav><von>"
                + esc(t.from) + "</von><nach>" + esc(t.to) + "</nach><klasse>" + (t.klasse.equals("1") ? "ERSTE" : "ZWEITE")
                + "</klasse><ermaessigt>" + esc(t.reduction) + "</ermaessigt><fahrart>" + esc(t.journey)
                + "</fahrart></fav></intdata></favdata></ticket>";
    }

    /** A 21x21 module square drawn from the code's bits (finder corners like a QR code), as a Base64 PNG. */
    static String codeImage(String code) {
        BufferedImage img = new BufferedImage(21, 21, BufferedImage.TYPE_INT_RGB);
        long bits = code.hashCode() * 0x9E3779B97F4A7C15L;
        for (int y = 0; y < 21; y++) {
            for (int x = 0; x < 21; x++) {
                boolean finder = (x < 7 || x > 13) && y < 7 || x < 7 && y > 13;
                boolean dark = finder ? (Math.max(Math.abs(x % 14 - 3), Math.abs(y % 14 - 3)) != 2)
                        : ((bits >>> ((x * 21 + y) % 64)) & 1) == 1;
                img.setRGB(x, y, dark ? 0 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** CHF 3.00 base plus 0.35 per letter of the two names; 1st class 1.7 times that, reduced half, return twice. */
    static String fare(String from, String to, String klasse, String reduction, String journey) {
        double p = (3.0 + 0.35 * (from.length() + to.length())) * ("1".equals(klasse) ? 1.7 : 1)
                * (REDUCTIONS.containsKey(reduction) ? 0.5 : 1) * ("RETOUR".equals(journey) ? 2 : 1);
        return String.format(java.util.Locale.ROOT, "%.2f", p);
    }

    /** One fahrplanpreis per type and connection: the full fare, and a saver fare for connections after 9:00. */
    static String prices(Element op) {
        StringBuilder x = new StringBuilder();
        NodeList urls = op.getElementsByTagNameNS("*", "fplURL");
        for (int i = 0; i < urls.getLength(); i++) {
            Element u = (Element) urls.item(i);
            String url = u.getAttribute("url");
            String from = query(url, "from");
            String to = query(url, "to");
            if (from.isEmpty() || to.isEmpty()) {
                continue;
            }
            String full = fare(from, to, "2", "", "");
            x.append("<fahrplanpreis con_id=\"").append(esc(u.getAttribute("con_id"))).append("\"><preisinfo typ=\"ART125\" preis=\"")
                    .append(full).append("\" info=\"CHF ").append(full).append("\"/></fahrplanpreis>");
            String time = query(url, "time");
            if (time.compareTo("09:00") >= 0) {
                String saver = String.format(java.util.Locale.ROOT, "%.2f", Double.parseDouble(full) / 2);
                x.append("<fahrplanpreis con_id=\"").append(esc(u.getAttribute("con_id"))).append("\"><preisinfo typ=\"ART4004\" preis=\"")
                        .append(saver).append("\" info=\"Saver CHF ").append(saver).append("\"/></fahrplanpreis>");
            }
        }
        return x.toString();
    }

    static String response(String op, String attrs, String content) {
        return "<ns:" + op + "Response xmlns:ns=\"http://mcs.example/fasttrack/v1-0/service\"><return" + attrs + ">"
                + content + "</return></ns:" + op + "Response>";
    }

    /** The update block every reply starts with; the client's lastservercheckdate comes back moved on. */
    static String update(String updates, Element op) {
        return "<update lastservercheckdate=\"" + LocalDate.now() + "\"><appUpdateNotwendig>0</appUpdateNotwendig>"
                + "<appUpdateVerfuegbar>0</appUpdateVerfuegbar>" + updates + "</update>";
    }

    static Element operation(String body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        NodeList bodies = doc.getElementsByTagNameNS("*", "Body");
        Element b = (Element) bodies.item(0);
        for (org.w3c.dom.Node n = b.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new Fault(98, "Empty request.");
    }

    static String[] basicAuth(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String plain = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = plain.indexOf(':');
        return colon < 0 ? new String[] {plain, ""} : new String[] {plain.substring(0, colon), plain.substring(colon + 1)};
    }

    static String text(Element op, String name) {
        NodeList l = op.getElementsByTagNameNS("*", name);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    static String attr(Element op, String name, String attr) {
        NodeList l = op.getElementsByTagNameNS("*", name);
        return l.getLength() == 0 ? "" : ((Element) l.item(0)).getAttribute(attr);
    }

    /** A query parameter of a URL ("" when absent). */
    static String query(String url, String key) {
        int q = url.indexOf('?');
        for (String p : url.substring(q + 1).split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).equals(key)) {
                return URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static final class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
