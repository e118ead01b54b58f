package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Replacement, on this machine, of the web ad APIs that the ad library calls: Pubnative
 * (GET /api/v3/native), IOmobi (GET /open/index), InnerActive
 * (GET /simpleM2M/clientRequestEnhancedHtmlAd) and Snmi (POST /ad/request, the app setting
 * snmi.ad.url). The first three addresses are plain http:// to fixed hosts, so this handler points
 * the JVM's http.proxyHost/http.proxyPort at the server (this machine; local addresses stay
 * direct), which then answers them by path.
 * The ad config update (GET /config/ad) is the server's plain file serving: it answers the file
 * PUT there. Ads come from the inventory ad_inventory.json beside this file; impressions and
 * clicks reported through the ads' beacons go to the store lists "ad/impression" and "ad/click".
 */
public class AdHandler extends Handler {
    private final JsonArray inventory;
    private final String base;

    public AdHandler() throws IOException {
        URI api = URI.create(ReplacementServer.appSetting("api.url"));
        base = "http://127.0.0.1:" + api.getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(api.getPort()));
        inventory = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/server/ad_inventory.json")),
                StandardCharsets.UTF_8)).getAsJsonArray();
    }

    @Override
    public String[] paths() {
        return new String[]{"/api/v3/native", "/open/index", "/simpleM2M/clientRequestEnhancedHtmlAd", "/ad/request",
                "/adserver/impression", "/adserver/clicked", "/adserver/click", "/adserver/icon", "/adserver/image"};
    }

    @Override
    public Reply path(Request request, Store store) {
        Map<String, String> q = request.params;
        switch (request.path) {
            case "/api/v3/native":
                return pubnative(q);
            case "/open/index":
                return iomobi(q);
            case "/simpleM2M/clientRequestEnhancedHtmlAd":
            case "/ad/request":
                return html(q);
            default:
                return adserver(request.path.substring("/adserver/".length()), q.get("ad"), store);
        }
    }

    /** The ads for a request: as many as asked (default 1), in inventory order. */
    private List<JsonObject> pick(Map<String, String> q, String countKey) {
        int count = q.containsKey(countKey) ? Integer.parseInt(q.get(countKey)) : 1;
        List<JsonObject> ads = new ArrayList<>();
        for (int i = 0; i < inventory.size() && ads.size() < count; i++) {
            ads.add(inventory.get(i).getAsJsonObject());
        }
        return ads;
    }

    private String url(String kind, JsonObject ad) {
        return base + "/adserver/" + kind + "?ad=" + ad.get("id").getAsString();
    }

    private static String text(JsonObject ad, String key) {
        return ad.get(key).getAsString();
    }

    private static JsonObject object(String... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static JsonObject asset(String type, String key, String value) {
        JsonObject asset = object("type", type);
        asset.add("data", object(key, value));
        return asset;
    }

    private Reply pubnative(Map<String, String> q) {
        if (!q.containsKey("apptoken") || !q.containsKey("zoneid") || !q.containsKey("gid")) {
            return Reply.json(object("status", "error", "error_message", "apptoken, zoneid and gid are required").toString());
        }
        JsonArray ads = new JsonArray();
        for (JsonObject ad : pick(q, "adcount")) {
            JsonArray assets = new JsonArray();
            assets.add(asset("title", "text", text(ad, "title")));
            assets.add(asset("description", "text", text(ad, "description")));
            assets.add(asset("cta", "text", text(ad, "cta")));
            assets.add(asset("icon", "url", url("icon", ad)));
            assets.add(asset("banner", "url", url("image", ad)));
            JsonArray beacons = new JsonArray();
            beacons.add(asset("impression", "url", url("impression", ad)));
            beacons.add(asset("click", "url", url("clicked", ad)));
            JsonObject out = object("link", url("click", ad));
            out.add("assets", assets);
            out.add("beacons", beacons);
            ads.add(out);
        }
        JsonObject answer = object("status", "ok");
        answer.add("ads", ads);
        return Reply.json(answer.toString());
    }

    private Reply iomobi(Map<String, String> q) {
        if (!q.containsKey("pub_id") || !q.containsKey("zone_id") || !q.containsKey("gid")) {
            return Reply.json(object("status", "error").toString());
        }
        JsonArray ads = new JsonArray();
        for (JsonObject ad : pick(q, "ad_count")) {
            JsonObject out = object("title", text(ad, "title"), "description", text(ad, "description"),
                    "cta", text(ad, "cta"), "pkg_name", text(ad, "package"), "click_url", url("click", ad),
                    "icon", url("icon", ad), "image", url("image", ad));
            JsonArray beacons = new JsonArray();
            beacons.add(object("type", "impression", "url", url("impression", ad)));
            beacons.add(object("type", "click", "url", url("clicked", ad)));
            out.add("beacons", beacons);
            ads.add(out);
        }
        JsonObject answer = object("status", "success");
        answer.add("ads", ads);
        return Reply.json(answer.toString());
    }

    /** InnerActive and Snmi answer an HTML ad; an empty body when the request lacks its zone id. */
    private Reply html(Map<String, String> q) {
        if (!q.containsKey("aid") && !q.containsKey("zone_id")) {
            return new Reply(200, "text/html", new byte[0]);
        }
        JsonObject ad = pick(q, "").get(0);
        String html = "<html><body><a href=\"" + url("click", ad) + "\"><img src=\"" + url("image", ad) + "\"/><p>"
                + text(ad, "title") + "</p></a><img src=\"" + url("impression", ad) + "\"/></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Beacons, clicks (a page linking to the ad's app in the store) and the ads' images (solid PNGs). */
    private Reply adserver(String kind, String id, Store store) {
        JsonObject ad = null;
        for (int i = 0; i < inventory.size(); i++) {
            if (text(inventory.get(i).getAsJsonObject(), "id").equals(id)) {
                ad = inventory.get(i).getAsJsonObject();
            }
        }
        if (ad == null) {
            return new Reply(404, "text/plain", "no such ad".getBytes(StandardCharsets.UTF_8));
        }
        if (kind.equals("impression")) {
            store.add("ad/impression", object("ad", id));
            return new Reply(204, "text/plain", new byte[0]);
        }
        if (kind.equals("clicked") || kind.equals("click")) {
            store.add("ad/click", object("ad", id));
            if (kind.equals("clicked")) {
                return new Reply(204, "text/plain", new byte[0]);
            }
            String page = "<html><body><a href=\"market://details?id=" + text(ad, "package") + "\">" + text(ad, "title")
                    + "</a></body></html>";
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        boolean icon = kind.equals("icon");
        BufferedImage image = new BufferedImage(icon ? 64 : 382, icon ? 64 : 200, BufferedImage.TYPE_INT_RGB);
        int color = Integer.parseInt(text(ad, icon ? "icon_color" : "image_color"), 16);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", png.toByteArray());
    }
}
