package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

/**
 * Replacement server: a stand-in for the app's own API and config server, which cannot be had.
 * A JDK HttpServer on 127.0.0.1, at the port of the app's settings file
 * (assets/app_config.properties). It dispatches the API requests the app posts (form field
 * "json", whose "type" names the request) to the Handler registered for that type, answers the
 * paths its handlers list, and otherwise serves the files it holds (PUT stores one, GET returns
 * it). Everything it gets is stored (see Store); the start command and the tests start it.
 */
public final class ReplacementServer {
    /** "result" of an API answer: done, and refused (unknown type or bad request). */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    private static final String HTTP_KEY = "replacement.server.http";
    private static ReplacementServer running;

    private final HttpServer http;
    private final Store store = new Store();
    private final String apiPath;
    private final Map<String, Handler> byType = new HashMap<>();
    private final Map<String, Handler> byPath = new HashMap<>();

    private ReplacementServer(URI apiUrl) throws IOException {
        apiPath = apiUrl.getPath();
        for (Handler handler : findHandlers()) {
            for (String type : handler.types()) {
                byType.put(type, handler);
            }
            for (String path : handler.paths()) {
                byPath.put(path, handler);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", apiUrl.getPort()), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    /**
     * Starts the server (once per process) at the port of the app's settings; returns it. Robolectric
     * may load this class once per sandbox: the HttpServer of another loader is kept in the system
     * properties and stopped first, so the port goes to the caller's own copy.
     */
    public static synchronized ReplacementServer start() {
        Object current = System.getProperties().get(HTTP_KEY);
        if (running != null && current == running.http) {
            return running;
        }
        if (current instanceof HttpServer) {
            ((HttpServer) current).stop(0);
        }
        for (int attempt = 0; ; attempt++) {
            try {
                running = new ReplacementServer(URI.create(appSetting("api.url")));
                System.getProperties().put(HTTP_KEY, running.http);
                return running;
            } catch (java.net.BindException e) {
                if (attempt == 50) {
                    throw new IllegalStateException("replacement server not started", e);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw new IllegalStateException(interrupted);
                }
            } catch (IOException e) {
                throw new IllegalStateException("replacement server not started", e);
            }
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            System.getProperties().remove(HTTP_KEY);
            running = null;
        }
    }

    public Store store() {
        return store;
    }

    /**
     * A setting of the app's assets/app_config.properties, read from the app package that
     * Robolectric loads (named by test_config.properties), so it holds the port the build put in.
     */
    public static String appSetting(String key) throws IOException {
        Properties testConfig = new Properties();
        try (InputStream in = ReplacementServer.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            testConfig.load(in);
        }
        try (ZipFile apk = new ZipFile(testConfig.getProperty("android_resource_apk"))) {
            Properties settings = new Properties();
            try (InputStream in = apk.getInputStream(apk.getEntry("assets/app_config.properties"))) {
                settings.load(in);
            }
            return settings.getProperty(key);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Handler.Request request = new Handler.Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        try (InputStream in = exchange.getRequestBody()) {
            request.body = readAll(in);
        }
        request.params = parseParams(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        request.contentType = contentType;
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            request.params.putAll(parseParams(request.bodyText()));
        }
        Handler.Reply reply;
        try {
            reply = answer(request);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Handler.Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Handler.Reply answer(Handler.Request request) {
        if (request.path.equals(apiPath)) {
            return Handler.Reply.json(api(request.params.get("json"), request).toString());
        }
        Handler handler = byPath.get(request.path);
        if (handler != null) {
            return handler.path(request, store);
        }
        String file = request.path.substring(1);
        if ("PUT".equals(request.method)) {
            store.putFile(file, request.body);
            return Handler.Reply.text("ok");
        }
        byte[] held = store.getFile(file);
        if ("GET".equals(request.method) && held != null) {
            return new Handler.Reply(200, "application/octet-stream", held);
        }
        return new Handler.Reply(404, "text/plain", ("not held: " + request.path).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject api(String json, Handler.Request request) {
        JsonObject entity;
        try {
            entity = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return failed(null);
        }
        String type = entity.has("type") && !entity.get("type").isJsonNull() ? entity.get("type").getAsString() : null;
        Handler handler = type == null ? null : byType.get(type);
        if (request.contentType != null && request.contentType.startsWith("multipart/form-data")) {
            // uploaded files: kept at "api/TYPE/N/NAME", their paths listed in the entity's "files"
            com.google.gson.JsonArray files = new com.google.gson.JsonArray();
            int n = store.list("api/" + type).size();
            for (Map.Entry<String, byte[]> part : StatisticsHandler.multipart(request.body).entrySet()) {
                String path = "api/" + type + "/" + n + "/" + part.getKey();
                store.putFile(path, part.getValue());
                files.add(path);
            }
            entity.add("files", files);
        }
        store.add("api/" + type, entity);
        if (handler == null) {
            return failed(type);
        }
        JsonObject answer = handler.api(type, entity, store);
        if (!answer.has("type")) {
            answer.addProperty("type", type);
        }
        return answer;
    }

    private static JsonObject failed(String type) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", RESULT_FAILED);
        answer.addProperty("type", type);
        return answer;
    }

    private static Map<String, String> parseParams(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Every concrete Handler class of this package on the class path. */
    private static java.util.List<Handler> findHandlers() throws IOException {
        java.util.List<Handler> handlers = new java.util.ArrayList<>();
        java.util.Set<String> names = new java.util.TreeSet<>();
        Enumeration<URL> roots = ReplacementServer.class.getClassLoader().getResources("server");
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                String[] files = new File(URI.create(root.toString())).list();
                for (String file : files == null ? new String[0] : files) {
                    names.add(file);
                }
            } else if ("jar".equals(root.getProtocol())) {
                JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    String entry = entries.nextElement().getName();
                    if (entry.startsWith("server/") && entry.indexOf('/', 7) < 0) {
                        names.add(entry.substring(7));
                    }
                }
            }
        }
        for (String file : names) {
            if (!file.endsWith(".class") || file.contains("$")) {
                continue;
            }
            try {
                Class<?> type = Class.forName("server." + file.substring(0, file.length() - 6));
                if (Handler.class.isAssignableFrom(type) && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
                    handlers.add((Handler) type.getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("handler " + file, e);
            }
        }
        return handlers;
    }
}
