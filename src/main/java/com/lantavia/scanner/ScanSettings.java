package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * SharedPreferences Management for Scanning preferences
 * <p>
 * Cloud upload
 * Scan on mount
 * Scan on install
 * Storage Scanning
 */
class ScanSettings {
	// previous settings holder, used for migration
	private static final String PREFS_SETTINGS = "LANTAVIA_SETTINGS";

	// previous values, used for migration
	private static final String KEY_SD_MOUNT_STATUS = "SCAN_SD_MOUNT_STATUS";
	private static final String PREFS_SDK_SETTINGS = "SCAN_SDK_SETTINGS";

	// holds the on install status
	private static final String KEY_ON_INSTALL = "ON_INSTALL_STATUS";
	// holds the on mount status
	private static final String KEY_ON_MOUNT = "ON_MOUNT_STATUS";
	// holds the storage scan status
	private static final String KEY_STORAGE_SCAN = "STORAGE_SCAN_STATUS";
	// holds the scan on boot status
	private static final String KEY_SCAN_AT_BOOT = "SCAN_AT_BOOT_STATUS";
	// holds the number of displayable results on a quick scan
	private static final String KEY_PROGRESS_DISPLAY = "NUMBER_ON_PROGRESS_DISPLAY";
	// holds the last boot timestamp
	private static final String KEY_LAST_BOOT = "LAST_BOOT_TIMESTAMP";
	// holds the masterkey vulnerability status
	private static final String KEY_MASTERKEY_VULNERABLE = "MASTERKEY_VULNERABLE";

	private static final String KEY_UPLOAD_STATUS = "UPLOAD_STATUS";

	// holds the timestamp of the last query to cloud
	private static final String KEY_LAST_QUERY_SCANNER = "LAST_QUERY_SCANNER_TO_USE";

	// holds the duration of the last scan, used for the progress timer
	private static final String KEY_LAST_SCAN_DURATION = "LAST_SCAN_DURATION";

	/**
	 * There is one instance per process, built from the first caller's application context.
	 * Contexts passed later are ignored.
	 */
	private static ScanSettings instance = null;
	private Context context = null;
	private SharedPreferences prefs = null;

	/**
	 * Held in memory only: it is null after every process start until setCachedJson. It is sent as
	 * metadata with each upload.
	 */
	private JSONObject cachedJson = null;

	private ScanSettings(Context context) {
		this.context = context.getApplicationContext();
		this.prefs = this.context.getSharedPreferences(PREFS_SDK_SETTINGS, Context.MODE_PRIVATE);

		// migrate the previous options
		migrateLegacySettings();
	}

	private void migrateLegacySettings() {
		SharedPreferences p = context.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
		if (p == null) {
			return;
		}
		// Runs at construction, and only while the old key exists. The key is then removed, so the
		// migration happens once. Any value other than "OFF" turns on-mount on.
		if (p.contains(KEY_SD_MOUNT_STATUS)) {
			String option = p.getString(KEY_SD_MOUNT_STATUS, "");
			if (option.equals("OFF")) {
				setOnMount(false);
			} else {
				setOnMount(true);
			}

			// upgrading users always have this on
			setOnInstall(true);

			p.edit().remove(KEY_SD_MOUNT_STATUS).apply();
		}
	}

	/**
	 * Get a instance of ScanSettings
	 *
	 * @param context the provided context
	 * @return the instance
	 */
	@NonNull static synchronized ScanSettings getInstance(@NonNull Context context) {
		if (instance == null) {
			instance = new ScanSettings(context);
		}
		return instance;
	}

	/**
	 * Provides an access point to the stored timestamp
	 *
	 * @return the last boot timestamp
	 */
	long getLastBootTimestamp() {
		return prefs.getLong(KEY_LAST_BOOT, 0);
	}

	/**
	 * Provides an access point to the quick scan progress display count
	 *
	 * @return the number of results to display
	 */
	int getProgressDisplayCount() {
		return prefs.getInt(KEY_PROGRESS_DISPLAY, 5);
	}

	/**
	 * Gettes the on-install preference
	 *
	 * @return the preference
	 */
	boolean isOnInstall() {
		return prefs.getBoolean(KEY_ON_INSTALL, false);
	}

	/**
	 * Provides an access point to the on mount scan setting.
	 *
	 * @return true if enabled
	 */
	boolean isOnMount() {
		return prefs.getBoolean(KEY_ON_MOUNT, false);
	}

	/**
	 * Provides the scan at boot setting.
	 *
	 * @return {@code true} if enabled
	 */
	boolean isScanAtBoot() {
		return prefs.getBoolean(KEY_SCAN_AT_BOOT, false);
	}

	/**
	 * Sets the on-install preference
	 *
	 * @param onInstall the preference
	 */
	void setOnInstall(boolean onInstall) {
		prefs.edit().putBoolean(KEY_ON_INSTALL, onInstall).apply();
	}

	/**
	 * Sets the on mount status
	 *
	 * @param onMount the status of this setting
	 */
	void setOnMount(boolean onMount) {
		prefs.edit().putBoolean(KEY_ON_MOUNT, onMount).apply();
	}

	/**
	 * Sets the scan at boot setting.
	 *
	 * @param scanAtBoot {@code true} for scanning at boot
	 */
	void setScanAtBoot(boolean scanAtBoot) {
		prefs.edit().putBoolean(KEY_SCAN_AT_BOOT, scanAtBoot).apply();
	}

	/**
	 * Gets the cached JSON object
	 *
	 * @return the cached JSON object, or null
	 */
	JSONObject getCachedJson() {
		return cachedJson;
	}

	/**
	 * Gettes the timestamp of the last query
	 *
	 * @return th elast query scanner timestamp
	 */
	long getLastQueryScanner() {
		return prefs.getLong(KEY_LAST_QUERY_SCANNER, 0);
	}

	/**
	 * Get the duration of the last scan process
	 *
	 * @return the preference
	 */
	long getLastScanDuration() {
		// -1 means no scan has been timed yet, and ScanQueue then starts no progress timer.
		return prefs.getLong(KEY_LAST_SCAN_DURATION, -1);
	}

	/**
	 * Determines if the full scan will use the storage scanner
	 *
	 * @return true if enabled
	 */
	boolean isStorageScan() {
		// Defaults to on, unlike the other switches here, which default to off.
		return prefs.getBoolean(KEY_STORAGE_SCAN, true);
	}

	boolean isUploadEnabled() {
		// With the default off, ScanQueue neither queues nor uploads files.
		return prefs.getBoolean(KEY_UPLOAD_STATUS, false);
	}

	void setCachedJson(JSONObject cachedJson) {
		this.cachedJson = cachedJson;
	}

	void setLastBootTimestamp(long timestamp) {
		prefs.edit()
				.putLong(KEY_LAST_BOOT, timestamp)
				.apply();
	}

	/**
	 * Sets the timestamp of the last query
	 *
	 */
	void setLastQueryScanner(long time) {
		// ScannerConfig writes this after the cloud picks a scanner, in milliseconds from
		// DateTimeUtils.
		prefs.edit().putLong(KEY_LAST_QUERY_SCANNER, time).apply();
	}

	/**
	 * Sets the duration of the last scanning process so it can be used in the quick scan display
	 *
	 * @param duration the number of milliseconds
	 */
	void setLastScanDuration(long duration) {
		// ScanQueue stores only durations above 0, and only from the timing owner.
		prefs.edit().putLong(KEY_LAST_SCAN_DURATION, duration).apply();
	}

	/**
	 * Sets if the full scan will use the storage scanner
	 *
	 * @param b true if enabled
	 */
	void setStorageScan(boolean b) {
		prefs.edit().putBoolean(KEY_STORAGE_SCAN, b).apply();
	}

	void setUploadEnabled(boolean uploadEnabled) {
		prefs.edit().putBoolean(KEY_UPLOAD_STATUS, uploadEnabled).apply();
	}

}
