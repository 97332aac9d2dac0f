// Stand-in for the app's backend servers: one JDK HttpServer on this machine's loopback that the tests and the start
// example run in-process. Each area adds the endpoints its jobs call; answers are computed from the request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** The port that the host strings in res/values point at (127.0.0.1:18080). */
    public static final int PORT = 18080;

    private static HttpServer server;

    private StandInServer() {
    }

    /** Starts the server once per JVM and returns it. */
    public static synchronized HttpServer start() throws IOException {
        if (server == null) {
            // A server that another class loader (another Robolectric sandbox) started holds the port: stop it.
            Object running = System.getProperties().get(StandInServer.class.getName());
            if (running instanceof HttpServer) {
                ((HttpServer) running).stop(0);
            }
            System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSAXParserFactory.class.getName());
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            TimetableServer.register(server);
            server.start();
            System.getProperties().put(StandInServer.class.getName(), server);
        }
        return server;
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
