// Stand-in for the update center servers: the update list (https://<apps_url>/updates/updates.xml) with the station
// database files it lists, and the fast-track checkUpdates SOAP service (<tkt_f2>/mct/ft/mobileapplicationverwalten/...)
// that hands out "mobile world" updates. updates.xml and the SOAP answers are computed from the files and updates it
// holds (tests may put others) and from what the client reports it knows.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class UpdatesServer {

    public static final String SOAP_PATH = "/mct/ft/mobileapplicationverwalten/services/applicationVerwaltenServiceSOAP";

    /** A database file offered in updates.xml: type DBFPL or DBTKT, version yyyy-MM-dd_HH:mm, zip content. */
    public record DbFile(String type, String version, String text, byte[] content) {
    }

    /** A mobile world update handed out by checkUpdates (notification valid from today for 30 days). */
    public record Update(String id, String type, String version, String text) {
    }

    /** file name (the url in updates.xml) -> file. */
    public static final Map<String, DbFile> FILES = Collections.synchronizedMap(new LinkedHashMap<String, DbFile>());
    /** id -> update. */
    public static final Map<String, Update> UPDATES = Collections.synchronizedMap(new LinkedHashMap<String, Update>());
    /** What it received, one line per request: "GET <file>" or "checkUpdates isB2B=<0|1> known=<id:version:applied,...>". */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());

    private UpdatesServer() {
    }

    /** Back to the files it starts with (the app's own station data, repacked as newer updates), no updates. */
    public static synchronized void reset() {
        FILES.clear();
        UPDATES.clear();
        RECEIVED.clear();
        try {
            FILES.put("sbbtimetable_2015-01-15.zip", new DbFile("DBFPL", "2015-01-15_06:00", "New timetable stations.",
                    zip("sbbtimetable.db", "src/main/res/raw/sbbstations0_zip")));
            FILES.put("sbbticketing_2015-01-15.zip", new DbFile("DBTKT", "2015-01-15_06:00", "New ticket stations.",
                    zip("sbbticketing.db", "src/main/res/raw/sbbticketing0_zip", "src/main/res/raw/sbbticketing1_zip")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void register(HttpServer server) {
        if (FILES.isEmpty()) {
            reset();
        }
        server.createContext("/updates/", UpdatesServer::updates);
        server.createContext(SOAP_PATH, UpdatesServer::checkUpdates);
    }

    private static void updates(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/updates/".length());
        RECEIVED.add("GET " + name);
        if (name.equals("updates.xml")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><updates>");
            synchronized (FILES) {
                for (Map.Entry<String, DbFile> entry : FILES.entrySet()) {
                    DbFile file = entry.getValue();
                    xml.append("<update type=\"").append(file.type()).append("\" client=\"android\" version=\"")
                            .append(file.version()).append("\"><sizeKb>").append((file.content().length + 1023) / 1024)
                            .append("</sizeKb><checksumSHA1>").append(sha1(file.content())).append("</checksumSHA1><url>")
                            .append(entry.getKey()).append("</url>").append(notifications(file.text())).append("</update>");
                }
            }
            StandInServer.send(exchange, 200, "text/xml", xml.append("</updates>").toString());
            return;
        }
        DbFile file = FILES.get(name);
        if (file == null) {
            StandInServer.send(exchange, 404, "text/plain", "no such file: " + name);
        } else {
            StandInServer.send(exchange, 200, "application/zip", file.content());
        }
    }

    /** checkUpdates: answers the held updates the client lacks (or knows in an older version) and deletes the rest. */
    private static void checkUpdates(HttpExchange exchange) throws IOException {
        Element request;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            byte[] body = StandInServer.readBody(exchange).getBytes(StandardCharsets.UTF_8);
            request = (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(body))
                    .getElementsByTagNameNS("*", "request").item(0);
        } catch (Exception e) {
            request = null;
        }
        if (request == null) {
            StandInServer.send(exchange, 500, "text/xml", fault("no checkUpdates request"));
            return;
        }
        Map<String, String> known = new LinkedHashMap<String, String>();
        StringBuilder line = new StringBuilder("checkUpdates isB2B=" + request.getAttribute("isB2B") + " known=");
        NodeList items = request.getElementsByTagNameNS("*", "update");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            known.put(item.getAttribute("id"), item.getAttribute("version"));
            line.append(i > 0 ? "," : "").append(item.getAttribute("id")).append(':').append(item.getAttribute("version"))
                    .append(':').append(item.getAttribute("applied"));
        }
        RECEIVED.add(line.toString());
        StringBuilder answer = new StringBuilder();
        synchronized (UPDATES) {
            for (Update update : UPDATES.values()) {
                String version = known.get(update.id());
                if (version == null || version.compareTo(update.version()) < 0) {
                    answer.append("<update id=\"").append(update.id()).append("\" type=\"").append(update.type())
                            .append("\" version=\"").append(update.version()).append("\">")
                            .append(notifications(update.text())).append("</update>");
                }
            }
            for (String id : known.keySet()) {
                if (!UPDATES.containsKey(id)) {
                    answer.append("<delete id=\"").append(id).append("\"/>");
                }
            }
        }
        StandInServer.send(exchange, 200, "text/xml", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><ser:checkUpdatesResponse xmlns:ser=\"http://mcs.sbb.ch/fasttrack/v1-0/applikationsverwalten/service\">"
                + "<response>" + answer + "</response></ser:checkUpdatesResponse></soapenv:Body></soapenv:Envelope>");
    }

    private static String notifications(String text) {
        LocalDate today = LocalDate.now();
        return "<notifications from=\"" + today.minusDays(1) + "\" to=\"" + today.plusDays(30) + "\"><notification lang=\"en\">"
                + text + "</notification></notifications>";
    }

    private static String fault(String message) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><soapenv:Fault>"
                + "<faultcode>soapenv:Client</faultcode><faultstring>" + message + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
    }

    /** A zip with one entry: the database that the gzip parts (the app's raw station data) hold. */
    public static byte[] zip(String entryName, String... gzipParts) throws IOException {
        List<InputStream> parts = new ArrayList<InputStream>();
        for (String part : gzipParts) {
            parts.add(new FileInputStream(part));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new SequenceInputStream(Collections.enumeration(parts)));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entryName));
            in.transferTo(zip);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    public static String sha1(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
