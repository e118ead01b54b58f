/*
 * Holds the parsed update configuration: feature toggles, downloadable components and upgrade
 * thresholds. Its checks compare the app's formatted version code with those thresholds.
 */
package com.jalnerel.mobilecare.update;

import com.jalnerel.mobilecare.framework.util.PackageUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdateConfig {
    public static final String MIN_VERSION_KEY = "minversion";
    public static final String MAX_VERSION_KEY = "maxversion";
    public static final String MIN_TIP_KEY = "mintip";
    public static final String MAX_TIP_KEY = "maxtip";
    public static final String UPGRADE_APK_KEY = "upgradeapk";
    public static final String UPGRADE_URL_KEY = "upgradeurl";
    public static final String UPGRADE_URL2_KEY = "upgradeurl2";
    public static final String APK_MD5_KEY = "apkmd5";
    public static final String UPDATE_MODE_KEY = "updateMode";

    public List<UpdateConfigItem> toggles = new ArrayList<>();

    public List<UpdateComponent> components = new ArrayList<>();

    /**
     * minTip and minVersion are kept as strings and parsed on every call, so a null or non-numeric
     * value throws NumberFormatException.
     */
    public int getMinTip() {
        return Integer.parseInt(info.minTip);
    }

    public int getMinVersion() {
        return Integer.parseInt(info.minVersion);
    }

    public String getUpgradeUrl() {
        return info.upgradeUrl;
    }

    public UpgradeInfo info = new UpgradeInfo();

    public static class UpgradeInfo implements Serializable {
        private static final long serialVersionUID = -2303499002850236682L;

        public String minVersion;
        public String maxVersion;
        public String minTip;
        public String maxTip;
        public String upgradeApk;
        public String upgradeUrl;
        public String upgradeUrl2;
        public String apkMd5;
        public String updateMode;
    }

    public boolean needsForcedUpgrade() {
        final int curVersion = Integer.parseInt(PackageUtils.getFormattedVersionCode());
        final int minVersion = getMinVersion();
        return curVersion < minVersion;
    }

    public boolean needsTip() {
        final int curVersion = Integer.parseInt(PackageUtils.getFormattedVersionCode());
        final int minTip = getMinTip();
        return curVersion < minTip;
    }

    /**
     * True only strictly between the two thresholds. With minVersion 100 and minTip 120, version
     * 110 is recommended and needs a tip but no forced upgrade. Version 100 needs a tip but is not
     * recommended, because the lower bound is exclusive. Version 90 needs a forced upgrade.
     */
    public boolean isUpgradeRecommended() {
        final int curVersion = Integer.parseInt(PackageUtils.getFormattedVersionCode());
        final int minVersion = getMinVersion();
        final int minTip = getMinTip();
        return curVersion > minVersion && curVersion < minTip;
    }

}
