package server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Replacement server (stand-in for the app's own API and config server): one part of its work.
 * A handler is a class of package "server" (a file in stubs/server/server/) that extends this
 * class and has a public no-argument constructor; the server finds and registers it when it
 * starts. It answers the API request types it lists in types() (the "type" of the json entity
 * the app posts to AppConfig.getApiServerUrl()), and/or the paths it lists in paths().
 */
public abstract class Handler {

    /** API request types answered by api(). */
    public String[] types() {
        return new String[0];
    }

    /** Paths (such as "/config/ad") answered by path(), for any method. */
    public String[] paths() {
        return new String[0];
    }

    /**
     * Answers an API request: the posted json entity (already stored by the server under
     * "api/TYPE"); returns the answer, whose "result" is 0 on success.
     */
    public JsonObject api(String type, JsonObject entity, Store store) {
        throw new UnsupportedOperationException(type);
    }

    /** Answers a request to one of its paths. */
    public Reply path(Request request, Store store) {
        throw new UnsupportedOperationException(request.path);
    }

    /** A request as the server got it. */
    public static class Request {
        public String method;
        public String path;
        public String contentType;
        /** Parameters of the URL's query and, for a form post, of the body. */
        public Map<String, String> params;
        public byte[] body;

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, content type and body. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
