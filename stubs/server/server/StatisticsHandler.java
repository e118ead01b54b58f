package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * Replacement server (stand-in for the app's statistics service): the install report
 * (GET /stat/install with its parameters, kept in "stat/install"), the daily action counters
 * (POST /stat/action, form field "json", kept in "stat/action") and the crash-log upload
 * (multipart POST /stat/crash: each file is kept as "stat/crash/N-NAME", listed with the app
 * version in "stat/crash"). It answers as the app checks: "ok" for reports, "0" for an upload.
 */
public class StatisticsHandler extends Handler {

    @Override
    public String[] paths() {
        return new String[]{"/stat/install", "/stat/action", "/stat/crash"};
    }

    @Override
    public synchronized Reply path(Request request, Store store) {
        switch (request.path) {
            case "/stat/install":
                if (request.params.get("deviceid") == null) {
                    return Reply.text("error");
                }
                store.add("stat/install", fields(request.params));
                return Reply.text("ok");
            case "/stat/action":
                try {
                    store.add("stat/action", JsonParser.parseString(request.params.get("json")).getAsJsonObject());
                } catch (RuntimeException e) {
                    return Reply.text("error");
                }
                return Reply.text("ok");
            default:
                int n = store.list("stat/crash").size();
                int kept = 0;
                for (Map.Entry<String, byte[]> part : multipart(request.body).entrySet()) {
                    String path = "stat/crash/" + n + "-" + part.getKey();
                    store.putFile(path, part.getValue());
                    JsonObject record = fields(request.params);
                    record.addProperty("file", path);
                    store.add("stat/crash", record);
                    kept++;
                }
                return Reply.text(kept > 0 ? "0" : "1");
        }
    }

    private static JsonObject fields(Map<String, String> params) {
        JsonObject record = new JsonObject();
        for (Map.Entry<String, String> e : params.entrySet()) {
            record.addProperty(e.getKey(), e.getValue());
        }
        return record;
    }

    /**
     * The files of a multipart/form-data body by their file names (the body's first line is its
     * boundary).
     */
    static Map<String, byte[]> multipart(byte[] body) {
        Map<String, byte[]> files = new java.util.LinkedHashMap<>();
        int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (eol <= 0) {
            return files;
        }
        byte[] boundary = ("\r\n" + new String(body, 0, eol, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = eol + 2;
        while (true) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, boundary, start);
            if (headEnd < 0 || end < 0 || headEnd > end) {
                return files;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int name = head.indexOf("filename=\"");
            if (name >= 0) {
                String fileName = head.substring(name + 10, head.indexOf('"', name + 10));
                files.put(fileName, Arrays.copyOfRange(body, headEnd + 4, end));
            }
            start = end + boundary.length + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
