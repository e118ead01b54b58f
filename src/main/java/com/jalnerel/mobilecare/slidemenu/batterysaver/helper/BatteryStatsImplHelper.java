/*
 * Wraps reflective calls into the hidden BatteryStatsImpl class. One method builds an instance
 * from a Parcel through its CREATOR field; the others look up a method on the runtime class of the
 * object passed in and invoke it with the caller's realtime base and stats type. Every call
 * catches all exceptions, prints the stack trace and returns its preset default (0, null or an
 * empty array), so a missing or renamed method reads the same as a zero stat. The Class object is
 * looked up lazily and cached under a class-wide lock.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.helper;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.lang.reflect.Method;

/**
 * Reflection helpers for the hidden BatteryStatsImpl class.
 */
public class BatteryStatsImplHelper {
    private static final String TAG = "BatteryStatsImplHelper";

    /**
     * Stays null until getBatteryStatsImplClass first resolves it; if the lookup throws, it stays
     * null and the lookup is retried on the next call.
     */
    private static Class<?> batteryStatsImplClass = null;

    public static Object createBatteryStatsFromParcel(Parcel in) {
        Object battery = null;
        try {
            // The static CREATOR field is read with get(null). createFromParcel is invoked through
            // the public Parcelable.Creator interface, so no hidden type is needed at compile
            // time. Reading starts at the parcel's current data position, so the caller must have
            // rewound the parcel to the start of the stats data.
            Class<?> creatorClass = Class.forName("com.android.internal.os.BatteryStatsImpl");
            Object creator = creatorClass.getField("CREATOR").get(null);
            Method createFromParcelMethod = Parcelable.Creator.class.getMethod("createFromParcel", Parcel.class);
            battery = createFromParcelMethod.invoke(creator, in);
        } catch (Exception e) {
            LogUtils.logErrorTagged(TAG, e.toString());
            e.printStackTrace();
        }
        return battery;
    }

    public static Class<?> getBatteryStatsImplClass() {
        // Holding the class lock makes the null check and the assignment one step, so concurrent
        // first calls resolve the class only once.
        synchronized (BatteryStatsImplHelper.class) {
            if (batteryStatsImplClass == null) {
                try {
                    batteryStatsImplClass = Class.forName("com.android.internal.os.BatteryStatsImpl");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return batteryStatsImplClass;
        }
    }

    public static long batteryRealtime(Object battery, long baseRealTime, int statsType) {
        return invokeLongGetter(battery, "computeBatteryRealtime", baseRealTime, statsType);
    }

    public static int bluetoothPingCount(Object battery) {
        Class<?> statsClass = battery.getClass();
        int result = 0;
        try {
            Method bluetoothTimeMethod = statsClass.getDeclaredMethod("getBluetoothPingCount");
            // The Integer cast unboxes the result; a null return throws inside the try and the
            // method returns 0.
            result = (Integer) bluetoothTimeMethod.invoke(battery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static long bluetoothOnTime(Object battery, long baseRealtime, int statsType) {
        return invokeLongGetter(battery, "getBluetoothOnTime", baseRealtime, statsType);
    }

    /**
     * On an exception the empty array created here is returned rather than null; a null returned
     * by getUidStats itself is passed through.
     */
    public static SparseArray<Object> uidStats(Object battery) {
        Class<?> statsClass = battery.getClass();
        SparseArray<Object> stats = new SparseArray<Object>();

        try {
            Method method = statsClass.getDeclaredMethod("getUidStats");
            stats = (SparseArray<Object>) method.invoke(battery);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stats;

    }

    public static long phoneOnTime(Object battery, long baseRealTime, int statsType) {
        return invokeLongGetter(battery, "getPhoneOnTime", baseRealTime, statsType);
    }

    public static long phoneSignalScanningTime(Object battery, long baseRealTime, int statsType) {
        return invokeLongGetter(battery, "getPhoneSignalScanningTime", baseRealTime, statsType);
    }

    /**
     * The strength bin goes first to match the (int, long, int) signature, the same shape that
     * invokeTimedLongGetter handles.
     */
    public static long phoneSignalStrengthTime(Object battery, int strengthBin, long baseRealTime, int statsType) {
        long result = 0;
        try {
            Method method = battery.getClass().getDeclaredMethod("getPhoneSignalStrengthTime", int.class, long.class, int.class);
            Object time = method.invoke(battery, strengthBin, baseRealTime, statsType);
            result = (Long) time;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static long globalWifiRunningTime(Object battery, long baseRealTime, int statsType) {
        return invokeLongGetter(battery, "getGlobalWifiRunningTime", baseRealTime, statsType);
    }

    public static long wifiOnTime(Object battery, long baseRealTime, int statsType) {
        return invokeLongGetter(battery, "getWifiOnTime", baseRealTime, statsType);
    }

    public static long screenOnTime(Object battery, long baseRealTime, int statsType) {
        return invokeLongGetter(battery, "getScreenOnTime", baseRealTime, statsType);
    }

    /**
     * getDeclaredMethod finds only methods declared on the runtime class itself, not inherited
     * ones, and the signature must be exactly (long, int). For example, screenOnTime(battery,
     * 5000000L, 0) ends up calling getScreenOnTime(5000000L, 0) and returns 0 if that lookup
     * fails.
     */
    public static long invokeLongGetter(Object battery, String methodName, long realTime, int type) {
        Class<?> statsClass = battery.getClass();
        long result = 0;
        try {
            Method method = statsClass.getDeclaredMethod(methodName, long.class, int.class);
            result = (Long) method.invoke(battery, realTime, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same as invokeLongGetter, but with a leading int index. For example,
     * screenBrightnessTime(battery, 2, t, type) calls getScreenBrightnessTime(2, t, type).
     */
    public static long invokeTimedLongGetter(Object battery, String methodName, int value, long realTime, int type) {
        Class<?> statsClass = battery.getClass();
        long result = 0;
        try {
            Method method = statsClass.getDeclaredMethod(methodName, int.class, long.class, int.class);
            result = (Long) method.invoke(battery, value, realTime, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static long screenBrightnessTime(Object battery, int brightness, long baseRealTime, int statsType) {
        return invokeTimedLongGetter(battery, "getScreenBrightnessTime", brightness, baseRealTime, statsType);
    }
}
