/*
 * Holds string helpers for request URLs and for the User-Agent header sent by the upload client.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bd.android.shared.BDUtils;

class UrlUtils {
    private static final String TAG = "g";

    static String appendSlash(String urlBase) {
        if (!urlBase.endsWith("/")) {
            urlBase += "/";
        }
        return urlBase;
    }

    /**
     * Builds "package/version (Android release; model/build id)". Returns null without a context,
     * and uses a fixed fallback version when the package lookup fails.
     */
    static String userAgent(Context context) {
        if (context == null) {
            return null;
        }

        String pack = context.getPackageName();

        String appVersion;
        try {
            appVersion = context.getPackageManager().getPackageInfo(pack, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BDUtils.logError(TAG, e.toString());
            appVersion = "1.0_default_version";
        }
        String androidVersion = "Android " + Build.VERSION.RELEASE;
        return pack + "/" + appVersion + " (" + androidVersion + "; " + Build.MODEL + "/" + Build.ID + ")";
    }

    /*
     * Join base with suffix, avoiding double slashes
     */
    static String joinUrl(String base, String suffix) {
        // A null or empty suffix returns base untouched, trailing slash included. Otherwise
        // exactly one slash joins the parts and one trailing slash is removed: ("a/", "/b/") gives
        // "a/b/" and then "a/b".
        if (suffix != null && !suffix.isEmpty()) {
            if (base.endsWith("/")) {
                base += suffix.startsWith("/") ? suffix.substring(1) : suffix;
            } else {
                base += suffix.startsWith("/") ? suffix : "/" + suffix;
            }

            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
        }
        return base;
    }
}
