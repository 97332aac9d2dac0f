package ch.sbb.mobile.android.lib.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the HCSS push subscription server (hafas_abo_v1), for tests and the start example.
 * Keeps users and subscriptions in memory and answers each SubscriptionRequestList from them:
 * createUser, createSubscription (service or RSS), updateSubscription, deleteSubscription,
 * getSubscriptionList and getSubscriptionDetails. Every request must carry
 * X-HCSS-SEC = sha256hex(body + key); otherwise the answer is HTTP 400.
 */
public final class HcssStandIn {

    public static final String HCSS_KEY = "HCSS_KEY_PLACEHOLDER";
    public static final List<String> PATHS = Arrays.asList("/hcss/b2c/v1/subscription", "/hcss/b2b/v1/subscription");
    private static final List<String> STATUSES = Arrays.asList("NONE", "ACTIVE", "MONITORING", "DEACTIVATED_BY_USER",
            "EXPIRED", "INVALID", "NOT_MATCHING");

    /** How many subscriptions one user may keep; beyond that create answers TOO_MANY_SUBSCRIPTIONS. */
    public static int maxSubscriptionsPerUser = 20;

    /** userId -> language. */
    public static final Map<String, String> USERS = new LinkedHashMap<String, String>();
    /**
     * subscriptionId -> fields: userId, type (service/rss), status, language, channelType, channelAddress, and
     * reconCtx, beginDate, endDate, selected, noMsgFrom, noMsgTo, minDeviationInterval, minDeviationFollowing,
     * notificationStart (service) or rssAddress (rss).
     */
    public static final Map<String, Map<String, String>> SUBSCRIPTIONS = new LinkedHashMap<String, Map<String, String>>();
    private static int nextId = 1000;

    private HcssStandIn() {
    }

    /** Adds the HCSS contexts (b2c and b2b) to the server. */
    public static void register(HttpServer server) {
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                HcssStandIn.handle(exchange);
            }
        };
        for (String path : PATHS) {
            server.createContext(path, handler);
        }
    }

    /** Forgets all users and subscriptions. */
    public static synchronized void reset() {
        USERS.clear();
        SUBSCRIPTIONS.clear();
        nextId = 1000;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "POST only");
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (!sha256Hex(body + HCSS_KEY).equals(exchange.getRequestHeaders().getFirst("X-HCSS-SEC"))) {
                send(exchange, 400, "bad X-HCSS-SEC");
                return;
            }
            Element root;
            try {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            } catch (Exception e) {
                send(exchange, 400, "bad XML: " + e.getMessage());
                return;
            }
            String answer;
            synchronized (HcssStandIn.class) {
                answer = answer(root);
            }
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } finally {
            exchange.close();
        }
    }

    /** Builds the SubscriptionResponseList for one request list. */
    static String answer(Element root) {
        StringBuilder out = new StringBuilder();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                answerOne((Element) children.item(i), out);
            }
        }
        String topResult = "SubscriptionRequestList".equals(root.getTagName()) ? result(null) : result("INVALID_REQUEST");
        return "<SubscriptionResponseList xmlns=\"hafas_abo_v1\">" + topResult + out + "</SubscriptionResponseList>";
    }

    private static void answerOne(Element req, StringBuilder out) {
        String kind = req.getTagName();
        String id = req.getAttribute("id");
        String userId = req.getAttribute("userId");
        String userAttr = " userId=\"" + esc(userId) + "\"";
        if ("createUserRequest".equals(kind)) {
            String newUser = String.valueOf(nextId++);
            USERS.put(newUser, req.getAttribute("language"));
            out.append("<createUserResponse id=\"").append(esc(id)).append("\" userId=\"").append(newUser).append("\">")
                    .append(result(null)).append("</createUserResponse>");
            return;
        }
        if (!kind.endsWith("Request")) {
            return;
        }
        String responseTag = kind.substring(0, kind.length() - "Request".length()) + "Response";
        String open = "<" + responseTag + " id=\"" + esc(id) + "\"";
        String close = "</" + responseTag + ">";
        if (!USERS.containsKey(userId)) {
            out.append(open).append("getSubscriptionListResponse".equals(responseTag)
                    || "getSubscriptionDetailsResponse".equals(responseTag) ? userAttr : "").append(">")
                    .append(result("NO_SUCH_USER")).append(close);
            return;
        }
        if ("createSubscriptionRequest".equals(kind)) {
            int owned = 0;
            for (Map<String, String> sub : SUBSCRIPTIONS.values()) {
                if (userId.equals(sub.get("userId"))) {
                    owned++;
                }
            }
            if (owned >= maxSubscriptionsPerUser) {
                out.append(open).append(userAttr).append(">").append(result("TOO_MANY_SUBSCRIPTIONS")).append(close);
                return;
            }
            String subId = String.valueOf(nextId++);
            Map<String, String> sub = new LinkedHashMap<String, String>();
            sub.put("userId", userId);
            apply(sub, req, "ACTIVE");
            SUBSCRIPTIONS.put(subId, sub);
            out.append(open).append(userAttr).append("><subscriptionId>").append(subId).append("</subscriptionId>")
                    .append(result(null)).append(close);
        } else if ("updateSubscriptionRequest".equals(kind)) {
            String subId = subscriptionId(req);
            Map<String, String> sub = owned(subId, userId);
            String status = req.getAttribute("status");
            String error = sub == null ? "NO_SUCH_SUBSCRIPTION" : !STATUSES.contains(status) ? "INVALID_STATUS" : null;
            if (error == null) {
                apply(sub, req, status);
            }
            out.append(open).append(userAttr).append("><subscriptionId>").append(esc(subId)).append("</subscriptionId>")
                    .append(result(error)).append(close);
        } else if ("deleteSubscriptionRequest".equals(kind)) {
            String subId = subscriptionId(req);
            boolean found = owned(subId, userId) != null;
            if (found) {
                SUBSCRIPTIONS.remove(subId);
            }
            out.append(open).append(">").append(result(found ? null : "NO_SUCH_SUBSCRIPTION")).append(close);
        } else if ("getSubscriptionListRequest".equals(kind)) {
            StringBuilder service = new StringBuilder();
            StringBuilder rss = new StringBuilder();
            for (Map.Entry<String, Map<String, String>> e : SUBSCRIPTIONS.entrySet()) {
                Map<String, String> sub = e.getValue();
                if (!userId.equals(sub.get("userId"))) {
                    continue;
                }
                boolean isRss = "rss".equals(sub.get("type"));
                (isRss ? rss : service).append(isRss ? "<rssSubscription>" : "<subscription>")
                        .append(itemHead(e.getKey(), sub))
                        .append(isRss ? tag("address", sub.get("rssAddress")) : tag("reconCtx", sub.get("reconCtx")))
                        .append(channels(sub)).append(isRss ? "</rssSubscription>" : "</subscription>");
            }
            out.append(open).append(userAttr).append(">").append(result(null));
            if (service.length() > 0) {
                out.append("<subscriptions>").append(service).append("</subscriptions>");
            }
            if (rss.length() > 0) {
                out.append("<rssSubscriptions>").append(rss).append("</rssSubscriptions>");
            }
            out.append(close);
        } else if ("getSubscriptionDetailsRequest".equals(kind)) {
            String subId = subscriptionId(req);
            Map<String, String> sub = owned(subId, userId);
            out.append(open).append(userAttr).append(">");
            if (sub == null || "rss".equals(sub.get("type"))) {
                // The client reads details of connection subscriptions only.
                out.append(result(sub == null ? "NO_SUCH_SUBSCRIPTION" : "NOT_A_SERVICE_SUBSCRIPTION"));
            } else {
                out.append(result(null)).append("<subscription>").append(itemHead(subId, sub)).append(channels(sub))
                        .append("<serviceSubscription>").append(tag("reconCtx", sub.get("reconCtx")))
                        .append("<serviceDays>").append(tag("beginDate", sub.get("beginDate")))
                        .append(tag("endDate", sub.get("endDate"))).append(tag("selected", sub.get("selected")))
                        .append("</serviceDays><hysteresis>")
                        .append(tag("minDeviationInterval", sub.get("minDeviationInterval")))
                        .append(tag("minDeviationFollowing", sub.get("minDeviationFollowing")))
                        .append(tag("notificationStart", sub.get("notificationStart"))).append("</hysteresis>");
                if (sub.get("noMsgFrom") != null) {
                    out.append("<noMsgFrom>").append(tag("noMsgFrom", sub.get("noMsgFrom"))).append("</noMsgFrom>");
                }
                if (sub.get("noMsgTo") != null) {
                    out.append("<noMsgTo>").append(tag("noMsgTo", sub.get("noMsgTo"))).append("</noMsgTo>");
                }
                out.append("</serviceSubscription></subscription>");
            }
            out.append(close);
        } else {
            out.append(open).append(">").append(result("UNKNOWN_REQUEST")).append(close);
        }
    }

    /** Stores what a create or update request carries; absent quiet hours are removed. */
    private static void apply(Map<String, String> sub, Element req, String status) {
        sub.put("status", status);
        sub.put("language", req.getAttribute("language"));
        sub.put("channelType", text(req, "type"));
        sub.put("channelAddress", text(req, "address"));
        if (req.getElementsByTagName("rssSubscription").getLength() > 0) {
            sub.put("type", "rss");
            sub.put("rssAddress", text(req, "rssAddress"));
        } else {
            sub.put("type", "service");
            for (String name : Arrays.asList("reconCtx", "beginDate", "endDate", "selected", "noMsgFrom", "noMsgTo",
                    "minDeviationInterval", "minDeviationFollowing", "notificationStart")) {
                sub.put(name, text(req, name));
            }
        }
    }

    /** subscriptionId, status (EXPIRED once the end date has passed) and language of a stored subscription. */
    private static String itemHead(String subId, Map<String, String> sub) {
        String status = sub.get("status");
        String endDate = sub.get("endDate");
        if (endDate != null && endDate.matches("\\d{4}-\\d{2}-\\d{2}")
                && LocalDate.parse(endDate).isBefore(LocalDate.now(ZoneId.of("Europe/Zurich")))) {
            status = "EXPIRED";
        }
        return tag("subscriptionId", subId) + tag("subscriptionStatus", status) + tag("language", sub.get("language"));
    }

    private static String channels(Map<String, String> sub) {
        if (sub.get("channelType") == null) {
            return "";
        }
        return "<channels><channel>" + tag("type", sub.get("channelType")) + tag("address", sub.get("channelAddress"))
                + "<active>true</active></channel></channels>";
    }

    private static Map<String, String> owned(String subId, String userId) {
        Map<String, String> sub = SUBSCRIPTIONS.get(subId);
        return sub != null && userId.equals(sub.get("userId")) ? sub : null;
    }

    /** The subscription id as attribute (update) or child element (delete, details). */
    private static String subscriptionId(Element req) {
        String attr = req.getAttribute("subscriptionId");
        return attr.length() > 0 ? attr : text(req, "subscriptionId");
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // the innermost element of that name carries the text
            if (((Element) node).getElementsByTagName(name).getLength() == 0) {
                return node.getTextContent().trim();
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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
