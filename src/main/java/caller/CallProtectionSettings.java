package caller;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

/**
 * The call protection switch of the call settings screen. While it is on (it needs the overlay
 * permission), the blocker shows its after-call popups for unknown numbers.
 */
public class CallProtectionSettings extends BasePreferences {

    private static final String ENABLED_KEY = "call_protection_enabled";

    private static CallProtectionSettings instance;

    public static synchronized CallProtectionSettings getInstance() {
        if (instance == null) {
            instance = new CallProtectionSettings();
        }
        return instance;
    }

    public boolean isEnabled() {
        return readBoolean(ENABLED_KEY);
    }

    public void setEnabled(boolean enabled) {
        putBoolean2(ENABLED_KEY, enabled);
    }

    public boolean isPopupDisabled() {
        return !isEnabled();
    }
}
