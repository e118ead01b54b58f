/*
 * Keeps the browser-protection settings in a named preferences store that every caller reaches
 * through one shared instance. It holds the check-from-local flag, the current and new URL
 * database versions and a protection counter, and returns fixed values for cache expiry and the
 * database file location. Getters fall back to defaults when a key was never written.
 */
package com.jalnerel.mobilecare.security.websecurity;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

import java.io.File;

public class BrowserProtectConfig extends BasePreferences {
    private static final String DEFAULT_VERSION = "1.0";
    private static final String PREFS_NAME = "BrowserProConfig";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share one preferences store.
     */
    private static final BrowserProtectConfig INSTANCE = new BrowserProtectConfig();

    private final String KEY_PROTECT_COUNT = "browser_Url_Protect_Number";

    // 检查恶意网址时是否只从本地数据库
    private final String KEY_CHECK_FROM_LOCAL = "browser_url_check_from_local";

    private final String KEY_DB_VERSION = "browser_url_db_version";
    private final String KEY_DB_NEW_VERSION = "browser_url_db_new_version";

    private BrowserProtectConfig() {
        super(PREFS_NAME);
    }

    public static BrowserProtectConfig getInstance() {
        return INSTANCE;
    }

    public boolean isCheckFromLocal() {
        // Defaults to true when the key was never written, so local-only checking is the starting
        // state.
        return preferences.getBoolean(KEY_CHECK_FROM_LOCAL, true);
    }

    /**
     * local cache expire days
     */
    public int getExpireDays() {
        return 30;
    }

    public String getNewDbVersion() {
        return preferences.getString(KEY_DB_NEW_VERSION, DEFAULT_VERSION);
    }

    public final String getDbFilePath() {
        // Only builds a path inside the app's private files directory; nothing is created or read
        // here.
        File db = new File(context.getFilesDir(), "threadurl");
        return db.getAbsolutePath();
    }

    public String getDbVersion() {
        return preferences.getString(KEY_DB_VERSION, DEFAULT_VERSION);
    }

    public int getProtectCount() {
        // Delegates to the base class readInt, which decides the value returned for an unset key.
        return readInt(KEY_PROTECT_COUNT);
    }

    /**
     * The protection counter is left untouched; only the flag and the two version strings are
     * restored.
     */
    public void resetDefaults() {
        setCheckFromLocal(true);
        setDbVersion(DEFAULT_VERSION);
        setNewDbVersion(DEFAULT_VERSION);
    }

    public void setCheckFromLocal(boolean value) {
        putBoolean2(KEY_CHECK_FROM_LOCAL, value);
    }

    public void setNewDbVersion(String value) {
        putString2(KEY_DB_NEW_VERSION, value);
    }

    public void setDbVersion(String value) {
        putString2(KEY_DB_VERSION, value);
    }

    public void setProtectCount(int value) {
        putInt2(KEY_PROTECT_COUNT, value);
    }
}
