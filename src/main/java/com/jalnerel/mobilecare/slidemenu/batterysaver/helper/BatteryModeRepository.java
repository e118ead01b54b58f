/*
 * Keeps the app's list of battery modes and, on request, seeds the mode table with four default
 * modes. ensureDefaultModes first removes the stored default and last records, then reloads every
 * remaining mode from BatteryModeDao into the shared list that getMode and getModes read. The
 * class is a lazily created singleton, so every caller sees the same list, and that list stays
 * null until ensureDefaultModes has run at least once.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.helper;

import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.slidemenu.batterysaver.model.BatteryMode;

import battery.saver.BatteryModeDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the stored battery modes and creates the default ones.
 */
public class BatteryModeRepository {

    /**
     * Null until ensureDefaultModes runs; afterwards it holds either the dao's modes or the
     * freshly seeded ones, and getMode indexes straight into it.
     */
    private List<BatteryMode> modes = null;

    private static final Object lock = new Object();
    private static BatteryModeRepository instance = null;

    /**
     * Double-checked creation: the unlocked null test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static BatteryModeRepository getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new BatteryModeRepository();
                }
            }
        }
        return instance;
    }

    public BatteryMode getMode(int index) {
        return modes.get(index);
    }

    public List<BatteryMode> getModes() {
        return modes;
    }

    public String localize(String id) {
        return LanguageResourceLoader.getString(id);
    }

    public void ensureDefaultModes() {
        BatteryModeDao modeDao = new BatteryModeDao(AppEnvironment.getContext());

        // Removing these two records before reading the table means they are neither returned in
        // modes nor counted when deciding whether to seed.
        BatteryMode defaultMode = modeDao.findModeByName("battery mode default");
        if (defaultMode != null) {
            modeDao.deleteMode(defaultMode);
        }

        BatteryMode lastMode = modeDao.findModeByName("battery mode last");
        if (lastMode != null) {
            modeDao.deleteMode(lastMode);
        }

        if (modes != null) {
            modes.clear();
        }

        modes = modeDao.getAllModes();

        // Seeding happens only when the table holds no modes at all; each seeded mode is both
        // added to the list and written through the dao, in the order initial, ultimate, night,
        // day.
        if (modes == null || modes.size() <= 0) {
            modes = new ArrayList<BatteryMode>();
            BatteryMode mainMode = new BatteryMode();
            mainMode.setModeName("battery mode initial");
            mainMode.setModeTagName(localize("battery_mode_name_initial"));
            mainMode.setModeDescription(localize("battery_mode_name_initial_desc"));

            mainMode.setAirplane(false);
            mainMode.setBrightPercentage(10);
            mainMode.setMobileData(false);
            mainMode.setTimeout(15);
            mainMode.setBlueTooth(false);
            mainMode.setWifi(false);
            // A volume of -1 is the value BatteryModeController turns into silent ringer mode,
            // while 0 becomes vibrate.
            mainMode.setVolume(-1);
            mainMode.setAutoSync(false);
            mainMode.setChecked(true);
            modes.add(mainMode);

            modeDao.addMode(mainMode);

            mainMode = new BatteryMode();
            mainMode.setModeName("battery mode ultimate");
            mainMode.setModeTagName(localize("battery_mode_name_ultimate"));
            mainMode.setModeDescription(localize("battery_mode_name_ultimate_desc"));

            mainMode.setAirplane(false);
            mainMode.setBrightPercentage(1);
            mainMode.setMobileData(false);
            mainMode.setTimeout(15);
            mainMode.setBlueTooth(false);
            mainMode.setWifi(false);
            mainMode.setVolume(-1);
            mainMode.setAutoSync(false);
            mainMode.setChecked(false);
            modes.add(mainMode);
            modeDao.addMode(mainMode);

            mainMode = new BatteryMode();
            mainMode.setModeName("battery mode night");
            mainMode.setModeTagName(localize("battery_mode_name_night"));
            mainMode.setModeDescription(localize("battery_mode_name_night_desc"));
            // Night sets only wifi, bluetooth and timeout, so its other fields keep whatever
            // values a new BatteryMode starts with.
            mainMode.setWifi(false);
            mainMode.setBlueTooth(false);
            mainMode.setTimeout(15);
            modes.add(mainMode);
            modeDao.addMode(mainMode);

            mainMode = new BatteryMode();
            mainMode.setModeName("battery mode day");
            mainMode.setModeTagName(localize("battery_mode_name_day"));
            mainMode.setModeDescription(localize("battery_mode_name_day_desc"));
            mainMode.setBlueTooth(false);
            mainMode.setWifi(true);
            mainMode.setBrightPercentage(20);
            mainMode.setVolume(-1);
            mainMode.setTimeout(30);
            modes.add(mainMode);
            modeDao.addMode(mainMode);

        }
    }

}
