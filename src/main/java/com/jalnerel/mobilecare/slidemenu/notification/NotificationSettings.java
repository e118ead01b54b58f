/*
 * Singleton over BasePreferences with two flags: whether notification cleaning is on, true until
 * first written, and a one-shot tracking flag, false by default, that NotificationService clears
 * after sending its install event.
 */
package com.jalnerel.mobilecare.slidemenu.notification;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

public class NotificationSettings extends BasePreferences {

    private static NotificationSettings instance;
    private final String cleanEnabledKey = "notification_clean_is_enable";
    private final String trackKey = "need_track";

    private NotificationSettings() {
    }

    public static NotificationSettings getInstance() {
        if (instance == null) {
            synchronized (NotificationSettings.class) {
                if (instance == null) {
                    instance = new NotificationSettings();
                }
            }
        }
        return instance;
    }

    public boolean isCleanEnabled() {
        // Default true, so cleaning starts enabled before the user ever touches the switch.
        return readBooleanOr(cleanEnabledKey, true);
    }

    public boolean isTrackEnabled() {
        // NotificationService sets this back to false right after reporting, so the report goes
        // out once per time the flag is set.
        return readBooleanOr(trackKey, false);
    }

    public void setCleanEnabled(boolean enabled) {
        putBoolean2(cleanEnabledKey, enabled);
    }

    public void setTrackEnabled(boolean enabled) {
        putBoolean2(trackKey, enabled);
    }
}
