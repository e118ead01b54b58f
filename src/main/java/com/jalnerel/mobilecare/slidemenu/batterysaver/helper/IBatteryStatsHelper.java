/*
 * Reaches the system battery stats service through hidden APIs. getBatteryStatsBinder fetches the
 * "batterystats" binder from ServiceManager and wraps it with IBatteryStats.Stub.asInterface, and
 * getStatisticsBytes invokes getStatistics on that proxy for raw bytes. The first returns null
 * silently if any step fails, and its result must be checked before it is passed to the second,
 * which calls getClass on it.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.helper;

import android.os.IBinder;

import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.lang.reflect.Method;

/**
 * Reflection helpers for the hidden IBatteryStats service.
 */
public class IBatteryStatsHelper {
    private static final String TAG = "IBatteryStatsHelper";

    /**
     * Both class fields are reassigned on every call to getBatteryStatsBinder instead of being
     * cached.
     */
    private static Class<?> batteryStatsStubClass;

    private static Class<?> serviceManagerClass;

    public static Object getBatteryStatsBinder() {
        Object batteryInfoBinder = null;
        try {
            batteryStatsStubClass = Class.forName("com.android.internal.app.IBatteryStats$Stub");
            serviceManagerClass = Class.forName("android.os.ServiceManager");

            Method asInterfaceMethod = batteryStatsStubClass.getDeclaredMethod("asInterface", IBinder.class);
            Method getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", String.class);
            // getService and asInterface are static, so the receiver passed to invoke is ignored.
            IBinder batteryInfoBinderIBinder = (IBinder) getServiceMethod.invoke(serviceManagerClass, "batterystats");

            batteryInfoBinder = asInterfaceMethod.invoke(batteryStatsStubClass, batteryInfoBinderIBinder);
        } catch (Exception e) {
            // hidden API not reachable, return null
        }

        return batteryInfoBinder;
    }

    public static byte[] getStatisticsBytes(Object batteryIBinder) {
        byte[] stream = null;
        Class<?> iBatteryStatsClz = batteryIBinder.getClass();
        try {
            Method statsMethod = iBatteryStatsClz.getDeclaredMethod("getStatistics");
            stream = (byte[]) statsMethod.invoke(batteryIBinder);
        } catch (Exception e) {
            LogUtils.logErrorTagged(TAG, e.toString());
            e.printStackTrace();
        }
        return stream;
    }
}
