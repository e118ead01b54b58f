/*
 * Lists the ad placements. Each has a numeric code, which forms the stored enabled-flag key, and a
 * string key, which is passed to the loader.
 */
package com.jalnerel.mobilecare.ad.adload;

import android.text.TextUtils;

public enum AdPosition {
    /**
     * 首页加速
     */
    HOME_BOOSTER(1, "home_booster"),
    /**
     * 结果页原生广告
     */
    RESULT_NATIVE(2, "result_native"),
    /**
     * 结果页横幅广告
     */
    RESULT_BANNER(3, "result_banner"),

    RESULT_SHUFFLE(4, "result_shuffle"),

    /**
     * 桌面小部件
     */
    DESKTOP_WIDGET(5, "desktop_widget"),

    /**
     * 桌面加速
     */
    DESKTOP_BOOSTER(6, "desktop_booster"),

    /**
     * 通知栏加速
     */
    NOTIFY_BOOSTER(7, "notify_booster"),

    /**
     * 通知栏清理
     */
    NOTIFY_CLEAR(8, "notify_clear"),

    /**
     * 充电页
     */
    CHARGE_PAGE(9, "charge_page"),

    /**
     * 结果页第二个广告
     */
    NEW_RESULT_NATIVE(10, "resultnew_native"),

    /**
     * 全屏广告
     */
    RESULT_INSET(11, "result_inset"),
    /**
     * 未知
     */
    UNKNOWN(-1, "unknown");


    private final int code;
    private final String key;

    AdPosition(int code, String key) {
        this.code = code;
        this.key = key;
    }

    /**
     * Scans every value with TextUtils.equals, which accepts null. A null or unmatched key gives
     * UNKNOWN; for example, "resultnew_native" maps to NEW_RESULT_NATIVE.
     */
    public static AdPosition fromKey(String key) {
        for (AdPosition position : AdPosition.values()) {
            if (TextUtils.equals(position.getKey(), key)) {
                return position;
            }
        }
        return UNKNOWN;
    }

    public int getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }
}
