/*
 * Eagerly created singleton, over the preferences chosen by the BasePreferences no-argument
 * constructor, that holds payment guard state. It stores the on/off switch, the shortcut and entry
 * flags, and the version strings of the signature database. The two version getters fill
 * themselves in on the first read, so they return a stored value from then on.
 */
package com.jalnerel.mobilecare.security.paymentsecurity.dao;

import android.text.TextUtils;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.dao.BasePreferences;

public class PaymentGuardPrefs extends BasePreferences {
    private final String dbVersionKey;
    private final String enterProtectionKey;
    private final String lastDbUpdateVersionKey;
    private final String shortcutCreatedKey;
    private static final PaymentGuardPrefs instance = new PaymentGuardPrefs();

    private PaymentGuardPrefs() {
        super();
        this.enterProtectionKey = "is_enter_payment_protection";
        this.dbVersionKey = "payment_guard_db_version";
        this.lastDbUpdateVersionKey = "payment_guard_last_db_update_version";
        this.shortcutCreatedKey = "payment_guard_shortcut_created";
    }

    public static PaymentGuardPrefs getInstance() {
        return PaymentGuardPrefs.instance;
    }

    public boolean isShortcutCreated() {
        return this.readBoolean("payment_guard_shortcut_created");
    }

    public void markPaymentProtectionEntered() {
        this.putBoolean2("is_enter_payment_protection", true);
    }

    /**
     * While the stored value is empty, the R.string.ad string is written back and returned. Later
     * reads return the stored copy until setDbVersion changes it.
     */
    public String getDbVersion() {
        String version = this.readString("payment_guard_db_version");
        if(TextUtils.isEmpty(version)) {
            version = this.context.getString(R.string.ad);
            this.setDbVersion(version);
        }

        return version;
    }

    /**
     * Path of the encrypted source file in PaymentGuardDao, not of the decoded working copy.
     */
    public String getDbFilePath() {
        return PaymentGuardDao.encryptedDbFile.getAbsolutePath();
    }

    /**
     * Falls back to getDbVersion and persists the result, so when neither key is set, both end up
     * holding the same string.
     */
    public String getLastDbUpdateVersion() {
        String version = this.readString("payment_guard_last_db_update_version");
        if(TextUtils.isEmpty(version)) {
            version = this.getDbVersion();
            this.putString2("payment_guard_last_db_update_version", version);
        }

        return version;
    }

    public boolean isPaymentProtectionEntered() {
        return this.readBoolean("is_enter_payment_protection");
    }

    public boolean isPaymentGuardOn() {
        // Off when the key is unset, so getUnprotectedItemCount counts payment guard as
        // unprotected until it is turned on.
        return this.preferences.getBoolean(this.context.getString(R.string.Qe), false);
    }

    public void setDbVersion(String version) {
        this.putString2("payment_guard_db_version", version);
    }

    public void setLastDbUpdateVersion(String version) {
        this.putString2("payment_guard_last_db_update_version", version);
    }

    public void setPaymentGuardOn(boolean isOn) {
        this.putBoolean2(this.context.getString(R.string.Qe), isOn);
    }

    public void setShortcutCreated(boolean isCreated) {
        this.putBoolean2("payment_guard_shortcut_created", isCreated);
    }
}
