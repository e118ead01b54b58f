package com.jalnerel.mobilecare.framework.util;

import android.content.pm.PackageManager;

/**
 * Hardware that the battery modes can switch.
 */
public final class DeviceFeatures {

    private DeviceFeatures() {
    }

    public static boolean hasMobileData() {
        return AppEnvironment.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasBluetooth() {
        return AppEnvironment.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }
}
