package com.jalnerel.mobilecare.security.lantavia;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

/**
 * Virus scan settings (keys of their own, apart from the junk cleaner's ScanPreferences): the
 * time of the last scan and the scan-on-install switch.
 */
public class ScanPreferences extends BasePreferences {
    private static final String KEY_LAST_SCAN_TIME = "virus_scan_last_time";
    private static final String KEY_AUTO_SCAN = "virus_scan_on_install";

    private static ScanPreferences instance;

    public static synchronized ScanPreferences getInstance() {
        if (instance == null) {
            instance = new ScanPreferences();
        }
        return instance;
    }

    public void recordScanTime() {
        putLong2(KEY_LAST_SCAN_TIME, System.currentTimeMillis());
    }

    public boolean isAutoScanEnabled() {
        return readBoolean(KEY_AUTO_SCAN);
    }

    public void setAutoScanEnabled(boolean enabled) {
        putBoolean2(KEY_AUTO_SCAN, enabled);
    }
}
