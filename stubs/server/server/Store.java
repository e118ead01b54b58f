package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the replacement server holds, in memory while it runs: files (served at their path) and
 * records (kept in named lists, such as every API request of a type under "api/TYPE").
 */
public class Store {
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<JsonObject>> records = new HashMap<>();

    /** A file at a path such as "lanpkg/values-de-rDE.zip" (no leading slash). */
    public synchronized void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    /** The file at the path, or null. */
    public synchronized byte[] getFile(String path) {
        return files.get(path);
    }

    public synchronized void add(String list, JsonObject record) {
        records.computeIfAbsent(list, k -> new ArrayList<>()).add(record);
    }

    /** A copy of the records of a list, oldest first; empty when there are none. */
    public synchronized List<JsonObject> list(String list) {
        List<JsonObject> held = records.get(list);
        return held == null ? new ArrayList<>() : new ArrayList<>(held);
    }

    /** The newest record of a list whose field has that value, or null. */
    public synchronized JsonObject find(String list, String field, String value) {
        List<JsonObject> held = list(list);
        for (int i = held.size() - 1; i >= 0; i--) {
            JsonObject record = held.get(i);
            if (record.has(field) && !record.get(field).isJsonNull()
                    && value.equals(record.get(field).getAsString())) {
                return record;
            }
        }
        return null;
    }

    /** Forgets everything (between tests). */
    public synchronized void clear() {
        files.clear();
        records.clear();
    }
}
