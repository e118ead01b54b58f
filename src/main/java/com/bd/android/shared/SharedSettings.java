package com.bd.android.shared;

import android.content.Context;
import android.content.SharedPreferences;

import cloud.CloudListener;

/**
 * Process-wide settings of the shared SDK, kept in the Constants.PREFERENCES_NAME preferences.
 */
public class SharedSettings {
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_THIRD_PARTY_LICENSE = "third_party_license_status";
    private static final String KEY_START_LOGGING = "start_logging_timestamp";

    private static SharedSettings instance;

    private final SharedPreferences prefs;
    private CloudListener listener;

    private SharedSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null until a context has been given once.
     */
    public static synchronized SharedSettings getOrCreate(Context context) {
        if (instance == null && context != null) {
            instance = new SharedSettings(context);
        }
        return instance;
    }

    public static synchronized SharedSettings getInstance() {
        return instance;
    }

    public static long getStartLoggingTimestamp() {
        return instance == null ? 0 : instance.prefs.getLong(KEY_START_LOGGING, 0);
    }

    public CloudListener getListener() {
        return listener;
    }

    public String getDeviceId() {
        return prefs.getString(KEY_DEVICE_ID, null);
    }

    public void setDeviceId(String deviceId) {
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    public void setClientId(String clientId) {
        prefs.edit().putString(KEY_CLIENT_ID, clientId).apply();
    }

    public boolean isThirdPartyLicenseStatus() {
        return prefs.getBoolean(KEY_THIRD_PARTY_LICENSE, false);
    }

    public void setThirdPartyLicenseStatus(boolean active) {
        prefs.edit().putBoolean(KEY_THIRD_PARTY_LICENSE, active).apply();
    }
}
