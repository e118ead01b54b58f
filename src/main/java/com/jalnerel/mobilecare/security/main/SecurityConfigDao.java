/*
 * Lazily created singleton over the "sz_config" preferences that stores security-zone switches and
 * anti-phishing update flags. The browser-protect flag is derived, not set directly: each change
 * to SMS or phishing protection recomputes it as the OR of the two. When that value flips, an
 * EventCenter event is broadcast. getUnprotectedItemCount combines these settings with the payment
 * guard, anti-theft and scan settings into one count.
 */
package com.jalnerel.mobilecare.security.main;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;

import antitheft.AntiTheftSettings;
import wifi.ScanSettings;

public class SecurityConfigDao extends BasePreferences {
    private final String antiPhishingDbNeedUpdateKey;
    private final String antiPhishingManualUpdateKey;
    private final String firstEnteryZoneKey;
    private static SecurityConfigDao instance;
    public static final String PREF_NAME = "sz_config";
    private final String maliciousUrlProtectKey;

    private SecurityConfigDao() {
        super(SecurityConfigDao.PREF_NAME);
        this.maliciousUrlProtectKey = "browser_Malicious_Url_Protect_Number";
        this.antiPhishingDbNeedUpdateKey = "anti_phishing_db_need_update";
        this.antiPhishingManualUpdateKey = "anti_phishing_manual_update";
        this.firstEnteryZoneKey = "first_entery_security_zone";
    }

    /**
     * Double-checked creation. The unsynchronized first test skips the lock once the instance
     * exists. The second test, inside the lock, stops two threads that both saw null from each
     * creating an instance.
     */
    public static SecurityConfigDao getInstance() {
        if (SecurityConfigDao.instance == null) {
            synchronized (SecurityConfigDao.class) {
                if (SecurityConfigDao.instance == null) {
                    SecurityConfigDao.instance = new SecurityConfigDao();
                }
            }
        }

        return SecurityConfigDao.instance;
    }

    public void setPhishingProtectionEnabled(boolean isEnabled) {
        this.putBoolean2(this.context.getString(R.string.ie), isEnabled);
        this.syncBrowserProtectState();
    }

    /**
     * Browser protect is on when SMS or phishing protection is on. Example: SMS on and phishing
     * off gives true. If the stored value is already true, the method returns without writing or
     * sending an event, so listeners hear only real transitions.
     */
    public void syncBrowserProtectState() {
        boolean isBrowserProtectEnable = true;
        if(!this.isSmsProtectionEnabled() && !this.isPhishingProtectionEnabled()) {
            isBrowserProtectEnable = false;
        }

        if(this.isBrowserProtectEnabled() == isBrowserProtectEnable) {
            return;
        }

        this.putBoolean2(this.context.getString(R.string.We), isBrowserProtectEnable);
        if(isBrowserProtectEnable) {
            EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.Browser_Protect_enabled");
            return;
        }

        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.Browser_Protect_disabled");
    }

    public void setAntiPhishingDbNeedUpdate(boolean versionNeedUpdate) {
        this.putBoolean2("anti_phishing_db_need_update", versionNeedUpdate);
    }

    public void setFirstEnterySecurityZone(boolean isFirstEnter) {
        this.putBoolean2("first_entery_security_zone", isFirstEnter);
    }

    public void setMaliciousUrlProtectNumber(int number) {
        this.putInt2("browser_Malicious_Url_Protect_Number", number);
    }

    public void setAntiPhishingManualUpdate(boolean isUpdate) {
        this.putBoolean2("anti_phishing_manual_update", isUpdate);
    }

    public void setCloudScanEnabled(boolean isEnabled) {
        this.putBoolean2(this.context.getString(R.string.Ve), isEnabled);
    }

    public void setSmsProtectionEnabled(boolean isEnabled) {
        this.putBoolean2(this.context.getString(R.string.cf), isEnabled);
        this.syncBrowserProtectState();
    }

    public boolean isPhishingProtectionEnabled() {
        return this.readBoolean(this.context.getString(R.string.ie));
    }

    public boolean isBrowserProtectEnabled() {
        // Unlike the readBoolean getters, this getter and the SMS and first-entry getters pass an
        // explicit default of true, so an unset key reads as enabled.
        return this.preferences.getBoolean(this.context.getString(R.string.We), true);
    }

    public boolean isCloudScanEnabled() {
        return this.readBoolean(this.context.getString(R.string.Ve));
    }

    public boolean isSmsProtectionEnabled() {
        return this.preferences.getBoolean(this.context.getString(R.string.cf), true);
    }

    public boolean isAntiPhishingDbNeedUpdate() {
        return this.readBoolean("anti_phishing_db_need_update");
    }

    public int getMaliciousUrlProtectNumber() {
        return this.readInt("browser_Malicious_Url_Protect_Number");
    }

    public boolean isFirstEnterySecurityZone() {
        return this.preferences.getBoolean("first_entery_security_zone", true);
    }

    public boolean isAntiPhishingManualUpdate() {
        return this.readBoolean("anti_phishing_manual_update");
    }

    /**
     * Adds one for each of five protections that is off, so the result is 0 to 5. Example: payment
     * guard off and anti-theft closed, with the other three on, gives 2. The anti-theft and scan
     * settings objects are created anew on each call.
     */
    public int getUnprotectedItemCount() {
        int count = 0;
        if(!PaymentGuardPrefs.getInstance().isPaymentGuardOn()) {
            ++count;
        }

        if(!this.isPhishingProtectionEnabled()) {
            ++count;
        }

        if(!this.isSmsProtectionEnabled()) {
            ++count;
        }

        if(!new AntiTheftSettings().isOpen()) {
            ++count;
        }

        if(!new ScanSettings().isEnabled()) {
            ++count;
        }

        return count;
    }

    /**
     * The first two setters each trigger syncBrowserProtectState. Because SMS is set true first,
     * browser protect stays true after phishing is set false, so at most one event is sent, and it
     * is the enable event.
     */
    public void restoreDefaults() {
        this.setSmsProtectionEnabled(true);
        this.setPhishingProtectionEnabled(false);
        this.setCloudScanEnabled(true);
        this.setAntiPhishingManualUpdate(false);
        this.setAntiPhishingDbNeedUpdate(true);
    }
}
