/*
 * Keeps battery saver state as typed key-value entries through the inherited read and put helpers.
 * Most getters read the same literal key their setter writes. Charging data is split into AC and
 * USB sets, each with a recorded power and time plus a use power and time, and discharging has one
 * such set. Record times are written as longs and use times as ints. Four flags take their keys
 * from string resources looked up on every call rather than from literals.
 */
package battery.saver;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;

/**
 * Persistent preferences for the battery saver feature.
 *
 * <p>Stores battery saver settings (notification visibility, application mode),
 * charging/discharging records for AC and USB power, low battery alert settings
 * and the current battery state.</p>
 */
public class BatterySaverPrefs extends BasePreferences {
    /**
     * Key names for the stored values; the accessors below spell the same strings inline, so
     * renaming a field here does not change what is stored.
     */
    private final String addTimeKey = "add_time";
    private final String isApplyModeKey = "is_apply_mode";
    private final String powerLowTimeKey = "power_low_time";
    private final String powerLowSetValueKey = "power_low_set_value";
    private final String batteryLowSettingKey = "battery_low_setting";
    private final String batteryShowNotificationKey = "battery_show_notification";
    private final String chargingRecordKey = "charing_record";
    private final String acChargingRecordPowerKey = "ac_charing_record_power";
    private final String acChargingRecordTimeKey = "ac_charing_record_time";
    private final String usbChargingRecordPowerKey = "usb_charing_record_power";
    private final String usbChargingRecordTimeKey = "usb_charing_record_time";
    private final String dischargingRecordKey = "discharing_record";
    private final String dischargingRecordPowerKey = "discharing_record_power";
    private final String dischargingRecordTimeKey = "discharing_record_time";
    private final String chargingRecordStopKey = "charing_record_stop";
    private final String dischargingRecordStopKey = "discharing_record_stop";
    private final String acChargingUseRecordPowerKey = "ac_charing_use_record_power";
    private final String acChargingUseRecordTimeKey = "ac_charing_use_record_time";
    private final String usbChargingUseRecordPowerKey = "usb_charing_use_record_power";
    private final String usbChargingUseRecordTimeKey = "usb_charing_use_record_time";
    private final String dischargingUseRecordPowerKey = "discharing_use_record_power";
    private final String dischargingUseRecordTimeKey = "discharing_use_record_time";
    private final String chargingPluggedKey = "charing_plugged";
    private final String batteryIsFirstKey = "battery_is_first";
    private final String batteryIsChargingKey = "battery_is_charging";
    private final String batteryPowerPercentKey = "battery_power_percent";
    /**
     * Same string as batteryIsChargingKey, so both name one stored entry.
     */
    private final String batteryChargingStateKey = "battery_is_charging";
    private final String powerIsConnectedKey = "power_is_connected";
    private final String pluggedStatusKey = "plugged_status";
    private final String levelStatusKey = "level_status";

    public BatterySaverPrefs() {
    }

    /**
     * Turns a resource id into its text through the global context; if getContext returns null,
     * the getString call throws NullPointerException.
     */
    private String getResString(int resId) {
        return AppEnvironment.getContext().getString(resId);
    }

    /**
     * Reads what setDischargingUseTime writes; use times are ints, while the record times are
     * longs.
     */
    public int getDischargingUseTime() {
        return this.readInt("discharing_use_record_time");
    }

    public void setUsbChargingRecordPower(int power) {
        this.putInt2("usb_charing_record_power", power);
    }

    /**
     * Written together with setUsbChargingRecordPower to form one USB charging record; read back
     * through getUsbChargingRecordTime.
     */
    public void setUsbChargingRecordTime(long time) {
        this.putLong2("usb_charing_record_time", time);
    }

    public int getLevelStatus() {
        return this.readInt("level_status");
    }

    public void setUsbChargingUsePower(int power) {
        this.putInt2("usb_charing_use_record_power", power);
    }

    public int getPluggedStatus() {
        return this.readInt("plugged_status");
    }

    public void setUsbChargingUseTime(int time) {
        this.putInt2("usb_charing_use_record_time", time);
    }

    /**
     * Written by setBatteryLowSetting, and set back to false by resetBatteryLowSetting.
     */
    public boolean isBatteryLowSetting() {
        return this.readBoolean("battery_low_setting");
    }

    /**
     * Writes the same "battery_is_charging" key as setBatteryIsCharging, so either setter changes
     * what isBatteryCharging and isBatteryChargingStored return.
     */
    public void setBatteryCharging(boolean batteryCharging) {
        this.putBoolean2("battery_is_charging", batteryCharging);
    }

    /**
     * Paired with setPowerLowTime, which stores this value as a long.
     */
    public long getPowerLowTime() {
        return this.readLong("power_low_time");
    }

    public void setBatteryIsCharging(boolean batteryCharging) {
        this.putBoolean2("battery_is_charging", batteryCharging);
    }

    /**
     * The percentage is kept as a String, so callers format it before saving and parse it after
     * reading.
     */
    public String getBatteryPowerPercent() {
        return this.readString("battery_power_percent");
    }

    /**
     * Threshold stored as an int by setPowerLowSetValue.
     */
    public int getPowerLowSetValue() {
        return this.readInt("power_low_set_value");
    }

    public int getUsbChargingRecordPower() {
        return this.readInt("usb_charing_record_power");
    }

    /**
     * Declared as Long, while setUsbChargingRecordTime takes a primitive long.
     */
    public Long getUsbChargingRecordTime() {
        return this.readLong("usb_charing_record_time");
    }

    public int getUsbChargingUsePower() {
        return this.readInt("usb_charing_use_record_power");
    }

    public int getUsbChargingUseTime() {
        return this.readInt("usb_charing_use_record_time");
    }

    public int getAddTime() {
        return this.readInt("add_time");
    }

    /**
     * Reads the shared charging key with plain readBoolean; isBatteryChargingStored reads the same
     * key but passes false as an explicit default.
     */
    public boolean isBatteryCharging() {
        return this.readBoolean("battery_is_charging");
    }

    public boolean isChargingRecordStop() {
        return this.readBoolean("charing_record_stop");
    }

    public boolean isPowerConnected() {
        return this.readBoolean("power_is_connected");
    }

    public boolean isDischargingRecordStop() {
        return this.readBoolean("discharing_record_stop");
    }

    /**
     * Reads the key that setBatteryNotifyStyle writes.
     */
    public boolean isBatteryNotifyStyle() {
        // The key text comes from the resource on each call, so a changed resource string points
        // at a different stored entry.
        return this.readBoolean(this.getResString(R.string.oe));
    }

    public boolean isBatteryFirst() {
        return this.readBoolean("battery_is_first");
    }

    public boolean isApplyMode() {
        return this.readBoolean("is_apply_mode");
    }

    public boolean isChargingPlugged() {
        return this.readBoolean("charing_plugged");
    }

    public boolean isFullChargeNotice() {
        // Reads the resource-keyed entry that setFullChargeNotice writes.
        return this.readBoolean(this.getResString(R.string.ne));
    }

    public boolean isBatteryLevelNotice() {
        // Reads the resource-keyed entry that setBatteryLevelNotice writes.
        return this.readBoolean(this.getResString(R.string.me));
    }

    public boolean isBatteryChargingStored() {
        return this.readBooleanOr("battery_is_charging", false);
    }

    /**
     * Goes through setBatteryLowSetting, so it writes the same "battery_low_setting" key.
     */
    public void resetBatteryLowSetting() {
        this.setBatteryLowSetting(false);
    }

    /**
     * The AC methods mirror the USB ones, using "ac_" keys and the same int power and long time
     * types.
     */
    public void setAcChargingRecordPower(int power) {
        this.putInt2("ac_charing_record_power", power);
    }

    public void setAcChargingRecordTime(long time) {
        this.putLong2("ac_charing_record_time", time);
    }

    public void setAcChargingUsePower(int power) {
        this.putInt2("ac_charing_use_record_power", power);
    }

    public void setAcChargingUseTime(int time) {
        this.putInt2("ac_charing_use_record_time", time);
    }

    /**
     * Read back by isShowNotification under "battery_show_notification".
     */
    public void setShowNotification(boolean showNotification) {
        this.putBoolean2("battery_show_notification", showNotification);
    }

    public void setChargingRecord(boolean chargingRecord) {
        this.putBoolean2("charing_record", chargingRecord);
    }

    public void setChargingRecordStop(boolean chargingRecordStop) {
        this.putBoolean2("charing_record_stop", chargingRecordStop);
    }

    public void setPowerConnected(boolean powerConnected) {
        this.putBoolean2("power_is_connected", powerConnected);
    }

    public void setDischargingRecord(boolean dischargingRecord) {
        this.putBoolean2("discharing_record", dischargingRecord);
    }

    public void setDischargingRecordPower(int power) {
        this.putInt2("discharing_record_power", power);
    }

    public void setDischargingRecordStop(boolean dischargingRecordStop) {
        this.putBoolean2("discharing_record_stop", dischargingRecordStop);
    }

    /**
     * Together with setDischargingRecordPower, this forms the single discharging record; the time
     * is a long.
     */
    public void setDischargingRecordTime(long time) {
        this.putLong2("discharing_record_time", time);
    }

    public void setDischargingUsePower(int power) {
        this.putInt2("discharing_use_record_power", power);
    }

    public void setDischargingUseTime(int time) {
        this.putInt2("discharing_use_record_time", time);
    }

    public void setBatteryNotifyStyle(boolean value) {
        this.putBoolean2(this.getResString(R.string.oe), value);
    }

    public void setBatteryFirst(boolean batteryFirst) {
        this.putBoolean2("battery_is_first", batteryFirst);
    }

    public int getAcChargingRecordPower() {
        return this.readInt("ac_charing_record_power");
    }

    /**
     * Read back by getLevelStatus as an int.
     */
    public void setLevelStatus(int levelStatus) {
        this.putInt2("level_status", levelStatus);
    }

    public Long getAcChargingRecordTime() {
        return this.readLong("ac_charing_record_time");
    }

    public void setApplyMode(boolean applyMode) {
        this.putBoolean2("is_apply_mode", applyMode);
    }

    public int getAcChargingUsePower() {
        return this.readInt("ac_charing_use_record_power");
    }

    public void setChargingPlugged(boolean chargingPlugged) {
        this.putBoolean2("charing_plugged", chargingPlugged);
    }

    public int getAcChargingUseTime() {
        return this.readInt("ac_charing_use_record_time");
    }

    /**
     * Read back by getPluggedStatus as an int.
     */
    public void setPluggedStatus(int pluggedStatus) {
        this.putInt2("plugged_status", pluggedStatus);
    }

    public boolean isShowNotification() {
        return this.readBoolean("battery_show_notification");
    }

    public void setFullChargeNotice(boolean value) {
        this.putBoolean2(this.getResString(R.string.ne), value);
    }

    public boolean isChargingScreenShown() {
        // Gives true when this entry has never been written; this class has no setter for it.
        return this.readBooleanOr(this.getResString(R.string.qe), true);
    }

    public void setBatteryLevelNotice(boolean value) {
        this.putBoolean2(this.getResString(R.string.me), value);
    }

    public boolean isChargingRecord() {
        return this.readBoolean("charing_record");
    }

    public void setBatteryLowSetting(boolean batteryLowSetting) {
        this.putBoolean2("battery_low_setting", batteryLowSetting);
    }

    public boolean isDischargingRecord() {
        return this.readBoolean("discharing_record");
    }

    public void setPowerLowTime(long powerLowTime) {
        this.putLong2("power_low_time", powerLowTime);
    }

    public int getDischargingRecordPower() {
        return this.readInt("discharing_record_power");
    }

    /**
     * Stores whatever text is passed in, without checking that it is a number.
     */
    public void setBatteryPowerPercent(String powerPercent) {
        this.putString2("battery_power_percent", powerPercent);
    }

    public Long getDischargingRecordTime() {
        return this.readLong("discharing_record_time");
    }

    public void setPowerLowSetValue(int powerLowSetValue) {
        this.putInt2("power_low_set_value", powerLowSetValue);
    }

    public int getDischargingUsePower() {
        return this.readInt("discharing_use_record_power");
    }

    /**
     * Read back by getAddTime as an int.
     */
    public void setAddTime(int addTime) {
        this.putInt2("add_time", addTime);
    }
}
