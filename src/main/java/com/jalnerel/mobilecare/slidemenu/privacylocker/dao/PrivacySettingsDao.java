/*
 * Lazily created singleton over BasePreferences that reads and writes five fixed keys: email-bind
 * tip, security tip, SD card state, SD card count and update header. Getters read the inherited
 * preferences with defaults of true, 0, false and true, except the security tip, which goes
 * through readBoolean; setters write through putBoolean2 and putInt2.
 */
package com.jalnerel.mobilecare.slidemenu.privacylocker.dao;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

public class PrivacySettingsDao extends BasePreferences {

    private static PrivacySettingsDao instance;

    private final String emailBindTipKey = "privacy_email_bind_tip";
    private final String securityTipKey = "privacy_security_tip";
    private final String sdcardStateKey = "privacy_sdcard_state";
    private final String sdcardNumKey = "sdcard_num";
    private final String updateHeaderKey = "privacy_update_header";

    private PrivacySettingsDao(){
        super();
    }

    /**
     * The first check skips the lock once an instance exists; the second, inside the lock on the
     * class, keeps two racing first callers from each building an instance.
     */
    public static PrivacySettingsDao getInstance(){
        if (instance == null){
            synchronized (PrivacySettingsDao.class){
                if (instance == null){
                    instance = new PrivacySettingsDao();
                }
            }
        }
        return instance;
    }

    /**
     * Reads true until setEmailBindTip stores a value.
     */
    public boolean isEmailBindTipEnabled(){
        return preferences.getBoolean(emailBindTipKey, true);
    }

    public int getSdcardNum(){
        return preferences.getInt(sdcardNumKey, 0);
    }

    public boolean isSdcardStateOn(){
        return preferences.getBoolean(sdcardStateKey, false);
    }


    public boolean isUpdateHeaderEnabled(){
        return preferences.getBoolean(updateHeaderKey, true);
    }


    /**
     * Unlike the other getters it uses readBoolean, so its default is whatever that helper applies
     * rather than a value given here.
     */
    public boolean isSecurityTipEnabled(){
        return readBoolean(securityTipKey);
    }

    public void setEmailBindTip(boolean enabled){
        putBoolean2(emailBindTipKey, enabled);
    }

    public void setSecurityTip(boolean enabled){
        putBoolean2(securityTipKey, enabled);
    }


    public void setSdcardNum(int num){
        putInt2(sdcardNumKey, num);
    }

    public void setSdcardState(boolean on){
        putBoolean2(sdcardStateKey, on);
    }

    public void setUpdateHeader(boolean enable){
        putBoolean2(updateHeaderKey, enable);
    }

}
