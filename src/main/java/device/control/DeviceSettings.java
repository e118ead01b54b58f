/*
 * Reads and writes Android device settings for radios, sound, screen and location, and opens the
 * matching system settings screens. The Context comes from AppEnvironment when the object is
 * built. The WifiManager and AudioManager are cached then as well, although setWifiEnabled and
 * getWifiState look up a fresh WifiManager each call. Most setters first read the current state
 * and act only on a change. Settings writes that are denied raise SecurityException, which is
 * usually caught and printed. Brightness uses -1 to mean automatic mode, on input to
 * applyBrightness and on output from getScreenBrightness. Screen timeout is handled in seconds,
 * with -1 passed through as is. Every open method adds FLAG_ACTIVITY_NEW_TASK because it starts
 * activities from a non-Activity Context; several also try fallback intents in turn.
 */
package device.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;
import android.view.WindowManager;

import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("NewApi")
public class DeviceSettings {
	private Context context;
	/**
	 * Taken from the application Context; it serves isWifiEnabled and isCurrentNetworkSecured.
	 */
	private WifiManager wifiManager;
	private AudioManager audioManager;
	
	public DeviceSettings() {
		this.context = AppEnvironment.getContext();
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * Returns early when the mode already matches. Otherwise it writes AIRPLANE_MODE_ON as 1 or 0
	 * and broadcasts the change with a boolean "state" extra. A SecurityException is printed and
	 * the call then has no effect.
	 */
	public final void setAirplaneMode(boolean enabled) {
		boolean currentMode = isAirplaneModeOn();
		if ((enabled && currentMode) || (!enabled && !currentMode)) {
			return;
		}
		try {
			ContentResolver cr = context.getContentResolver();

			Settings.System.putInt(cr, Settings.System.AIRPLANE_MODE_ON,
					enabled ? 1 : 0);
			Intent i = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			i.putExtra("state", enabled);
			context.sendBroadcast(i);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	public void setAutoRotate(boolean enabled) {
		try {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the global auto-sync flag only when it differs from the current value.
	 */
	public void setMasterSync(boolean enabled) {
		if (ContentResolver.getMasterSyncAutomatically() != enabled) {
			ContentResolver.setMasterSyncAutomatically(enabled);
		}
	}
	
	public void setBluetoothEnabled(boolean enabled) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			final int state = mBluetoothAdapter.getState();
			// Acts only when the adapter is neither in the target state nor moving toward it. For
			// example, enabling while STATE_TURNING_ON does nothing.
			if ((enabled && state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_TURNING_ON)
					|| (!enabled
							&& state != BluetoothAdapter.STATE_OFF && state != BluetoothAdapter.STATE_TURNING_OFF)) {
				try {
					if(!enabled){
						mBluetoothAdapter.disable();
					}else{
						mBluetoothAdapter.enable();
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns false without trying in airplane mode. Otherwise it reads the private mService field
	 * of ConnectivityManager by reflection and invokes its setMobileDataEnabled(boolean),
	 * returning true if no exception occurs. Any failure opens the data roaming screen so the user
	 * can switch data manually, and returns false.
	 */
	public boolean setMobileDataEnabled(boolean enabled) {
		boolean changed = false;
		if (!isAirplaneModeOn()) {
			try {
				ConnectivityManager conman = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				Field connectivityManagerField = Class.forName(
						conman.getClass().getName()).getDeclaredField(
						"mService");
				connectivityManagerField.setAccessible(true);
				Object connectivityManager = connectivityManagerField
						.get(conman);
				Method setMobileDataEnabledMethod = Class.forName(
						connectivityManager.getClass().getName())
						.getDeclaredMethod("setMobileDataEnabled",
								Boolean.TYPE);
				setMobileDataEnabledMethod.setAccessible(true);
				setMobileDataEnabledMethod.invoke(connectivityManager, enabled);
				changed = true;
			} catch (Exception e) {
				openDataRoamingSettings();
				LogUtils.logError("no change mobile data:" + e.getMessage());
				changed = false;
			}
		}
		return changed;
	}
	
	public void setSilentMode() {
		if (audioManager != null) {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
	}
	
	/**
	 * Passes the mode straight to AudioManager; unlike the silent, normal and vibrate helpers, it
	 * does not check audioManager for null.
	 */
	public void setRingerMode(int mode) {
		audioManager.setRingerMode(mode);
	}
	
	public void setNormalMode() {
		if (audioManager != null) {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
	}
	
	/**
	 * Sets the ring stream with a sound cue. getMediaVolume and getMaxMediaVolume read the same
	 * stream, and the latter gives its upper bound.
	 */
	public void setMediaVolume(int progress) {
		audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, AudioManager.FLAG_PLAY_SOUND);
	}
	
	/**
	 * -1 switches the system to automatic brightness. Any other value first switches to manual
	 * mode, so that the written level is the one actually used, and then stores it.
	 */
	public void applyBrightness(int screenBrightness) {
		try {
			ContentResolver resolver = context.getContentResolver();
			if (screenBrightness == -1) {
				if (!isAutoBrightnessEnabled(resolver)) {
					setAutoBrightnessMode(true);
				}
			} else {
				if (isAutoBrightnessEnabled(resolver)) {
					setAutoBrightnessMode(false);
				}
				writeScreenBrightness(screenBrightness);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			LogUtils.writeCrashLog("try to change ScreenBrightness without permission \ne: "+e.toString());
		}
	}
	
	/**
	 * Writes the system brightness as a percentage of the full 0..255 range.
	 */
	public void setBrightnessPercent(int percent) {
		// Integer math: 50 gives 12750 / 100 = 127, and 100 gives 255.
		applyBrightness(percent * 255 / 100);
	}

	/**
	 * Converts seconds to milliseconds, so 30 becomes 30000; -1 is written unchanged.
	 */
	public void setScreenOffTimeout(int timeout) {
		if (timeout != -1) {
			timeout = timeout * 1000;
		}
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, timeout);
	}
	

	public void setVibrateMode() {
		if (audioManager != null) {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		}
	}
	
	/**
	 * Returns true when Wi-Fi is already in or heading to the target state, false when the state
	 * is unknown, and otherwise whatever WifiManager.setWifiEnabled reports.
	 */
	public boolean setWifiEnabled(boolean enabled) {
		boolean changed = true;
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			final int wifiState = wifiManager.getWifiState();
			if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
				changed = false;
			} else if ((enabled && wifiState != WifiManager.WIFI_STATE_ENABLED && wifiState != WifiManager.WIFI_STATE_ENABLING)
					|| (!enabled && wifiState != WifiManager.WIFI_STATE_DISABLED && wifiState != WifiManager.WIFI_STATE_DISABLING)) {
				changed = wifiManager.setWifiEnabled(enabled);
			}
		}
		return changed;
	}
	
	@SuppressLint("WrongConstant")
	public void openBluetoothSettings() {
		Intent i = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(i);
		} catch (Exception e) {
			try {
				i.setClassName("com.android.settings",
						"com.android.settings.bluetooth.BluetoothSettings");
				context.startActivity(i);
			} catch (Exception e1) {
				try {
					context.startActivity(new Intent(
							Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	@SuppressLint("WrongConstant")
	public void openDataRoamingSettings() {
		Intent intent = new Intent(
				android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			try {
				intent.setClassName("com.android.phone",
						"com.android.phone.Settings");
				context.startActivity(intent);
			} catch (Exception e1) {
				try {
					context.startActivity(new Intent(
							Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}
	
	@SuppressLint("WrongConstant")
	public final void openDevelopmentSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			try {
				intent.setAction("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
				context.startActivity(intent);
			} catch (Exception e2) {
				try {
					intent.setClassName("com.android.settings","com.android.settings.DevelopmentSettings"); 
					context.startActivity(intent);
				} catch (Exception e3) {
					e3.printStackTrace();
				}
			}
		}
	}

	/**
	 * Single attempt; if no activity starts, the exception is printed and nothing else opens.
	 */
	public final void openLocationSettings() {
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("WrongConstant")
	public void openNfcSettings() {
		Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("WrongConstant")
	public void openWifiSettings() {
		Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forces manual mode in the system settings before the -1 check, so even -1 leaves the mode
	 * manual. A 0..255 value becomes a 0..1 window brightness, for example 128 gives about 0.502.
	 * It changes only the given Activity's window, whose parameter shadows the context field.
	 */
	public void setWindowBrightness(Activity context, int progress) {
		ContentResolver resolver = context.getContentResolver();
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		float progressFloat = ((float) progress);
		if (progressFloat == -1) {
			return;
		}
		LogUtils.logError("simplemon --> updateCurrentBrightness progress"
				+ progress);
		float screenBrightness = 1 / 255f * progressFloat;
		LogUtils.logError("simplemon --> updateCurrentBrightness screenBrightness"
				+ screenBrightness);
		WindowManager.LayoutParams params = context.getWindow().getAttributes();
		params.screenBrightness = screenBrightness;
		context.getWindow().setAttributes(params);
	}

	/**
	 * True for any nonzero ADB_ENABLED value; a missing setting counts as 0.
	 */
	public final boolean isAdbEnabled() {
		return Settings.Secure.getInt(context.getContentResolver(),
				Settings.Secure.ADB_ENABLED, 0) != 0;
	}

	/**
	 * Returns -1 when the device has no Bluetooth adapter, otherwise an adapter STATE_ constant.
	 */
	public int getBluetoothState() {
		int state = -1;
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			state = mBluetoothAdapter.getState();
		}
		return state;
	}
	
	/**
	 * Raw value of the "mobile_data" secure setting, or 0 when it is absent.
	 */
	public final int getMobileDataSetting() {
		try {
			return Settings.Secure.getInt(context.getContentResolver(),
					"mobile_data");
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int getRingerMode() {
		return audioManager.getRingerMode();
	}

	public int getMaxMediaVolume() {
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
	}

	public int getMediaVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_RING);
	}
	
	/**
	 * Mirrors applyBrightness: -1 in automatic mode, otherwise the stored 0..255 level, or 0 if
	 * that read fails.
	 */
	public int getScreenBrightness() {
		int brightness = 0;
		ContentResolver resolver = context.getContentResolver();
		if (isAutoBrightnessEnabled(resolver)) {
			brightness = -1;
		} else {
			try {
				brightness = Settings.System.getInt(resolver,
						Settings.System.SCREEN_BRIGHTNESS);
			} catch (Exception e) {
				brightness = 0;
				e.printStackTrace();
			}
		}
		return brightness;
	}
	
	/**
	 * Converts the stored milliseconds to seconds, so 60000 returns 60; -1 passes through
	 * unchanged.
	 */
	public final int getScreenOffTimeout() {
		int timeToScreenOffMillis = 30 * 1000;
		try {
			timeToScreenOffMillis = Settings.System.getInt(context
					.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
			if (timeToScreenOffMillis != -1) {
				timeToScreenOffMillis = timeToScreenOffMillis / 1000;
			}
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		return timeToScreenOffMillis;
	}
	
	public boolean isMasterSyncEnabled() {
		return ContentResolver.getMasterSyncAutomatically();
	}
	
	/**
	 * Reports WIFI_STATE_UNKNOWN when no WifiManager is available, the same state setWifiEnabled
	 * treats as unchangeable.
	 */
	public final int getWifiState() {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return (wifiManager != null ? wifiManager.getWifiState()
				: WifiManager.WIFI_STATE_UNKNOWN);
	}
	
	@SuppressLint("WrongConstant")
	public void openSettings() {
		try {
			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * After writing the mode, notifies observers of the mode URI so listeners see the change.
	 */
	private void setAutoBrightnessMode(boolean auto) {
		final ContentResolver resolver = context.getContentResolver();
		Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE);
		if (auto) {
			Settings.System.putInt(resolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		} else {
			Settings.System.putInt(resolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		}
		resolver.notifyChange(uri, null);
	}
	
	public boolean isAirplaneModeOn() {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	/**
	 * False when there is no adapter or it is off. Otherwise it calls isNdefPushEnabled by
	 * reflection, and any listed reflection error is printed and gives false.
	 */
	public boolean isNfcNdefPushEnabled() {
		boolean result = false;
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		if (adapter != null && adapter.isEnabled()) {
			try {
				Method m = adapter.getClass().getMethod("isNdefPushEnabled");
				return (Boolean) m.invoke(adapter);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public boolean isAutoRotateEnabled() {
		boolean autoRotateEnabled = false;
		try {
			autoRotateEnabled = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return autoRotateEnabled;
	}
	
	/**
	 * Same read as isMasterSyncEnabled.
	 */
	public boolean isSyncAutomatic() {
		return ContentResolver.getMasterSyncAutomatically();
	}
	
	public boolean isNonMarketInstallEnabled() {
		return Settings.Secure.getInt(context.getContentResolver(),Settings.Secure.INSTALL_NON_MARKET_APPS, 0) > 0;
	}
	
	/**
	 * DeviceUtils.isLocationAvailable() gates the check. Past it, either the GPS or the network
	 * provider being enabled counts as on.
	 */
	public final boolean isLocationEnabled() {
		if (!DeviceUtils.isLocationAvailable()) {
			return false;
		} else {
			LocationManager locman = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			final boolean gpsEnabled = locman
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			final boolean wirelessEnabled = locman
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (gpsEnabled || wirelessEnabled) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike getMobileDataSetting, only the exact value 1 counts as enabled; a missing setting
	 * gives false.
	 */
	public final boolean isMobileDataEnabled() {
		boolean mobileDataEnabled = false;
		try {
			mobileDataEnabled = Settings.Secure.getInt(
					context.getContentResolver(), "mobile_data") == 1;
		} catch (SettingNotFoundException e) {
			// setting not present
		}
		return mobileDataEnabled;
	}
	
	public boolean isNfcEnabled() {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		return adapter != null && adapter.isEnabled();
	}
	
	/**
	 * Checks the ring stream's volume, the same stream setMediaVolume writes.
	 */
	public final boolean isMediaAudible() {
		return audioManager != null
				&& audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0;

	}
	
	public final boolean isVibrateMode() {
		return audioManager != null
				&& audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
	}

	/**
	 * A missing brightness mode setting is printed and treated as manual.
	 */
	private boolean isAutoBrightnessEnabled(ContentResolver resolver) {
		boolean autoBrightnessEnabled = false;
		try {
			if (Settings.System.getInt(resolver,Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				autoBrightnessEnabled = true;
			}
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		return autoBrightnessEnabled;
	}
	
	/**
	 * Writes the level, then notifies observers of the brightness URI.
	 */
	private void writeScreenBrightness(int screenBrightness) {
		final ContentResolver resolver = context.getContentResolver();
		Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS,
				screenBrightness);
		resolver.notifyChange(uri, null);
	}

	/**
	 * Uses the cached WifiManager, with no null check.
	 */
	public boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}
	
	/**
	 * False when Wi-Fi is off. Otherwise it strips quotes from the current SSID and compares it
	 * with each saved network, keeping the result for the last match. An empty or null saved list
	 * returns true; no match or any exception returns false.
	 */
	public boolean isCurrentNetworkSecured() {
		if (!isWifiEnabled()) {
			return false;
		}
		boolean result = false;
		try {
			String currentSSID = wifiManager.getConnectionInfo().getSSID()
					.replaceAll("\"", "");
			LogUtils.logInfo("ssid: " + currentSSID);
			List<WifiConfiguration> networkList = wifiManager.getConfiguredNetworks();
			if (networkList == null || networkList.size() == 0) {
				return true;
			}
			String savedSSID = null;
			for (WifiConfiguration config : networkList) {
				savedSSID = config.SSID;
				if (!TextUtils.isEmpty(savedSSID)) {
					savedSSID = savedSSID.replace("\"", "");
					if (savedSSID.equals(currentSSID)) {
						result = isSecured(config);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Counts a network as secured when it allows WPA-PSK, WPA-EAP or IEEE 802.1X key management,
	 * or has a first WEP key.
	 */
	private boolean isSecured(WifiConfiguration config) {
		return config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)
				|| config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)
				|| config.wepKeys[0] != null;
	}
}
