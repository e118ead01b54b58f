package com.syretor.android.ad.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counters and ids the loader keeps between runs, in the "syretor_ad_store" preferences: the time
 * of the last config update check, how often each position was loaded or shown (for its show
 * distance), how often each source of a position was shown (for its quota), and the advertising
 * id.
 */
public class AdIdStore {
    private static final String PREFS = "syretor_ad_store";
    private static final String KEY_LAST_CHECK = "last_check_time";
    private static final String KEY_AD_ID = "advertising_id";
    private static volatile AdIdStore instance;
    private SharedPreferences prefs;

    private AdIdStore() {
    }

    public static void initialize(Context context) {
        synchronized (AdIdStore.class) {
            if (instance == null) {
                instance = new AdIdStore();
            }
        }
    }

    public static AdIdStore getInstance() {
        return instance;
    }

    public void load(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public long getLastCheckTime() {
        return prefs.getLong(KEY_LAST_CHECK, 0);
    }

    public void setLastCheckTime(long time) {
        prefs.edit().putLong(KEY_LAST_CHECK, time).apply();
    }

    public int getPositionLoadCount(String position) {
        return prefs.getInt("position_" + position, 0);
    }

    public synchronized void increasePositionLoadCount(String position) {
        prefs.edit().putInt("position_" + position, getPositionLoadCount(position) + 1).apply();
    }

    public int getSourceLoadCount(String position, String sourceId) {
        return prefs.getInt("source_" + position + "_" + sourceId, 0);
    }

    public synchronized void recordImpression(String position, String sourceId) {
        prefs.edit().putInt("source_" + position + "_" + sourceId,
                getSourceLoadCount(position, sourceId) + 1).apply();
    }

    public String loadAdIdFromDisk() {
        return prefs.getString(KEY_AD_ID, null);
    }

    public void saveAdId(String adId) {
        prefs.edit().putString(KEY_AD_ID, adId).apply();
    }
}
