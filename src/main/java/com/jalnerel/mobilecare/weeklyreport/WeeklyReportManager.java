/*
 * Keeps weekly feature-usage counts in the database through WeeklyReportDao and builds the report
 * list from them. Most record calls look up the row for a type and either insert it with a first
 * count or rewrite it with the count raised, while recordValue always adds a new clean row.
 * getReportList later folds every recent clean row into one summary item placed at the end of the
 * list. getInstance creates one shared instance on demand.
 */
package com.jalnerel.mobilecare.weeklyreport;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.security.websecurity.WeeklyReportItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeeklyReportManager {

    private static WeeklyReportManager instance;
    private static final Object lock = new Object();

    private WeeklyReportDao dao;

    public WeeklyReportManager(Context context) {
        dao = new WeeklyReportDao(context);
    }

    /**
     * Creation is double-checked under lock. Only the first caller's context builds the DAO, and
     * later contexts are ignored.
     */
    public static WeeklyReportManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new WeeklyReportManager(context);
                }
            }
        }
        LogUtils.logInfoTagged("pid--", "weekly context-->" + AppEnvironment.getContext().toString());
        return instance;
    }

    private WeeklyReportItem findByType(int type) {
        return dao.findByType(type);
    }

    /**
     * A fresh item replaces the stored row: usage becomes 1 on first use, otherwise the stored
     * usage plus 1, e.g. 4 becomes 5. Fields not set here are written with whatever a new
     * WeeklyReportItem holds.
     */
    private void recordUsage(int type) {
        WeeklyReportItem existing = findByType(type);
        WeeklyReportItem item = new WeeklyReportItem();
        item.type = type;
        item.datetime = System.currentTimeMillis();
        if (existing == null) {
            item.usage = 1;
            dao.insertItem(item);
        } else {
            item.usage = (1 + existing.usage);
            dao.updateItem(item);
        }
    }

    /**
     * The delete runs on a new thread, so this method returns before the rows are gone.
     */
    public void clearAll() {
        new Thread() {
            public void run() {
                dao.deleteAll();
            }
        }.start();
    }

    // Drops entries older than a week and merges all type 2 entries into one summary item.
    public List<WeeklyReportItem> getReportList() {
        List items = dao.getAll();
        if (items == null)
            return null;
        // The summary is appended even when no clean row exists, so the result always ends with
        // exactly one summary item.
        WeeklyReportItem summary = new WeeklyReportItem();
        summary.type = WeeklyReportItem.TYPE_CLEAN;
        ArrayList result = new ArrayList();
        Iterator iterator = items.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                result.add(summary);
                return result;
            }
            WeeklyReportItem item = (WeeklyReportItem) iterator.next();
            if (System.currentTimeMillis() - item.datetime > DateUtils.WEEK_IN_MILLIS) {
                dao.deleteItem(item);
                continue;
            }
            if (item.type == WeeklyReportItem.TYPE_CLEAN) {
                // Example: two recent clean rows of 100 and 50 add 150 to summary.value and 2 to
                // its usage.
                summary.value += item.value;
                summary.usage = (1 + summary.usage);
            } else {
                result.add(item);
            }
        }
    }

    /**
     * Maps a size to a fixed percentage label using the number and unit from SizeFormatter. B, KB
     * and MB give 25% and TB and PB give 95%. Any other unit uses the number: up to 6 gives 25%,
     * below 8 gives 50%, below 10 gives 70%, below 12 gives 85%, otherwise 95%. For example, parts
     * 9.2 and GB give 70%. A null result or an empty or unparseable number gives 0%.
     */
    public String getMemoryUsagePercent(long size) {
        String[] sizeParts = SizeFormatter.formatSizeParts(size, 1);
        if (sizeParts == null) {
            return "0%";
        }
        String unit = sizeParts[1];
        if ((unit.equals("B")) || (unit.equals("KB")) || (unit.equals("MB")))
            return "25%";
        if ((unit.equals("TB")) || (unit.equals("PB")))
            return "95%";

        String number = sizeParts[0];
        if (!TextUtils.isEmpty(number))
            try {
                double d = Double.parseDouble(number);
                if (d <= 6.0D)
                    return "25%";
                if ((d >= 6.0D) && (d < 8.0D))
                    return "50%";
                if ((d >= 8.0D) && (d < 10.0D))
                    return "70%";
                if ((d >= 10.0D) && (d < 12.0D))
                    return "85%";
                if (d >= 12.0D)
                    return "95%";
            } catch (NumberFormatException e) {
            }
        return "0%";
    }

    /**
     * Uses the same insert-or-update as recordUsage for type 0, but adds the given amount. For
     * example, a stored 30 plus 20 is written as 50.
     */
    public void recordMemoryUsage(int usage) {
        WeeklyReportItem existing = findByType(0);
        WeeklyReportItem item = new WeeklyReportItem();
        item.type = 0;
        item.datetime = System.currentTimeMillis();
        if (existing == null) {
            item.usage = usage;
            dao.insertItem(item);
        } else {
            item.usage = (usage + existing.usage);
            dao.updateItem(item);
        }
    }

    public void recordPhoneBooster() {
        recordUsage(WeeklyReportItem.TYPE_PHONE_BOOSTER);
    }


    /**
     * Always inserts a new clean row instead of updating one, so each call is counted separately
     * when getReportList sums them.
     */
    public void recordValue(long value) {
        WeeklyReportItem item = new WeeklyReportItem();
        item.type = WeeklyReportItem.TYPE_CLEAN;
        item.datetime = System.currentTimeMillis();
        item.usage = 1;
        item.value = value;
        dao.insertItem(item);
    }

    public void recordDatabaseUpdate() {
        recordUsage(WeeklyReportItem.TYPE_DATABASE_UPDATE);
    }

    public void recordDeepScan() {
        recordUsage(WeeklyReportItem.TYPE_DEEP_SCAN);
    }

    public void recordInstallApp() {
        recordUsage(WeeklyReportItem.TYPE_INSTALL_APP);
    }

    public void recordAntiPhishing() {
        recordUsage(WeeklyReportItem.TYPE_SURFINGGUARD_ANTIPHISHING);
    }

    public void recordWifiSecurity() {
        recordUsage(WeeklyReportItem.TYPE_WIFI_SECURITY);
    }
}
