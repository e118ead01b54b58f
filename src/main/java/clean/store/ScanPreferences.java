/*
 * Keeps scan, repair, clean and auto-scan settings in the shared preferences inherited from
 * BasePreferences, reached through one lazily created instance. Two keys are resolved from string
 * resources once, when the class first loads; every other key is a fixed literal. Writing the
 * auto-scan week or time commits synchronously and then reschedules through AutoScanHelper if auto
 * scan is on, while resetting the defaults cancels the schedule; the other setters only store
 * values. The due checks compare a stored timestamp with the current clock against a one-minute
 * threshold.
 */
package clean.store;

import android.content.Context;
import android.content.res.Resources;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.helper.AutoScanHelper;
import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;

public class ScanPreferences extends BasePreferences {

    private static ScanPreferences mPreferences = null;

    private static final String scanLastTimeKey = "preferences_scan_last_time";
    /**
     * Not final because the static block may replace it with a resource string; the literal is
     * only the fallback.
     */
    private static String scanModelKey = "PREFERENCES_SCAN_MODEL";
    private static final String scanNotificationKey = "perferences_scan_notification";
    private static final String scanSizeKey = "perferences_scan_size";

    private static final String repairTodaySizeKey = "preferences_repair_today_size";
    private static final String repairTotalSizeKey = "preferences_repair_total_size";
    private static final String repairCurrentSizeKey = "preferences_repair_current_size";

    private static final String cleanTimesKey = "preferences_clean_times";

    private static final String lastCleanTypeKey = "preferences_last_clean_type";
    private static String autoScanFlagKey = "PREFERENCES_AUTO_SCAN";

    private static final String autoScanWeekKey = "preferences_auto_scan_week";
    private static final String autoScanTimeKey = "preferences_auto_scan_time";

    private static final String gPlusCompletedKey = "preferences_g_plus_completed";

    private static final String backgroundAutoScanKey = "preferences_background_auto_scan";
    private static final String deepScanLastTimeKey = "preferences_deep_scan_last_time";
    /**
     * 1 * 60 * 1000 = 60,000 ms, the gap both due checks require.
     */
    private static final long ONE_MINUTE_MILLIS = 1 * 60 * 1000L;

    private static final String backgroundScanCompletedKey = "preferences_background_scan_completed";

    static {
        // A static initializer runs only once, so if AppEnvironment has no context when this class
        // first loads, the literal fallback keys stay in use for the rest of the process.
        Context context = AppEnvironment.getContext();
        Resources res = null;
        if (context != null){
            res = context.getResources();
        }
        if (res != null) {
            autoScanFlagKey = res.getString(R.string.pref_auto_scan_key);
            scanModelKey = res.getString(R.string.pref_scan_model_key);
        }
    }

    public static ScanPreferences getInstance() {
        if (mPreferences == null) {
            synchronized (ScanPreferences.class) {
                if (mPreferences == null) {
                    mPreferences = new ScanPreferences();
                }
            }
        }

        return mPreferences;
    }

    private ScanPreferences() {

    }

    public void resetAutoScan() {
        resetAutoScanDefaults();
    }

    public void resetAutoScanDefaults() {
        // Uses the element at index 1 of scan_model_values as the default model; the array needs
        // at least two entries, or this throws ArrayIndexOutOfBoundsException.
        int defaultAutoScanIndex = context.getResources().getIntArray(R.array.scan_model_values)[1];

        String defaultWeekIndex = String.valueOf(2);
        String defaultTimeIndex = "12:00";

        // All four defaults go into one synchronous commit, and the scheduled auto scan is
        // cancelled only if that commit reports success.
        boolean success = preferences.edit()
                .putBoolean(autoScanFlagKey, false)
                .putInt(scanModelKey, defaultAutoScanIndex)
                .putString(autoScanTimeKey, defaultTimeIndex)
                .putString(autoScanWeekKey, defaultWeekIndex)
                .commit();
        if (success) {
            AutoScanHelper.cancelAutoScan();
        }
    }

    public void setScanLastTime(long scanLastTime) {
        putLong2(scanLastTimeKey, scanLastTime);
    }

    public long getScanLastTime() {
        return readLong(scanLastTimeKey);
    }

    /**
     * With a stored time of 1,000,000 ms and a clock at 1,030,000 ms, the gap is 30,000, not above
     * 60,000, so this returns false. Because of Math.abs, a stored time more than a minute in the
     * future also counts as due.
     */
    public boolean isScanDue() {
        long lastScanTime = getScanLastTime();
        long now = System.currentTimeMillis();

        /*
            距上次扫描超过 1 分钟时才允许再次扫描
         */
        return Math.abs(now - lastScanTime) > ONE_MINUTE_MILLIS;
    }

    /**
     * 设置扫描模式
     */
    public void setScanModel(int scanModel) {
        putInt2(scanModelKey, scanModel);
    }

    public int getScanModel() {
        return readInt(scanModelKey);
    }

    /**
     * This and isScanModelUnset both test for 0, so they always agree: a stored model of 0 reads
     * as off and as unset alike.
     */
    public boolean isScanModelOff() {
        return getScanModel() == 0;
    }

    public boolean isScanModelUnset() {
        return getScanModel() == 0;
    }

    public void setScanNotification(int notification) {
        putInt2(scanNotificationKey, notification);
    }

    public int getScanNotification() {
        return readInt(scanNotificationKey);
    }

    public void setScanSize(String scanSize) {
        putString2(scanSizeKey, scanSize);
    }

    public String getScanSize() {
        return readString(scanSizeKey);
    }

    public void setRepairTodaySize(long todaySize, long updateTime) {
        // Packs size and time into one string, such as "2048:5000", which getRepairTodaySize
        // splits back apart.
        putString2(repairTodaySizeKey, todaySize + ":" + updateTime);
    }

    public long[] getRepairTodaySize() {
        long[] result = null;

        String todaySizeStr = readString(repairTodaySizeKey);
        // A null or colon-free value yields null, and "2048:5000" yields {2048, 5000}. A part that
        // is not a decimal number makes Long.valueOf throw NumberFormatException out of this
        // method.
        if (todaySizeStr != null && todaySizeStr.indexOf(":") != -1) {
            String[] strings = todaySizeStr.split(":");
            result = new long[2];

            result[0] = Long.valueOf(strings[0]);
            result[1] = Long.valueOf(strings[1]);
        }

        return result;
    }

    public void setRepairTotalSize(long totalSize) {
        putLong2(repairTotalSizeKey, totalSize);
    }

    public long getRepairTotalSize() {
        // Reads straight from the preferences object with an explicit default of 0 for a missing
        // key, rather than through readLong.
        return preferences.getLong(repairTotalSizeKey, 0);
    }

    public void setRepairCurrentSize(long currentSize) {
        putLong2(repairCurrentSizeKey, currentSize);
    }

    public long getRepairCurrentSize() {
        return preferences.getLong(repairCurrentSizeKey, 0);
    }

    /**
     * Reads the count and writes it back one higher as two separate steps; a missing count starts
     * from whatever readInt returns.
     */
    public void incrementCleanTimes() {
        int times = readInt(cleanTimesKey);
        putInt2(cleanTimesKey, ++times);
    }

    public int getCleanTimes() {
        return readInt(cleanTimesKey);
    }

    public void setLastCleanType(int cleanType) {
        putInt2(lastCleanTypeKey, cleanType);
    }

    public int getLastCleanType() {
        return readInt(lastCleanTypeKey);
    }

    public void setAutoScanEnabled(boolean enabled) {
        putBoolean2(autoScanFlagKey, enabled);
    }

    public boolean isAutoScanEnabled() {
        return readBoolean(autoScanFlagKey);
    }

    public void setAutoScanWeek(String week) {
        // commit() writes synchronously and reports success. Only then, and only while auto scan
        // is enabled, is the schedule rebuilt from the new week and the stored time.
        boolean success = preferences.edit().putString(autoScanWeekKey, week).commit();
        if (success && isAutoScanEnabled()) {
            AutoScanHelper.scheduleAutoScan(week, getAutoScanTime());
        }
    }

    public String getAutoScanWeek() {
        return readString(autoScanWeekKey);
    }

    public void setAutoScanTime(String time) {
        // Mirrors setAutoScanWeek: the new time is paired with the stored week before
        // rescheduling.
        boolean success = preferences.edit().putString(autoScanTimeKey, time).commit();
        if (success && isAutoScanEnabled()) {
            AutoScanHelper.scheduleAutoScan(getAutoScanWeek(), time);
        }
    }

    public String getAutoScanTime() {
        return readString(autoScanTimeKey);
    }

    public void setGPlusCompleted(boolean complete) {
        putBoolean2(gPlusCompletedKey, complete);
    }

    public boolean isGPlusCompleted() {
        return readBoolean(gPlusCompletedKey);
    }

    public void setBackgroundAutoScan(long backgroundAutoScan) {
        putLong2(backgroundAutoScanKey, backgroundAutoScan);
    }

    public long getBackgroundAutoScan() {
        return preferences.getLong(backgroundAutoScanKey, 0);
    }

    public void setDeepScanLastTime(long deepScanLastTime) {
        putLong2(deepScanLastTimeKey, deepScanLastTime);
    }

    /**
     * Applies the same one-minute rule as isScanDue to the deep-scan timestamp, which is read here
     * directly because it has no getter.
     */
    public boolean isDeepScanDue() {
        long lastScanTime = readLong(deepScanLastTimeKey);
        long now = System.currentTimeMillis();

        /*
            距上次深度扫描超过 1 分钟时才允许再次扫描
         */
        return Math.abs(now - lastScanTime) > ONE_MINUTE_MILLIS;
    }

    /**
     * 记录上一次后台扫描已完成
     */
    public void markBackgroundScanCompleted() {
        putBoolean2(backgroundScanCompletedKey, true);
    }

    /**
     * 后台扫描是否已完成
     *
     * @return True扫描已完成，False尚未完成
     */
    public boolean isBackgroundScanCompleted() {
        // A missing key reads as false, so this reports not completed until
        // markBackgroundScanCompleted first runs.
        return preferences.getBoolean(backgroundScanCompletedKey, false);
    }

    /**
     * 重置后台扫描完成标示
     */
    public void clearBackgroundScanCompleted() {
        putBoolean2(backgroundScanCompletedKey, false);
    }
}
