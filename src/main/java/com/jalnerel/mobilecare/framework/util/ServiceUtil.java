package com.jalnerel.mobilecare.framework.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Whether a service of the app runs.
 */
public final class ServiceUtil {

    private ServiceUtil() {
    }

    /** The class name is full, or relative to the package when it starts with a dot. */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        if (className.startsWith(".")) {
            className = context.getPackageName() + className;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (className.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
