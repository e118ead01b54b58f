/*
 * Static helpers for device identity, locale, app version, connectivity and logging. Device ids
 * live in SharedSettings and are created on first use. MAC addresses fall back from the Wi-Fi
 * service to the wlan0 interface. The IMEI is read only on older platform levels, with the
 * READ_PHONE_STATE check reported through Permissions. Log output goes through logChunked and is
 * gated by debugEnabled, which starts as debuggable and changes via setDebugEnabled.
 */
package com.bd.android.shared;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.CloudListener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class BDUtils {
	private static String logTag = "b";
	private static final String DEVICE_PHONE = "phone";
	private static final String DEVICE_TABLET = "tablet";

	/**
	 * Longest piece handed to Log.println in one call; logChunked splits anything longer.
	 */
	private static final  int MAX_LOG_LENGTH = 2000;
	
	/**
	 * IMEIs starting with this prefix are rejected.
	 */
	private static final String IMEI_BLACKLIST_PREFIX = "004999";
	
	/**
	 * MAC address treated as invalid.
	 */
	private static final String MAC_UNKNOWN_ANDROID = "02:00:00:00:00:00";
	
	/**
	 * MAC address treated as invalid as well.
	 */
	private static final String MAC_ZERO = "00:00:00:00:00:00";
	
	/**
	 * MD5 of an empty input; a stored device id equal to it is regenerated.
	 */
	private static final String EMPTY_MD5 = "d41d8cd98f00b204e9800998ecf8427e";

	/**
	 * Set from isDebugDefault, which returns false, so debuggable-only paths such as
	 * sendPermissionStatus do nothing while that holds.
	 */
	public static final boolean debuggable = isDebugDefault();
	/**
	 * Runtime switch for the log methods; starts at debuggable and is changed by setDebugEnabled.
	 */
	protected static boolean debugEnabled = debuggable;
	
	/**
	 * Reports permission checks to local receivers, together with the code location that made the
	 * check.
	 */
	public static class Permissions {
		private static final String TAG = "BMS_PERMISSIONS";
		
		private static final String ACTION_PERMISSION_BROADCAST = "com.lantavia.PERM_BROADCAST";
		private static final String EXTRA_PERM_NAME = "PERM_NAME";
		private static final String EXTRA_PERM_STATUS = "PERM_STATUS";
		private static final String EXTRA_CALL_LOCATION = "CALL_LOCATION";
		private static final String EXTRA_INFO = "EXTRA_INFO";

		/**
		 * Marks stack frames to skip when finding the caller: java.lang and dalvik.system frames
		 * such as Thread.getStackTrace, this nested class, and GeoLocationManager getLocation
		 * methods.
		 */
		private static boolean isInternalFrame(StackTraceElement ste) {
			String className = ste.getClassName();
			String methodName = ste.getMethodName();

			if (className.startsWith("java.lang")) {
				return true;
			}

			if (className.startsWith("com.bd.android.shared.BDUtils$Permissions")) {
				return true;
			}

			if (className.startsWith("dalvik.system")) {
				return true;
			}

			// Ignore frames from our own GeoLocationManager calling to the Android API
			if (className.contains("GeoLocationManager") && methodName.contains("getLocation")) {
				return true;
			}

			return false;
		}

		public static void sendPermissionStatus(Context context, String permName, boolean granted, String extraInfo) {
			if (context == null) {
				return;
			}

			if (!debuggable) {
				return;
			}

			// The first frame not skipped is reported as the caller. Only Permissions frames are
			// skipped from this package, so a call from getImei reports getImei's own frame.
			StackTraceElement stack[] = Thread.currentThread().getStackTrace();

			int i = 0;
			for (; i < stack.length; i++) {
				if (!isInternalFrame(stack[i])) {
					break;
				}
			}

			StackTraceElement ste = stack[i];

			String callFrom = "<unknown>";
			if (ste != null) {
				callFrom = ste.toString();
			}

			// Sent through LocalBroadcastManager, so only receivers registered in this process see
			// it; EXTRA_INFO is added only when extraInfo is not null.
			Intent intent = new Intent(ACTION_PERMISSION_BROADCAST);
			intent.putExtra(EXTRA_PERM_NAME, permName);
			intent.putExtra(EXTRA_PERM_STATUS, granted);
			intent.putExtra(EXTRA_CALL_LOCATION, callFrom);

			if (extraInfo != null) {
				intent.putExtra(EXTRA_INFO, extraInfo);
			}

			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

			logDebug(TAG, "Permission status in " + callFrom + " : " + permName + " = " + granted);
		}
	}

	/**
	 * Gives an empty string instead of null when getDeviceId returns null.
	 */
	public static String getLowercaseDeviceId(Context context) {
		String deviceId = getDeviceId(context);
		return deviceId == null ? "" : deviceId.toLowerCase(Locale.ENGLISH);
	}

	public static void notifyError(CloudListener listener, Throwable t) {
		if (listener != null) {
			listener.onError(t);
		}
	}

	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public static String getAndroidId(Context context) {
		if (context == null) {
			return null;
		}
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns the stored id. When the stored value is empty or equals EMPTY_MD5 (compared ignoring
	 * case), it first creates a new one by MD5-hashing a random UUID into 32 lowercase hex
	 * characters and saves it, so later calls return the same value.
	 */
	public static String getDeviceId(Context context) {
		SharedSettings ss = SharedSettings.getOrCreate(context);

		if (context == null) {
			return null;
		}
		String deviceId = ss.getDeviceId();
		if (TextUtils.isEmpty(deviceId) || 
				deviceId.equalsIgnoreCase(EMPTY_MD5)) {
			// Generate and store a random device id
			UUID deviceUid = UUID.randomUUID();
			deviceId = Hashing.computeHash(Hashing.ALGORITHM_MD5, deviceUid.toString(), false);
			ss.setDeviceId(deviceId);
		} 
		return deviceId;
	}

	/**
	 * Tries the Wi-Fi service first and falls back to the wlan0 interface when that gives null or
	 * one of the two placeholder addresses; the result can still be null.
	 */
	public static String getMacAddress(Context context) {
		if (context == null) {
			return null;
		}
		String mac = null;
		WifiManager wifiman = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiman != null) {
			WifiInfo wifiInfo = wifiman.getConnectionInfo();
			if (wifiInfo != null) {
				mac = wifiInfo.getMacAddress();
				logDebug(logTag, "mac V1: " + mac);
			}
		}

		if (mac == null || isInvalidMacAddress(mac)) {
			//----use second method to get the mac address
			mac = getMacAddressFromInterfaces();

			logDebug(logTag,"mac V2: " + mac);
		}
		return mac;
	}

	/**
	 * Builds an upper-case, colon-separated MAC from the first interface named wlan0, ignoring
	 * case: bytes 1A FF 03 become "1A:FF:03:", then the trailing colon is removed. Returns null
	 * when there is no such interface, no hardware address, or enumeration throws.
	 */
	private static String getMacAddressFromInterfaces() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (nif.getName().equalsIgnoreCase("wlan0")) {
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						return null;
					}

					StringBuilder res1 = new StringBuilder();
					for (byte b : macBytes) {
						// %02X prints a negative byte as its unsigned value, so 0xFF becomes "FF".
						res1.append(String.format("%02X:", b));
					}

					if (res1.length() > 0) {
						res1.deleteCharAt(res1.length() - 1);
					}
					return res1.toString();
				}
			}
		} catch (Exception e) {
			BDUtils.logError(logTag, "Method getDeviceMacAddressV2 threw exception: " + e.toString());
		}
		return null;
	}

	private static boolean isInvalidMacAddress(@NonNull String mac) {
		return mac.equals(MAC_UNKNOWN_ANDROID) || mac.equals(MAC_ZERO);
	}

	public static String getDeviceType(Context context) {
		return isTablet(context) ? DEVICE_TABLET : DEVICE_PHONE;
	}

	@Nullable
	public static String getImei(Context context) {
		// Runs only up to Android P (API 28); later levels get null without touching the telephony
		// service.
		if (!(Build.VERSION.SDK_INT > Build.VERSION_CODES.P)) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null) {
				return null;
			}
			// A denied READ_PHONE_STATE is reported before returning null; a granted one is
			// reported before the read below.
			if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
				Permissions.sendPermissionStatus(context, android.Manifest.permission.READ_PHONE_STATE, false, null);
				return null;
			}

			Permissions.sendPermissionStatus(context, android.Manifest.permission.READ_PHONE_STATE, true, null);

			String imei = telephonyManager.getDeviceId();
			// A null IMEI, or one starting with IMEI_BLACKLIST_PREFIX, yields null.
			if ((imei != null) && !imei.startsWith(IMEI_BLACKLIST_PREFIX)) {
				return imei;
			}
		}

		return null;

	}
	
	/**
	 * Any exception from the package manager is swallowed and gives null.
	 */
	public static String getInstallerPackageName(Context context) {
		PackageManager manager = context.getPackageManager();
		if (manager == null) {
			return null;
		}
		try {
			return manager.getInstallerPackageName(context.getPackageName());
		} catch (Exception e) {
		}
		return null;
	}
	
	@Nullable
	public static String getLocale(boolean trueOnUnderscore) {
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();

		if (language.length() == 0 && country.length() == 0) {
			return null;
		} else if (language.length() == 0) {
			language = country.toLowerCase(Locale.ENGLISH);
		} else if (country.length() == 0) {
			country = language.toUpperCase(Locale.ENGLISH);
		}

		return language + (trueOnUnderscore ? "_" : "-") + country;
	}

	@NonNull
	public static String getLocaleOrDefault(boolean trueOnUnderscore) {
		final String locale = getLocale(trueOnUnderscore);
		// Falls back to en_US or en-US, matching the requested separator, when getLocale returns
		// null.
		return TextUtils.isEmpty(locale) ? trueOnUnderscore ? "en_US" : "en-US" : locale;
	}

	/**
	 * Returns -1 when the context, package manager or package info is missing, or when the package
	 * name is not found.
	 */
	public static int getAppVersionCode(Context context) {
		int versionCode = -1;
		if (context == null) {
			return versionCode;
		}

		try {
			PackageManager manager = context.getPackageManager();
			if (manager == null) {
				return versionCode;
			}

			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			if (info == null) {
				return versionCode;
			}

			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException ignore) {
		}

		return versionCode;
	}

	/**
	 * Returns "UNKNOWN" for a null context or an unknown package, logging the latter.
	 */
	public static String getAppVersionName(Context context) {
		String retString = "UNKNOWN";
		if (context != null)
			try {
				retString =  context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				BDUtils.logError("BDUtils", "getAppVersionName(..) " + e.getMessage());
			}

		return retString;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	private static boolean isDebugDefault() {
		return false;
	}

	/**
	 * A network that is still connecting counts as connected; no active network gives false.
	 */
	public static boolean isNetworkConnected(@NonNull Context context) {
		ConnectivityManager connManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		if (connManager == null) {
			return false;
		}

		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

		return isConnected;
	}

	public static boolean isDeviceLocked(@NonNull Context context) {
		KeyguardManager keyManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyManager != null && keyManager.isKeyguardLocked();
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getBoolean(R.bool.tablet);
	}

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	/**
	 * Splits recursively into MAX_LOG_LENGTH pieces, so a 4500-character message prints as 2000,
	 * 2000 and 500 characters.
	 */
	private static void logChunked(int level, String tag, String msg) {
		if (msg.length() > MAX_LOG_LENGTH) {
			Log.println(level, tag, msg.substring(0, MAX_LOG_LENGTH));
			logChunked(level, tag, msg.substring(MAX_LOG_LENGTH));
		} else {
			Log.println(level, tag, msg);
		}
	}

	/**
	 * Null tags become "SharedLib", and nothing is logged unless debugEnabled is set; logError,
	 * logInfo and logVerbose follow the same pattern at their levels.
	 */
	public static void logDebug(String tag, String message) {
		if (debugEnabled) {
			tag = tag == null ? "SharedLib" : tag;
			logChunked(Log.DEBUG, tag, message);
		}
	}

	public static void logError(String tag, String message) {
		if (debugEnabled) {
			tag = tag == null ? "SharedLib" : tag;
			logChunked(Log.ERROR, tag, message);
		}
	}

	public static void logInfo(String tag, String message) {
		if (debugEnabled) {
			tag = tag == null ? "SharedLib" : tag;
			logChunked(Log.INFO, tag, message);
		}
	}

	public static void logVerbose(String tag, String message) {
		if (debugEnabled) {
			tag = tag == null ? "SharedLib" : tag;
			logChunked(Log.VERBOSE, tag, message);
		}
	}
	
	public static void notifyMessage(CloudListener listener, String message) {
		if (listener != null) {
			listener.onMessage(message);
		}
	}

	/**
	 * Unlike the level-specific methods, this logs when either debuggable or debugEnabled is true.
	 */
	public static void logWithLevel(int priority, String tag, String msg) {
		if (!debuggable && !debugEnabled) {
			return;
		}

		tag = tag == null ? "SharedLib" : tag;
		logChunked(priority, tag, msg);
	}

	/**
	 * Parses the "app_fields" string as JSON and returns connect_target.app_id. Malformed JSON or
	 * a missing connect_target object gives null through the JSONException, and a missing app_id
	 * gives null through optString.
	 */
	public static String getConnectTargetAppId(Bundle data) {
		String appFields = data.getString("app_fields");
		if (appFields == null) {
			return null;
		}
		try {
			JSONObject appFieldsJson = new JSONObject(appFields);
			JSONObject connectTarget = appFieldsJson.getJSONObject("connect_target");
			return connectTarget.optString("app_id", null);
		} catch (JSONException ignore) {
			return null;
		}
	}
}
