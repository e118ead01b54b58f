/*
 * Replacement, on this machine, of the servers the ad library talks to: the app's ad config
 * update (GET /config/ad) and the web ad APIs of Pubnative (GET /api/v3/native), IOmobi
 * (GET /open/index), InnerActive (GET /simpleM2M/clientRequestEnhancedHtmlAd) and Snmi
 * (POST /ad/request). Those APIs are plain http:// to fixed hosts: register() sets the JVM's
 * http.proxyHost/http.proxyPort to this server, which then answers them by path.
 * Ads come from the inventory in ad_inventory.json (beside this file); impressions and clicks
 * reported through the beacons are counted per ad.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class AdApiHandlers {
    /** The ad config served to the app; starts as the app's bundled one, replaced by a POST. */
    private static volatile String adConfig;
    private static JSONArray inventory;
    public static final Map<String, Integer> impressions = new ConcurrentHashMap<>();
    public static final Map<String, Integer> clicks = new ConcurrentHashMap<>();
    private static String base;

    public static void register(HttpServer server) throws IOException, JSONException {
        int port = server.getAddress().getPort();
        base = "http://127.0.0.1:" + port;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        adConfig = new String(Files.readAllBytes(new File("src/main/res/raw/ad_config").toPath()), StandardCharsets.UTF_8);
        inventory = new JSONArray(new String(Files.readAllBytes(new File("stubs/server/server/ad_inventory.json").toPath()),
                StandardCharsets.UTF_8));
        server.createContext("/config/ad", json(AdApiHandlers::config));
        server.createContext("/api/v3/native", json(AdApiHandlers::pubnative));
        server.createContext("/open/index", json(AdApiHandlers::iomobi));
        server.createContext("/simpleM2M/clientRequestEnhancedHtmlAd", json(AdApiHandlers::html));
        server.createContext("/ad/request", json(AdApiHandlers::html));
        server.createContext("/adserver/", json(AdApiHandlers::adserver));
    }

    private static void config(HttpExchange ex) throws IOException, JSONException {
        if ("POST".equals(ex.getRequestMethod())) {
            adConfig = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            new JSONObject(adConfig);
        }
        send(ex, 200, "application/json", adConfig);
    }

    /** The ads for a request: as many as asked (default 1), in inventory order. */
    private static List<JSONObject> pick(Map<String, String> q, String countKey) throws JSONException {
        int count = q.containsKey(countKey) ? Integer.parseInt(q.get(countKey)) : 1;
        List<JSONObject> ads = new ArrayList<>();
        for (int i = 0; i < inventory.length() && ads.size() < count; i++) {
            ads.add(inventory.getJSONObject(i));
        }
        return ads;
    }

    private static String url(String kind, JSONObject ad) throws JSONException {
        return base + "/adserver/" + kind + "?ad=" + ad.getString("id");
    }

    private static void pubnative(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (!q.containsKey("apptoken") || !q.containsKey("zoneid") || !q.containsKey("gid")) {
            send(ex, 200, "application/json", new JSONObject().put("status", "error")
                    .put("error_message", "apptoken, zoneid and gid are required").toString());
            return;
        }
        JSONArray ads = new JSONArray();
        for (JSONObject ad : pick(q, "adcount")) {
            ads.put(new JSONObject()
                    .put("link", url("click", ad))
                    .put("assets", new JSONArray()
                            .put(asset("title", "text", ad.getString("title")))
                            .put(asset("description", "text", ad.getString("description")))
                            .put(asset("cta", "text", ad.getString("cta")))
                            .put(asset("icon", "url", url("icon", ad)))
                            .put(asset("banner", "url", url("image", ad))))
                    .put("beacons", new JSONArray()
                            .put(new JSONObject().put("type", "impression").put("data", new JSONObject().put("url", url("impression", ad))))
                            .put(new JSONObject().put("type", "click").put("data", new JSONObject().put("url", url("clicked", ad))))));
        }
        send(ex, 200, "application/json", new JSONObject().put("status", "ok").put("ads", ads).toString());
    }

    private static JSONObject asset(String type, String key, String value) throws JSONException {
        return new JSONObject().put("type", type).put("data", new JSONObject().put(key, value));
    }

    private static void iomobi(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (!q.containsKey("pub_id") || !q.containsKey("zone_id") || !q.containsKey("gid")) {
            send(ex, 200, "application/json", new JSONObject().put("status", "error").toString());
            return;
        }
        JSONArray ads = new JSONArray();
        for (JSONObject ad : pick(q, "ad_count")) {
            ads.put(new JSONObject()
                    .put("title", ad.getString("title"))
                    .put("description", ad.getString("description"))
                    .put("cta", ad.getString("cta"))
                    .put("pkg_name", ad.getString("package"))
                    .put("click_url", url("click", ad))
                    .put("icon", url("icon", ad))
                    .put("image", url("image", ad))
                    .put("beacons", new JSONArray()
                            .put(new JSONObject().put("type", "impression").put("url", url("impression", ad)))
                            .put(new JSONObject().put("type", "click").put("url", url("clicked", ad)))));
        }
        send(ex, 200, "application/json", new JSONObject().put("status", "success").put("ads", ads).toString());
    }

    /** InnerActive and Snmi answer an HTML ad; an empty body when the request lacks its zone id. */
    private static void html(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = query("POST".equals(ex.getRequestMethod())
                ? new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery());
        if (!q.containsKey("aid") && !q.containsKey("zone_id")) {
            send(ex, 200, "text/html", "");
            return;
        }
        JSONObject ad = pick(q, "").get(0);
        send(ex, 200, "text/html", "<html><body><a href=\"" + url("click", ad) + "\"><img src=\"" + url("image", ad)
                + "\"/><p>" + ad.getString("title") + "</p></a><img src=\"" + url("impression", ad) + "\"/></body></html>");
    }

    /** Beacons, clicks (redirected to the ad's app in the store) and the ads' images (solid PNGs). */
    private static void adserver(HttpExchange ex) throws IOException, JSONException {
        String kind = ex.getRequestURI().getPath().substring("/adserver/".length());
        String id = query(ex.getRequestURI().getRawQuery()).get("ad");
        JSONObject ad = null;
        for (int i = 0; i < inventory.length(); i++) {
            if (inventory.getJSONObject(i).getString("id").equals(id)) {
                ad = inventory.getJSONObject(i);
            }
        }
        if (ad == null) {
            send(ex, 404, "text/plain", "no such ad");
        } else if (kind.equals("impression") || kind.equals("clicked")) {
            (kind.equals("impression") ? impressions : clicks).merge(id, 1, Integer::sum);
            send(ex, 204, "text/plain", null);
        } else if (kind.equals("click")) {
            clicks.merge(id, 1, Integer::sum);
            ex.getResponseHeaders().add("Location", "market://details?id=" + ad.getString("package"));
            send(ex, 302, "text/plain", null);
        } else {
            boolean icon = kind.equals("icon");
            BufferedImage image = new BufferedImage(icon ? 64 : 382, icon ? 64 : 200, BufferedImage.TYPE_INT_RGB);
            int color = Integer.parseInt(ad.getString(icon ? "icon_color" : "image_color"), 16);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, color);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            ex.getResponseHeaders().add("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        }
    }

    private interface JsonHandler {
        void handle(HttpExchange ex) throws IOException, JSONException;
    }

    /** Android's org.json throws checked exceptions; a malformed body or inventory answers 500. */
    private static com.sun.net.httpserver.HttpHandler json(final JsonHandler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (JSONException e) {
                send(ex, 500, "text/plain", e.getMessage());
            }
        };
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }
}
