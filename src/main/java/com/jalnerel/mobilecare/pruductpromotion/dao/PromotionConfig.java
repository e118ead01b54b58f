package com.jalnerel.mobilecare.pruductpromotion.dao;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

/**
 * Stores promotion settings in preferences through the base class's typed helpers: an ad count, a
 * last-update time, a weekly-report status and a Facebook ad status.
 */
public class PromotionConfig extends BasePreferences {

    private final String weeklyReportStatusKey;
    private final String lastUpdateTimeKey;
    private final String facebookAdStatusKey;
    private final String adNumKey;

    /**
     * Constructed publicly rather than as a singleton, and it implicitly calls the base class's
     * no-argument constructor.
     */
    public PromotionConfig() {
        lastUpdateTimeKey = "promotion_config_last_update_time";
        facebookAdStatusKey = "promotion_config_facebook_ad_status";
        weeklyReportStatusKey = "promotion_config_weekly_report_status";
        adNumKey = "promotion_AD_NUM";
    }

    public int getAdNum() {
        return readInt(adNumKey);
    }

    public String getFacebookAdStatus() {
        // Read directly from the preferences so that a value never written comes back as "1".
        return preferences.getString(facebookAdStatusKey, "1");
    }

    public long getLastUpdateTime() {
        return readLong(lastUpdateTimeKey);
    }

    public String getWeeklyReportStatus() {
        return readString(weeklyReportStatusKey);
    }

    public void setAdNum(int adNum) {
        putInt2(adNumKey, adNum);
    }

    public void setFacebookAdStatus(String status) {
        putString2(facebookAdStatusKey, status);
    }

    public void setLastUpdateTime(long time) {
        putLong2(lastUpdateTimeKey, time);
    }

    public void setWeeklyReportStatus(String status) {
        putString2(weeklyReportStatusKey, status);
    }

}
