/*
 * Stand-in for the ad server, which can't be had here. It is not the real server: it answers the
 * ad library's reqAd.jsp requests with banners that it makes up from each request, draws their
 * PNG images on demand, and prints the view events that the library reports.
 *
 * The game reaches it through the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so the ad server URLs in the code stay as written.
 *
 * Start: java stubs/AdServer.java [PORT]   (8089 when no port is given)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class AdServer {

    /** How long a banner stays valid, and how often it may be shown. */
    private static final long VALID_MILLIS = 24L * 60 * 60 * 1000;
    private static final int MAX_VIEWS = 3;
    private static final Pattern BANNER_PATH = Pattern.compile(".*/banner/(\\d+)/(\\d+)x(\\d+)\\.png");

    private final HttpServer server;
    private final AtomicLong nextUserId = new AtomicLong(1000);
    private final AtomicLong nextAdId = new AtomicLong(1);
    private volatile String lastReport;

    private AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServer start(int port) throws IOException {
        return new AdServer(port);
    }

    public static void main(String[] args) throws IOException {
        AdServer adServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Ad server stand-in listening on 127.0.0.1:" + adServer.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last view report printed, or null before any request carried one. */
    public String lastReport() {
        return lastReport;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            Matcher banner = BANNER_PATH.matcher(path);
            if (path.endsWith("/reqAd.jsp")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (body.length > 0) {
                    report(body);
                }
                String host = exchange.getRequestHeaders().getFirst("Host");
                send(exchange, 200, "text/xml", adResponse(query(uri.getRawQuery()), host).getBytes(StandardCharsets.UTF_8));
            } else if (banner.matches()) {
                send(exchange, 200, "image/png", drawBanner(Long.parseLong(banner.group(1)),
                        Integer.parseInt(banner.group(2)), Integer.parseInt(banner.group(3))));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** A positive whole number, or -1 for a missing or other value. */
    private static long positive(String value) {
        try {
            long number = Long.parseLong(value);
            return number > 0 ? number : -1;
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    private String adResponse(Map<String, String> params, String host) {
        long adSpace = positive(params.get("adspace"));
        long numAds = positive(params.get("numads"));
        long width = positive(params.get("width"));
        long height = positive(params.get("height"));
        String problem = adSpace < 0 ? "adspace must be a positive number"
                : numAds < 0 ? "numads must be a positive number"
                : width < 0 || height < 0 ? "width and height must be positive numbers"
                : null;
        if (problem != null) {
            return "<?xml version=\"1.0\"?><response><status>error</status><error><desc>" + problem
                    + "</desc></error></response>";
        }

        // A request without a user gets a new id; a known user gets its own id back.
        long userId = params.containsKey("user") ? Long.parseLong(params.get("user")) : nextUserId.getAndIncrement();
        long now = System.currentTimeMillis();
        String base = "http://" + host + "/wap";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><response><status>success</status>");
        xml.append("<user><id>").append(userId).append("</id></user><ads>");
        for (int i = 0; i < numAds; i++) {
            long adId = nextAdId.getAndIncrement();
            xml.append("<ad id=\"").append(adId).append("\" type=\"image\" caching=\"true\">");
            xml.append("<log-id>adspace").append(adSpace).append("-ad").append(adId).append("</log-id>");
            xml.append("<valid start=\"").append(now - 60000).append("\" end=\"").append(now + VALID_MILLIS)
                    .append("\" max=\"").append(MAX_VIEWS).append("\"/>");
            xml.append("<link>").append(base).append("/banner/").append(adId).append('/')
                    .append(width).append('x').append(height / 2).append(".png</link>");
            xml.append("<action type=\"LINK\" target=\"").append(base).append("/click/").append(adId)
                    .append("\" acc=\"local\" source=\"adspace ").append(adSpace).append("\"/>");
            xml.append("</ad>");
        }
        return xml.append("</ads></response>").toString();
    }

    /** Counts the view events of an accounting request per ad and prints them. */
    private void report(byte[] body) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        NodeList users = document.getElementsByTagName("user");
        for (int u = 0; u < users.getLength(); u++) {
            Element user = (Element) users.item(u);
            String userId = user.getElementsByTagName("id").item(0).getTextContent().trim();
            Map<String, Integer> views = new TreeMap<>();
            NodeList events = user.getElementsByTagName("event");
            for (int e = 0; e < events.getLength(); e++) {
                Element event = (Element) events.item(e);
                if ("view".equals(event.getAttribute("action"))) {
                    views.merge(event.getAttribute("ad-id"), 1, Integer::sum);
                }
            }
            StringBuilder line = new StringBuilder("views reported by user ").append(userId).append(':');
            views.forEach((ad, count) -> line.append(" ad ").append(ad).append(" x").append(count));
            lastReport = line.toString();
            System.out.println(lastReport);
        }
    }

    /** A banner of the given size in a colour of its own, with its ad id written on it. */
    private static byte[] drawBanner(long adId, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((adId * 0.17f) % 1f, 0.6f, 0.9f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, width - 1, height - 1);
        String text = "Ad " + adId;
        FontMetrics metrics = g.getFontMetrics();
        g.drawString(text, (width - metrics.stringWidth(text)) / 2, (height + metrics.getAscent()) / 2);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
