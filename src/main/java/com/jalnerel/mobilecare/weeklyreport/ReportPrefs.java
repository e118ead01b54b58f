/*
 * Stores when the weekly report was last shown and decides whether a week has passed since then.
 */
package com.jalnerel.mobilecare.weeklyreport;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.framework.util.LogUtils;

/**
 *
 * 周安全报告偏好配置类
 *
 */
public class ReportPrefs extends BasePreferences {

    /**
     * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which still fits in an int before widening to
     * long.
     */
    private final long WEEK_MILLIS = 1000 * 60 * 60 * 24 * 7;
    private final String KEY_REPORT_TIME = "weekly_report_time";

    public Long getLastReportTime() {
        return readLong(KEY_REPORT_TIME);
    }

    /**
     * 查询是否可以显示报告
     */
    public boolean isReportDue() {
        long last = getLastReportTime();
        // The absolute difference means a stored time more than a week in the future also counts
        // as due; for example, a last time eight days ago gives true and six days ago gives false.
        boolean result = Math.abs(System.currentTimeMillis() - last) >= WEEK_MILLIS;
        LogUtils.logInfo("weekly show: " + result);
        return result;
    }

    /**设置上一次显示时间
     * @param time long毫秒
     */
    public void setLastReportTime(long time) {
        putLong2(KEY_REPORT_TIME, time);
    }

}
