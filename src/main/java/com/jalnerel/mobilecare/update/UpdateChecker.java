package com.jalnerel.mobilecare.update;

import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.gcm.GcmSettings;
import com.jalnerel.mobilecare.statusbar.StatusBarNotice;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

/**
 * Silent app update check limited by an interval, with its results and timestamp kept in
 * AppPreferences.
 */
public class UpdateChecker extends BaseUpdateChecker {

    /**
     * Measured in days and compared against the elapsed days in isUpdateDue.
     */
    private final int checkInterval;

    private UpdateChecker() {
        // Check update more frequently if GCM is disabled.
        checkInterval = new GcmSettings().isCanUse() ? 6 : 3;
    }

    public static UpdateChecker create() {
        return new UpdateChecker();
    }

    private String getMaxVersionField() {
        UpdateConfig cfg = getUpdateInfo();
        if (cfg == null) {
            // Without a config, "01" is what goes into the saved record.
            return "01";
        }

        if (cfg.needsForcedUpgrade()) {
            return "0" + cfg.info.maxVersion;
        } else {
            return "0" + cfg.info.maxVersion;
        }
    }

    private String getMinVersionField() {
        UpdateConfig cfg = getUpdateInfo();
        if (cfg == null) {
            return "01";
        }

        if (cfg.needsForcedUpgrade()) {
            return "0" + cfg.info.minVersion;
        } else {
            return "0" + cfg.info.minVersion;
        }
    }

    private String getApkUrl() {
        UpdateConfig cfg = getUpdateInfo();
        if (cfg == null) {
            return "";
        }

        // Forced upgrades take their APK from a separate URL field. The link is the store page
        // that UpgradeActivity opens as is_update_url; the .apk link travels as getSecondaryTip.
        if (cfg.needsForcedUpgrade()) {
            return cfg.info.upgradeUrl2;
        } else {
            return cfg.info.upgradeUrl;
        }
    }

    private String getMd5Hash() {
        UpdateConfig cfg = getUpdateInfo();
        if(cfg == null){
            return null;
        }
        return cfg.info.apkMd5;
    }

    private boolean isForced() {
        UpdateConfig cfg = getUpdateInfo();
        if(cfg == null){
            return false;
        }
        return cfg.needsForcedUpgrade();
    }

    /**
     * Returns null for null or empty input. Literal backslash-n sequences become real newlines
     * before splitting, so "a\\nb" gives ["a","b"].
     */
    public static String[] splitNotes(String notes) {

        if (TextUtils.isEmpty(notes)) {
            return null;
        }

        return notes.replace("\\n", "\n").split("\n");
    }

    @Override
    protected boolean isUpdateDue() {
        // Elapsed time since the last check, counted in days.
        return DateHelper.elapsedUnits(AppPreferences.getInstance().getLastAppUpdateTime(), DateHelper.MILLIS_PER_DAY) >= checkInterval;
    }


    @Override
    public UpdateResult check(boolean shouldCheck, boolean forced) {
        // With shouldCheck false the superclass result is returned unchanged. The logic below
        // applies only when it is true.
        UpdateResult result = super.check(shouldCheck, forced);

        if (!shouldCheck) {
            return result;
        }

        // forced skips the interval.
        if (forced || isUpdateDue()) {
            result.checked = true;
            int res = acquireConfig();
            // As the code reads the result, 1 means success, 3 means up to date, and any other
            // value means failure.
            if (res == 1) {
                result.success = true;
                // The timestamp is recorded only on success, so a failed check is tried again at
                // the next call, not after the interval.
                markUpdated();
                result.downloaded = shouldDownload(forced);
                if (result.downloaded) {
                    // Fields are reused here: title carries the MD5, url the secondary tip, and
                    // urls the APK URL split into lines.
                    result.title = getMd5Hash();
                    result.tip = getPrimaryTip();
                    result.url = getSecondaryTip();
                    result.urls = splitNotes(getApkUrl());
                    result.forced = isForced();
                }
            } else {
                result.success = false;
                result.upToDate = res == 3;
            }
        } else {
            result.success = true;
            result.downloaded = false;
        }

        return result;
    }

    @Override
    protected boolean shouldDownload(boolean forced) {
        UpdateConfig cfg = getUpdateInfo();
        if (cfg == null) {
            return false;
        }
        // An upgrade URL of "1" blocks the download unless the check is forced.
        if ("1".equals(cfg.getUpgradeUrl()) && !forced) {
            return false;
        }
        return cfg.needsTip();
    }

    @Override
    protected void markUpdated() {
        AppPreferences.getInstance().setLastAppUpdateTime(System.currentTimeMillis());
    }

    public void clearUpdateInfo() {
        AppPreferences.getInstance().setAppUpdateInfo("");
    }

    public String getPrimaryTip() {
        UpdateConfig cfg = getUpdateInfo();
        if(cfg == null){
            return null;
        }
        return cfg.info.maxTip;
    }

    public String getSecondaryTip() {
        UpdateConfig cfg = getUpdateInfo();
        if(cfg == null){
            return null;
        }

        return cfg.info.upgradeApk;
    }

    /**
     * Save application update info. Only save update info if it needs to be download and install.
     */
    public boolean saveUpdateInfo(boolean forced) {
        if (!shouldDownload(forced)) {
            return false;
        }

        // The record is seven '#'-joined fields, in the order UpdateCheckManager.checkNeedShowUpdateTips
        // reads them: forced flag, tip text, APK URL (the store link), download URL (the .apk link),
        // MD5, highest and lowest version (each behind one prefix character). A blank tip or
        // download URL is written as "null", and a '#' inside a field shifts every later field.
        StringBuffer sb = new StringBuffer()
                .append(isForced() ? "1" : "0").append("#");

        String primaryTip = getPrimaryTip();
        sb.append(primaryTip != null && primaryTip.trim().length() > 0 ? primaryTip : "null").append("#");

        sb.append(getApkUrl()).append("#");

        String secondaryTip = getSecondaryTip();
        sb.append(secondaryTip != null && secondaryTip.trim().length() > 0 ? secondaryTip : "null").append("#");

        sb.append(getMd5Hash()).append("#");

        sb.append(getMaxVersionField()).append("#");

        sb.append(getMinVersionField());

        AppPreferences.getInstance().setAppUpdateInfo(sb.toString());

        return true;
    }

    public void showUpdateNotification() {
        StatusBarNotice.createBoostNotice().updateNotice(LanguageResourceLoader.getString("app_update_title"),LanguageResourceLoader.getString("app_update_notify"));
    }
}
