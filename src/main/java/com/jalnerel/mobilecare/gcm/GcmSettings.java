/*
 * Stores GCM state in preferences through the BasePreferences helpers: whether GCM can be used,
 * the registration id, an app version and a free-trial value. Each getter pairs with a setter on
 * the same key.
 */
package com.jalnerel.mobilecare.gcm;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

public class GcmSettings extends BasePreferences {
    private final String canUseKey = "gcm_is_can_use";
    private final String registrationIdKey = "registration_id";
    private final String appVersionKey = "appVersion";
    private final String freeTrialKey = "FREE_TRIAL";

    public boolean isCanUse() {
        // Unlike the other getters, this one reads preferences directly, with an explicit default
        // of false.
        return preferences.getBoolean(canUseKey, false);
    }

    public int getFreeTrial() {
        return readInt(freeTrialKey);
    }

    public String getRegistrationId() {
        return readString(registrationIdKey);
    }

    public int getAppVersion() {
        return readInt(appVersionKey);
    }

    public void setCanUse(boolean flag) {
        putBoolean2(canUseKey, flag);
    }

    /**
     * Although the parameter is named ms, the caller shown in GcmIntentService passes only 0 or 8.
     */
    public void setFreeTrial(int ms) {
        putInt2(freeTrialKey, ms);
    }

    public void setRegistrationId(String regId) {
        putString2(registrationIdKey, regId);
    }

    public void setAppVersion(int version) {
        putInt2(appVersionKey, version);
    }
}
