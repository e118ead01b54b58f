/*
 * Stores cloud-communication settings for the whole process in a private SharedPreferences file.
 * The settings are the server dispatch list as a JSON array string, a benchmark interval, the last
 * refresh time and the client identifiers. init creates the single instance from a Context and
 * later calls return that same instance, while getInstance returns null until init has run. Every
 * setter uses apply, which writes to disk asynchronously but makes the value visible to getters at
 * once.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.content.SharedPreferences;

import com.bd.android.shared.R;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class CloudCommPrefs {

    private Context context;
    private SharedPreferences prefs = null;
    private String appId;

    private static final String PREFS_NAME = "bd.connect";
    private static final String KEY_DISPATCH_LIST = "dispatch_list";
    private static final String KEY_BENCHMARK_INTERVAL = "dispatch_benchmark_interval";
    private static final String KEY_LAST_REFRESH_TIME = "dispatch_last_refresh_time";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_CLIENT_UUID = "client_uuid";

    private static CloudCommPrefs instance;

    private CloudCommPrefs(Context context) {
        this.context = context;

        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // The application id is read from resources once, at construction.
        appId = context.getString(R.string.network_service_application_id);
    }

    static synchronized CloudCommPrefs getInstance() {
        return instance;
    }

    static synchronized CloudCommPrefs init(Context context) {
        // Later init calls keep the first Context and ignore the one passed in.
        if (instance == null)
            instance = new CloudCommPrefs(context);
        return instance;
    }

    int getBenchmarkInterval() {
        // 3600 when no value has been stored.
        return prefs.getInt(KEY_BENCHMARK_INTERVAL, 3600);
    }

    public Context getContext() {
        return context;
    }

    String getAppId() {
        return appId;
    }

    List<String> getDispatchList() {
        List<String> serverList = new LinkedList<>();
        JSONArray serverArray;
        try {
            // A stored value that is not a JSON array returns null, whereas an unset key gives an
            // empty list from the "[]" default.
            serverArray = new JSONArray(prefs.getString(KEY_DISPATCH_LIST, "[]"));
        } catch (JSONException e) {
            return null;
        }
        for (int i = 0; i < serverArray.length(); i++) {
            try {
                // Entries that getString rejects are reported and skipped, so the list can be
                // shorter than the stored array.
                serverList.add(serverArray.getString(i));
            } catch (JSONException e) {
                CloudCommunicator.notifyMessage("jsonException when reading server list from prefs: " + e.getMessage());
            }
        }

        return serverList;
    }

    long getLastRefreshTime() {
        return prefs.getLong(KEY_LAST_REFRESH_TIME, 0);
    }

    String getClientId() {
        return prefs.getString(KEY_CLIENT_ID, null);
    }

    /**
     * Synchronized so that two first calls cannot each generate and store a different UUID. apply
     * updates the in-memory value at once, so the getString below returns the new UUID.
     */
    synchronized String getClientUuid() {
        if (!prefs.contains(KEY_CLIENT_UUID)) {
            String uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_CLIENT_UUID, uuid).apply();
        }
        return prefs.getString(KEY_CLIENT_UUID, null);
    }

    void setBenchmarkInterval(int newValue) {
        prefs.edit().putInt(KEY_BENCHMARK_INTERVAL, newValue).apply();
    }

    void setDispatchList(CopyOnWriteArrayList<String> newList) {
        // Stored as a JSON array string, the same form that getDispatchList parses.
        JSONArray newListArray = new JSONArray(newList);
        prefs.edit().putString(KEY_DISPATCH_LIST, newListArray.toString()).apply();
    }

    void setLastRefreshTime(long newValue) {
        prefs.edit().putLong(KEY_LAST_REFRESH_TIME, newValue).apply();
    }

    void setClientId(String cId) {
        prefs.edit().putString(KEY_CLIENT_ID, cId).apply();
    }
}
