/*
 * Keeps a set of settings in the preference file named by CONFIG_NAME through a single lazily
 * created instance. Each setting has a setter writing through the inherited put helpers and a
 * getter reading back under the same key. Most getters go through the read helpers, while
 * isAutoCreateShortcut and getBoosterCount read the preferences object directly with defaults of
 * true and 0. The tip-count key is not a literal but a string resource looked up through the
 * inherited context on every call.
 */
package app.taskkill;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.dao.BasePreferences;

public class TaskConfigPrefs extends BasePreferences {
    private static TaskConfigPrefs instance;

    /**
     * Checks instance once without the lock and again inside it, so threads that both saw null do
     * not each create an instance.
     */
    public static TaskConfigPrefs getInstance() {
        if (instance == null) {
            synchronized (TaskConfigPrefs.class) {
                if (instance == null) {
                    instance = new TaskConfigPrefs();
                }
            }
        }
        return instance;
    }

    /**
     * Resets only the tip count to 0 and the kill-result tip flag to true; the other settings keep
     * their values.
     */
    public void reset() {
        setTipCount(0);
        setShowKillResultTip(true);
    }

    public void setAutoCreateShortcut(boolean autoCreateShortcut) {
        putBoolean2(autoCreateShortcutKey, autoCreateShortcut);
    }

    public void setTipCount(int showTipCount) {
        // getTipCount resolves the same resource for its key, so the two stay paired.
        putInt2(context.getString(R.string.Je), showTipCount);
    }

    public void setBoosterSize(long size) {
        putLong2(boosterSizeKey, size);
    }

    public void setClickNumber(int number) {
        putInt2(clickNumberKey, number);
    }

    public void setCreateShortcutTime(long time) {
        putLong2(createShortcutTimeKey, time);
    }

    public void setLastScreenoffSize(long size) {
        putLong2(lastScreenoffSizeKey, size);
    }

    public void setLastScreenoffTask(long number) {
        putLong2(lastScreenoffTaskKey, number);
    }

    public void setBoosterCount(int count) {
        putInt2(boosterCountKey, count);
    }

    /**
     * Only ever writes true; nothing in this class stores false under this key.
     */
    public void markOneKeyShortcutCreated() {
        putBoolean2(createShortcutKey, true);
    }

    public void setShowKillResultTip(boolean isShow) {
        putBoolean2(showKillResultKey, isShow);
    }

    /**
     * Private so callers go through getInstance; passes CONFIG_NAME to select the preference file.
     */
    private TaskConfigPrefs() {
        super(CONFIG_NAME);
    }

    public boolean isAutoCreateShortcut() {
        return preferences.getBoolean(autoCreateShortcutKey, true);
    }

    public int getTipCount() {
        return readInt(context.getString(R.string.Je));
    }

    public long getBoosterSize() {
        return readLong(boosterSizeKey);
    }

    public int getClickNumber() {
        return readInt(clickNumberKey);
    }

    public long getCreateShortcutTime() {
        return readLong(createShortcutTimeKey);
    }

    public long getLastScreenoffSize() {
        return readLong(lastScreenoffSizeKey);
    }

    public long getLastScreenoffTask() {
        return readLong(lastScreenoffTaskKey);
    }

    public int getBoosterCount() {
        return preferences.getInt(boosterCountKey, 0);
    }

    public boolean isOneKeyShortcutCreated() {
        return readBoolean(createShortcutKey);
    }

    public boolean isShowKillResultTip() {
        return readBoolean(showKillResultKey);
    }

    public static final String CONFIG_NAME = "task_config";
    private final String createShortcutKey = "tk_create_one_key_shortcut";
    private final String createShortcutTimeKey = "tk_create_onekey_shortcut_time";
    private final String showKillResultKey = "tk_show_kill_result_tip";

    private final String clickNumberKey = "click_number";

    private final String boosterSizeKey = "booster_size";

    private final String lastScreenoffSizeKey = "last_screenoff_cleaned_size";

    private final String lastScreenoffTaskKey = "last_screenoff_cleaned_task";

    private final String boosterCountKey = "booster_count";

    private final String autoCreateShortcutKey = "auto_create_shortcut";
}
