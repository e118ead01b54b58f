/*
 * Wraps the base preferences store with typed getters and setters for game booster settings, each
 * tied to a fixed key string. Setters write through putInt2, putBoolean2, putString2 and putLong2.
 * Getters read the same keys back through readInt, readBoolean, readString and readLong, or
 * through the variants ending in Or, which take a fallback value. Only the game booster flag pair
 * takes its key from a string resource, and its getter reads the preferences directly.
 */
package soltezo.storage;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.dao.BasePreferences;

public class GameAppSettings extends BasePreferences {
    /**
     * The accessors below pass literal keys rather than these fields. Changing a key therefore
     * means editing the literal in both the setter and the getter, or old values stop being found.
     */
    private final String addEmptyKey;
    private final String datVersionKey;
    private final String defaultHeightKey;
    private final String latestTempVersionKey;
    private final String latestVersionKey;
    private final String loadingKey;
    private final String manualShortcutKey;
    private final String shortcutTimeKey;
    private final String sortTypeKey;
    private final String startedKey;

    public GameAppSettings() {
        this.startedKey = "gb_started";
        this.loadingKey = "gb_Loading";
        this.addEmptyKey = "gb_add_empty";
        this.sortTypeKey = "gb_by_sort_type";
        this.shortcutTimeKey = "gb_create_game_shortcut_time";
        this.manualShortcutKey = "gb_manual_create_game_shortcut";
        this.datVersionKey = "gb_dat_version";
        this.latestVersionKey = "gb_dat_lastest_version";
        this.defaultHeightKey = "gb_default_height";
        this.latestTempVersionKey = "gb_dat_lastest_temp_version";
    }

    public void setDefaultHeight(int height) {
        putInt2("gb_default_height", height);
    }

    public void setSortType(int sortType) {
        putInt2("gb_by_sort_type", sortType);
    }

    /**
     * This setter writes only true, and nothing in this class writes false to the key, so
     * isLoading cannot be turned back through this class.
     */
    public void setLoading() {
        putBoolean2("gb_Loading", true);
    }

    /**
     * As with setLoading, only true is ever written, so the started state is one-way within this
     * class.
     */
    public void setStarted() {
        putBoolean2("gb_started", true);
    }

    public void setLatestTempVersion(String version) {
        putString2("gb_dat_lastest_temp_version", version);
    }

    public void setLatestVersion(String version) {
        putString2("gb_dat_lastest_version", version);
    }

    public void setDatVersion(String version) {
        putString2("gb_dat_version", version);
    }

    /**
     * This setter also writes only true; a manual shortcut creation cannot be unmarked through
     * this class.
     */
    public void setManualCreateShortcut() {
        putBoolean2("gb_manual_create_game_shortcut", true);
    }

    public void setCreateShortcutTime(long time) {
        putLong2("gb_create_game_shortcut_time", time);
    }

    public void setAddEmpty(boolean addEmpty) {
        putBoolean2("gb_add_empty", addEmpty);
    }

    public void setGameBoosterFlag(boolean enabled) {
        putBoolean2(this.context.getString(R.string.game_booster_flag_key), enabled);
    }

    /**
     * The call passes -1 as the fallback, which is a value a caller can check for when no height
     * has been stored.
     */
    public int getDefaultHeight() {
        return readIntOr("gb_default_height", -1);
    }

    public int getSortType() {
        return readInt("gb_by_sort_type");
    }

    /**
     * The call passes "0" as the fallback, unlike getLatestVersion, which calls readString with no
     * fallback argument.
     */
    public String getLatestTempVersion() {
        return readStringOr("gb_dat_lastest_temp_version", "0");
    }

    public String getLatestVersion() {
        return readString("gb_dat_lastest_version");
    }

    public String getDatVersion() {
        return readString("gb_dat_version");
    }

    public long getCreateShortcutTime() {
        return readLong("gb_create_game_shortcut_time");
    }

    public boolean isLoading() {
        return readBoolean("gb_Loading");
    }

    public boolean isStarted() {
        return readBoolean("gb_started");
    }

    public boolean isManualCreateShortcut() {
        return readBoolean("gb_manual_create_game_shortcut");
    }

    public boolean isAddEmpty() {
        return readBoolean("gb_add_empty");
    }

    /**
     * The key name is resolved from resources on each call, and false is passed as the default
     * when the key is absent.
     */
    public boolean isGameBoosterFlag() {
        return this.preferences.getBoolean(this.context.getString(R.string.game_booster_flag_key), false);
    }
}
