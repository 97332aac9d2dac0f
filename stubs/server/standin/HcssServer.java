// Stand-in for the HCSS push subscription server (hafas_abo_v1, "<tkt_f*>/hcss/b2c|b2b/v1/subscription"): keeps users
// and subscriptions in memory and answers each SubscriptionRequestList from them (createUser, create/update/delete
// subscription, service or RSS, getSubscriptionList, getSubscriptionDetails). A request whose X-HCSS-SEC header is not
// sha256hex(body + key) gets HTTP 400.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class HcssServer {

    public static final String HCSS_KEY = "HCSS_KEY_PLACEHOLDER";
    private static final List<String> STATUSES = Arrays.asList("NONE", "ACTIVE", "MONITORING", "DEACTIVATED_BY_USER",
            "EXPIRED", "INVALID", "NOT_MATCHING");
    private static final List<String> SERVICE_FIELDS = Arrays.asList("reconCtx", "beginDate", "endDate", "selected",
            "noMsgFrom", "noMsgTo", "minDeviationInterval", "minDeviationFollowing", "notificationStart");

    /** How many subscriptions one user may keep; beyond that create answers TOO_MANY_SUBSCRIPTIONS. */
    public static int maxSubscriptionsPerUser = 20;
    /** userId -> language. */
    public static final Map<String, String> USERS = new LinkedHashMap<String, String>();
    /** subscriptionId -> userId, type (service/rss), status, language, channelAddress, rssAddress or SERVICE_FIELDS. */
    public static final Map<String, Map<String, String>> SUBSCRIPTIONS = new LinkedHashMap<String, Map<String, String>>();
    /** The bodies of the requests received, oldest first. */
    public static final List<String> RECEIVED = new ArrayList<String>();
    private static int nextId = 1000;

    private HcssServer() {
    }

    public static void register(HttpServer server) {
        for (String path : new String[] {"/hcss/b2c/v1/subscription", "/hcss/b2b/v1/subscription"}) {
            server.createContext(path, HcssServer::handle);
        }
    }

    /** Forgets all users, subscriptions and received requests. */
    public static synchronized void reset() {
        USERS.clear();
        SUBSCRIPTIONS.clear();
        RECEIVED.clear();
        maxSubscriptionsPerUser = 20;
        nextId = 1000;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = StandInServer.readBody(exchange);
        if (!sha256Hex(body + HCSS_KEY).equals(exchange.getRequestHeaders().getFirst("X-HCSS-SEC"))) {
            StandInServer.send(exchange, 400, "text/plain", "bad X-HCSS-SEC");
            return;
        }
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            StandInServer.send(exchange, 400, "text/plain", "bad XML: " + e.getMessage());
            return;
        }
        StringBuilder out = new StringBuilder("<SubscriptionResponseList xmlns=\"hafas_abo_v1\">");
        synchronized (HcssServer.class) {
            RECEIVED.add(body);
            out.append(result("SubscriptionRequestList".equals(root.getTagName()) ? null : "INVALID_REQUEST"));
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    answer((Element) n, out);
                }
            }
        }
        StandInServer.send(exchange, 200, "text/xml", out.append("</SubscriptionResponseList>").toString());
    }

    private static void answer(Element req, StringBuilder out) {
        String kind = req.getTagName();
        String userId = req.getAttribute("userId");
        String tag = kind.replaceFirst("Request$", "Response");
        String open = "<" + tag + " id=\"" + esc(req.getAttribute("id")) + "\"";
        String withUser = open + " userId=\"" + esc(userId) + "\">";
        String close = "</" + tag + ">";
        if ("createUserRequest".equals(kind)) {
            String user = String.valueOf(nextId++);
            USERS.put(user, req.getAttribute("language"));
            out.append(open).append(" userId=\"").append(user).append("\">").append(result(null)).append(close);
        } else if (!USERS.containsKey(userId)) {
            out.append(withUser).append(result("NO_SUCH_USER")).append(close);
        } else if ("createSubscriptionRequest".equals(kind)) {
            long owned = SUBSCRIPTIONS.values().stream().filter(s -> userId.equals(s.get("userId"))).count();
            if (owned >= maxSubscriptionsPerUser) {
                out.append(withUser).append(result("TOO_MANY_SUBSCRIPTIONS")).append(close);
                return;
            }
            String subId = String.valueOf(nextId++);
            Map<String, String> sub = new LinkedHashMap<String, String>();
            sub.put("userId", userId);
            sub.put("type", req.getElementsByTagName("rssSubscription").getLength() > 0 ? "rss" : "service");
            apply(sub, req, "ACTIVE");
            SUBSCRIPTIONS.put(subId, sub);
            out.append(withUser).append(tag("subscriptionId", subId)).append(result(null)).append(close);
        } else if ("updateSubscriptionRequest".equals(kind)) {
            String subId = subscriptionId(req);
            Map<String, String> sub = owned(subId, userId);
            String status = req.getAttribute("status");
            String error = sub == null ? "NO_SUCH_SUBSCRIPTION" : STATUSES.contains(status) ? null : "INVALID_STATUS";
            if (error == null) {
                apply(sub, req, status);
            }
            out.append(withUser).append(tag("subscriptionId", subId)).append(result(error)).append(close);
        } else if ("deleteSubscriptionRequest".equals(kind)) {
            String subId = subscriptionId(req);
            boolean found = owned(subId, userId) != null && SUBSCRIPTIONS.remove(subId) != null;
            out.append(open).append(">").append(result(found ? null : "NO_SUCH_SUBSCRIPTION")).append(close);
        } else if ("getSubscriptionListRequest".equals(kind)) {
            StringBuilder service = new StringBuilder();
            StringBuilder rss = new StringBuilder();
            for (Map.Entry<String, Map<String, String>> e : SUBSCRIPTIONS.entrySet()) {
                Map<String, String> sub = e.getValue();
                if (userId.equals(sub.get("userId")) && "rss".equals(sub.get("type"))) {
                    rss.append("<rssSubscription>").append(head(e.getKey(), sub)).append(tag("address", sub.get("rssAddress")))
                            .append(channels(sub)).append("</rssSubscription>");
                } else if (userId.equals(sub.get("userId"))) {
                    service.append("<subscription>").append(head(e.getKey(), sub)).append(tag("reconCtx", sub.get("reconCtx")))
                            .append(channels(sub)).append("</subscription>");
                }
            }
            out.append(withUser).append(result(null));
            out.append(service.length() > 0 ? "<subscriptions>" + service + "</subscriptions>" : "");
            out.append(rss.length() > 0 ? "<rssSubscriptions>" + rss + "</rssSubscriptions>" : "").append(close);
        } else if ("getSubscriptionDetailsRequest".equals(kind)) {
            String subId = subscriptionId(req);
            Map<String, String> sub = owned(subId, userId);
            out.append(withUser);
            if (sub == null || "rss".equals(sub.get("type"))) {
                out.append(result(sub == null ? "NO_SUCH_SUBSCRIPTION" : "NOT_A_SERVICE_SUBSCRIPTION")).append(close);
                return;
            }
            out.append(result(null)).append("<subscription>").append(head(subId, sub)).append(channels(sub))
                    .append("<serviceSubscription>").append(tag("reconCtx", sub.get("reconCtx"))).append("<serviceDays>")
                    .append(tag("beginDate", sub.get("beginDate"))).append(tag("endDate", sub.get("endDate")))
                    .append(tag("selected", sub.get("selected"))).append("</serviceDays><hysteresis>")
                    .append(tag("minDeviationInterval", sub.get("minDeviationInterval")))
                    .append(tag("minDeviationFollowing", sub.get("minDeviationFollowing")))
                    .append(tag("notificationStart", sub.get("notificationStart"))).append("</hysteresis>");
            for (String quiet : new String[] {"noMsgFrom", "noMsgTo"}) {
                out.append(sub.get(quiet) == null ? "" : "<" + quiet + ">" + tag(quiet, sub.get(quiet)) + "</" + quiet + ">");
            }
            out.append("</serviceSubscription></subscription>").append(close);
        } else {
            out.append(open).append(">").append(result("UNKNOWN_REQUEST")).append(close);
        }
    }

    /** Stores what a create or update request carries; quiet hours that the request leaves out are removed. */
    private static void apply(Map<String, String> sub, Element req, String status) {
        sub.put("status", status);
        sub.put("language", req.getAttribute("language"));
        sub.put("channelAddress", text(req, "address"));
        if ("rss".equals(sub.get("type"))) {
            sub.put("rssAddress", req.getElementsByTagName("rssSubscription").getLength() > 0
                    ? text(req, "rssAddress") : sub.get("rssAddress"));
        } else {
            for (String name : SERVICE_FIELDS) {
                sub.put(name, text(req, name));
            }
        }
    }

    private static String head(String subId, Map<String, String> sub) {
        return tag("subscriptionId", subId) + tag("subscriptionStatus", sub.get("status")) + tag("language", sub.get("language"));
    }

    private static String channels(Map<String, String> sub) {
        return sub.get("channelAddress") == null ? "" : "<channels><channel><type>ANDROID</type>" + tag("address", sub.get("channelAddress"))
                + "<active>true</active></channel></channels>";
    }

    private static Map<String, String> owned(String subId, String userId) {
        Map<String, String> sub = SUBSCRIPTIONS.get(subId);
        return sub != null && userId.equals(sub.get("userId")) ? sub : null;
    }

    /** The subscription id as attribute (update) or child element (delete, details). */
    private static String subscriptionId(Element req) {
        String attr = req.getAttribute("subscriptionId");
        return attr.length() > 0 ? attr : String.valueOf(text(req, "subscriptionId"));
    }

    /** The text of the innermost element of that name, or null. */
    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (((Element) nodes.item(i)).getElementsByTagName(name).getLength() == 0) {
                return nodes.item(i).getTextContent().trim();
            }
        }
        return null;
    }

    private static String result(String error) {
        return "<result><resultCode>" + (error == null ? "OK" : "ERROR") + "</resultCode>"
                + (error == null ? "" : tag("externalError", error)) + "</result>";
    }

    private static String tag(String name, String value) {
        return value == null ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String sha256Hex(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
