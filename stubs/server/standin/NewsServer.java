// Stand-in for the news and web servers: the three RSS feeds (HAFAS help.exe traffic and major-event feeds, the
// media feed), the timetable screen's teaser XML (ghettobox.xml), the app update notice XML (/appupdateinfo/,
// served over TLS as well) and the plain HTML pages the station, services and news web views load. Every answer is
// computed from the request (language, feed, platform, app version, page asked for) and from what was published.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NewsServer {

    /** Lines of the traffic feeds; which ones are disrupted follows from the day. */
    static final String[] LINES = {"Zürich HB – Bern", "Lausanne – Genève", "Luzern – Arth-Goldau", "Basel SBB – Olten",
            "Winterthur – St. Gallen", "Bellinzona – Lugano"};
    static final String[][] CAUSES = {{"construction work", "Bauarbeiten", "travaux", "lavori"},
            {"a signal failure", "eine Stellwerkstörung", "un dérangement d'enclenchement", "un guasto all'apparecchio centrale"},
            {"a vehicle failure", "eine Fahrzeugstörung", "un train en panne", "un treno guasto"}};
    static final String[] LANGS = {"en", "de", "fr", "it"};
    static final String[] RESTRICTION = {"Restriction", "Einschränkung", "Perturbation", "Perturbazione"};
    static final String[] MAJOR = {"Major disruption", "Grossstörung", "Perturbation majeure", "Perturbazione importante"};
    static final String[] PRESS = {"Press release", "Medienmitteilung", "Communiqué", "Comunicato"};
    static final String[] TOPICS = {"Timetable 2015: more trains & seats", "Night network: 24/7 in Zürich",
            "Annual report: 1.2 million journeys a day"};
    /** Station pages: the path slug and the name a page shows. */
    static final Map<String, String> STATIONS = new LinkedHashMap<String, String>();

    static {
        String[] names = {"Zürich HB", "Bern", "Basel SBB", "Genève", "Lausanne", "Luzern", "Winterthur", "St. Gallen",
                "Lugano", "Olten", "Arth-Goldau", "Bellinzona", "Biel/Bienne", "Aarau", "Brig"};
        for (String name : names) {
            STATIONS.put(slug(name), name);
        }
    }

    /** Published teasers and app releases; tests publish and {@link #reset()} them. */
    record Teaser(String lang, String name, String title, String text, String link, long on, long off) {
    }

    record Release(String latest, String minimum, int ver) {
    }

    static final List<Teaser> TEASERS = new ArrayList<Teaser>();
    static final Map<String, Release> RELEASES = new LinkedHashMap<String, Release>();

    private NewsServer() {
    }

    public static void register(HttpServer server) {
        server.createContext("/help.exe/", NewsServer::hafasFeed);
        server.createContext("/rssfeed.sbb.xml", NewsServer::mediaFeed);
        server.createContext("/sbbapi/v1/newShop/ghettobox.xml", NewsServer::teasers);
        server.createContext("/appupdateinfo/", NewsServer::appUpdateInfo);
        for (String path : new String[] {"/en/my-station/", "/de/mein-bahnhof/", "/fr/ma-gare/", "/it/la-mia-stazione/",
                "/fundservice", "/gastronomie", "/de/mobileworld.html", "/media/", "/mobile/privacy.html"}) {
            server.createContext(path, NewsServer::page);
        }
    }

    public static synchronized void reset() {
        TEASERS.clear();
        RELEASES.clear();
    }

    /** Publishes a teaser in one language, shown between the two times (ms). */
    public static synchronized void publishTeaser(String lang, String name, String title, String text, String link,
                                                  long on, long off) {
        TEASERS.add(new Teaser(lang, name, title, text, link, on, off));
    }

    /** Publishes a release of a platform (b2b/b2c): older apps are told to update, those below minimum are blocked. */
    public static synchronized void release(String platform, String latest, String minimum) {
        Release old = RELEASES.get(platform);
        RELEASES.put(platform, new Release(latest, minimum, old == null ? 1 : old.ver + 1));
    }

    // ---------------------------------------------------------------- RSS

    /** /help.exe/<lang>nl?tpl=rss_basic_feed (traffic) or tpl=rss_major_events_feed (one major event). */
    static void hafasFeed(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("/help\\.exe/([a-z]{2})nl").matcher(ex.getRequestURI().getPath());
        String tpl = query(ex, "tpl");
        if (m.find() && "him".equals(tpl)) {
            String id = query(ex, "id");
            StandInServer.send(ex, 200, "text/html", html(RESTRICTION[lang(m.group(1))] + " " + id, "", "<p>" + esc(id) + "</p>"));
            return;
        }
        if (!m.find(0) || !("rss_basic_feed".equals(tpl) || "rss_major_events_feed".equals(tpl))) {
            StandInServer.send(ex, 404, "text/plain", "unknown feed");
            return;
        }
        int l = lang(m.group(1));
        boolean major = "rss_major_events_feed".equals(tpl);
        // The traffic items are made up from the clock, where a live feed would report actual
        // disruptions. The UTC day number picks the lines: three consecutive LINES entries from
        // day % 6 for the basic feed, or only LINES[day % 6] for the major feed. Item i takes
        // cause CAUSES[(day + i) % 3] and is dated 2i + 1 hours before the current hour starts.
        // The feed content therefore changes at UTC midnight.
        long hour = System.currentTimeMillis() / 3600000L;
        int day = (int) (hour / 24);
        StringBuilder x = channel(major ? MAJOR[l] : RESTRICTION[l], base(ex) + ex.getRequestURI());
        for (int i = 0; i < (major ? 1 : 3); i++) {
            String line = LINES[(day + i * (major ? 3 : 1)) % LINES.length];
            String cause = CAUSES[(day + i) % CAUSES.length][l];
            String id = (major ? "GS" : "HIM") + day + "_" + i;
            item(x, (major ? MAJOR[l] : RESTRICTION[l]) + ": " + line, "&lt;p&gt;" + line + ": " + cause + "&lt;/p&gt;",
                    base(ex) + "/help.exe/" + LANGS[l] + "nl?tpl=him&id=" + id, id, (hour - 2 * i - 1) * 3600000L);
        }
        StandInServer.send(ex, 200, "application/rss+xml", x.append("</channel></rss>").toString());
    }

    /** /rssfeed.sbb.xml in the Accept-Language; the guid is the release's page link with its title as query. */
    static void mediaFeed(HttpExchange ex) throws IOException {
        String accept = ex.getRequestHeaders().getFirst("Accept-Language");
        int l = lang(accept == null ? "de" : accept.trim().substring(0, Math.min(2, accept.trim().length())));
        // The press releases are always the three fixed TOPICS rather than published ones. They
        // are dated 09:00 UTC today, yesterday and the day before. A missing or unknown
        // Accept-Language gives the German texts (index 1).
        long day = System.currentTimeMillis() / 86400000L;
        StringBuilder x = channel(PRESS[l], base(ex) + "/rssfeed.sbb.xml");
        for (int i = 0; i < TOPICS.length; i++) {
            String link = base(ex) + "/media/" + LANGS[l] + ".html?title=" + URLEncoder.encode(TOPICS[i], StandardCharsets.UTF_8);
            item(x, PRESS[l] + ": " + TOPICS[i], "&lt;b&gt;" + TOPICS[i] + "&lt;/b&gt;", link, link,
                    (day - i) * 86400000L + 9 * 3600000L);
        }
        StandInServer.send(ex, 200, "application/rss+xml", x.append("</channel></rss>").toString());
    }

    static StringBuilder channel(String title, String link) {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>")
                .append(esc(title)).append("</title><link>").append(esc(link)).append("</link>");
    }

    static void item(StringBuilder x, String title, String desc, String link, String guid, long millis) {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        x.append("<item><title>").append(esc(title)).append("</title><description>").append(desc.replace("&", "&amp;"))
                .append("</description><link>").append(esc(link)).append("</link><guid>").append(esc(guid))
                .append("</guid><pubDate>").append(rfc822.format(new Date(millis))).append("</pubDate></item>");
    }

    // ---------------------------------------------------------------- teasers and app update notice

    /** ghettobox.xml?lang=xx: the teasers published in that language. */
    static synchronized void teasers(HttpExchange ex) throws IOException {
        String lang = query(ex, "lang");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ghettoBoxTeasers lang=\"")
                .append(esc(lang)).append("\">");
        for (Teaser t : TEASERS) {
            if (t.lang.equals(lang)) {
                x.append("<teaser name=\"").append(esc(t.name)).append("\"><title>").append(esc(t.title))
                        .append("</title><linkMobileApp>").append(esc(t.link == null ? "" : t.link))
                        .append("</linkMobileApp><onTime>").append(f.format(new Date(t.on))).append("</onTime><offTime>")
                        .append(f.format(new Date(t.off))).append("</offTime><textMobileApp>").append(esc(t.text))
                        .append("</textMobileApp></teaser>");
            }
        }
        StandInServer.send(ex, 200, "application/xml", x.append("</ghettoBoxTeasers>").toString());
    }

    /** /appupdateinfo//<b2b|b2c>/android_<info|oseol>_<lang>.xml, for the app version named in the User-Agent. */
    static synchronized void appUpdateInfo(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("/(b2b|b2c)/android_(info|oseol)_([a-z]{2})\\.xml$").matcher(ex.getRequestURI().getPath());
        if (!m.find()) {
            StandInServer.send(ex, 404, "text/plain", "no such notice");
            return;
        }
        String agent = ex.getRequestHeaders().getFirst("User-Agent");
        Matcher v = Pattern.compile("/([0-9][0-9.]*)").matcher(agent == null ? "" : agent);
        // The app version comes only from the first "/digits" run in the User-Agent, and "0" if
        // there is none. Nothing is blocked or offered until a test has called release() for that
        // platform; until then only the oseol notice is active.
        String version = v.find() ? v.group(1) : "0";
        Release r = RELEASES.get(m.group(1));
        boolean oldOs = "oseol".equals(m.group(2));
        boolean blocked = r != null && compare(version, r.minimum) < 0;
        boolean update = r != null && compare(version, r.latest) < 0;
        int l = lang(m.group(3));
        String store = "market://details?id=ch.sbb.mobile.android." + m.group(1);
        String[] title = {"Update available", "Update verfügbar", "Mise à jour disponible", "Aggiornamento disponibile"};
        String[] text = {"Version %s is available.", "Version %s ist verfügbar.", "La version %s est disponible.",
                "La versione %s è disponibile."};
        String[] block = {"\\nThis version (%s) no longer works.", "\\nDiese Version (%s) funktioniert nicht mehr.",
                "\\nCette version (%s) ne fonctionne plus.", "\\nQuesta versione (%s) non funziona più."};
        String[] eol = {"Your Android version is no longer supported.", "Ihre Android-Version wird nicht mehr unterstützt.",
                "Votre version d'Android n'est plus prise en charge.", "La sua versione di Android non è più supportata."};
        String[] close = {"Close", "Schliessen", "Fermer", "Chiudi"};
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><msg active=\"")
                .append(update || oldOs).append("\" appBlocked=\"").append(blocked).append("\" ver=\"")
                .append(r == null ? 0 : r.ver).append("\"><title>").append(esc(title[l])).append("</title><text>");
        x.append(esc(oldOs ? eol[l] : r == null ? "" : String.format(text[l], r.latest)
                + (blocked ? String.format(block[l], version) : ""))).append("</text><btns>");
        if (update) {
            x.append("<btn url=\"").append(store).append("\" title=\"").append(esc(title[l])).append("\"/>");
        }
        x.append("<btn title=\"").append(close[l]).append("\"/></btns></msg>");
        StandInServer.send(ex, 200, "application/xml", x.toString());
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- web pages

    /** Station detail pages (detail.<slug>.html, with the stationTitle/stationId metas), station search, services, privacy policy. */
    static void page(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher detail = Pattern.compile("/(?:detail\\.)?([a-z0-9-]+)\\.html$").matcher(path);
        boolean search = path.matches(".*/(suche|search|recherche|ricerca)\\.html$");
        StringBuilder body = new StringBuilder();
        String title;
        String metas = "";
        if (!search && path.matches("/[a-z]{2}/[a-z-]+/[^/]+") && detail.find()) {
            String name = STATIONS.get(detail.group(1));
            if (name == null) {
                StandInServer.send(ex, 404, "text/html", html("Not found", "", "<p>No station " + esc(detail.group(1)) + "</p>"));
                return;
            }
            title = name;
            metas = "<meta name=\"stationTitle\" content=\"" + esc(name) + "\"/><meta name=\"stationId\" content=\""
                    + esc(detail.group(1)) + "\"/>";
            body.append("<p>Station ").append(esc(name)).append(": shops, services, parking, lockers.</p>");
        } else if (search) {
            String q = norm(query(ex, "query"));
            title = "Search: " + query(ex, "query");
            String dir = path.substring(0, path.lastIndexOf('/') + 1);
            body.append("<ul>");
            for (Map.Entry<String, String> s : STATIONS.entrySet()) {
                if (!q.isEmpty() && norm(s.getValue()).contains(q)) {
                    body.append("<li><a href=\"").append(dir).append("detail.").append(s.getKey()).append(".html\">")
                            .append(esc(s.getValue())).append("</a></li>");
                }
            }
            body.append("</ul>");
        } else if (path.startsWith("/fundservice")) {
            title = "Lost and found";
            body.append("<form><input name=\"item\"/><input type=\"submit\" value=\"Report a loss\"/></form>");
        } else if (path.startsWith("/media/")) {
            title = query(ex, "title");
            body.append("<p>").append(esc(title)).append("</p>");
        } else if (path.startsWith("/mobile/privacy")) {
            title = "Privacy policy";
            body.append("<p>The app keeps your favourites, history and tickets on this phone.</p>");
        } else if (path.startsWith("/gastronomie")) {
            title = "Gastronomy";
            body.append("<p>Restaurants and bistros at ").append(STATIONS.size()).append(" stations.</p>");
        } else {
            title = "Mobile world";
            body.append("<p>The apps for your phone.</p>");
        }
        StandInServer.send(ex, 200, "text/html", html(title, metas, body.toString()));
    }

    static String html(String title, String metas, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + esc(title) + "</title>" + metas
                + "</head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    // ---------------------------------------------------------------- helpers

    static int lang(String lang) {
        for (int i = 0; i < LANGS.length; i++) {
            if (LANGS[i].equalsIgnoreCase(lang)) {
                return i;
            }
        }
        return 1;
    }

    static String query(HttpExchange ex, String key) {
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    static String base(HttpExchange ex) {
        return (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://")
                + ex.getRequestHeaders().getFirst("Host");
    }

    static String norm(String s) {
        String n = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    static String slug(String name) {
        return norm(name.replace("ü", "ue").replace("ö", "oe").replace("ä", "ae")).replace(' ', '-');
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
