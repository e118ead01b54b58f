/*
 * Applies the threat URL toggle from the update configuration to BrowserProtectConfig. The checker
 * never reports an update as due, never downloads and records nothing, so applyThreatToggle() is
 * its only effect.
 */
package com.jalnerel.mobilecare.update;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.security.websecurity.BrowserProtectConfig;

public class WebThreatChecker extends BaseUpdateChecker {
    public static WebThreatChecker getInstance() {
        return new WebThreatChecker();
    }

    @Override
    protected boolean shouldDownload(boolean forced) {
        return false;
    }

    public void applyThreatToggle() {
        // The fetch status is ignored, and whether a config is available is left to
        // getUpdateInfo().
        acquireConfig();
        UpdateConfig config = getUpdateInfo();
        if (config != null && config.toggles != null) {
            for (UpdateConfigItem item : config.toggles) {
                if (UpdateConfigItem.THREAT_URL_KEY.equals(item.type)) {
                    // Value 0 means check locally. A non-empty version list inverts that for
                    // versions not in it: for example, value 0 with list [300] and version code
                    // 301 gives false.
                    boolean checkFromLocal = "0".equals(item.value);
                    if (item.versions != null && item.versions.size() > 0) {
                        int versionCode = AppEnvironment.getVersionCode();
                        if (!item.versions.contains(String.valueOf(versionCode))) {
                            checkFromLocal = !checkFromLocal;
                        }
                    }
                    BrowserProtectConfig browserProtectConfig = BrowserProtectConfig.getInstance();
                    browserProtectConfig.setCheckFromLocal(checkFromLocal);
                }
            }
        }
    }

    @Override
    protected boolean isUpdateDue() {
        return false;
    }

    @Override
    protected void markUpdated() {

    }
}
