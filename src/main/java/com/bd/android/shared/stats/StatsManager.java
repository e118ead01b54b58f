/*
 * Gives static entry points that turn app results into STATS and EVENTS rows and read them back,
 * all through the StatsDatabase singleton. init must run first. Until then every method returns
 * null, 0 or -1, or does nothing, except the notification helpers, which use a boolean in the
 * private SharedPreferences file named STATS. Most report methods encode their values as JSON text
 * in DATA, tag it with a type code and stamp it with the current epoch milliseconds. Types 6 and 7
 * are written and read through separate expressions, so each reader and writer pair must keep the
 * same number.
 */
package com.bd.android.shared.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;

import org.joda.time.DateTimeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsManager {
    public static final String ON_INSTALL_ACTION = "com.lantavia.scanner.ON_INSTALL_IN_REPORTS";
    private static final String STATS_TABLE = "STATS";
    /**
     * Null until init; every data method checks it first.
     */
    private static StatsDatabase database;
    private static final String NOTIFICATIONS_KEY = "NOTIFICATIONS";
    private static WeakReference<Context> contextRef;

    /**
     * Returns true when the flag has never been written.
     */
    public static boolean areNotificationsEnabled(Context appContext) {
        SharedPreferences preferences = appContext.getSharedPreferences(STATS_TABLE, Context.MODE_PRIVATE);
        return preferences.getBoolean(NOTIFICATIONS_KEY, true);
    }

    public static void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Returns -1 before init so callers can tell a missing database from zero matches.
     */
    public static int countEvents(String incomingRequestHeader, String[] where) {
        if (database == null) return -1;

        return database.countEvents(incomingRequestHeader, where);
    }

    /**
     * Counts only install records (type 4), not all stats.
     */
    public static int countStats() {
        if (database == null) return 0;

        return database.countType4Stats();
    }

    public static void clearEvents() {
        if (database == null) return;

        database.clearTable("EVENTS");
    }

    public static void clearStats() {
        if (database == null) return;

        database.clearTable("STATS");
    }

    public final static class ResultCode {
        public static final int UNKNOWN = -1;
        public static final int CLEAN = 0;
        public static final int INFECTED = 1;
    }

    /**
     * Codes stored in the STATS TYPE column; EVENTS also uses 5 for install sources. Code 6
     * (overall result) and code 7 (update) have no constant here.
     */
    public final static class StatsType {
        public static final int TYPE_THREAT = 1;
        public static final int TYPE_2 = 2;
        public static final int TYPE_URL = 3;
        public static final int TYPE_INSTALL = 4;
        public static final int TYPE_PACKAGE_RESULT = 5;
    }

    public static void setNotificationsEnabled(Context appContext, boolean value) {
        SharedPreferences settings = appContext.getSharedPreferences(STATS_TABLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(NOTIFICATIONS_KEY, value);
        // apply writes to disk in the background, but the new value is visible to the next read at
        // once.
        editor.apply();
    }

    public static Collection<JSONObject> getUrlRecords() {
        if (database == null) {
            return null;
        }
        return database.getStatsByType(StatsType.TYPE_URL);
    }

    public static Collection<JSONObject> getResultRecords() {
        if (database == null) {
            return null;
        }
        // Type 6, the rows that reportResult writes with a literal 6.
        return database.getStatsByType(StatsType.TYPE_PACKAGE_RESULT + 1);
    }

    public static LinkedList<EventRecord> getEventList() {
        if (database == null) {
            return null;
        }
        return database.getEvents();
    }

    public static Collection<JSONObject> getThreatRecords() {
        if (database == null) {
            return null;
        }
        // One record per PACKAGE value; see StatsDatabase.getType1Stats.
        return database.getType1Stats();
    }

    public static Collection<JSONObject> getUpdateRecords() {
        if (database == null) {
            return null;
        }
        // Type 7; reportUpdate deletes earlier rows of this type before it writes a new one.
        return database.getStatsByType(StatsType.TYPE_PACKAGE_RESULT + 2);
    }

    public static Collection<JSONObject> getUninstalledRecords(Context appContext) {
        if (database == null) {
            return null;
        }
        // Package-result rows whose package is no longer installed, one per package.
        return database.getUninstalledPackageStats(appContext);
    }

    /**
     * Synchronized so that concurrent first calls create a single StatsDatabase; a later call
     * keeps that instance and only replaces the stored context reference.
     */
    public synchronized static void init(Context context) {
        contextRef = new WeakReference<>(context);

        StatsDatabase.init(context);
        database = StatsDatabase.getInstance();
    }

    /**
     * Stores an overall result as type 6 with a single RESULT field.
     */
    public static void reportResult(int result) {
        if (database == null) return;
        JSONObject jsonStat = new JSONObject();
        try {
            jsonStat.put("RESULT", result);
        } catch (JSONException e) {
            return;
        }
        StatRecord stat = new StatRecord();
        stat.type = 6;
        stat.timestamp = DateTimeUtils.currentTimeMillis();
        stat.data = jsonStat.toString();

        database.insertStat(stat);
    }

    /**
     * Type 5 rows carrying PACKAGE and RESULT; getUninstalledRecords later filters them by install
     * state.
     */
    public static void reportPackageResult(String packageName, int result) {
        if (database == null) return;
        JSONObject jsonStat = new JSONObject();
        try {
            jsonStat.put("PACKAGE", packageName);
            jsonStat.put("RESULT", result);
        } catch (JSONException e) {
            return;
        }
        StatRecord stat = new StatRecord();
        stat.type = StatsType.TYPE_PACKAGE_RESULT;
        stat.timestamp = DateTimeUtils.currentTimeMillis();
        stat.data = jsonStat.toString();

        database.insertStat(stat);
    }

    /**
     * The path goes under the PACKAGE key, which is the key getThreatRecords uses to keep one
     * record per value.
     */
    public static void reportThreat(String path, String md5, int ring) {
        if (database == null) return;
        JSONObject jsonStat = new JSONObject();
        try {
            jsonStat.put("PACKAGE", path);
            jsonStat.put("THREAT", md5);
            jsonStat.put("RESULT", ring);
        } catch (JSONException e) {
            return;
        }
        StatRecord stat = new StatRecord();
        stat.type = StatsType.TYPE_THREAT;
        stat.timestamp = DateTimeUtils.currentTimeMillis();
        stat.data = jsonStat.toString();

        database.insertStat(stat);
    }

    public static void reportUrl(URL url, int result) {
        if (database == null) return;
        // Returns early when an existing URL row's text already contains this URL, so repeated
        // reports keep the first stored result.
        if (database.containsUrlStat(url))
            return;

        JSONObject jsonStat = new JSONObject();
        try {
            jsonStat.put("URL", url.toString());
            jsonStat.put("RESULT", result);
        } catch (JSONException e) {
            return;
        }
        StatRecord stat = new StatRecord();
        stat.type = StatsType.TYPE_URL;
        stat.timestamp = DateTimeUtils.currentTimeMillis();
        stat.data = jsonStat.toString();

        database.insertStat(stat);
    }

    /**
     * Does two things. It stores an install stat for packageName, with the bare name as DATA,
     * unless a type 4 row already holds that exact name. It also logs a type 5 event for
     * sourcePackage unless one was logged less than a minute earlier. A null or empty
     * sourcePackage skips the event.
     */
    public static void reportInstall(String packageName, String sourcePackage) {
        if (database == null) return;
        if (!database.containsPackageStat(packageName)) {
            StatRecord stat = new StatRecord();
            stat.type = StatsType.TYPE_INSTALL;
            stat.timestamp = DateTimeUtils.currentTimeMillis();
            stat.data = packageName;

            database.insertStat(stat);
        }

        // Formatted with the default-locale date-time format because isRecentEvent parses stored
        // timestamps with that format. Example: two installs from one source 30 seconds apart give
        // one event; 90 seconds apart give two.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Calendar cal = Calendar.getInstance();
        String time = dateFormat.format(cal.getTime());
        boolean bRecentEvent = false;

        if (!TextUtils.isEmpty(sourcePackage)) {
            bRecentEvent = database.isRecentEvent(sourcePackage, time);

            if (!bRecentEvent) {
                EventRecord event = new EventRecord(sourcePackage, time, StatsType.TYPE_PACKAGE_RESULT);
                database.insertEvent(event);
            }
        }
    }

    /**
     * Inserts the record as given, without the one-minute check that reportInstall applies.
     */
    public static void addEvent(EventRecord record) {
        if (database == null) return;

        database.insertEvent(record);
    }

    /**
     * Deletes all stored type 7 rows, then stores this JSON's text as the new one.
     */
    public static void reportUpdate(JSONObject jsonStat) {
        if (database == null) return;
        database.clearType7Stats();

        StatRecord stat = new StatRecord();
        stat.type = StatsType.TYPE_PACKAGE_RESULT + 2;
        stat.timestamp = DateTimeUtils.currentTimeMillis();
        stat.data = jsonStat.toString();

        database.insertStat(stat);
    }
}
