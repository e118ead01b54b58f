/*
 * Keeps the call-blocking settings in the preferences store named block_config, through the read
 * and put helpers inherited from BasePreferences. The setters and getters are thin pairs over
 * string keys. applyDefaults writes a starting set of values that depends on what DeviceUtils
 * reports about the device. The chosen rule lives in two forms: an int under RULE_KEY, which
 * applyDefaults reads, and two booleans that applyDefaults writes to mirror it, one for the
 * blacklist and one for non-contacts.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.dao;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;

public class BlockConfig extends BasePreferences {

    /**
     * The int constants below are the values compared with RULE_KEY and written under MODE_KEY.
     * applyDefaults also stores 0 as a mode, which is none of the MODE constants.
     */
    public static final String PREFS_NAME = "block_config";
    // 黑名单
    public static final int RULE_BLACKLIST = 0;
    // 非联系人
    public static final int RULE_NONCONTACT = 1;

    // 静音
    public static final int MODE_SILENT = 2;
    // 禁止在通话
    public static final int MODE_DISABLED = 3;

    /**
     * 来电弹框
     */
    public static final String TIP_SHOW_KEY = "call_blocking_tip_show";

    /**
     * 本地开关
     */
    public static final String STATUS_KEY = "call_blocking_status";

    /**
     * Push开关
     */
    public static final String PUSH_SWITCH_KEY = "blocking_push_switch";

    /**
     * Cloud开关
     */
    public static final String CLOUD_SWITCH_KEY = "blocking_cloud_switch";

    /**
     * 选用哪个规则
     */
    public static final String RULE_KEY = "call_blocking_rule";
    // 选用黑名单
    public static final String BLACKLIST_RULE_KEY = "call_blocking_rule_blacklist";
    // 选用非联系人
    public static final String NONCONTACT_RULE_KEY = "call_blocking_rule_noncontact";

    /**
     * 使用哪个阻止模式
     */
    public static final String MODE_KEY = "block_mode";


    // 时间段
    public static final String ENABLE_TIME_KEY = "call_blocking_enable_time";


    public BlockConfig() {
        super(PREFS_NAME);
    }


    /**
     * 设置Push开关
     */
    public void setPushSwitch(boolean value) {
        putBoolean2(PUSH_SWITCH_KEY, value);
    }

    /**
     * 设置是否使用黑名单规则
     */
    public void setBlacklistRule(boolean value) {
        putBoolean2(BLACKLIST_RULE_KEY, value);
    }

    /**
     * 设置是否采用非联系人作为规则
     */
    public void setNoncontactRule(boolean value) {
        putBoolean2(NONCONTACT_RULE_KEY, value);
    }

    /**
     * 设置是否启用电话拦截功能
     */
    public void setCallBlockingStatus(boolean value) {
        putBoolean2(STATUS_KEY, value);
    }

    /**
     * 设置是否显示来电弹框
     */
    public void setTipShow(boolean value) {
        putBoolean2(TIP_SHOW_KEY, value);
    }

    /**
     * Cloud开关
     */
    public boolean isCloudSwitch() {
        return readBoolean(CLOUD_SWITCH_KEY);
    }

    /**
     * 使用哪个阻止模式
     */
    public int getMode() {
        return readInt(MODE_KEY);
    }

    /**
     * Push开关
     */
    public boolean isPushSwitch() {
        return readBoolean(PUSH_SWITCH_KEY);
    }

    /**
     * 选用哪个规则
     */
    public int getRule() {
        return readInt(RULE_KEY);
    }

    /**
     * 使用黑名单为规则
     */
    public boolean isBlacklistRule() {
        return readBoolean(BLACKLIST_RULE_KEY);
    }

    /**
     * 使用非联系人为规则
     */
    public boolean isNoncontactRule() {
        return readBoolean(NONCONTACT_RULE_KEY);
    }

    /**
     * 是否启用电话拦截功能
     */
    public boolean isCallBlockingEnabled() {
        return readBoolean(STATUS_KEY);
    }

    /**
     * 来电弹框
     */
    public boolean isTipShow() {
        return readBoolean(TIP_SHOW_KEY);
    }


    /**
     * RULE_KEY is read here but never written, so the two rule flags follow whatever rule was
     * stored before this call.
     */
    public void applyDefaults() {
        // If blocking is restricted, or is not available on the device, the mode becomes
        // MODE_DISABLED and the tip, push and cloud switches are turned off. Otherwise mode 0 is
        // stored and all three switches are turned on.
        if (DeviceUtils.isBlockingRestricted() || !DeviceUtils.isBlockingAvailable()) {
            // 不满足条件时默认关闭
            setMode(MODE_DISABLED);
            setTipShow(false);
            setPushSwitch(false);
            setCloudSwitch(false);

        } else {
            setMode(0);
            setTipShow(true);
            setPushSwitch(true);
            setCloudSwitch(true);
        }

        // Example: a stored rule of 0 (RULE_BLACKLIST) gives blacklist true and noncontact false.
        // Any other value, such as 1, gives the reverse, so exactly one of the two flags is true
        // afterwards.
        if (getRule() == RULE_BLACKLIST) {
            setBlacklistRule(true);
            setNoncontactRule(false);
        } else {
            setBlacklistRule(false);
            setNoncontactRule(true);
        }

    }

    /**
     * 设置Cloud开关
     */
    public void setCloudSwitch(boolean value) {
        putBoolean2(CLOUD_SWITCH_KEY, value);
    }

    /**
     * 设置使用哪个阻止模式
     */
    public void setMode(int value) {
        putInt2(MODE_KEY, value);
    }

}
