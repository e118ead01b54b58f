/*
 * Reads values from objects whose classes are reached only by name, through Java reflection: one
 * static int field lookup and a set of getters taking no argument or a single int. Each helper
 * looks up the method on the argument's runtime class by name and exact parameter types, invokes
 * it, and casts the result. Any exception is printed, and the helper falls back to 0, 0L or null.
 * No state is shared between calls, so they can be made in any order.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.helper;

import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class BatteryStatsReflection {

	/**
	 * With a null object the field is read from android.os.BatteryStats; if that class is not
	 * found, clazz stays null, getField then throws inside the try, and 0 is returned. A non-null
	 * object's own runtime class is used instead.
	 */
	public static int getStaticInt(Object obj, String field) {
		Class<?> clazz = (obj == null) ? null : obj.getClass();
		if (obj == null) {
			try {
				clazz = (Class<?>) Class
						.forName("android.os.BatteryStats");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		int ret = 0;
		try {
			// getField finds only public fields, including inherited ones; a missing field or a
			// value that is not an Integer is caught and leaves ret at 0.
			Field f = clazz.getField(field);
			// the first argument here is ignored, as it's a static field
			ret = (Integer) f.get(clazz);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return ret;
	}

	public static long readForegroundTime(Object mActivity, int procState) {
		Class clazz = mActivity.getClass();
		long mValue = 0;

		try {
			// getDeclaredMethod() matches only a method declared on the object's own runtime class
			// with exactly an int parameter. Inherited methods are not found.
			Method mIndex = clazz.getDeclaredMethod("getForegroundTime",
					new Class[] { int.class });
			// The cast unboxes the result, so a null return throws inside the try and the method
			// returns 0.
			mValue = (Long) mIndex.invoke(mActivity, new Object[] { procState });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mValue;
	}

	/**
	 * Uses the same lookup rule as readForegroundTime, but for a no-argument getHandle; failure
	 * returns 0.
	 */
	public static int readHandle(Object mTimer) {
		Class clazz = mTimer.getClass();
		int mValue = 0;

		try {
			Method mIndex = clazz.getDeclaredMethod("getHandle");
			mValue = (Integer) mIndex.invoke(mTimer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mValue;

	}

	/**
	 * Because of erasure, the unchecked cast is not checked against the map's key and value types,
	 * so a mismatch surfaces only when entries are read; on failure the result is null.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> readProcessStats(Object mUid) {
		Class<?> clazz = mUid.getClass();
		Map<String, Object> mMap = null;

		try {
			Method mIndex = clazz.getDeclaredMethod("getProcessStats");
			mMap = (Map<String, Object>) mIndex.invoke(mUid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mMap;

	}

	@SuppressWarnings("unchecked")
	public static SparseArray<Object> readSensorStats(Object mUid) {
		Class<?> clazz = mUid.getClass();
		SparseArray<Object> mMap = null;

		try {
			Method mIndex = clazz.getDeclaredMethod("getSensorStats");
			mMap = (SparseArray<Object>) mIndex.invoke(mUid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mMap;

	}

	/**
	 * Returns the invoked result uncast, or null on failure, leaving the caller to decide its
	 * type.
	 */
	public static Object readSensorTime(Object mTimer) {
		Class clazz = mTimer.getClass();
		Object mValue = null;

		try {
			Method mIndex = clazz.getDeclaredMethod("getSensorTime");
			mValue = mIndex.invoke(mTimer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mValue;
	}

	/**
	 * Like readForegroundTime, each of the per-state readers below passes procState boxed as the
	 * single int argument and falls back to 0 on any exception.
	 */
	public static long readStarts(Object mActivity, int procState) {
		Class clazz = mActivity.getClass();
		long mValue = 0;

		try {
			Method mIndex = clazz.getDeclaredMethod("getStarts",
					new Class[] { int.class });
			mValue = (Long) mIndex.invoke(mActivity, new Object[] { procState });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mValue;
	}

	public static long readSystemTime(Object mActivity, int procState) {
		Class clazz = mActivity.getClass();
		long mValue = 0;

		try {
			Method mIndex = clazz.getDeclaredMethod("getSystemTime",
					new Class[] { int.class });
			mValue = (Long) mIndex
					.invoke(mActivity, new Object[] { procState });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mValue;
	}

	public static long readTimeAtCpuSpeedStep(Object mActivity, int procState) {
		Class clazz = mActivity.getClass();
		long mValue = 0;

		try {
			Method mIndex = clazz.getDeclaredMethod("getTimeAtCpuSpeedStep",
					new Class[] { int.class });
			mValue = (Long) mIndex
					.invoke(mActivity, new Object[] { procState });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mValue;
	}

	/**
	 * Looks for getTotalTimeLocked declared with long and int parameters; any failure
	 * returns 0.
	 */
	public static long readTotalTimeLocked(Object mBatteryStats, long batteryUptime, int which) {
		Class clazz = mBatteryStats.getClass();
		Method proc = null;
		long proc_result = 0L;
		try {
			// The parameter types must be exactly primitive long then int; a declaration using
			// wrapper types would not match.
			proc = clazz.getDeclaredMethod("getTotalTimeLocked", new Class[] { long.class, int.class});
			proc_result = (Long) proc.invoke(mBatteryStats, new Object[] { batteryUptime, which });
		} catch (Exception e) {
			e.printStackTrace();
			return 0L;
		}
		return proc_result;
	}

	public static int readUid(Object mUid) {

		Class clazz = mUid.getClass();
		int mValue = 0;

		try {
			Method mIndex = clazz.getDeclaredMethod("getUid");
			mValue = (Integer) mIndex.invoke(mUid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mValue;
	}

	public static long readUserTime(Object mActivity, int procState) {
		Class clazz = mActivity.getClass();
		long mValue = 0;

		try {
			Method mIndex = clazz.getDeclaredMethod("getUserTime",
					new Class[] { int.class });
			mValue = (Long) mIndex.invoke(mActivity, new Object[] { procState });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mValue;
	}

	/**
	 * Unlike the other int-argument readers it returns the raw Object, or null on failure, so
	 * callers must cast it themselves.
	 */
	public static Object readWakeTime(Object mActivity, int procState) {
		Class clazz = mActivity.getClass();
		Object mValue = null;
		try {
			Method mIndex = clazz.getDeclaredMethod("getWakeTime",
					new Class[] { int.class });
			mValue = mIndex.invoke(mActivity, new Object[] { procState });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mValue;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> readWakelockStats(Object mUid) {
		Class<?> clazz = mUid.getClass();
		Map<String, Object> mMap = null;

		try {
			Method mIndex = clazz.getDeclaredMethod("getWakelockStats");
			mMap = (Map<String, Object>) mIndex.invoke(mUid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mMap;

	}

	/**
	 * A null or non-Long result, like a missing method, leaves the value at 0.
	 */
	public static long readWifiRunningTime(Object mUid) {
		Class clazz = mUid.getClass();
		long mValue = 0;

		try {
			Method mIndex = clazz.getDeclaredMethod("getWifiRunningTime");
			mValue = (Long) mIndex.invoke(mUid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mValue;
	}
}
