// Stand-in for the timetable server (the HAFAS XML interface "extxml.exe" that fpl_xmlurl points at): answers
// LocValReq, ConReq, ConScrReq, ConReconstructionReq, STBReq and JourneyReq from a small built-in network of real
// Swiss stations and regular-interval lines. Every answer is computed from the request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class TimetableServer {

    record Stn(String id, String name, double lat, double lon, int platforms) {
    }

    /** A place of a request: a station, or an address (A), point of interest (P) or bare coordinate (C). */
    record Pt(char kind, String name, double lat, double lon, Stn stn) {
    }

    /**
     * A line: stop offsets in minutes after the first stop's departure; runs leave the first stop every
     * {@code every} minutes from {@code first} to {@code last} (minutes after midnight), the return runs from
     * {@code firstRev}. Train numbers are base + 2 * run (+1 for the return direction).
     */
    record Line(String cat, int catCode, String catLong, String no, int base, int first, int firstRev, int last,
                int every, String[] ids, int[] arr, int[] dep) {
        Line(String cat, int catCode, String catLong, String no, int base, int first, int firstRev, int last, int every,
             String ids, int[] arr, int[] dep) {
            this(cat, catCode, catLong, no, base, first, firstRev, last, every, ids.split(" "), arr, dep);
        }

        int runs() {
            return (last - first) / every + 1;
        }
    }

    /** One run of a line in one direction; times are minutes after midnight of the request's base date. */
    record Trip(Line l, int dir, int run, int day) {
        int n() { return l.ids.length; }
        Stn stn(int i) { return station(l.ids[dir == 0 ? i : n() - 1 - i]); }
        int start() { return day * 1440 + (dir == 0 ? l.first : l.firstRev) + run * l.every; }
        int arr(int i) { return start() + (dir == 0 ? l.arr[i] : l.arr[n() - 1] - l.dep[n() - 1 - i]); }
        int dep(int i) { return start() + (dir == 0 ? l.dep[i] : l.arr[n() - 1] - l.arr[n() - 1 - i]); }
        int number() { return l.base + 2 * run + dir; }
        String name() { return "S".equals(l.cat) ? "S" + l.no : l.cat + " " + l.no; }

        int index(String id) {
            for (int i = 0; i < n(); i++) {
                if (stn(i).id.equals(id)) {
                    return i;
                }
            }
            return -1;
        }
    }

    record PLeg(Line l, int dir, int from, int to) {
    }

    record Leg(Trip trip, int from, int to) {
    }

    /** A door-to-door connection: train legs plus the minutes on foot before and after them. */
    record Con(Pt from, Pt to, int walkA, int walkB, List<Leg> legs) {
        Leg first() { return legs.get(0); }
        Leg last() { return legs.get(legs.size() - 1); }
        int dep() { return first().trip.dep(first().from) - walkA; }
        int arr() { return last().trip.arr(last().to) + walkB; }
    }

    /**
     * The whole network is these eighteen stations, whereas a live timetable server knows every
     * stop. Only the first eleven are served by a line. The rest can be found by name, but
     * nearest() never picks them, and their station board answers H890.
     */
    static final List<Stn> STATIONS = List.of(
            new Stn("8503000", "Zürich HB", 47.378177, 8.540192, 18),
            new Stn("8503006", "Zürich Oerlikon", 47.411529, 8.544115, 8),
            new Stn("8503016", "Zürich Flughafen", 47.450380, 8.562388, 4),
            new Stn("8506000", "Winterthur", 47.500331, 8.723829, 9),
            new Stn("8507000", "Bern", 46.948832, 7.439131, 13),
            new Stn("8500010", "Basel SBB", 47.547408, 7.589566, 15),
            new Stn("8501008", "Genève", 46.210203, 6.142376, 8),
            new Stn("8501120", "Lausanne", 46.516795, 6.629087, 9),
            new Stn("8505000", "Luzern", 47.050166, 8.310183, 15),
            new Stn("8500218", "Olten", 47.351935, 7.907699, 12),
            new Stn("8502204", "Zug", 47.173637, 8.515087, 6),
            // stations of the app's station list that no line of this stand-in serves
            new Stn("8503003", "Zürich Stadelhofen", 47.366628, 8.548384, 4),
            new Stn("8504100", "Fribourg", 46.803151, 7.151047, 4),
            new Stn("8504300", "Biel/Bienne", 47.132386, 7.242921, 10),
            new Stn("8505300", "Lugano", 46.005506, 8.946960, 6),
            new Stn("8506302", "St. Gallen", 47.423180, 9.369775, 8),
            new Stn("8507100", "Thun", 46.754853, 7.629606, 8),
            new Stn("8509000", "Chur", 46.853096, 9.528929, 14));

    /** Points of interest, offered to "ALLTYPE" location queries only. */
    static final List<Pt> POIS = List.of(
            new Pt('P', "Bern, Bundeshaus", 46.946556, 7.444118, null),
            new Pt('P', "Zürich, Kunsthaus", 47.370356, 8.548110, null),
            new Pt('P', "Luzern, Kapellbrücke", 47.051667, 8.307500, null));

    // Category codes are the product classes of the Prod/ProductFilter bit strings: 1 = IC/EC, 2 = IR, 5 = S-Bahn.
    static final List<Line> LINES = List.of(
            new Line("IC", 1, "InterCity", "1", 700, 342, 302, 1302, 60, "8501008 8501120 8507000 8503000 8503016 8506000",
                    new int[] {0, 36, 102, 164, 180, 196}, new int[] {0, 38, 108, 170, 182, 196}),
            new Line("IC", 1, "InterCity", "3", 500, 367, 367, 1327, 60, "8500010 8503000",
                    new int[] {0, 53}, new int[] {0, 53}),
            new Line("IC", 1, "InterCity", "6", 1000, 388, 352, 1348, 60, "8500010 8500218 8507000",
                    new int[] {0, 24, 55}, new int[] {0, 26, 55}),
            new Line("IR", 2, "InterRegio", "16", 2000, 362, 364, 1322, 60, "8507000 8500218 8503000",
                    new int[] {0, 28, 68}, new int[] {0, 30, 68}),
            new Line("IR", 2, "InterRegio", "26", 2300, 365, 360, 1325, 60, "8505000 8500218 8500010",
                    new int[] {0, 37, 64}, new int[] {0, 39, 64}),
            new Line("IR", 2, "InterRegio", "70", 2500, 335, 304, 1415, 30, "8505000 8502204 8503000",
                    new int[] {0, 20, 46}, new int[] {0, 21, 46}),
            new Line("S", 5, "S-Bahn", "2", 18200, 309, 316, 1419, 30, "8503000 8503006 8503016",
                    new int[] {0, 6, 13}, new int[] {0, 7, 13}));

    static final int TRANSFER = 4;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResC ver=\"1.1\">";

    /** The names of the requests received, oldest first (for the tests). */
    static final List<String> RECEIVED = java.util.Collections.synchronizedList(new ArrayList<>());

    private TimetableServer() {
    }

    public static boolean received(String request) {
        return RECEIVED.contains(request);
    }

    public static void clearReceived() {
        RECEIVED.clear();
    }

    public static void register(HttpServer server) {
        server.createContext("/extxml.exe/", TimetableServer::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, "text/plain", "POST an XML request");
            return;
        }
        StringBuilder x = new StringBuilder(HEAD);
        try {
            byte[] body = StandInServer.readBody(exchange).getBytes(StandardCharsets.UTF_8);
            List<Element> requests = children(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement());
            Element req = requests.isEmpty() ? null : requests.get(0);
            RECEIVED.add(req == null ? "" : req.getTagName());
            switch (req == null ? "" : req.getTagName()) {
                case "LocValReq" -> requests.forEach(r -> locVal(x, r));
                case "ConReq" -> conReq(x, req);
                case "ConScrReq" -> conScr(x, req);
                case "ConReconstructionReq" -> recon(x, req);
                case "STBReq" -> stb(x, req);
                case "JourneyReq" -> journeyReq(x, req);
                default -> err(x, "K9", "Unknown request");
            }
        } catch (Exception e) {
            x.setLength(0);
            err(x.append(HEAD), "K9", "Request could not be read: " + e);
        }
        StandInServer.send(exchange, 200, "application/xml", x.append("</ResC>").toString());
    }

    // ---------------------------------------------------------------- location queries

    /**
     * An exact name (or Genf/Geneva) is the one match; else every name with a word starting with the input. ST asks for
     * stations, POI for points of interest, ALLTYPE for both: there the points of interest of an ambiguous input are
     * folded into one refine entry, which the app asks again with type POI.
     */
    static void locVal(StringBuilder x, Element req) {
        x.append("<LocValRes id=\"").append(esc(req.getAttribute("id"))).append("\">");
        Element loc = child(req, "ReqLoc");
        Element coord = child(req, "Coord");
        if (coord != null) {
            x.append(stationElement(nearest(new Pt('C', "", e6(coord.getAttribute("y")), e6(coord.getAttribute("x")), null))));
        } else if (loc != null && !norm(loc.getAttribute("match")).isEmpty()) {
            String q = norm(loc.getAttribute("match"));
            String type = loc.getAttribute("type");
            List<Pt> places = new ArrayList<>();
            if (!"POI".equals(type)) {
                STATIONS.forEach(s -> places.add(new Pt('S', s.name, s.lat, s.lon, s)));
            }
            if (!"ST".equals(type)) {
                places.addAll(POIS);
            }
            List<Pt> found = places.stream().filter(p -> norm(p.name).equals(q)
                    || p.stn != null && "8501008".equals(p.stn.id) && ("genf".equals(q) || "geneva".equals(q))).toList();
            if (found.isEmpty()) {
                found = places.stream().filter(p -> norm(p.name).startsWith(q) || norm(p.name).contains(" " + q)).toList();
            }
            boolean fold = "ALLTYPE".equals(type) && found.size() > 1 && found.stream().anyMatch(p -> p.kind == 'P');
            for (Pt p : found) {
                if (!fold || p.kind != 'P') {
                    x.append(placeElement(p));
                }
            }
            if (fold) {
                x.append("<Refine refineValue=\"").append(esc(loc.getAttribute("match")))
                        .append("\" type=\"POI\" output=\"Points of interest: ").append(esc(loc.getAttribute("match")))
                        .append("\"/>");
            }
        }
        x.append("</LocValRes>");
    }

    static String norm(String s) {
        String n = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    // ---------------------------------------------------------------- connections

    static void conReq(StringBuilder x, Element req) {
        Pt from = point(child(req, "Start"));
        Pt to = point(child(req, "Dest"));
        Pt via = point(child(req, "Via"));
        if (from == null || to == null || child(req, "Via") != null && via == null) {
            err(x, from == null ? "K9260" : to == null ? "K9300" : "K928", "Unknown station");
            return;
        }
        Element prod = child(child(req, "Start"), "Prod");
        String bits = prod == null ? "" : prod.getAttribute("prod");
        Element reqT = child(req, "ReqT");
        LocalDate base = LocalDate.parse(reqT.getAttribute("date"), DATE);
        int t = minutes(reqT.getAttribute("time"));
        boolean arrival = "1".equals(reqT.getAttribute("a"));
        int n = count(child(req, "RFlags") == null ? "" : child(req, "RFlags").getAttribute(arrival ? "b" : "f"));
        conRes(x, arrival ? before(from, to, via, bits, t, n, true) : search(from, to, via, bits, t, n),
                base, from, to, via, bits);
    }

    /** The context is "Q~from~to~via~products~first departure~last departure" (yyyyMMddHHmm). */
    static void conScr(StringBuilder x, Element req) {
        String[] c = text(child(req, "ConResCtxt")).split("~");
        if (c.length != 7 || !"Q".equals(c[0])) {
            err(x, "K1", "Missing or invalid search context");
            return;
        }
        Pt from = token(c[1]);
        Pt to = token(c[2]);
        Pt via = "-".equals(c[3]) ? null : token(c[3]);
        LocalDate base = LocalDate.parse(c[5].substring(0, 8), DATE);
        int n = count(req.getAttribute("nrCons"));
        List<Con> cons = "B".equals(req.getAttribute("scrDir"))
                ? before(from, to, via, c[4], stamp(c[5], base) - 1, n, false)
                : search(from, to, via, c[4], stamp(c[6], base) + 1, n);
        conRes(x, cons, base, from, to, via, c[4]);
    }

    /** The context is "R~from~to~legs", a leg being line.direction.run.day.from.to with day relative to baseDate. */
    static void recon(StringBuilder x, Element req) {
        String[] c = req.getAttribute("ctxRecon").split("~");
        LocalDate base = LocalDate.parse(req.getAttribute("baseDate"), DATE);
        if (c.length != 4 || !"R".equals(c[0])) {
            err(x, "K1", "Invalid reconstruction context");
            return;
        }
        List<Leg> legs = new ArrayList<>();
        for (String g : c[3].split("_")) {
            int[] v = Arrays.stream(g.split("\\.")).mapToInt(Integer::parseInt).toArray();
            legs.add(new Leg(new Trip(LINES.get(v[0]), v[1], v[2], v[3]), v[4], v[5]));
        }
        conRes(x, List.of(con(token(c[1]), token(c[2]), legs)), base, token(c[1]), token(c[2]), null, "");
    }

    static Con con(Pt from, Pt to, List<Leg> legs) {
        Leg a = legs.get(0);
        Leg b = legs.get(legs.size() - 1);
        return new Con(from, to, walk(from, a.trip.stn(a.from)), walk(to, b.trip.stn(b.to)), legs);
    }

    /** Up to n connections leaving at or after t: each time the earliest arrival of the next possible departure. */
    static List<Con> search(Pt from, Pt to, Pt via, String bits, int t, int n) {
        List<List<PLeg>> patterns = patterns(from, to, via, bits);
        List<Con> out = new ArrayList<>();
        for (int limit = t + 2 * 1440; out.size() < n; ) {
            Con best = null;
            for (List<PLeg> p : patterns) {
                Con c = schedule(from, to, p, t);
                if (c != null && (best == null || c.arr() < best.arr() || c.arr() == best.arr() && c.dep() > best.dep())) {
                    best = c;
                }
            }
            if (best == null || best.dep() > limit) {
                break;
            }
            out.add(best);
            t = best.dep() + 1;
        }
        return out;
    }

    /** The last n connections arriving (byArrival) or leaving by t, found by searching forward from earlier on. */
    static List<Con> before(Pt from, Pt to, Pt via, String bits, int t, int n, boolean byArrival) {
        List<Con> all = search(from, to, via, bits, t - 14 * 60, 80);
        all.removeIf(c -> (byArrival ? c.arr() : c.dep()) > t);
        return new ArrayList<>(all.subList(Math.max(0, all.size() - n), all.size()));
    }

    /** Takes the first run of each leg's line that can be reached, changing trains in TRANSFER minutes. */
    static Con schedule(Pt from, Pt to, List<PLeg> pattern, int t) {
        List<Leg> legs = new ArrayList<>();
        int at = t + walk(from, new Trip(pattern.get(0).l, pattern.get(0).dir, 0, 0).stn(pattern.get(0).from));
        for (PLeg p : pattern) {
            Trip trip = null;
            for (int day = Math.floorDiv(at, 1440) - 1; day <= Math.floorDiv(at, 1440) + 1; day++) {
                int run = Math.max(0, -Math.floorDiv(new Trip(p.l, p.dir, 0, day).dep(p.from) - at, p.l.every));
                Trip c = new Trip(p.l, p.dir, run, day);
                if (run < p.l.runs() && (trip == null || c.dep(p.from) < trip.dep(p.from))) {
                    trip = c;
                }
            }
            if (trip == null) {
                return null;
            }
            legs.add(new Leg(trip, p.from, p.to));
            at = trip.arr(p.to) + TRANSFER;
        }
        return con(from, to, legs);
    }

    /** Line sequences between the stations nearest to the places, through via, with at most one extra change. */
    static List<List<PLeg>> patterns(Pt from, Pt to, Pt via, String bits) {
        if (via == null) {
            return paths(nearest(from), nearest(to), bits);
        }
        List<List<PLeg>> out = new ArrayList<>();
        for (List<PLeg> a : paths(nearest(from), nearest(via), bits)) {
            for (List<PLeg> b : paths(nearest(via), nearest(to), bits)) {
                List<PLeg> p = new ArrayList<>(a);
                p.addAll(b);
                out.add(p);
            }
        }
        return out;
    }

    static List<List<PLeg>> paths(Stn a, Stn b, String bits) {
        List<List<PLeg>> found = new ArrayList<>();
        dfs(a.id, b.id, new ArrayList<>(), new HashSet<>(Set.of(a.id)), bits, found);
        int min = found.stream().mapToInt(List::size).min().orElse(0);
        found.removeIf(p -> p.size() > min + 1);
        return found;
    }

    static void dfs(String at, String dest, List<PLeg> path, Set<String> seen, String bits, List<List<PLeg>> out) {
        for (Line l : path.size() == 3 ? List.<Line>of() : LINES) {
            if (!allowed(bits, l.catCode) || path.stream().anyMatch(p -> p.l == l)) {
                continue;
            }
            for (int dir = 0; dir < 2; dir++) {
                Trip t = new Trip(l, dir, 0, 0);
                for (int i = t.index(at), j = i + 1; i >= 0 && j < t.n(); j++) {
                    String s = t.stn(j).id;
                    if (seen.add(s)) {
                        path.add(new PLeg(l, dir, i, j));
                        if (s.equals(dest)) {
                            out.add(new ArrayList<>(path));
                        } else {
                            dfs(s, dest, path, seen, bits, out);
                        }
                        path.remove(path.size() - 1);
                        seen.remove(s);
                    }
                }
            }
        }
    }

    /** Product bit strings are written lowest class first; a missing or short string allows the class. */
    static boolean allowed(String bits, int cls) {
        return bits == null || bits.length() <= cls || bits.charAt(cls) == '1';
    }

    static void conRes(StringBuilder x, List<Con> cons, LocalDate base, Pt from, Pt to, Pt via, String bits) {
        x.append("<ConRes>");
        if (cons.isEmpty()) {
            err(x, "K890", "No connections found");
        } else {
            x.append("<ConResCtxt>").append(esc(String.join("~", "Q", token(from), token(to),
                    via == null ? "-" : token(via), bits, stamp(base, cons.get(0).dep()),
                    stamp(base, cons.get(cons.size() - 1).dep())))).append("</ConResCtxt><ConnectionList>");
            for (int k = 0; k < cons.size(); k++) {
                connection(x, cons.get(k), base, k);
            }
            x.append("</ConnectionList>");
        }
        x.append("</ConRes>");
    }

    /** Times of a connection are written relative to its Overview date, the day it leaves. */
    static void connection(StringBuilder x, Con c, LocalDate base, int k) {
        int day = Math.floorDiv(c.dep(), 1440);
        int shift = day * 1440;
        x.append("<Connection id=\"C").append(k).append("\"><Overview><Date>").append(DATE.format(base.plusDays(day)))
                .append("</Date><Transfers>").append(c.legs.size() - 1).append("</Transfers><Duration>")
                .append(time(c.arr() - c.dep())).append("</Duration>")
                // the ticket shop's handle: the app takes it as valid for 20 minutes from the second in xmlId; the shop
                // prices and sells the route and departure it names
                .append("<XMLHandle url=\"http://127.0.0.1:18080/extxml.exe/tkt?xmlId=C").append(k).append('.')
                .append(System.currentTimeMillis() / 1000).append(':').append(DATE.format(base.plusDays(day)))
                .append(esc("&from=" + URLEncoder.encode(c.from.name, StandardCharsets.UTF_8) + "&to="
                        + URLEncoder.encode(c.to.name, StandardCharsets.UTF_8) + "&time=" + time(c.dep()).substring(3, 8)))
                .append("\"/><ServiceDays><RegularServiceText>daily")
                .append("</RegularServiceText></ServiceDays></Overview>");
        if (c.walkA > 0) {
            walkSection(x, c.from, true, c.first().trip.stn(c.first().from), c.dep(), c.dep() + c.walkA, shift);
        }
        StringBuilder infos = new StringBuilder();
        StringBuilder recon = new StringBuilder();
        boolean risk = false;
        for (int i = 0; i < c.legs.size(); i++) {
            Leg g = c.legs.get(i);
            x.append("<ConSection><Departure>");
            basicStop(x, g.trip, g.from, false, true, base, shift, true);
            x.append("</Departure><Journey>");
            journey(x, g.trip, g.from, g.to, base, shift);
            x.append("</Journey><Arrival>");
            basicStop(x, g.trip, g.to, true, false, base, shift, false);
            x.append("</Arrival></ConSection>");
            int section = i + (c.walkA > 0 ? 1 : 0);
            delayInfo(infos, g.trip, base, section);
            notice(infos, g, section);
            Leg next = i + 1 < c.legs.size() ? c.legs.get(i + 1) : null;
            if (next != null && g.trip.arr(g.to) + delay(g.trip, base) + TRANSFER
                    > next.trip.dep(next.from) + delay(next.trip, base)) {
                risk = true;
                infos.append("<I header=\"Connection at risk\" lead=\"The change at ").append(esc(g.trip.stn(g.to).name))
                        .append(" may not be possible.\" text=\"").append(esc(next.trip.name()))
                        .append(" may leave before the late ").append(esc(g.trip.name())).append(" arrives.\" type=\"0\"")
                        .append(" symbol=\"1\" section=\"").append(section + 1).append("\"/>");
            }
            recon.append(i > 0 ? "_" : "").append(LINES.indexOf(g.trip.l)).append('.').append(g.trip.dir).append('.')
                    .append(g.trip.run).append('.').append(g.trip.day - day).append('.').append(g.from).append('.')
                    .append(g.to);
        }
        if (c.walkB > 0) {
            walkSection(x, c.to, false, c.last().trip.stn(c.last().to), c.arr() - c.walkB, c.arr(), shift);
        }
        if (infos.length() > 0) {
            x.append("<IList>").append(infos).append("</IList><RtStateList><RtState value=\"HAS_DELAYINFO\"/>")
                    .append(risk ? "<RtState value=\"WARNING_TRANSFER\"/>" : "").append("</RtStateList>");
        }
        x.append("<ctxRecon>").append(esc(String.join("~", "R", token(c.from), token(c.to), recon)))
                .append("</ctxRecon></Connection>");
    }

    /** A walk between a requested place and a station; fromPlace when the walk starts at the place. */
    static void walkSection(StringBuilder x, Pt p, boolean fromPlace, Stn s, int dep, int arr, int shift) {
        String place = placeElement(p);
        String station = stationElement(s);
        x.append("<ConSection><Departure><BasicStop>").append(fromPlace ? place : station).append("<Dep><Time>")
                .append(time(dep - shift)).append("</Time></Dep></BasicStop></Departure><GisRoute type=\"FOOT\"><Duration>")
                .append(time(arr - dep)).append("</Duration><Distance>").append(Math.round(distance(p, s)))
                .append("</Distance></GisRoute><Arrival><BasicStop>").append(fromPlace ? station : place)
                .append("<Arr><Time>").append(time(arr - shift)).append("</Time></Arr></BasicStop></Arrival></ConSection>");
    }

    /** An info entry for a late trip; section is the connection's section index, or -1 outside connections. */
    static void delayInfo(StringBuilder x, Trip t, LocalDate base, int section) {
        int delay = delay(t, base);
        if (delay > 0) {
            String train = esc(t.name() + " " + t.number());
            x.append("<I header=\"Delay\" lead=\"").append(train).append(" is running about ").append(delay)
                    .append(" minutes late.\" text=\"").append(train).append(" to ").append(esc(t.stn(t.n() - 1).name))
                    .append(" is delayed by about ").append(delay).append(" minutes due to a signal fault.\" type=\"0\"")
                    .append(" symbol=\"0\"").append(section >= 0 ? " section=\"" + section + "\"" : "").append("/>");
        }
    }

    /** A standing notice on the IC 1 legs that pass Zürich HB and Zürich Flughafen (construction work there). */
    static void notice(StringBuilder x, Leg g, int section) {
        int hb = g.trip.index("8503000");
        int airport = g.trip.index("8503016");
        if ("IC".equals(g.trip.l.cat) && "1".equals(g.trip.l.no) && Math.min(hb, airport) >= g.from && Math.max(hb, airport) <= g.to) {
            x.append("<I header=\"Construction work\" dep=\"Zürich HB\" arr=\"Zürich Flughafen\" lead=\"One track only.\" text=\"")
                    .append(esc("<b>Construction work</b> between Zürich HB and Zürich Flughafen: ")).append(esc(g.trip.name()))
                    .append(" may run up to 3 minutes late.\" type=\"0\" symbol=\"2\" section=\"").append(section).append("\"/>");
        }
    }

    // ---------------------------------------------------------------- station board and journeys

    static void stb(StringBuilder x, Element req) {
        boolean dep = !"ARR".equals(req.getAttribute("boardType"));
        int max = count(req.getAttribute("maxJourneys"));
        int t = minutes(text(child(req, "Time")));
        LocalDate base = LocalDate.parse(text(child(child(child(req, "Period"), "DateBegin"), "Date")), DATE);
        Stn s = station(child(req, "TableStation").getAttribute("externalId"));
        String bits = text(child(req, "ProductFilter"));
        String dir = child(req, "DirectionFilter") == null ? "" : child(req, "DirectionFilter").getAttribute("externalId");
        x.append("<STBRes>");
        if (s == null) {
            err(x, "H9260", "Unknown station");
            x.append("</STBRes>");
            return;
        }
        List<Trip> trips = new ArrayList<>();
        for (Line l : LINES) {
            for (int d = 0; d < 2 && allowed(bits, l.catCode); d++) {
                int i = new Trip(l, d, 0, 0).index(s.id);
                int j = new Trip(l, d, 0, 0).index(dir);
                if (i < 0 || i == (dep ? l.ids.length - 1 : 0) || !dir.isEmpty() && (dep ? j <= i : j < 0 || j >= i)) {
                    continue;
                }
                for (int day = Math.floorDiv(t, 1440) - 1; day <= Math.floorDiv(t, 1440) + 1; day++) {
                    for (int run = 0; run < l.runs(); run++) {
                        Trip trip = new Trip(l, d, run, day);
                        int at = dep ? trip.dep(i) : trip.arr(i);
                        if (at >= t && at < t + 1440) {
                            trips.add(trip);
                        }
                    }
                }
            }
        }
        trips.sort(Comparator.comparingInt(tr -> dep ? tr.dep(tr.index(s.id)) : tr.arr(tr.index(s.id))));
        x.append("<JourneyList>");
        for (Trip trip : trips.subList(0, Math.min(max, trips.size()))) {
            int i = trip.index(s.id);
            int from = dep ? i : 0;
            int to = dep ? trip.n() - 1 : i;
            x.append("<STBJourney>").append(handle(trip)).append("<MainStop>");
            basicStop(x, trip, i, !dep, dep, base, 0, false);
            x.append("</MainStop>");
            attributes(x, trip, to - from);
            passList(x, trip, from, to, base, 0);
            x.append("<Capacity1st>").append(capacity(trip, i, 1)).append("</Capacity1st><Capacity2nd>")
                    .append(capacity(trip, i, 2)).append("</Capacity2nd><IList>");
            delayInfo(x, trip, base, -1);
            // The journey status is always SCHEDULED here, even for a run that delay() makes late.
            // The lateness shows only in the stop prognoses and the IList.
            x.append("</IList><JProg><JStatus>SCHEDULED</JStatus></JProg></STBJourney>");
        }
        x.append("</JourneyList>");
        if (trips.isEmpty()) {
            err(x, "H890", "No journeys found");
        }
        x.append("</STBRes>");
    }

    /** The train is found by its number; a run that left the day before is taken when its time at the station fits. */
    static void journeyReq(StringBuilder x, Element req) {
        LocalDate base = LocalDate.parse(req.getAttribute("date"), DATE);
        int t = minutes(req.getAttribute("time"));
        boolean dep = !"ARR".equals(req.getAttribute("type"));
        Element h = child(req, "JHandle");
        int nr = count(h == null ? "" : h.getAttribute("tNr"));
        Trip trip = null;
        for (Line l : LINES) {
            if (nr >= l.base && (nr - l.base) / 2 < l.runs()) {
                trip = new Trip(l, (nr - l.base) % 2, (nr - l.base) / 2, 0);
                Trip before = new Trip(l, trip.dir, trip.run, -1);
                int i = trip.index(req.getAttribute("externalId"));
                if (i >= 0 && (dep ? before.dep(i) : before.arr(i)) == t) {
                    trip = before;
                }
            }
        }
        x.append("<JourneyRes>");
        if (trip == null) {
            err(x, "K9", "Unknown journey " + nr);
        } else {
            x.append("<Journey>");
            journey(x, trip, 0, trip.n() - 1, base, 0);
            x.append("</Journey><ServiceDays from=\"0\" to=\"").append(trip.n() - 1)
                    .append("\"><RegularServiceText>daily</RegularServiceText></ServiceDays><IList>");
            delayInfo(x, trip, base, -1);
            x.append("</IList>");
        }
        x.append("</JourneyRes>");
    }

    // ---------------------------------------------------------------- common elements

    static void journey(StringBuilder x, Trip t, int from, int to, LocalDate base, int shift) {
        x.append(handle(t));
        attributes(x, t, to - from);
        passList(x, t, from, to, base, shift);
        x.append("<JProg><JStatus>SCHEDULED</JStatus></JProg>");
    }

    static void passList(StringBuilder x, Trip t, int from, int to, LocalDate base, int shift) {
        x.append("<PassList>");
        for (int k = from; k <= to; k++) {
            basicStop(x, t, k, k > from, k < to, base, shift, false);
        }
        x.append("</PassList>");
    }

    static String handle(Trip t) { return "<JHandle tNr=\"" + t.number() + "\" puic=\"85\" cycle=\"0\"/>"; }

    /** Attributes spanning pass-list stops 0..last; NAMEFORMATTED 1, 2 and 4 are the train texts the app shows. */
    static void attributes(StringBuilder x, Trip t, int last) {
        Line l = t.l;
        x.append("<JourneyAttributeList>");
        attr(x, last, "CATEGORY", String.valueOf(l.catCode), "SHORT", l.cat, "NORMAL", l.cat, "LONG", l.catLong);
        attr(x, last, "NUMBER", null, "NORMAL", String.valueOf(t.number()));
        attr(x, last, "LINE", null, "NORMAL", l.no);
        attr(x, last, "DIRECTION", null, "NORMAL", t.stn(t.n() - 1).name);
        attr(x, last, "OPERATOR", "SBB", "SHORT", "SBB", "NORMAL", "SBB", "LONG", "Schweizerische Bundesbahnen SBB");
        attr(x, last, "ADMINISTRATION", "000011", "NORMAL", "000011");
        attr(x, last, "NAMEFORMATTED", "1", "NORMAL", t.name());
        attr(x, last, "NAMEFORMATTED", "2", "NORMAL", t.name() + " " + t.number());
        attr(x, last, "NAMEFORMATTED", "4", "NORMAL", t.name());
        if ("IC".equals(l.cat)) {
            attr(x, last, null, "WR", "NORMAL", "Restaurant");
            attr(x, last, null, "R", "NORMAL", "Seat reservation possible");
        }
        if (!"S".equals(l.cat)) {
            attr(x, last, null, "FA", "NORMAL", "Family car");
        }
        x.append("</JourneyAttributeList>");
    }

    static void attr(StringBuilder x, int last, String type, String code, String... variants) {
        x.append("<JourneyAttribute from=\"0\" to=\"").append(last).append("\"><Attribute")
                .append(type == null ? "" : " type=\"" + type + "\"").append(code == null ? "" : " code=\"" + code + "\"")
                .append(">");
        for (int i = 0; i < variants.length; i += 2) {
            x.append("<AttributeVariant type=\"").append(variants[i]).append("\">").append(esc(variants[i + 1]))
                    .append("</AttributeVariant>");
        }
        x.append("</Attribute></JourneyAttribute>");
    }

    /** A stop of a trip: planned times (minus shift), platform, and a prognosis with load, delay, platform change. */
    static void basicStop(StringBuilder x, Trip t, int i, boolean arr, boolean dep, LocalDate base, int shift,
                          boolean formation) {
        int delay = delay(t, base);
        String platform = platform(t, i);
        String changed = platformChange(t, i, base) ? String.valueOf(Integer.parseInt(platform) % t.stn(i).platforms + 1)
                : null;
        x.append("<BasicStop index=\"").append(i).append("\">").append(stationElement(t.stn(i)));
        for (int side = 0; side < 2; side++) {
            if (side == 0 ? arr : dep) {
                String tag = side == 0 ? "Arr" : "Dep";
                x.append('<').append(tag).append("><Time>").append(time((side == 0 ? t.arr(i) : t.dep(i)) - shift))
                        .append("</Time><Platform>").append(platform).append("</Platform>");
                if (formation && "IC".equals(t.l.cat)) {
                    formation(x, t);
                }
                x.append("</").append(tag).append('>');
            }
        }
        x.append("<StopPrognosis><Capacity1st>").append(capacity(t, i, 1)).append("</Capacity1st><Capacity2nd>")
                .append(capacity(t, i, 2)).append("</Capacity2nd>");
        for (int side = 0; side < 2 && (delay > 0 || changed != null); side++) {
            if (side == 0 ? arr : dep) {
                String tag = side == 0 ? "Arr" : "Dep";
                x.append('<').append(tag).append('>');
                if (delay > 0) {
                    x.append("<Time>").append(time((side == 0 ? t.arr(i) : t.dep(i)) + delay - shift)).append("</Time>");
                }
                if (changed != null) {
                    x.append("<Platform>").append(changed).append("</Platform>");
                }
                x.append("</").append(tag).append('>');
            }
        }
        x.append("<Status>").append(delay > 0 ? "DELAY" : "SCHEDULED").append("</Status></StopPrognosis>")
                .append("<StAttrList><StAttr code=\"RA\" text=\"RT_BHF\"/></StAttrList></BasicStop>");
    }

    static void formation(StringBuilder x, Trip t) {
        x.append("<SFormation leavingDirection=\"").append(t.dir == 0 ? "left" : "right")
                .append("\"><TrainGroup destination=\"").append(esc(t.stn(t.n() - 1).name)).append("\">")
                .append("<Car type=\"LK\" section=\"A\" number=\"\"/>")
                .append("<Car type=\"1\" section=\"A\" number=\"1\"><Attr code=\"BZ\"/></Car>")
                .append("<Car type=\"1\" section=\"B\" number=\"2\"/><Car type=\"WR\" section=\"B\" number=\"3\"/>")
                .append("<Car type=\"2\" section=\"C\" number=\"4\"><Attr code=\"FA\"/></Car>")
                .append("<Car type=\"2\" section=\"D\" number=\"5\"><Attr code=\"VR\"/></Car></TrainGroup>")
                .append("<LegendItem id=\"1\">1st class</LegendItem><LegendItem id=\"2\">2nd class</LegendItem>")
                .append("<LegendItem id=\"BZ\">Business zone</LegendItem>")
                .append("<LegendItem id=\"VR\">Bicycle spaces</LegendItem><LegendItem id=\"FA\">Family car</LegendItem>")
                .append("</SFormation>");
    }

    static String stationElement(Stn s) {
        return "<Station name=\"" + esc(s.name) + "\" externalId=\"" + s.id + "\" x=\"" + e6(s.lon) + "\" y=\""
                + e6(s.lat) + "\"/>";
    }

    /** A bare coordinate is written as the address "unknown", which the app names from the coordinate. */
    static String placeElement(Pt p) {
        if (p.stn != null) {
            return stationElement(p.stn);
        }
        String name = p.kind == 'C' || p.name.isEmpty() ? "unknown" : p.name;
        return "<" + (p.kind == 'P' ? "Poi" : "Address") + " name=\"" + esc(name) + "\" x=\"" + e6(p.lon) + "\" y=\""
                + e6(p.lat) + "\"/>";
    }

    // ---------------------------------------------------------------- real-time data, the same for a trip all day

    /** About one run in six is 3-7 minutes late. */
    static int delay(Trip t, LocalDate base) {
        long day = base.plusDays(t.day).toEpochDay();
        // The delay is a hash of train number and date instead of live data, so it stays the same
        // for a run all day. Train 700 is late only on days where floorMod(700 * 31 + day * 7, 6)
        // is 0, and then by 3 + 700 % 5 = 3 minutes. Any late run is 3 to 7 minutes late.
        return Math.floorMod(t.number() * 31L + day * 7, 6) == 0 ? 3 + t.number() % 5 : 0;
    }

    /** About one run in nine leaves one of its stops from another platform. */
    static boolean platformChange(Trip t, int i, LocalDate base) {
        // The platform change is also a hash, not a live report. On days where number + epoch day
        // leaves 4 modulo 9, the stop at index number % n moves to the next platform. That
        // platform wraps round to 1 after the station's last one, as basicStop computes.
        return Math.floorMod(t.number() + base.plusDays(t.day).toEpochDay(), 9) == 4 && i == t.number() % t.n();
    }

    static String platform(Trip t, int i) {
        Stn s = t.stn(i);
        return String.valueOf(1 + Math.floorMod(LINES.indexOf(t.l) * 5 + t.dir * 2 + Integer.parseInt(s.id) % 7, s.platforms));
    }

    static int capacity(Trip t, int i, int cls) { return 1 + Math.floorMod(t.number() + i + cls, 3); }

    // ---------------------------------------------------------------- places, context tokens, helpers

    static Stn station(String id) { return STATIONS.stream().filter(s -> s.id.equals(id)).findFirst().orElse(null); }

    /** The place under a ConReq element (Station, Address, Poi or Coord), or null for an unknown station. */
    static Pt point(Element parent) {
        Element e = parent == null ? null
                : children(parent).stream().filter(c -> !"Prod".equals(c.getTagName())).findFirst().orElse(null);
        if (e == null) {
            return null;
        }
        if ("Station".equals(e.getTagName())) {
            Stn s = station(e.getAttribute("externalId"));
            return s == null ? null : new Pt('S', s.name, s.lat, s.lon, s);
        }
        char kind = "Poi".equals(e.getTagName()) ? 'P' : "Address".equals(e.getTagName()) ? 'A' : 'C';
        return new Pt(kind, e.getAttribute("name"), e6(e.getAttribute("y")), e6(e.getAttribute("x")), null);
    }

    /** A place in a context string: "S" + station id, or kind,x,y,URL-encoded name. */
    static String token(Pt p) {
        return p.stn != null ? "S" + p.stn.id
                : p.kind + "," + e6(p.lon) + "," + e6(p.lat) + "," + URLEncoder.encode(p.name, StandardCharsets.UTF_8);
    }

    static Pt token(String s) {
        Stn st = s.startsWith("S") ? station(s.substring(1)) : null;
        String[] v = s.split(",", -1);
        return st != null ? new Pt('S', st.name, st.lat, st.lon, st)
                : new Pt(v[0].charAt(0), URLDecoder.decode(v[3], StandardCharsets.UTF_8), e6(v[2]), e6(v[1]), null);
    }

    /** The station served by a line nearest to the place. */
    static Stn nearest(Pt p) {
        return p.stn != null ? p.stn : STATIONS.stream().filter(s -> LINES.stream().anyMatch(l -> Arrays.asList(l.ids).contains(s.id)))
                .min(Comparator.comparingDouble(s -> distance(p, s))).orElseThrow();
    }

    /** Minutes on foot (4.8 km/h plus two minutes) between a place and a station; 0 when the place is a station. */
    static int walk(Pt p, Stn s) { return p.stn != null ? 0 : 2 + (int) Math.ceil(distance(p, s) / 80); }

    static double distance(Pt p, Stn s) {
        double a = Math.pow(Math.sin(Math.toRadians(s.lat - p.lat) / 2), 2) + Math.cos(Math.toRadians(p.lat))
                * Math.cos(Math.toRadians(s.lat)) * Math.pow(Math.sin(Math.toRadians(s.lon - p.lon) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Minutes after the base date's midnight as the answers' "DDdHH:MM:SS". */
    static String time(int minutes) {
        return String.format(Locale.ROOT, "%02dd%02d:%02d:00", Math.floorDiv(minutes, 1440),
                Math.floorMod(minutes, 1440) / 60, Math.floorMod(minutes, 60));
    }

    static String stamp(LocalDate base, int minutes) {
        return DATE.format(base.plusDays(Math.floorDiv(minutes, 1440)))
                + String.format(Locale.ROOT, "%02d%02d", Math.floorMod(minutes, 1440) / 60, Math.floorMod(minutes, 60));
    }

    static int stamp(String s, LocalDate base) {
        long days = LocalDate.parse(s.substring(0, 8), DATE).toEpochDay() - base.toEpochDay();
        return (int) days * 1440 + minutes(s.substring(8, 10) + ":" + s.substring(10));
    }

    static int minutes(String hhmm) {
        String[] v = hhmm.trim().split(":");
        return Integer.parseInt(v[0]) * 60 + Integer.parseInt(v[1]);
    }

    static int count(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 4;
        }
    }

    static String e6(double degrees) { return String.valueOf(Math.round(degrees * 1E6)); }

    static double e6(String value) { return Integer.parseInt(value.trim()) / 1E6; }

    static void err(StringBuilder x, String code, String text) {
        x.append("<Err code=\"").append(code).append("\" text=\"").append(esc(text)).append("\" level=\"E\"/>");
    }

    static List<Element> children(Element parent) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                out.add(e);
            }
        }
        return out;
    }

    static Element child(Element parent, String name) {
        return parent == null ? null
                : children(parent).stream().filter(e -> name.equals(e.getTagName())).findFirst().orElse(null);
    }

    static String text(Element e) { return e == null ? "" : e.getTextContent().trim(); }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
