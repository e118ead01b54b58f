package com.jalnerel.mobilecare.security;

import com.jalnerel.mobilecare.security.paymentsecurity.helper.PaymentAppCache;

import com.jalnerel.mobilecare.message.EventCenter;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public final class Wait {
    /**
     * The app and the scanner SDK keep the installed packages, settings, databases and the scanner
     * in singletons for the life of the process, while each Robolectric test is a new device:
     * forget them.
     */
    public static void newDevice() throws Exception {
        String[][] singletons = {
                {"com.jalnerel.mobilecare.framework.helper.PackageManagerHelper", "packageNamesCache"},
                {"com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardDao", "instance"},
                {"com.jalnerel.mobilecare.security.main.SecurityConfigDao", "instance"},
                {"com.jalnerel.mobilecare.security.websecurity.ThreatUrlDao", "instance"},
                {"com.jalnerel.mobilecare.security.lantavia.LantaViaManager", "instance"},
                {"com.jalnerel.mobilecare.security.lantavia.LantaViaScanHelper", "instance"},
                {"com.jalnerel.mobilecare.security.lantavia.ScanPreferences", "instance"},
                {"com.lantavia.scanner.Scanner", "instance"},
                {"com.lantavia.scanner.ScanSettings", "instance"},
                {"com.lantavia.scanner.ScanReceiver", "packageReceiver"},
                {"com.lantavia.scanner.ScanReceiver", "mountReceiver"},
                {"com.bd.android.shared.DeviceIdentity", "instance"},
                {"com.jalnerel.mobilecare.security.paymentsecurity.helper.WifiSecurityHelper", "instance"},
                // the app's database (amc.db) of an earlier test's device
                {"com.jalnerel.mobilecare.framework.dao.AmcDatabaseHelper", "instance"}};
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        PaymentAppCache.getInstance().clearCache();
        // the event centre outlives the test's application: screens and service components of
        // earlier tests still listen; only the app's own start-up listener (PatchManager) is of
        // this device yet
        Field listeners = EventCenter.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        Map<?, ?> byAction = (Map<?, ?>) listeners.get(EventCenter.getInstance());
        for (Object list : byAction.values()) {
            ((List<?>) list).removeIf(listener -> listener == null
                    || !listener.getClass().getName().startsWith("com.jalnerel.mobilecare.patch."));
        }
    }
}
