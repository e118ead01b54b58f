package com.jalnerel.mobilecare.slidemenu.batterysaver.helper;

import android.content.Context;
import android.media.AudioManager;

import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DeviceFeatures;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PowerUsageEstimator;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.batterysaver.model.BatteryMode;
import com.jalnerel.mobilecare.statusbar.BatteryNotifyController;
import com.jalnerel.mobilecare.system.receiver.ChargingReceiver;

import battery.saver.BatteryModeDao;
import battery.saver.BatterySaverPrefs;
import device.control.DeviceSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a BatteryMode into device settings and scores how many minutes it adds to or takes from
 * battery life. drainScore, batteryLevel and the cached stepBase are shared by every call on one
 * instance.
 */
public class BatteryModeController {

    /**
     * The database dao
     */
    private BatteryModeDao modeDao;

    /**
     * Current battery level percentage.
     */
    private int batteryLevel = 0;

    /**
     * The helper to collect the charging usages.
     */
    private BatterySaverPrefs history;

    /**
     * The power profile helper used to weigh each component.
     */
    private PowerUsageEstimator hardwarePower;

    /**
     * The stored "last" mode, refreshed from the current settings.
     */
    private BatteryMode lastMode = null;

    /**
     * The mode last loaded by name.
     */
    private BatteryMode selectedMode;

    private DeviceSettings settings = new DeviceSettings();

    /** The drain score of the current mode, in minutes.*/
    private int drainScore = 0;

    /** Parameters for calculation */
    private double baseline = 0.0;
    private final int upperLevel = 80;
    private final int fullDrain = 280;
    private final int midDrain = 180;
    private final int brightBase = 125;
    private final int lowLevel = 60;
    private final int halfLevel = 50;
    private final int smallLevel = 20;
    private final int tinyLevel = 10;
    /**
     * Step lengths in milliseconds per battery percent: 5, 8 and 10 minutes (300000, 480000 and
     * 600000 ms).
     */
    private final long shortStep = 1000 * 60 * 5;
    private final long midStep = 1000 * 60 * 8;
    private final long longStep = 1000 * 60 * 10;
    /**
     * Set once by the first componentDrain() call and then kept, so later level changes do not
     * move it.
     */
    private long stepBase = 0;

    public BatteryModeController(){
        history = new BatterySaverPrefs();
        // Make sure the repository singleton exists.
        BatteryModeRepository.getInstance();
    }

    /**
     * Parse the battery level from a string text.
     */
    public int parseLevel(String levelText) {
        // Null or empty text yields 0 without touching the batteryLevel field.
        if ("".equals(levelText) || levelText == null) {
            return 0;
        }
        String regEx = "[^0-9]";
        // Strip everything that is not a digit.
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(levelText);
        // Only digits are kept, so "85%" becomes 85 and "1.5" becomes 15.
        String trimLevel = m.replaceAll("").trim();
        batteryLevel = Integer.valueOf(trimLevel);
        // The return value is capped at 100, but the batteryLevel field keeps the uncapped number:
        // "120" stores 120 and returns 100.
        return batteryLevel > 100 ? 100 : batteryLevel;
    }

    /**
     * Updates the device settings to represents the mode supplied.
     * <p>
     * <b>Note: any pre-changed to settings will be cancelled when this method
     * called.</b>
     *
     * @param mode the battery mode to apply.
     */
    public void applyMode(BatteryMode mode) {
        // Reset the score
        drainScore = 0;

        //Switched Setting status
        boolean airplaneMode = mode.isAirplane();
        boolean masterSync = mode.isAutoSync();
        boolean wifi = mode.isWifi();
        int brightPercent = mode.getBrightPercentage();
        if (brightPercent != -1) {
            // Percent is scaled to the 0–255 range, and -1 stays as the automatic marker. For
            // example, 50% gives 50 * 255 / 100 = 127.
            brightPercent = brightPercent * 255 / 100;
        }
        int volume = mode.getVolume();
        int time = mode.getTimeout();

        // Airplane mode only ever adds its drain. Plain assignment is enough because drainScore
        // was just reset to 0. For the other components an enabled one subtracts its drain minutes
        // and a disabled one adds them; WiFi carries 2 extra minutes either way.
        if (airplaneMode) {
            drainScore = componentDrain(0);
        }

        /*+++++++++++++++ Common Setting status update code +++++++++++++*/

        drainScore += masterSync ? -componentDrain(1)
                : componentDrain(1);

        // WiFi status changes
        drainScore += wifi ? -(componentDrain(2) + 2)
                : (componentDrain(2) + 2);

        //Write the settings to DeviceSetting model.
        settings.setAirplaneMode(airplaneMode);
        settings.setMasterSync(masterSync);
        settings.setWifiEnabled(wifi);

        // Brightness status
        settings.applyBrightness(brightPercent);

        // Screen time out
        settings.setScreenOffTimeout(time);

        // Bluetooth is scored and written only on devices reporting the feature; otherwise the
        // mode's Bluetooth flag is ignored.
        if (DeviceFeatures.hasBluetooth()) {
            boolean bluetooth = mode.ismBlueTooth();
            drainScore += (bluetooth ? -componentDrain(7)
                    : componentDrain(7));
            settings.setBluetoothEnabled(bluetooth);
        }

        if (DeviceFeatures.hasMobileData()) {

            boolean mobileData = mode.isMobileData();
            drainScore += (mobileData ? -componentDrain(3) : componentDrain(3));

            // Only touch the mobile data setting when it differs.
            boolean isChanged = (settings.getMobileDataSetting() != 0) != mobileData;
            if (isChanged) settings.setMobileDataEnabled(mobileData);
        }

        // Calculate the brightness score according to different screen mode.
        if (-1 == brightPercent) {
            // Automatic brightness.
            drainScore += 40;
        } else if (brightPercent > brightBase) {
            // brightBase 125 is the neutral point on the 0–255 scale, and each 2 steps away from
            // it moves the score by 1 minute. For example, 10% becomes 25, which adds (125 − 25) /
            // 2 = 50.
            drainScore -= (brightPercent - brightBase) / 2;
        } else if (brightPercent < brightBase) {
            drainScore += (brightBase - brightPercent) / 2;
        }

        // Represented the influence of screen on battery drain rate
        if (15 == time) {
            // Only exactly 15, 30 or 60 change the score; other values up to 60 add nothing, and
            // anything above 60 takes 20.
            drainScore += 20;
        } else if (30 == time) {
            drainScore += 12;
        } else if (60 == time) {
            drainScore -= 10;
        } else if (time > 60) {
            drainScore -= 20;
        }

        // Also includes part of contributions for Media and Ringtone volume.
        if (volume > 0) {
            // A positive volume selects normal ringer mode and sets the media volume. 0 means
            // vibrate and a negative value means silent, the same encoding loadInitialMode()
            // writes.
            settings.setNormalMode();
            settings.setMediaVolume(volume);
        } else if (volume == 0) {
            drainScore++;
            settings.setVibrateMode();
        } else {
            drainScore += 2;
            settings.setSilentMode();
        }

        //Audio background
        drainScore += componentDrain(6);

        // Add the time to the power consume left
        int addTime = drainScore;
        // The score is persisted as the added time. previewMode() stores through the same setter,
        // so keep both scoring rules in step.
        BatterySaverPrefs prefs = new BatterySaverPrefs();
        prefs.setAddTime(addTime);

        // Send the mode changed event
        Map<String, String> map = new HashMap<String, String>();
        map.put("addTime", String.valueOf(addTime));
        map.put("brightValue", String.valueOf(brightPercent));
        // Listeners receive addTime and the 0–255 (or -1) brightness as strings.
        EventCenter.getInstance().sendMapEvent("com.jalnerel.mobilecare.event.mode_changed", map);
        map.clear();

        BatteryNotifyController.getInstance().start();

    }

    /**
     * Integer split: 135 gives "2 <hours> 15 <minutes>", with the unit words taken from string
     * resources.
     */
    public String formatDuration(int minutes) {
        int hs = minutes / 60;
        int mis = minutes % 60;
        return hs + " " + LanguageResourceLoader.getString("battery_time_hours") + " " + mis
                + " " + LanguageResourceLoader.getString("battery_time_minutes");
    }

    /**
     * Get the amount of given level percentage.
     *
     * @param percent Percentage, range 1-100.
     * @return Absolute amount of the percentage.
     */
    public int levelAmount(int percent) {
        // Uses the last level stored by parseLevel() or setLevel(). For example, level 45 and 10%
        // give ceil(4.5) = 5.
        double quant = batteryLevel * (percent / 100.0);
        return (int) Math.ceil(quant);
    }

    /**
     * Save current system settings to the Last Mode.
     *
     * @param context
     */
    public void saveToLastMode(Context context) {
        if (modeDao == null) {
            modeDao = new BatteryModeDao(context);
        }
        lastMode=null;
        // A missing "battery mode last" row ends the method without writing anything.
        lastMode = modeDao.findModeByName("battery mode last");
        if (lastMode == null) {
            return;
        }
        lastMode.setAirplane(settings.isAirplaneModeOn());
        lastMode.setAutoSync(settings.isMasterSyncEnabled());
        lastMode.setMobileData(settings.getMobileDataSetting() != 0);
        lastMode.setWifi(settings.getWifiState() != 1);
        lastMode.setBlueTooth(settings.getBluetoothState() != 10);
        // The brightness is converted to a percent the same way loadInitialMode() does it.
        int bright = settings.getScreenBrightness();
        lastMode.setBrightPercentage(bright == -1 ? -1 : Math.max(1, bright * 100 / 255));
        // The ringer mode is mapped to the volume encoding the same way loadInitialMode() does it.
        int ringMode = settings.getRingerMode();
        lastMode.setVolume(ringMode == AudioManager.RINGER_MODE_SILENT ? -1
                : ringMode == AudioManager.RINGER_MODE_VIBRATE ? 0 : settings.getMediaVolume());
        lastMode.setTimeout(settings.getScreenOffTimeout());
        modeDao.updateMode(lastMode);

    }

    /**
     * Load mode according to mode name.
     *
     * @param modeName the mode name
     */
    public BatteryMode loadMode(String modeName) {

        if (modeDao == null) {
            // The DAO is created lazily and then reused by every loader in this class.
            modeDao = new BatteryModeDao(AppEnvironment.getContext());
        }
        // Returns null when no mode has this name; the result is also kept in selectedMode.
        selectedMode = modeDao.findModeByName(modeName);
        return selectedMode;
    }

    /**
     * Estimate the remaining charging time according to battery level and the
     * charging records.
     *
     * @return Time left, formatted in String.
     */
    public String estimateRemainingTime() {
        String timeLeft;

        int acChargePower = history.getAcChargingUsePower();
        int acChargeTime = history.getAcChargingUseTime();
        int usbChargePower = history.getUsbChargingUsePower();
        int usbChargeTime = history.getUsbChargingUseTime();

        long minutesLeft = 0;
        // The AC record is used only while isChargingPlugged() is true, and the USB record only
        // while it is false.
        if (acChargePower > 0 && acChargeTime > 0 && history.isChargingPlugged()) {
            // AC Charging
            LogUtils.logInfo("AC record:" + acChargePower + ","
                    + acChargeTime);
            // Integer minutes per percent, e.g. 300 / 100 = 3. At level 40 this gives (100 − 40) *
            // 3 = 180.
            minutesLeft = acChargeTime / acChargePower;
            minutesLeft = (100 - batteryLevel) * minutesLeft;
        } else if (usbChargePower > 0 && usbChargeTime > 0 && !history.isChargingPlugged()) {
            // USB Charging
            LogUtils.logInfo("USB record:" + usbChargePower + ","
                    + usbChargeTime);
            minutesLeft = usbChargeTime / usbChargePower;
            minutesLeft = (100 - batteryLevel) * minutesLeft;
        }

        // A result of 0 or less, or over 600 minutes, falls back to a level-based guess: level 30
        // gives 180 − 60 = 120, and level 60 gives 125 − 60 = 65.
        if (minutesLeft <= 0 || minutesLeft > 600) {
            // Default drain
            LogUtils.logInfo("custom record,"
                    + acChargePower + "," + usbChargePower);
            int upTime = 0;
            if (batteryLevel < halfLevel && batteryLevel > smallLevel) {
                upTime = midDrain - (batteryLevel * 2);
            } else {
                upTime = brightBase - batteryLevel;
            }
            minutesLeft = upTime;
        }

        long hsLeft = minutesLeft / 60;
        long mLeft = minutesLeft % 60;
        timeLeft = hsLeft + " " + LanguageResourceLoader.getString("battery_time_hours") + " "
                + mLeft + " " + LanguageResourceLoader.getString("battery_time_minutes");
        return timeLeft;

    }

    /**
     * Load the initial mode from the database. At the same time update the
     * database according to current system settings.
     *
     * @return The initial mode.
     */
    public BatteryMode loadInitialMode() {
        if (modeDao == null) {
            modeDao = new BatteryModeDao(AppEnvironment.getContext());
        }
        BatteryMode initialMode = modeDao.findModeByName("battery mode initial");
        if (initialMode == null) {
            // Seeding also deletes the "battery mode default" and "battery mode last" rows, so a
            // saved last mode is lost on this path.
            BatteryModeRepository.getInstance().ensureDefaultModes();
            initialMode = modeDao.findModeByName("battery mode initial");
        }
        // Still null when the table held other modes, since seeding only runs on an empty table.
        if (initialMode == null) {
            return null;
        }

        initialMode.setAirplane(settings.isAirplaneModeOn());
        initialMode.setAutoSync(settings.isMasterSyncEnabled());
        initialMode.setMobileData(settings.getMobileDataSetting() != 0);
        initialMode.setWifi(settings.getWifiState() != 1);
        initialMode.setBlueTooth(settings.getBluetoothState() != 10);

        if (settings.getScreenBrightness() != -1) {

            // Converts 0–255 back to a percent, e.g. 128 * 100 / 255 = 50. Raw values 0–2 give 0
            // and are raised to 1.
            int brightness=settings.getScreenBrightness() * 100 / 255;
            brightness = brightness == 0 ? 1 : brightness;

            initialMode.setBrightPercentage(brightness);
        } else {

            initialMode.setBrightPercentage(-1);
        }

        // Maps the ringer mode to applyMode()'s volume encoding: silent is −1, vibrate is 0,
        // otherwise the media volume.
        int ringMode = settings.getRingerMode();
        switch (ringMode) {
            case AudioManager.RINGER_MODE_SILENT:
                initialMode.setVolume(-1);
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                initialMode.setVolume(0);
                break;

            default:
                initialMode.setVolume(settings.getMediaVolume());
                break;
        }
        initialMode.setTimeout(settings.getScreenOffTimeout());
        modeDao.updateMode(initialMode);
        return initialMode;
    }

    /**
     * Get the drain time of a component by weighing its power against the
     * total power and the remaining battery level.
     *
     * @param componentIDX The component index: 0 airplane, 1 sync, 2 wifi,
     *                     3 mobile data, 4 screen, 5 video, 6 audio, 7 bluetooth.
     * @return The drain time in minutes.
     */
    public int componentDrain(int componentIDX) {
        if (hardwarePower == null) {
            hardwarePower = new PowerUsageEstimator();
        }

        // The total power is cached once it is non-zero; a zero total is queried again on every
        // call.
        if (baseline == 0.0) {
            baseline = hardwarePower.getTotalPower();
        }

        // parseLevel() also overwrites the batteryLevel field as a side effect.
        int batteryLevel = parseLevel(ChargingReceiver.getBatteryLevelText());

        // Calculate the Step Base according to the remaining battery level.
        if (stepBase == 0) {
            // Levels 21–50 use 8-minute steps, 20 and below use 5-minute steps, and above 50 use
            // 10-minute steps. Level 40 gives 480000 * 40 = 19200000 ms.
            if (smallLevel < batteryLevel && batteryLevel <= halfLevel) {
                stepBase = midStep * batteryLevel;
            } else if (batteryLevel <= smallLevel) {
                stepBase = shortStep * batteryLevel;
            } else {
                stepBase = longStep * batteryLevel;
            }
        }

        // A component drawing 5% of the total with that stepBase gives 960000 ms, which is 16
        // minutes. Any index outside 0–7 returns 0.
        int drain = 0;

        switch (componentIDX) {
            case 7: // bluetooth
                double bluetoothPercent = hardwarePower.getBluetoothOnPower() / baseline;

                drain = (int) (bluetoothPercent * stepBase);
                break;

            case 0: // airplane
                double airPlanePercent = hardwarePower.getRadioActivePower() / baseline;
                drain = (int) (airPlanePercent * stepBase);
                break;

            case 3: // mobile data
                double radioPercent = hardwarePower.getRadioOnPower() / baseline;
                drain = (int) (radioPercent * stepBase);
                break;

            case 1: // sync
                double radioOnPercent = hardwarePower.getRadioPowerOn() / baseline;
                drain = (int) (radioOnPercent * stepBase);
                break;

            case 2: // wifi
                double wifiPercent = hardwarePower.getWifiOnPower() / baseline;
                drain = (int) (wifiPercent * stepBase);
                break;

            case 4: // screen
                double screenPercent = hardwarePower.getScreenOnPower() / baseline;
                drain = (int) (screenPercent * stepBase);
                break;

            case 6: // audio
                double audioPercent = hardwarePower.getDspAudioPower() / baseline;
                drain = (int) (audioPercent * stepBase);
                break;

            case 5: // video
                double videoPercent = hardwarePower.getDspVideoPower() / baseline;
                drain = (int) (videoPercent * stepBase);
                break;

        }
        // Convert milliseconds to minutes.
        return drain / 1000 / 60;
    }

    /**
     * Minutes left are the level times the discharge rate plus the given drain minutes. The
     * recorded rate is used only when it lies in 1–20.
     */
    public int adjustedDrain(int drain) {

        int dischargeRate = 0, dischargePower = history.getDischargingUsePower();
        int dischargeTime = history.getDischargingUseTime();

        if (dischargePower > 0 && dischargeTime > 0) {
            dischargeRate = dischargeTime / dischargePower;
            if ((tinyLevel < batteryLevel) && (batteryLevel <= smallLevel)) {
                // With a usable record, the drain is halved at levels 11–20 and cut to a third at
                // 10 or below.
                drain = drain / 2;
            } else if (batteryLevel <= tinyLevel) {
                drain = drain / 3;
            }
        }
        // CALCULATE THE TIME MIGHT DRAINED.
        if (dischargeRate <= 0 || dischargeRate > 20) {
            // Default discharge rate
            if ((halfLevel < batteryLevel) && (batteryLevel < upperLevel)) {
                // Fallback rates in minutes per percent: 51–79 gives 8, 21–50 gives 7, 11–20 gives
                // 5, 10 or below gives 2, and 80 or above gives 10.
                dischargeRate = 8;
            } else if ((smallLevel < batteryLevel) && (batteryLevel <= halfLevel)) {
                dischargeRate = 7;
            } else if ((tinyLevel < batteryLevel) && (batteryLevel <= smallLevel)) {
                drain = drain / 2;
                dischargeRate = 5;
            } else if (batteryLevel <= tinyLevel) {
                drain = drain / 3;
                dischargeRate = 2;
            } else {
                dischargeRate = 10;
            }
        }

        // For example, level 60, rate 8 and drain 30 give 510. A negative sum drops the drain and
        // returns rate × level.
        int timeLeft = batteryLevel * dischargeRate + drain;
        if (timeLeft < 0) {
            timeLeft = dischargeRate * batteryLevel;
        }
        return timeLeft;
    }

    /**
     * Calculates the drain score of the mode supplied and stores it as the
     * added time, without changing the device settings.
     *
     * @param mode the battery mode to rate.
     */
    public void previewMode(BatteryMode mode) {

        // A null mode leaves drainScore and the stored added time unchanged.
        if (mode == null) {
            return;
        }
        // Reset the score
        drainScore = 0;
        // Mirrors applyMode()'s scoring, with the same feature checks, but writes no device
        // setting.
        boolean airplaneMode = mode.isAirplane();
        boolean masterSync = mode.isAutoSync();
        boolean wifi = mode.isWifi();
        int brightnessPercent = mode.getBrightPercentage();
        int volume = mode.getVolume();
        int timeout = mode.getTimeout();

        if (brightnessPercent != -1) {
            brightnessPercent = brightnessPercent * 255 / 100;
        }

        if (airplaneMode) {
            drainScore = componentDrain(0);
        }

    /*++++++++++++++ Common Setting status update code +++++++++++++*/

        drainScore += masterSync ? -componentDrain(1)
                : componentDrain(1);

        // WiFi status changes
        drainScore += wifi ? -(componentDrain(2) + 2) : (componentDrain(2) + 2);

        if (DeviceFeatures.hasBluetooth()) {
            boolean bluetooth = mode.ismBlueTooth();
            drainScore += (bluetooth ? -componentDrain(7) : componentDrain(7));
        }

        if (DeviceFeatures.hasMobileData()) {
            boolean mobileData = mode.isMobileData();
            drainScore += (mobileData ? -componentDrain(3) : componentDrain(3));
        }

        if (-1 == brightnessPercent) {
            // Automatic brightness.
            drainScore += 40;

        } else if (brightnessPercent > brightBase) {
            drainScore -= (brightnessPercent - brightBase) / 2;

        } else if (brightnessPercent < brightBase) {
            drainScore += (brightBase - brightnessPercent) / 2;
        }

        // Scree Time out time
        if (15 == timeout) {
            drainScore += 20;
        } else if (30 == timeout) {
            drainScore += 12;
        } else if (60 == timeout) {
            drainScore -= 10;
        } else if (timeout > 60) {
            drainScore -= 20;
        }

        // Also includes part of contributions for Media and Ringtone volume.
        if (volume <= 0) {
            if (volume == 0) {
                drainScore++;
            } else {
                drainScore += 2;
            }
        }
        // Audio background
        drainScore += componentDrain(6);
        // Add the time to the power consume left
        int addTime = drainScore;
        BatterySaverPrefs prefs = new BatterySaverPrefs();
        prefs.setAddTime(addTime);

    }

    /**
     * Loads the mode with the given name and applies it.
     *
     * @param modeName
     */
    public void applyModeByName(String modeName) {

        if (modeDao == null) {
            modeDao = new BatteryModeDao(AppEnvironment.getContext());
        }
        // A missing mode leaves the device settings untouched, and selectedMode becomes null.
        selectedMode = modeDao.findModeByName(modeName);
        if (selectedMode == null) {
            return;
        }
        applyMode(selectedMode);

    }

    /**
     * Overrides the level used by levelAmount(), estimateRemainingTime() and adjustedDrain() until
     * the next parseLevel().
     */
    public void setLevel(int level) {
        batteryLevel = level;
    }
}
