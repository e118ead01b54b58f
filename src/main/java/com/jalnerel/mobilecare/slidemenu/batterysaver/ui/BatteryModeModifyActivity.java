/*
 * Screen that edits one battery mode's brightness, ring volume, screen timeout, Wi-Fi, mobile
 * data, Bluetooth and auto-sync settings. onCreate reads an optional serialized BatteryMode from
 * the intent, builds the DAO, controller and device-settings helpers, and wires the views in
 * initViews. loadModeIntoViews then fills the controls through configDevices, from current system
 * settings for a new mode or from the passed mode. The brightness and sound listeners push changes
 * to the device as the user moves them, while the network toggles only change the form. Confirm
 * runs saveMode, which stores the form, unchecks every other stored mode, applies the saved mode
 * through the controller and closes the screen.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import battery.saver.BatteryModeDao;
import device.control.DeviceSettings;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.ToggleButton;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleRelativeLayout;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.DeviceFeatures;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.BatteryModeController;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.NotificationPermissionHelper;
import com.jalnerel.mobilecare.slidemenu.batterysaver.model.BatteryMode;

/**
 * Activity for creating or modifying a Battery Mode.
 */
public class BatteryModeModifyActivity extends BaseActivity
        implements SeekBar.OnSeekBarChangeListener {

    // --------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------

    public static final int BRIGHTNESS_MAX = 255;
    /**
     * Lowest raw brightness used: a bar position of 0 reaches the window as this value, and
     * configDevices parks the bar here when auto brightness is on.
     */
    public static final int BRIGHTNESS_MIN = 1;

    /** Index of the largest timeout option in TIMEOUT_VALUES. */
    public static final int TIMEOUT_MAX_INDEX = 6;

    /** Ordered timeout steps shown by the timeout seek bar, in seconds. */
    private final int[] TIMEOUT_VALUES = {
            15, 30, 60, 120, 300, 600, 1800    // 15s, 30s, 1m, 2m, 5m, 10m, 30m
    };

    // --------------------------------------------------------------------
    // Collaborators & data model
    // --------------------------------------------------------------------

    /** The mode being edited, or null when creating a new mode. */
    private BatteryMode batteryMode;

    /** DAO for reading/writing persisted battery modes. */
    private BatteryModeDao modeDao;

    /**
     * Applies the saved mode to the device once saveMode has finished writing to the DAO.
     */
    private BatteryModeController modeSwitcher;

    /** Helpers for reading/writing system device settings. */
    private DeviceSettings modeSettings;
    /**
     * Built in onCreate with the same request code that onActivityResult handles.
     */
    private NotificationPermissionHelper modeHelper;

    /** True when the user is creating a brand-new mode (as opposed to editing an existing one). */
    private boolean isNewMode = false;

    /** Generated name like "battery mode custom1" for a new mode. */
    private String customModeName;

    // --------------------------------------------------------------------
    // Views
    // --------------------------------------------------------------------

    private TextView modeNameText;
    /**
     * Inline name editor; saveMode reads the mode's tag name from it before trying any fallback.
     */
    private EditText modeNameInput;
    /**
     * Swapped with modeNameText: the editor layout shows while renaming, and the plain label shows
     * the rest of the time.
     */
    private RelativeLayout modeNameInputLayout;
    private ImageView editIcon;
    /**
     * Taken from the editor's context in initViews; it hides the keyboard when a name is committed
     * and shows it when editing starts.
     */
    private InputMethodManager inputMethodManager;

    // Brightness section
    private LinearLayout brightnessPanel;
    /**
     * Holds a raw brightness from 0 to BRIGHTNESS_MAX; stored modes keep a percentage, converted
     * in configDevices and saveMode.
     */
    private SeekBar brightnessSeekBar;
    private TextView brightnessValueText;
    /**
     * When ticked, the bar is disabled and saveMode stores -1 as the brightness.
     */
    private CheckBox brightnessAutoCheckBox;
    /**
     * Swapped between mipmaps B and G as the brightness panel collapses and expands.
     */
    private ImageView brightnessArrow;

    // Ring volume section
    private LinearLayout volumePanel;
    /**
     * Runs from 0 to the device's maximum media volume; 0 means vibrate, and a stored -1 means
     * mute.
     */
    private SeekBar volumeSeekBar;
    private TextView volumeValueText;
    /**
     * When ticked, saveMode stores -1 volume and sets the volume status to true.
     */
    private CheckBox volumeMuteCheckBox;
    private ImageView volumeArrow;

    // Screen timeout section
    private LinearLayout timeoutPanel;
    /**
     * Holds an index into TIMEOUT_VALUES, not seconds; its max is TIMEOUT_MAX_INDEX.
     */
    private SeekBar timeoutSeekBar;
    private TextView timeoutValueText;
    private ImageView timeoutArrow;

    // Wireless and network toggles
    private ToggleButton wifiToggle;
    private ToggleButton mobileDataToggle;
    private ToggleButton autoSyncToggle;
    private ToggleButton bluetoothToggle;
    /**
     * Tapping these rows flips the matching toggle in viewOnClick; configDevices disables both
     * rows when the device lacks the feature.
     */
    private RippleRelativeLayout mobileDataRow;
    private RippleRelativeLayout bluetoothRow;
    /**
     * Greyed through updateLabelColor when its feature is missing.
     */
    private TextView mobileDataLabel;
    private TextView bluetoothLabel;

    // Buttons + request codes
    private RippleButton confirmButton;
    /**
     * Request code for the system write-settings screen; onActivityResult relaunches that screen
     * under this code until permission is granted.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 2;

    // =====================================================================
    // Formatting helpers
    // =====================================================================

    /**
     * Formats a timeout value as a human readable label (e.g. "30s", "5m"),
     * snapped to the nearest step in TIMEOUT_VALUES.
     */
    private String formatTimeoutLabel(int seconds) {
        // Snaps first, so any seconds value maps to a listed step: 45 goes to index 2 and prints
        // "1m", and 20 goes to index 1 and prints "30s".
        int index = timeoutIndexOf(seconds);
        int value = TIMEOUT_VALUES[index];
        // Steps under a minute print in seconds, so 15 becomes "15s".
        if (value < 60) {
            return value + "s";
        }
        // Every step from 60 up is a whole number of minutes, so the division loses nothing: 600
        // prints "10m" and 1800 prints "30m".
        return (value / 60) + "m";
    }

    /**
     * Returns the name entered in the inline editor; falls back to the shown
     * name and then to the title.
     */
    private String getEnteredModeName() {
        // The typed text comes first; if it is empty, the name already shown on the label is kept.
        String name = modeNameInput.getText().toString();
        if (name.length() == 0) {
            name = modeNameText.getText().toString();
        }
        if (name.length() == 0) {
            // Last fallback is the screen title, which getTitleData derives from the mode, or the
            // generic custom title when there is no mode.
            name = (String) getTitleData();
        }
        return name;
    }

    /**
     * Maps a duration in seconds to one of the timeout steps in TIMEOUT_VALUES.
     */
    private int timeoutIndexOf(int timeoutSeconds) {
        // Each step covers everything above the previous step up to and including itself, so
        // values round up: 16 to 30 gives 1 and 301 to 600 gives 5, while zero and negative values
        // give 0.
        if (timeoutSeconds <= 15) {
            return 0;
        }
        if (timeoutSeconds > 15 && timeoutSeconds <= 30) {
            return 1;
        }
        if (timeoutSeconds > 30 && timeoutSeconds <= 60) {
            return 2;
        }
        if (timeoutSeconds > 60 && timeoutSeconds <= 120) {
            return 3;
        }
        if (timeoutSeconds > 120 && timeoutSeconds <= 300) {
            return 4;
        }
        if (timeoutSeconds > 300 && timeoutSeconds <= 600) {
            return 5;
        }
        // Anything above 600 seconds, however large, lands on the 1800-second step.
        return TIMEOUT_MAX_INDEX;  // above 600s → last step
    }

    // =====================================================================
    // Initialization: form initialization (either empty (new) or pre-filled (edit))
    // =====================================================================

    /**
     * Populates the form with default or existing values. Chooses defaults from
     * system settings when no batteryMode is passed in; otherwise reads values
     * from the existing batteryMode.
     */
    private void loadModeIntoViews() {
        LogUtils.logError("simplemon -->initDatas");

        // Also sets isNewMode, which saveMode reads to choose between insert and update, so this
        // must run before any save.
        if (batteryMode == null) {
            isNewMode = true;
            editIcon.setVisibility(View.VISIBLE);
            // New modes get one of two internal names: custom1 if no stored mode has that name,
            // otherwise custom2.
            if (modeDao.findModeByName("battery mode custom1") == null) {
                customModeName = "battery mode custom1";
            } else {
                customModeName = "battery mode custom2";
            }

            // defaults from system settings
            int brightness = (int) Math
                    .ceil((float) modeSettings.getScreenBrightness() * 100 / BRIGHTNESS_MAX);
            // Folds the ringer mode into the form's volume encoding: silent becomes -1 (mute),
            // vibrate becomes 0, and any other mode uses the current media volume level.
            int ringVolume = modeSettings.getRingerMode();
            if (ringVolume == 0) { // silent
                ringVolume = -1;
            } else if (ringVolume == 1) { // vibrate
                ringVolume = 0;
            } else {
                ringVolume = modeSettings.getMediaVolume();
            }
            int timeout = modeSettings.getScreenOffTimeout();
            // Each flag comes from a raw state code: Wi-Fi counts as on for any state other than
            // 1, mobile data for any value other than 0, and Bluetooth for any state other than
            // 10.
            boolean wifi = modeSettings.getWifiState() != 1;
            boolean mobileData = modeSettings.getMobileDataSetting() != 0;
            boolean bluetooth = modeSettings.getBluetoothState() != 10;
            boolean autoSync = modeSettings.isMasterSyncEnabled();

            // Brightness reaches configDevices as a percentage rounded up by the ceil above, so a
            // raw 128 gives ceil(50.2) = 51.
            configDevices(brightness, ringVolume, timeout, wifi, mobileData, bluetooth, autoSync);
        } else {
            isNewMode = false;
            // Only the two generated custom names can be renamed; built-in modes hide the edit
            // icon.
            if (batteryMode.getModeName().equals("battery mode custom1")
                    || batteryMode.getModeName().equals("battery mode custom2")) {
                editIcon.setVisibility(View.VISIBLE);
            } else {
                editIcon.setVisibility(View.GONE);
            }

            // values from the existing mode
            int brightness = batteryMode.getBrightPercentage();
            // Stored values already use the form's encodings: -1 brightness for auto, -1 volume
            // for mute, and the timeout in seconds.
            int ringVolume = batteryMode.getVolume();
            int timeout = batteryMode.getTimeout();
            boolean wifi = batteryMode.isWifi();
            boolean mobileData = batteryMode.isMobileData();
            boolean bluetooth = batteryMode.ismBlueTooth();
            boolean autoSync = batteryMode.isAutoSync();

            LogUtils.logError("simplemon --> " + batteryMode.toString());
            configDevices(brightness, ringVolume, timeout, wifi, mobileData, bluetooth, autoSync);
        }
    }

    /**
     * Applies the resolved setting values to the corresponding seek bars and toggle
     * buttons, disabling mobile data and bluetooth when they are not supported.
     */
    private void configDevices(int brightDay, int ringtone, int timeoutDay, boolean wifiSwitch,
                               boolean mobileDataSwitch, boolean bluetoothSwitch, boolean syncSwitch) {
        // brightness
        if (brightDay == -1) {
            // Auto brightness parks the bar at 1; the check box ticked further down then disables
            // it.
            brightnessSeekBar.setProgress(BRIGHTNESS_MIN);
        } else {
            // Adding 1 before scaling makes up for the truncation in saveMode, so a percentage
            // survives a load and save: 50 gives 51*255/100 = 130, and saving 130 gives 13000/255
            // = 50 again. 100 gives 257, which the bar clamps to its max of 255.
            brightDay++;
            // Changing the progress here runs onProgressChanged, which does not check fromUser, so
            // loading the form already applies this brightness to the device.
            brightnessSeekBar.setProgress(brightDay * BRIGHTNESS_MAX / 100);
        }

        // ring volume
        volumeSeekBar.setProgress(ringtone);

        // timeout
        timeoutSeekBar.setProgress(timeoutIndexOf(timeoutDay));

        // wifi
        wifiToggle.setChecked(wifiSwitch);

        // sync
        autoSyncToggle.setChecked(syncSwitch);

        // mobile data
        if (!DeviceFeatures.hasMobileData()) {
            // With no mobile data the row and toggle are disabled and forced off, so saveMode
            // stores false whatever the mode held.
            mobileDataRow.setEnabled(false);
            mobileDataToggle.setEnabled(false);
            mobileDataToggle.setChecked(false);
            updateLabelColor(mobileDataLabel, false);
        } else {
            mobileDataRow.setEnabled(true);
            mobileDataToggle.setEnabled(true);
            mobileDataToggle.setChecked(mobileDataSwitch);
            updateLabelColor(mobileDataLabel, true);
        }
        // bluetooth
        if (!DeviceFeatures.hasBluetooth()) {
            // Bluetooth gets the same treatment, so its saved flag is also false on devices
            // without it.
            bluetoothRow.setEnabled(false);
            bluetoothToggle.setEnabled(false);
            bluetoothToggle.setChecked(false);
            updateLabelColor(bluetoothLabel, false);
        } else {
            bluetoothRow.setEnabled(true);
            bluetoothToggle.setEnabled(true);
            bluetoothToggle.setChecked(bluetoothSwitch);
            updateLabelColor(bluetoothLabel, true);
        }

        // Ticked after the bar is set, so the listener's applyBrightness(-1) and "auto" label
        // replace the percentage text that onProgressChanged wrote; the listener only fires if the
        // box was not already ticked.
        if (brightDay == -1) {
            brightnessAutoCheckBox.setChecked(true);
        }

        // A -1 volume ticks mute, whose listener disables the bar and switches the device to
        // silent.
        if (ringtone == -1) {
            volumeMuteCheckBox.setChecked(true);
        }
    }

    /**
     * Finds and sets up the views.
     */
    private void initViews() {

        // Starts in display mode: the label shows the title and the editor layout stays hidden
        // until the edit icon is tapped.
        modeNameText = (TextView) findViewById(R.id.sg);
        modeNameText.setVisibility(View.VISIBLE);
        ViewUtils.setTextSafely(modeNameText, getTitleData());
        modeNameInputLayout = (RelativeLayout) findViewById(R.id.rg);
        modeNameInputLayout.setVisibility(View.GONE);

        modeNameInput = (EditText) findViewById(R.id.qg);
        modeNameInput.setFocusable(true);
        modeNameInput.setFocusableInTouchMode(true);

        inputMethodManager = (InputMethodManager) modeNameInput
                .getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        modeNameInput
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view,
                                                  int action_id, KeyEvent event) {
                        LogUtils.logErrorTagged("simplemon -->action", action_id+"");
                        // Done, or IME_NULL as sent for an Enter key, commits the name: the
                        // keyboard is hidden, the label gets the entered name and the editor is
                        // swapped out. Other actions return false so default handling goes on.
                        if (action_id == EditorInfo.IME_ACTION_DONE
                                || action_id == EditorInfo.IME_NULL) {
                            if (inputMethodManager.isActive()) {
                                inputMethodManager
                                        .hideSoftInputFromWindow(
                                                view.getApplicationWindowToken(), 0);
                            }
                            modeNameText.setText(getEnteredModeName());
                            modeNameInputLayout.setVisibility(View.GONE);
                            modeNameText.setVisibility(View.VISIBLE);
                            editIcon.setVisibility(View.VISIBLE);
                            return true;
                        }
                        return false;
                    }
                });

        // Looked up after the editor listener that refers to it; loadModeIntoViews later decides
        // whether it stays visible.
        editIcon = (ImageView) findClickableView(R.id.pg);
        editIcon.setVisibility(View.VISIBLE);

        // closes the screen when clicked, see viewOnClick
        findClickableView(R.id.kg);
        ((RippleRelativeLayout) findClickableView(R.id.z1))
                .setRippleColor(getThemeColor(R.color.e));
        ((TextView) findViewById(R.id.h1)).setText(getLocalizedString("battery_switch_bright"));
        brightnessArrow = (ImageView) findViewById(R.id.g1);
        brightnessArrow.setImageResource(R.mipmap.B);
        brightnessValueText = (TextView) findViewById(R.id.i1);
        brightnessPanel = (LinearLayout) findViewById(R.id.K1);
        // The panels reuse the same child ids (ai, cj, rj), so each control is looked up inside
        // its own panel rather than from the activity.
        brightnessAutoCheckBox = (CheckBox) brightnessPanel
                .findViewById(R.id.ai);
        brightnessSeekBar = (SeekBar) brightnessPanel
                .findViewById(R.id.cj);
        LogUtils.logError("simplemon --> setOnSeekBarChangeListener");
        brightnessSeekBar.setOnSeekBarChangeListener(this);
        // A max of BRIGHTNESS_MAX makes the progress a raw brightness value, not a percentage.
        brightnessSeekBar.setMax(BRIGHTNESS_MAX);
        ((TextView) brightnessPanel.findViewById(R.id.rj)).setText(getLocalizedString("battery_switch_auto"));
        brightnessAutoCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton v,
                                                 boolean is_auto) {
                        LogUtils.logError("simplemon -->simplemon --> checkBoxB.setOnCheckedChangeListener");
                        // Auto freezes the bar and applies -1. Unticking reapplies the bar's
                        // position, with 0 raised to 1, and shows it as a rounded-up percentage:
                        // position 1 shows ceil(100/255) = 1%, and 128 shows 51%.
                        if (is_auto) {
                            brightnessSeekBar.setEnabled(false);

                            applyBrightness(-1);
                            brightnessValueText.setText(getLocalizedString("battery_switch_auto"));
                        } else {
                            int progress = brightnessSeekBar.getProgress();
                            if (progress == 0) {
                                progress = BRIGHTNESS_MIN;
                            } else {
                                progress = brightnessSeekBar.getProgress();
                            }
                            applyBrightness(progress);
                            brightnessSeekBar.setEnabled(true);
                            int brightDay = (int) Math
                                    .ceil((float) progress * 100 / BRIGHTNESS_MAX);
                            brightnessValueText.setText(brightDay + "%");
                        }
                    }
                });
        ((RippleRelativeLayout) findClickableView(R.id.D1))
                .setRippleColor(getThemeColor(R.color.e));
        // sound
        ((TextView) findViewById(R.id.P1)).setText(getLocalizedString("battery_switch_volume"));
        volumeArrow = (ImageView) findViewById(R.id.O1);
        volumeArrow.setImageResource(R.mipmap.B);
        volumeValueText = (TextView) findViewById(R.id.Q1);
        volumePanel = (LinearLayout) findViewById(R.id.L1);
        volumeMuteCheckBox = (CheckBox) volumePanel.findViewById(R.id.ai);
        volumeSeekBar = (SeekBar) volumePanel.findViewById(R.id.cj);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        // The max comes from the device's media volume range, so stored volumes are in device
        // volume steps.
        volumeSeekBar.setMax(modeSettings.getMaxMediaVolume());
        ((TextView) volumePanel.findViewById(R.id.rj)).setText(getLocalizedString("battery_switch_ring_mute"));
        volumeMuteCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton v,
                                                 boolean isChecked) {
                        // Ticking mute sets silent mode; unticking sets vibrate at position 0, or
                        // normal mode with the bar's level as media volume above 0.
                        if (isChecked) {
                            volumeSeekBar.setEnabled(false);
                            modeSettings.setSilentMode();
                            volumeValueText.setText(getLocalizedString("battery_switch_ring_mute"));
                        } else {
                            if (volumeSeekBar.getProgress() == 0) {
                                modeSettings.setVibrateMode();
                                volumeValueText.setText(getLocalizedString("battery_mode_sound_vibrate"));
                            } else if (volumeSeekBar.getProgress() > 0) {
                                modeSettings.setNormalMode();
                                modeSettings.setMediaVolume(volumeSeekBar.getProgress());
                                volumeValueText.setText(getLocalizedString("battery_mode_sound_ring"));
                            } else {
                                modeSettings.setSilentMode();
                                volumeValueText.setText(getLocalizedString("battery_switch_ring_mute"));
                            }

                            volumeSeekBar.setEnabled(true);
                        }
                    }
                });
        // timeout
        ((RippleRelativeLayout) findClickableView(R.id.F1))
                .setRippleColor(getThemeColor(R.color.e));
        ((TextView) findViewById(R.id.N1)).setText(getLocalizedString("battery_switch_timeout"));
        timeoutArrow = (ImageView) findViewById(R.id.T1);
        timeoutArrow.setImageResource(R.mipmap.B);
        timeoutValueText = (TextView) findViewById(R.id.U1);
        timeoutPanel = (LinearLayout) findViewById(R.id.M1);
        ((LinearLayout) timeoutPanel.findViewById(R.id.Zc)).setVisibility(View.GONE);
        timeoutSeekBar = (SeekBar) timeoutPanel.findViewById(R.id.cj);
        timeoutSeekBar.setOnSeekBarChangeListener(this);
        // Bar positions 0 to 6 are indexes into TIMEOUT_VALUES.
        timeoutSeekBar.setMax(TIMEOUT_MAX_INDEX);

        // wifi
        RippleRelativeLayout mobileWifi = (RippleRelativeLayout) findClickableView(R.id.Nj);
        mobileWifi.setRippleColor(getThemeColor(R.color.e));
        wifiToggle = (ToggleButton) findViewById(R.id.a2);
        ((TextView) findViewById(R.id.H1)).setText(getLocalizedString("battery_switch_wifi"));
        View mwLine = findViewById(R.id.Mj);
        // On Android 10 (API 29) and later the Wi-Fi row and its divider are hidden, but the
        // toggle's state is still saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mobileWifi.setVisibility(View.GONE);
            mwLine.setVisibility(View.GONE);
        } else {
            mobileWifi.setVisibility(View.VISIBLE);
            mwLine.setVisibility(View.VISIBLE);
        }
        mobileDataRow = (RippleRelativeLayout) findClickableView(R.id.da);
        mobileDataRow.setRippleColor(getThemeColor(R.color.e));
        mobileDataToggle = (ToggleButton) findViewById(R.id.r1);
        mobileDataLabel = (TextView) findViewById(R.id.B1);
        mobileDataLabel.setText(getLocalizedString("battery_switch_mobiledata"));

        // sync
        ((RippleRelativeLayout) findClickableView(R.id.ae))
                .setRippleColor(getThemeColor(R.color.e));
        bluetoothToggle = (ToggleButton) findViewById(R.id.d1);
        ((TextView) findViewById(R.id.c1)).setText(getLocalizedString("battery_switch_autosync"));

        // bluetooth
        bluetoothRow = (RippleRelativeLayout) findClickableView(R.id.M2);
        bluetoothRow.setRippleColor(getThemeColor(R.color.e));
        autoSyncToggle = (ToggleButton) findViewById(R.id.b1);
        bluetoothLabel = (TextView) findViewById(R.id.x1);
        bluetoothLabel.setText(getLocalizedString("battery_switch_bluetooth"));
        View bsLine = findViewById(R.id.L2);
        // On Android 12 (API 31) and later the Bluetooth row and its divider are hidden, but the
        // toggle's state is still saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bluetoothRow.setVisibility(View.GONE);
            bsLine.setVisibility(View.GONE);
        } else {
            bluetoothRow.setVisibility(View.VISIBLE);
            bsLine.setVisibility(View.VISIBLE);
        }

        // cancel
        ((RippleButton) findClickableView(R.id.V3)).setText(getLocalizedString("cancel"));
        // Kept as a field because saveMode turns off its clickability to block a second save.
        confirmButton = (RippleButton) findClickableView(R.id.W3);
        confirmButton.setBackgroundResource(R.drawable.r);
        confirmButton.setText(getLocalizedString("battery_mode_modify_confirm_btn"));
    }

    // =====================================================================
    // Save action
    // =====================================================================

    /**
     * Builds a BatteryMode from the current form state, persists it (insert for
     * new, update for existing) and reconciles "checked" state across all modes so
     * only the saved one is checked.
     */
    private void saveMode() {
        // Turned off first; viewOnClick only calls saveMode while the button is clickable, so a
        // second tap before finish cannot save twice.
        confirmButton.setClickable(false);
        BatteryMode newMode;
        if (isNewMode) {
            newMode = new BatteryMode();
        } else {
            // Editing reuses the passed mode object, so its fields are overwritten in place.
            newMode = batteryMode;
        }
        String modeName = "";
        // Sets only the user-facing tag name; an empty result falls back through
        // getEnteredModeName. The internal modeName set below never changes for an existing mode.
        if (modeNameInput.getText() == null) {
            modeName = modeName + modeNameInput.getHint().toString();
        } else {
            modeName = modeName + modeNameInput.getText().toString();
        }
        if (modeName.length() == 0) {
            modeName = getEnteredModeName();
        }
        newMode.setModeTagName(modeName);
        // Raw to percent truncates, so 130 stores 50 and 2 stores 0; -1 marks auto.
        int brightPercentage = brightnessAutoCheckBox.isChecked() ? -1 : brightnessSeekBar.getProgress() * 100 / BRIGHTNESS_MAX;
        newMode.setBrightPercentage(brightPercentage);
        // -1 marks mute; otherwise the raw level is stored, where 0 means vibrate.
        int volume = volumeMuteCheckBox.isChecked() ? -1 : volumeSeekBar.getProgress();
        newMode.setVolume(volume);
        newMode.setVolumeStatus( volumeMuteCheckBox.isChecked());
        // The bar holds an index, so this yields seconds: position 4 stores 300.
        int timeout = TIMEOUT_VALUES[timeoutSeekBar.getProgress()];
        newMode.setTimeout(timeout);
        newMode.setWifi(wifiToggle.isChecked());
        newMode.setMobileData(mobileDataToggle.isChecked());
        newMode.setBlueTooth(bluetoothToggle.isChecked());
        newMode.setAutoSync(autoSyncToggle.isChecked());
        // The saved mode is marked checked; the loop below clears the flag on the other modes.
        newMode.setChecked(true);
        if (isNewMode) {
            newMode.setModeName(customModeName);
            newMode.setModeDescription(getLocalizedString("battery_mode_name_custom_desc"));
            modeDao.addMode(newMode);
        } else {
            newMode.setModeName(batteryMode.getModeName());
            modeDao.updateMode(newMode);
        }

        // set other modes as unchecked
        for (BatteryMode otherMode : modeDao.getAllModes()) {
            if (otherMode.getModeName().equals(newMode.getModeName())) {
                continue;
            }
            otherMode.setChecked(false);
            modeDao.updateMode(otherMode);
        }
        // Applied only after all writes so the device follows the stored state; finish then closes
        // the screen without a result.
        modeSwitcher.applyMode(newMode);
        finish();
    }

    // =====================================================================
    // UI helpers
    // =====================================================================

    private void updateLabelColor(TextView label, boolean enabled) {
        // Null labels are ignored; disabled rows get color s and enabled rows color B.
        if (label == null) {
            return;
        }
        Resources textData = getResources();
        if (!enabled) {
            label.setTextColor(textData.getColor(R.color.s));
        } else {
            label.setTextColor(textData.getColor(R.color.B));
        }
    }

    /**
     * Applies a brightness seek bar value (0..BRIGHTNESS_MAX, or -1 for auto)
     * to the system settings; 0 is raised to 1.
     */
    private void applyBrightness(int percent) {
        // Takes a raw bar value despite its name and passes a truncated percentage, so 128 gives
        // 50. For the window, only 0 is raised to BRIGHTNESS_MIN; -1 passes 0 as the percentage
        // and -1 to the window.
        modeSettings.setBrightnessPercent(percent * 100 / BRIGHTNESS_MAX);
        if (percent == 0) {
            modeSettings.setWindowBrightness(this, percent + BRIGHTNESS_MIN);
        } else {
            modeSettings.setWindowBrightness(this, percent);
        }
    }

    /** Applies a ring volume level to the system. */
    private void applyRingVolume(int volume) {
        // Called from onProgressChanged only for levels above 0; mute and vibrate go through
        // ring-mode calls instead.
        modeSettings.setMediaVolume(volume);
    }

    // =====================================================================
    // Activity lifecycle overrides
    // =====================================================================

    @Override
    protected Object getTitleData() {
        // Maps the four built-in internal names to localized titles; any other stored mode shows
        // its tag name, and a new mode shows the generic custom title.
        if (batteryMode != null) {
            String modeName = batteryMode.getModeName();
            if ("battery mode initial".equals(modeName)) {
                return getLocalizedString("battery_mode_name_initial");
            } else if ("battery mode ultimate".equals(modeName)) {
                return getLocalizedString("battery_mode_name_ultimate");
            } else if ("battery mode night".equals(modeName)) {
                return getLocalizedString("battery_mode_name_night");
            } else if ("battery mode day".equals(modeName)) {
                return getLocalizedString("battery_mode_name_day");
            } else {
                return batteryMode.getModeTagName();
            }
        } else {
            return getLocalizedString("battery_mode_name_custom");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // Once write permission is granted the form is filled, which onCreate skips when
                // its own check fails. Otherwise this package's write-settings screen opens again
                // under the same code.
                if (Settings.System.canWrite(this)) {
                    loadModeIntoViews();
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the intent is read, with the request code that onActivityResult handles.
        modeHelper = new NotificationPermissionHelper(this, REQUEST_CODE_WRITE_SETTINGS);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The "batterymode" extra holds a serialized BatteryMode to edit; with no extra
                // the screen creates a new mode.
                batteryMode = (BatteryMode) extras.getSerializable("batterymode");
            }
        }

        // These must exist before initViews, which reads the maximum media volume from
        // modeSettings.
        modeDao = new BatteryModeDao(this);
        modeSwitcher = new BatteryModeController();
        modeSettings = new DeviceSettings();

        setContentView(R.layout.g0);

        // Views are wired before loading because loadModeIntoViews writes into them; if the
        // permission check fails, loading waits for onActivityResult.
        initViews();
        if (NotificationPermissionHelper.checkNotificationPermissions()) {
            loadModeIntoViews();
        }
    }

    // =====================================================================
    // SeekBar callbacks
    // =====================================================================

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Runs for user drags and for the setProgress calls in configDevices alike, since fromUser
        // is not checked.
        if (brightnessSeekBar == seekBar) {
            LogUtils.logErrorTagged("simplemon -->seekBarB", progress+"");
            applyBrightness(progress);
            // The shown percent truncates but never reads 0%: position 2 gives 200/255 = 0, shown
            // as 1%.
            int brightDay = progress * 100 / BRIGHTNESS_MAX;
            if (brightDay == 0) {
                brightDay = 1;
            }
            brightnessValueText.setText(brightDay + "%");
        } else if (volumeSeekBar == seekBar) {
            LogUtils.logErrorTagged("simplemon -->seekBarS", progress+"");
            // While muted only the label changes. Level 0 only relabels as vibrate, and higher
            // levels set the media volume directly.
            if (volumeMuteCheckBox.isChecked()) {
                volumeValueText.setText(getLocalizedString("battery_switch_ring_mute"));
            } else {
                if (progress == 0) {
                    volumeValueText.setText(getLocalizedString("battery_mode_sound_vibrate"));
                } else {
                    volumeValueText.setText(getLocalizedString("battery_mode_sound_ring"));
                    applyRingVolume(progress);
                }
            }
        } else if (timeoutSeekBar == seekBar) {
            LogUtils.logErrorTagged("simplemon -->seekBarT", progress+"");
            // Progress is an index into TIMEOUT_VALUES; the timeout only changes the label and is
            // not applied until save.
            int timeout = TIMEOUT_VALUES[progress];
            timeoutValueText.setText(formatTimeoutLabel(timeout));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // =====================================================================
    // Click dispatcher
    // =====================================================================

    /**
     * Central click dispatcher for the activity. Closes the inline name editor
     * when interacting with anything else and routes clicks on toggles, panel
     * expansion buttons, row taps, cancel, and confirm to their handlers.
     */
    @Override
    protected void viewOnClick(View v) {
        super.viewOnClick(v);

        // Any click while the name editor is open commits it the same way as the Done action, so
        // tapping another control keeps the typed name.
        if (inputMethodManager.isActive(modeNameInput)
                && modeNameInputLayout.getVisibility() == View.VISIBLE) {
            inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

            modeNameText.setText(getEnteredModeName());
            modeNameInputLayout.setVisibility(View.GONE);
            modeNameText.setVisibility(View.VISIBLE);
            editIcon.setVisibility(View.VISIBLE);
        }

        int vid = v.getId();
        // Edit icon: the label is swapped for the editor, the cursor is placed after the existing
        // text and the keyboard is raised.
        if (vid == R.id.pg) {
            modeNameText.setVisibility(View.GONE);
            editIcon.setVisibility(View.GONE);
            modeNameInputLayout.setVisibility(View.VISIBLE);
            modeNameInput.requestFocus();
            modeNameInput.setSelection(modeNameInput.getText().length());
            inputMethodManager.showSoftInput(modeNameInput, 0);

        } else if (vid == R.id.z1) {
            // Each header toggles its panel; arrow B marks collapsed and G marks expanded.
            if (brightnessPanel.getVisibility() == View.VISIBLE) {
                brightnessPanel.setVisibility(View.GONE);
                brightnessArrow.setImageResource(R.mipmap.B);
            } else {
                brightnessPanel.setVisibility(View.VISIBLE);
                brightnessArrow.setImageResource(R.mipmap.G);
            }
        } else if (vid == R.id.D1) {
            if (volumePanel.getVisibility() == View.VISIBLE) {
                volumePanel.setVisibility(View.GONE);
                volumeArrow.setImageResource(R.mipmap.B);
            } else {
                volumePanel.setVisibility(View.VISIBLE);
                volumeArrow.setImageResource(R.mipmap.G);
            }
        } else if (vid == R.id.F1) {
            if (timeoutPanel.getVisibility() == View.VISIBLE) {
                timeoutPanel.setVisibility(View.GONE);
                timeoutArrow.setImageResource(R.mipmap.B);
            } else {
                timeoutPanel.setVisibility(View.VISIBLE);
                timeoutArrow.setImageResource(R.mipmap.G);
            }
        } else if (vid == R.id.Nj) {
            // Row taps only flip the toggle; nothing reaches the device until saveMode.
            wifiToggle.setChecked(!wifiToggle.isChecked());
        } else if (vid == R.id.da) {
            mobileDataToggle.setChecked(!mobileDataToggle.isChecked());
        } else if (vid == R.id.ae) {
            autoSyncToggle.setChecked(!autoSyncToggle.isChecked());
        } else if (vid == R.id.M2) {
            bluetoothToggle.setChecked(!bluetoothToggle.isChecked());
        }

        // Close and cancel both leave without saving; brightness and sound changes already applied
        // by the sliders and check boxes stay in effect.
        if (vid == R.id.kg) {
            finish();
        } else if (vid == R.id.V3) {
            // cancel
            finish();
        } else if (vid == R.id.W3) {
            // confirm
            Log.e("confirm", "viewOnClick: " );

            // Only the first confirm reaches saveMode, which turns clickability off at once.
            if (confirmButton.isClickable()) {
                saveMode();
            }
        }

    }

}
