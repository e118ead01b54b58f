/*
 * Exposes app-wide values taken from the MobileCare application context: its package name, a fixed
 * distribution channel, the preferred language code, and the installed version name and code. The
 * version lookups ask the PackageManager about PACKAGE_NAME and return "" or 0 when that fails.
 */
package com.jalnerel.mobilecare.framework.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.jalnerel.mobilecare.MobileCare;

import java.util.Locale;

import language.LanguageSettings;

public class AppEnvironment {
    /**
     * Resolved once, when the class is first loaded, so the MobileCare instance must already exist
     * by then.
     */
    public static final String PACKAGE_NAME = getContext().getPackageName();

    public static Context getContext() {
        return MobileCare.getInstance().getApplicationContext();
    }

    public static String getChannelName() {
        return "GooglePlay";
    }

    public static String getLanguageCode() {
        String language;
        try {
            language = LanguageSettings.getInstance().getLanguageCode();
        } catch (Exception e) {
            // Used when LanguageSettings throws: the locale name up to its first hyphen.
            String sl = LanguageManager.getInstance().getLocaleName();
            String[] ssl = sl.split("-");
            return ssl[0];
        }
        // A non-empty code keeps only the part after its first hyphen, so "a-b" yields "b". An
        // empty or null code falls back to the device locale's language.
        if (!TextUtils.isEmpty(language)) {
            String[] l = language.split("-");
            language = l[1];
        }else{
            language = Locale.getDefault().getLanguage();
        }
        return language;
    }

    public static String getVersionName() {
        try {
            return getContext().getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int getVersionCode() {
        try {
            PackageManager packageManager = getContext().getPackageManager();
            PackageInfo packageInfo;
            packageInfo = packageManager.getPackageInfo(PACKAGE_NAME, 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
