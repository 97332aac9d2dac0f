// Stand-in for the app's backend servers: one JDK HttpServer on this machine's loopback that the tests and the start
// example run in-process. Each area adds the endpoints its jobs call; answers are computed from the request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** The port that the plain host strings in res/values point at (127.0.0.1:18080). */
    public static final int PORT = 18080;

    /** The TLS port for the hosts that the code calls with https:// (127.0.0.1:18443). */
    public static final int TLS_PORT = 18443;

    /** The parts of the stand-in, each with a static register(HttpServer) that adds its endpoints. */
    private static final String[] PARTS = {"standin.TimetableServer", "standin.NewsServer", "standin.HcssServer",
            "standin.FastTrackServer", "standin.UpdatesServer", "standin.AnalyticsServer", "standin.ZoneMapServer"};

    private static HttpServer server;

    private StandInServer() {
    }

    /** Starts the servers once per class loader and returns the plain one. */
    public static synchronized HttpServer start() throws Exception {
        Object running = System.getProperties().get(StandInServer.class.getName());
        if (server == null || running == null || ((HttpServer[]) running)[0] != server) {
            // Servers that another class loader (another Robolectric sandbox) started hold the ports: stop them,
            // so that the requests reach the parts (and their records) of this class loader.
            if (running instanceof HttpServer[]) {
                for (HttpServer old : (HttpServer[]) running) {
                    old.stop(0);
                }
            }
            // This system property is JVM-wide. From here on, every SAXParserFactory.newInstance()
            // in this process gets NamespaceAwareSAXParserFactory.
            System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSAXParserFactory.class.getName());
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", TLS_PORT), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            for (HttpServer each : new HttpServer[] {server, tls}) {
                for (String part : PARTS) {
                    try {
                        Class.forName(part).getMethod("register", HttpServer.class).invoke(null, each);
                    } catch (ClassNotFoundException notWrittenYet) {
                        // that part of the stand-in does not exist (yet)
                    }
                }
                each.setExecutor(Executors.newCachedThreadPool());
                each.start();
            }
            System.getProperties().put(StandInServer.class.getName(), new HttpServer[] {server, tls});
        }
        return server;
    }

    /** The key made for the stand-in (stubs/server/standin.p12); the test and start runs trust it. */
    private static SSLContext tlsContext() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/standin.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
