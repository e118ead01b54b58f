package language;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

/**
 * The language the app shows and the state of its language packs.
 * The language code is a resource folder name such as "values-en" or "values-pt-rBR".
 */
public class LanguageSettings extends BasePreferences {
    private static final String KEY_LANGUAGE_CODE = "language_code";
    private static final String KEY_STATUS = "language_status";
    private static final String KEY_INSTALL_TYPE = "language_install_type";
    private static final String KEY_MISSED_TIP_PENDING = "language_missed_tip_pending";
    private static final String KEY_CHANGE_PENDING = "language_change_pending";
    private static final String KEY_LAST_LANGUAGE_CODE = "language_last_updated_code";
    private static final String KEY_PACKAGE_UPDATE_AVAILABLE = "language_package_update_available";

    private static LanguageSettings instance;

    private LanguageSettings() {
        super("language_settings");
    }

    public static synchronized LanguageSettings getInstance() {
        if (instance == null) {
            instance = new LanguageSettings();
        }
        return instance;
    }

    /** The chosen language's folder name; "" before one is chosen. */
    public String getLanguageCode() {
        return readString(KEY_LANGUAGE_CODE);
    }

    public void setLanguageCode(String code) {
        putString2(KEY_LANGUAGE_CODE, code);
    }

    /** 0: follow the device locale, 1: use the stored code, 2: the language is settled. */
    public int getStatus() {
        return readInt(KEY_STATUS);
    }

    public void setStatus(int status) {
        putInt2(KEY_STATUS, status);
    }

    /** 0: new install, 1: update from a version that had language packs, 2: update from an older one. */
    public void setInstallType(int type) {
        putInt2(KEY_INSTALL_TYPE, type);
    }

    /** The chosen language's pack is missing: the download screen is to be offered. */
    public boolean isMissedTipPending() {
        return readBoolean(KEY_MISSED_TIP_PENDING);
    }

    public void setMissedTipPending(boolean pending) {
        putBoolean2(KEY_MISSED_TIP_PENDING, pending);
    }

    /** A pack for the device language arrived: switching to it is to be offered. */
    public boolean isLanguageChangePending() {
        return readBoolean(KEY_CHANGE_PENDING);
    }

    public void setLanguageChangePending(boolean pending) {
        putBoolean2(KEY_CHANGE_PENDING, pending);
    }

    /** The language whose pack was last refreshed in the background. */
    public String getLastLanguageCode() {
        return readString(KEY_LAST_LANGUAGE_CODE);
    }

    public void setLastLanguageCode(String code) {
        putString2(KEY_LAST_LANGUAGE_CODE, code);
    }

    /** Whether that refresh failed, so a newer pack is still to be downloaded. */
    public boolean isPackageUpdateAvailable() {
        return readBoolean(KEY_PACKAGE_UPDATE_AVAILABLE);
    }

    public void setPackageUpdateAvailable(boolean available) {
        putBoolean2(KEY_PACKAGE_UPDATE_AVAILABLE, available);
    }

    public void clear() {
        clear2();
    }
}
