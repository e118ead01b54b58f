package com.jalnerel.mobilecare.clean;

import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;

import java.lang.reflect.Field;

public final class Settle {

    private Settle() {
    }

    /**
     * PackageManagerHelper keeps the installed package names in a static cache for the life of the
     * process, while each Robolectric test is a new device: forget the earlier tests' packages.
     */
    public static void forgetCachedPackages() throws Exception {
        Field cache = PackageManagerHelper.class.getDeclaredField("packageNamesCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }
}
