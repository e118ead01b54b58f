/*
 * Applies the battery mode named "battery mode default" from a title-less screen and closes once
 * the mode change is reported. On create it sets the apply-mode flag, saves the current settings
 * as the last mode, applies the default mode and registers for the mode_changed event. The
 * listener is removed in onDestroy.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import battery.saver.BatterySaverPrefs;

import device.control.DeviceSettings;

import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.BatteryModeController;

public class BatteryUpdateScreenActivity extends BaseActivity implements MessageListener {

    private BatteryModeController batterySaverHelper = new BatteryModeController();
    private BatterySaverPrefs batteryModeManager = new BatterySaverPrefs();
    private DeviceSettings brightnessHelper = new DeviceSettings();

    @Override
    public void onMessageReceived(Intent msg) {
        String action = msg.getAction();
        if("com.jalnerel.mobilecare.event.mode_changed".equals(action)){
            // The brightness arrives as a string extra; a missing or non-numeric value makes
            // Integer.valueOf throw NumberFormatException before finish runs.
            int brightnessValue = Integer.valueOf(msg.getStringExtra("brightValue"));
            brightnessHelper.applyBrightness(brightnessValue);
            brightnessHelper.setWindowBrightness(this, brightnessValue);
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FEATURE_NO_TITLE must be requested before super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        batteryModeManager.setApplyMode(true);
        // The last mode is saved before the default mode is applied over it.
        batterySaverHelper.saveToLastMode(this.getApplicationContext());
        batterySaverHelper.applyModeByName("battery mode default");
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.mode_changed", this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.mode_changed", this);
    }
}
