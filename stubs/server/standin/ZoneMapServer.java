// Stand-in for the web content server's fare network plans (GET /content/dam/verbundplan/jpg/<plan>.jpg, host
// sbb_ch_cms): draws a small JPEG for the asked plan, with the plan's name and a ring of zones derived from it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class ZoneMapServer {

    static final String PATH = "/content/dam/verbundplan/jpg/";

    /** The plan names asked for, in order (a test may read and clear it). */
    public static final List<String> REQUESTED = new CopyOnWriteArrayList<>();

    private ZoneMapServer() {
    }

    public static void register(HttpServer server) {
        server.createContext(PATH, ZoneMapServer::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring(PATH.length());
        if (!"GET".equals(exchange.getRequestMethod()) || !file.matches("[a-z0-9-]+\\.jpg")) {
            StandInServer.send(exchange, 404, "text/plain", "no plan " + file);
            return;
        }
        String plan = file.substring(0, file.length() - 4);
        REQUESTED.add(plan);
        StandInServer.send(exchange, 200, "image/jpeg", draw(plan));
    }

    /** A 320x240 plan: one coloured zone per letter of the name around a centre zone, the name on top. */
    static byte[] draw(String plan) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, 240);
        int zones = plan.length();
        for (int i = zones; i >= 0; i--) {
            int r = 20 + i * 100 / Math.max(1, zones);
            g.setColor(Color.getHSBColor((plan.hashCode() + i * 37) % 360 / 360f, 0.5f, 0.95f));
            g.fillOval(160 - r, 130 - r, 2 * r, 2 * r);
        }
        g.setColor(Color.BLACK);
        try {
            g.drawString(plan.toUpperCase() + " - " + zones + " zones", 10, 20);
        } catch (Throwable noFonts) {
            // a host without fonts still gets the zones
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
