package wifi;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

/**
 * Security-zone switches kept in the "sz_config" preferences: the Wi-Fi security check (run when
 * the device joins a network) and whether the security audit has been done.
 */
public class ScanSettings extends BasePreferences {
    private static final String KEY_WIFI_CHECK = "wifi_security_check";
    private static final String KEY_AUDIT_DONE = "security_audit_done";

    public ScanSettings() {
        super("sz_config");
    }

    public boolean isEnabled() {
        return readBoolean(KEY_WIFI_CHECK);
    }

    public void setEnabled(boolean enabled) {
        putBoolean2(KEY_WIFI_CHECK, enabled);
    }

    public boolean isSecurityAuditDone() {
        return readBoolean(KEY_AUDIT_DONE);
    }

    public void setSecurityAuditDone(boolean done) {
        putBoolean2(KEY_AUDIT_DONE, done);
    }
}
