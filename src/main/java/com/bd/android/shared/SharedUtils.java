package com.bd.android.shared;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Debug helpers of the shared SDK.
 */
public final class SharedUtils {
    private static final String TAG = "SharedLib";

    /**
     * The first IPv4 address of a non-loopback interface, or null.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            BDUtils.logError(TAG, "getLocalIpAddress: " + e);
        }
        return null;
    }

    public static void logToFile(String message) {
        BDUtils.logDebug(TAG, message);
    }

    public static void logInfo(String tag, String message) {
        BDUtils.logInfo(tag, message);
    }

    public static boolean isLoggingAllowed() {
        return BDUtils.debuggable || BDUtils.isDebugEnabled();
    }
}
