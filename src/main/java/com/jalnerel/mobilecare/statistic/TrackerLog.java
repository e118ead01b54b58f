/*
 * Builds the parameters shared by install and action requests, and writes tracker debug messages
 * to the info log, plus to tracker.log in test builds.
 */
package com.jalnerel.mobilecare.statistic;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import app.account.AccountConfig;
import app.config2.AppConfig;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.system.dao.VersionPreferences;

import java.io.File;

@SuppressWarnings("WeakerAccess")
class TrackerLog {
    private static final String TAG_PREFIX = "AnalyticsTracker-->";

    /**
     * Resolved once, when the class loads.
     */
    private static final File LOG_FILE = LogUtils.getLogFile("tracker.log", false);

    static ArrayMap<String, String> buildCommonParams() {
        // Tracker(Install/Action)请求通用参数
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("app", "AMC");
        // TextUtils.isEmpty(null) is true, so the channel is always "GP".
        params.put("channel", TextUtils.isEmpty(null) ? "GP" : null);
        params.put("ver", Integer.toString(VersionPreferences.getInstance().getVersionCode()));
        params.put("lang", AppEnvironment.getLanguageCode());
        params.put("account_type", Integer.toString(AccountConfig.getInstance().getAccountType()));
        return params;
    }

    static void trackLog(String msg) {
        logDebug(msg);

        // Only in the test configuration; otherwise messages go only to the info log.
        if (AppConfig.isTest()) LogUtils.writeLog(TAG_PREFIX + msg, LOG_FILE, true);
    }

    public static void logDebug(String msg) {
        LogUtils.logInfo(TAG_PREFIX + msg);
    }
}
