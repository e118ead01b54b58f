package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Stand-in for the OpenUDID library (not served by a package registry): an open device id,
 * made once at random and kept in the app's preferences. The library shared one id among the
 * apps using it; here it is this app's own.
 */
public final class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String KEY = "openudid";
    private static String openUDID;

    private OpenUDID_manager() {
    }

    /** Reads the id, making and storing it on first use. */
    public static synchronized void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        openUDID = prefs.getString(KEY, null);
        if (openUDID == null) {
            openUDID = new BigInteger(64, new SecureRandom()).toString(16);
            prefs.edit().putString(KEY, openUDID).apply();
        }
    }

    /** The id, or null before sync. */
    public static synchronized String getOpenUDID() {
        return openUDID;
    }
}
