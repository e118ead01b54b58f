/*
 * Follows battery and power broadcasts to keep the BatterySaverPrefs charging state, the shared
 * percentage text and charge-session recording up to date, and posts battery notifications and
 * charging events. onReceive first records the level and plug type and handles a disconnect or
 * non-charging status. For battery-changed broadcasts it then computes the percentage and
 * dispatches to the charging, full or charging-over handler. Those handlers read batteryLevel and
 * batteryLevelText, so they must run after computeBatteryLevelText. A flag held for one second
 * after each broadcast drops any broadcast that arrives in between.
 */
package com.jalnerel.mobilecare.system.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;

import battery.saver.BatterySaverPrefs;
import clean.store.ScanPreferences;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.statusbar.BatteryNotifyController;
import com.jalnerel.mobilecare.system.dao.AppPreferences;
import device.control.ChargeRecorder;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ChargingReceiver extends BroadcastReceiver {

    public static final String CURRENT_POWER_KEY = "current_power";
    private int batteryLevel = 0;
    /**
     * Static so other code can read the latest percentage through getBatteryLevelText; it stays
     * "0%" until a battery-changed broadcast arrives.
     */
    public static String batteryLevelText = "0%";
    private BatterySaverPrefs powerState;
    private AppPreferences settingsDao = AppPreferences.getInstance();

    /**
     * Scales the raw level to a percentage with integer division and also stores it in
     * batteryLevel. For example, level 45 on scale 100 gives 45 and "45%", and level 7 on scale 8
     * gives 87.
     */
    private String computeBatteryLevelText(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        batteryLevel = level * 100 / scale;
        return String.valueOf(batteryLevel) + "%";
    }

    /**
     * Set true on each battery-changed broadcast and false on a disconnect or non-charging status.
     */
    public static boolean batteryUpdated = false;
    private boolean handlingEvent = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // While the one-second timer posted at the end of the previous call is pending, this
        // broadcast is ignored entirely, including its status.
        if (handlingEvent) {
            return;
        }
        handlingEvent = true;
        // Created on the first broadcast and reused by the handlers below.
        if (powerState == null) {
            powerState = new BatterySaverPrefs();
        }
        String action = intent.getAction();
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // This value is the raw battery level, which defaults to 50 when the extra is missing.
        int scale = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 50);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        powerState.setLevelStatus(scale);
        powerState.setPluggedStatus(plugged);
        // A battery-changed broadcast with a discharging or not-charging status also takes this
        // branch, so one intent can run both the disconnect handling and the battery-changed
        // dispatch below.
        if (Intent.ACTION_POWER_DISCONNECTED.equals(action)
                || status == BatteryManager.BATTERY_STATUS_DISCHARGING
                || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING
                || status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
            powerState.setPowerConnected(false);
            handleDisconnected(context);
            batteryUpdated = false;
            if(settingsDao.isAutoUpdateEnabled() && ScanPreferences.getInstance().getScanNotification()!=0){
                settingsDao.setAutoUpdateEnabled(true);
                BatteryNotifyController.getInstance().showMainNotify(context);
            }

        } else {
            powerState.setPowerConnected(true);
        }

        // The percentage text is refreshed only here; a power-disconnected broadcast leaves the
        // last computed text in place.
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            batteryUpdated = true;
            batteryLevelText = computeBatteryLevelText(intent);
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                handleCharging(context, intent);
            } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                handleFullCharge(context);
            } else {
                handleChargingOver(context);
            }
        }

        // ignore further broadcasts for one second
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs one second after this broadcast on the looper of the thread that created
                // the Handler, and reopens the receiver for the next broadcast.
                handlingEvent = false;
            }
        }, 1000);

    }

    /**
     * Called for each charging broadcast that passes the one-second gate, so ChargeRecorder
     * receives repeated start calls with the current level during a single charge.
     */
    private void handleCharging(Context context, Intent intent) {
        powerState.setBatteryCharging(true);
        powerState.setBatteryPowerPercent(batteryLevelText);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only AC counts as plugged here; USB, any other plug type or a missing extra all store
        // false.
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            LogUtils.logInfo("AC Plugged");
            powerState.setChargingPlugged(true);
        } else {
            LogUtils.logInfo("USB Plugged");
            powerState.setChargingPlugged(false);
        }
        // the session opens under the plug type just stored
        ChargeRecorder.getInstance().onChargingStarted(context, batteryLevel);
        if (settingsDao.isAutoUpdateEnabled()) {
            BatteryNotifyController.getInstance().showBatteryNotify(context);
        }
    }

    /**
     * Closes the charge session at the full level and announces it with the percentage under
     * current_power.
     */
    private void handleFullCharge(Context context) {
        powerState.setBatteryCharging(false);
        powerState.setBatteryPowerPercent(batteryLevelText);
        ChargeRecorder.getInstance().onChargingStopped(context, batteryLevel);
        EventCenter.getInstance().sendStringEvent("com.jalnerel.mobilecare.event.charging_full", CURRENT_POWER_KEY, batteryLevelText);
        if (settingsDao.isAutoUpdateEnabled()) {
            BatteryNotifyController.getInstance().showBatteryNotify(context);
        }
    }

    /**
     * The notification depends on the plug type stored by the last charging broadcast. AC shows
     * the battery notification; anything else sets the show flag and shows the main notification.
     */
    private void handleDisconnected(Context context) {
        powerState.setBatteryCharging(false);
        if (settingsDao.isAutoUpdateEnabled()) {
            if(powerState.isChargingPlugged()){
                BatteryNotifyController.getInstance().showBatteryNotify(context);
            }else{
                powerState.setShowNotification(true);
                BatteryNotifyController.getInstance().showMainNotify(context);
            }
        }
    }

    /**
     * Reached for any battery-changed status other than charging or full, such as discharging. The
     * stop call and the charging_over event therefore repeat on every such broadcast.
     */
    private void handleChargingOver(Context context) {
        powerState.setBatteryCharging(false);
        powerState.setBatteryPowerPercent(batteryLevelText);
        ChargeRecorder.getInstance().onChargingStopped(context, batteryLevel);
        EventCenter ec = EventCenter.getInstance();
        ec.sendStringEvent("com.jalnerel.mobilecare.event.charging_over", CURRENT_POWER_KEY, batteryLevelText);
        if (checkPowerLow()) {
            ec.sendStringEvent("com.jalnerel.mobilecare.event.power_low", CURRENT_POWER_KEY, batteryLevelText);
        }
        // Notification failures are printed and swallowed, so they cannot abort the receiver.
        try {
            if (settingsDao.isAutoUpdateEnabled() && powerState.isChargingPlugged()) {
                BatteryNotifyController.getInstance().showBatteryNotify(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String getBatteryLevelText() {
        return batteryLevelText;
    }

    private SimpleDateFormat dateFormat;

    /**
     * Returns true when the low-battery alert is enabled, the level is at or below the threshold
     * and at least a day has passed since the last alert, and then stores the new alert time. A
     * threshold of 0 or less falls back to 20. For example, level 15 with threshold 20 and the
     * last alert 25 hours ago gives true; 23 hours ago gives false.
     */
    @SuppressLint("SimpleDateFormat")
    private boolean checkPowerLow() {
        if (!powerState.isBatteryLowSetting()) {
            return false;
        }
        int powerLow = powerState.getPowerLowSetValue();
        if (powerLow <= 0) {
            powerLow = 20;
        }
        if (batteryLevel <= powerLow) {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            // The current time is formatted and then parsed back to milliseconds, so it has
            // whole-second resolution. A parse failure is printed and counts as not low.
            String date = DateHelper.getCurrentDateTime();
            try {
                long dateTime = dateFormat.parse(date).getTime();
                long elapsedTime = dateTime - powerState.getPowerLowTime();
                // 24 * 3600 * 1000 is 86,400,000 ms, one day; the long literals keep the product
                // in long arithmetic.
                if (elapsedTime > 0 && elapsedTime >= 24L * 3600L * 1000L) {
                    powerState.setPowerLowTime(dateTime);
                    return true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

}
