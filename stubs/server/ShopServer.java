/*
 * Stand-in for the shop's JSON server, the REST API behind api/ApiService (Retrofit; base URL from
 * tools/LinkUtil.getApiBaseUrl(), which takes the system property "api.base.url" when set). That
 * server can't be had, so this small one answers the same paths with the answer shapes the app's
 * parsing code reads. It keeps its state in memory, starting from seed.json beside this file (a few
 * users, products, banners, health articles, videos, orders, notifications...), and computes every
 * answer from that state and the request's values: no fixed replies.
 *
 * Use: String url = ShopServer.start();  // "http://127.0.0.1:<free port>/", fresh seed state
 *      System.setProperty("api.base.url", url);
 *      ...
 *      ShopServer.stop();
 *
 * Rules every answer follows (the app's ApiSupportedActivity reads them):
 * - HTTP 200 with a JSON object holding "success": 1 or 0. A refused call (wrong password, unknown
 *   user...) is "success": 0 with a "message" in Indonesian, and none of the data fields.
 * - Every call but api/requestToken and the images needs the header "Authorization: kk_<key>"
 *   (api/BaseInterceptor adds it) with a key this server issued through api/requestToken;
 *   otherwise HTTP 401 {"success":0,"message":"Unauthorized"}.
 * - Except the geocoding (GeoCalls, maps/...): it answers in Google's shape and needs no key.
 * - An unknown path answers HTTP 404 {"success":0,"message":...}.
 * - Dates are written "yyyy-MM-dd HH:mm:ss"; images the answers name are served by this server
 *   under images/..., so nothing calls an outside address.
 *
 * The calls it answers are registered by the classes beside it, one per area of the app
 * (AccountCalls, HomeCalls, OrderCalls, CatalogueCalls, ...); each call's comment says what it computes.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public class ShopServer {

    /** One call: computes the answer from the state and the request. */
    public interface Handler {
        JsonObject answer(ShopState state, ApiRequest request);
    }

    private static class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.handler = handler;
        }

        boolean isLiteral() {
            for (String s : segments) if (s.contains("{")) return false;
            return true;
        }

        /**
         * Matches the path segment by segment; "{name}" binds a whole segment, "kk_{name}" the rest
         * of a segment after a literal prefix. Bound values are added to the request.
         */
        boolean matches(String method, String[] path, ApiRequest request) {
            if (!this.method.equals(method) || path.length != segments.length) return false;
            List<String[]> bound = new ArrayList<>();
            for (int i = 0; i < segments.length; i++) {
                String s = segments[i];
                int brace = s.indexOf('{');
                if (brace < 0) {
                    if (!s.equals(path[i])) return false;
                } else {
                    String prefix = s.substring(0, brace);
                    if (!path[i].startsWith(prefix) || path[i].length() == prefix.length()) return false;
                    bound.add(new String[]{s.substring(brace + 1, s.length() - 1), path[i].substring(prefix.length())});
                }
            }
            for (String[] b : bound) request.addPathParam(b[0], b[1]);
            return true;
        }
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static ShopServer running;

    private final HttpServer httpServer;
    private final ExecutorService executor;
    private final ShopState state;
    private final List<Route> routes = new ArrayList<>();
    private final Gson gson = new Gson();

    private ShopServer() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String baseUrl = "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/";
        state = new ShopState(baseUrl);

        AccountCalls.register(this);
        HomeCalls.register(this);
        OrderCalls.register(this);
        BillerCalls.register(this);
        PointCalls.register(this);
        CatalogueCalls.register(this);
        MessageCalls.register(this);
        CartCalls.register(this);
        CheckoutCalls.register(this);
        GeoCalls.register(this);

        // One thread: calls are answered one at a time, so the state needs no locks.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "shop-server");
                t.setDaemon(true);
                return t;
            }
        });
        httpServer.setExecutor(executor);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        // The server's dispatcher thread takes its daemon flag from the thread that starts it:
        // started from a daemon thread, it does not keep the JVM alive when stop() is never called.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                httpServer.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts a server on a free port of 127.0.0.1 with a fresh state from the seed (a server
     * started earlier is stopped first) and returns its base URL, e.g. "http://127.0.0.1:40123/".
     */
    public static synchronized String start() {
        stop();
        try {
            running = new ShopServer();
        } catch (IOException e) {
            throw new IllegalStateException("shop server stand-in: " + e.getMessage(), e);
        }
        return running.state.baseUrl;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.httpServer.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** The base URL of the running server, or null when none runs. */
    public static synchronized String baseUrl() {
        return running == null ? null : running.state.baseUrl;
    }

    /**
     * The running server's live state (the seed's lists as they are now), for a test to arrange
     * the server's side (e.g. a newer app version) or to look at what a call stored.
     */
    public static synchronized ShopState state() {
        return running == null ? null : running.state;
    }

    void get(String pattern, Handler handler) {
        routes.add(new Route("GET", pattern, handler));
    }

    void post(String pattern, Handler handler) {
        routes.add(new Route("POST", pattern, handler));
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", 1);
        return o;
    }

    static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", 0);
        o.addProperty("message", message);
        return o;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            while (path.startsWith("/")) path = path.substring(1);
            String method = exchange.getRequestMethod().toUpperCase();

            if (method.equals("GET") && path.startsWith("images/")) {
                sendImage(exchange, path);
                return;
            }

            ApiRequest request = new ApiRequest(method, path, exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), readAll(exchange.getRequestBody()),
                    exchange.getRequestHeaders().getFirst("Authorization"));

            String[] segments = path.split("/");
            for (int i = 0; i < segments.length; i++) {
                segments[i] = java.net.URLDecoder.decode(segments[i].replace("+", "%2B"), "UTF-8");
            }
            Route route = find(method, segments, request);
            if (route == null) {
                send(exchange, 404, fail("Halaman tidak ditemukan: " + method + " /" + path));
                return;
            }
            if (!path.equals("api/requestToken") && !path.startsWith("maps/") && !state.isIssuedKey(request.authorization)) {
                send(exchange, 401, fail("Unauthorized"));
                return;
            }
            send(exchange, 200, route.handler.answer(state, request));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, fail("Terjadi kesalahan pada server: " + e));
        } finally {
            exchange.close();
        }
    }

    private Route find(String method, String[] segments, ApiRequest request) {
        // Literal paths first, so "api2/highlights" is never taken by a pattern like "api2/{category}".
        for (Route r : routes) {
            if (r.isLiteral() && r.matches(method, segments, request)) return r;
        }
        for (Route r : routes) {
            if (!r.isLiteral() && r.matches(method, segments, request)) return r;
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * The pictures the answers point to (banners, product photos, articles, videos) have no files
     * here: each is drawn as a plain tile whose colour follows its name, so a screen shows a
     * picture where the app expects one.
     */
    private void sendImage(HttpExchange exchange, String path) throws IOException {
        int hash = path.hashCode();
        Color color = Color.getHSBColor((hash & 0xff) / 255f, 0.35f, 0.9f);
        boolean wide = path.startsWith("images/banner/") || path.startsWith("images/video/")
                || path.startsWith("images/infosehat/");
        BufferedImage image = new BufferedImage(wide ? 320 : 160, 160, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(color.darker());
        g.fillRect(0, image.getHeight() * 3 / 4, image.getWidth(), image.getHeight() / 4);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] bytes = png.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
