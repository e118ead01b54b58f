package com.lantavia.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import cloud.CloudListener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.lantavia.antimalware.falx.BDAVSDK;
import com.lantavia.antimalware.falx.cloudcom.CloudClient;
import com.lantavia.antimalware.falx.cloudcom.CloudResponse;
import com.lantavia.antimalware.falx.cloudcom.MessagePacker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to decide if the legacy scanner or the Falx scanner should be used.
 */
public class ScannerConfig {

	/**
	 * Assigned in the static block below. It is the tag for this class's info and error logs.
	 */
	private static final String LOG_TAG;

	private static final boolean DEBUG_ENABLED = false;

	public static final String SCANNER_LEGACY = "legacy";
	public static final String SCANNER_FALX = "falx";

	/**
	 * getScanner returns DEFAULT_SCANNER until a choice is stored. SCANNER_UNSET has the value -1,
	 * the same value queryScannerToUse reads when the cloud reply has no "f".
	 */
	public static final int SCANNER_UNSET = -1, SCANNER_LEGACY_ID = 0, SCANNER_FALX_ID = 1, DEFAULT_SCANNER = SCANNER_FALX_ID;

	public static final String
			PREFS_NAME = "scanner_to_use.xml",
			KEY_SCANNER = "key_scanner",
			KEY_SCAN_COUNTER = "key_scan_counter",
			KEY_BDCORE_VERSION = "key_bdcore_version";

	/**
	 * Guards the read-modify-write of the scan counter and the reads of the counter and bdcore
	 * version. Concurrent increments within this process are therefore not lost.
	 */
	private static final Object LOCK;

	static {
		LOG_TAG = "w";
		LOCK = new Object();
	}

	/**
	 * Copies Build.SUPPORTED_ABIS in its own order into a JSON array. Both cloud requests send
	 * this array.
	 */
	private static JSONArray getSupportedAbis() {
		JSONArray supportedAbis = new JSONArray();

		for (String s : Build.SUPPORTED_ABIS) {
			supportedAbis.put(s);
		}

		return supportedAbis;
	}

	/**
	 * Retrieve the internal scan counter.
	 *
	 * @param context context to get the SharedPreferences object.
	 * @return current value of the scan counter.
	 */
	public static int getScanCounter(@NonNull Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final int value;

		synchronized (LOCK) {
			value = prefs.getInt(KEY_SCAN_COUNTER, 0);
		}

		return value;
	}

	/**
	 * Retrieve the bdcore version previously set by a call to {@code incrementScanCounter}.
	 * Note that this only holds a value if {@code incrementScanCounter} was called with a non-empty bdcoreVersion param.
	 *
	 * @param context context to get the SharedPreferences object.
	 * @return bdcoreVersion if set, otherwise {@code null}.
	 */
	private static String getBdcoreVersion(@NonNull Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final String bdcoreVersion;

		synchronized (LOCK) {
			bdcoreVersion = prefs.getString(KEY_BDCORE_VERSION, null);
		}

		return bdcoreVersion;
	}

	/**
	 * Retrieve the scanner to be used. This is determined after the cloud is queried.
	 *
	 * @param context context to get the SharedPreferences object.
	 * @return SCANNER_LEGACY_ID or SCANNER_FALX_ID.
	 */
	public static int getScanner(@NonNull Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// This read is not under LOCK. The stored value is whatever int was last written, with no
		// range check.
		return prefs.getInt(KEY_SCANNER, DEFAULT_SCANNER);
	}

	/**
	 * Turns a throwable and its cause chain into nested JSON: "n" is the class name, "m" the
	 * message, "s" the stack frames as strings and "c" the cause in the same shape. A null
	 * throwable gives null, so the last cause in the chain carries no "c". With org.json, a null
	 * message removes the "m" key.
	 */
	private static JSONObject throwableToJson(Throwable throwable) throws JSONException {
		JSONObject jsonException = null;

		if (throwable != null) {
			jsonException = new JSONObject();
			jsonException.put("n", throwable.getClass().getName());
			jsonException.put("m", throwable.getMessage());

			final StackTraceElement[] stackTrace = throwable.getStackTrace();
			if (stackTrace != null) {
				final JSONArray stackTraceJson = new JSONArray();
				for (final StackTraceElement el : stackTrace) {
					stackTraceJson.put(el.toString());
				}
				jsonException.put("s", stackTraceJson);
			}

			final JSONObject cause = throwableToJson(throwable.getCause());
			if (cause != null) {
				jsonException.put("c", cause);
			}
		}

		return jsonException;
	}

	/**
	 * Must not be used on MainThread.
	 *
	 * <p>
	 * Version of {@link #reportFallbackSync(Context, String, Throwable, String, CloudListener)} which includes a throwable
	 * in the message, as well as a custom message.<br>
	 * The bdcore version is loaded from the SharedPreferences file if previously set.
	 * </p>
	 *
	 * @param context  context to load the bdcore version.
	 * @param callback listener to be called when the cloud request is complete.
	 */
	private static void reportFallbackWithException(final Context context, final Throwable throwable, final String message,
			final CloudListener callback) {
		// A null bdcoreVersion makes reportFallbackSync use the stored version.
		reportFallbackSync(context, null, throwable, message, callback);
	}

	/**
	 * Must not be used on MainThread.
	 *
	 * <p>
	 * Version of {@link #reportFallbackSync(Context, String, Throwable, String, CloudListener)} which includes neither
	 * a throwable nor a message.<br>
	 * The bdcore version is loaded from the SharedPreferences file if previously set.
	 * </p>
	 *
	 * @param context  context to load the bdcore version.
	 * @param callback listener to be called when the cloud request is complete.
	 */
	private static void reportFallbackWithoutException(final Context context, final CloudListener callback) {
		reportFallbackSync(context, null, null, null, callback);
	}

	/**
	 * Increment the internal scan counter and set the version of bdcore in use.
	 *
	 * <p>
	 * This method must be called when a scan is initiated.
	 * </p>
	 *
	 * @param context     context to get the SharedPreferences object.
	 * @param bdcoreVersion bdcore version string, can be null.
	 * @see #resetScanCounter(Context)
	 */
	public static void incrementScanCounter(@NonNull Context context, @Nullable String bdcoreVersion) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		synchronized (LOCK) {
			// The read and the write both happen inside LOCK, so two scans starting together count
			// as two. apply() updates the in-memory values at once, so the next read sees the new
			// count before the disk write ends.
			final int scanCounter = prefs.getInt(KEY_SCAN_COUNTER, 0);

			final SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(KEY_SCAN_COUNTER, scanCounter + 1);
			// A null or empty version leaves the previously stored one in place.
			if (bdcoreVersion != null && !bdcoreVersion.isEmpty()) {
				editor.putString(KEY_BDCORE_VERSION, bdcoreVersion);
			}
			editor.apply();
		}
	}

	/**
	 * Decrement the internal scan counter.
	 *
	 * @param context context to get the SharedPreferences file.
	 * @see #incrementScanCounter(Context, String)
	 * @see #resetScanCounter(Context)
	 */
	public static void decrementScanCounter(@NonNull Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		synchronized (LOCK) {
			// There is no lower bound: a decrement at 0 stores -1.
			final int scanCounter = prefs.getInt(KEY_SCAN_COUNTER, 0);
			prefs.edit().putInt(KEY_SCAN_COUNTER, scanCounter - 1).apply();
		}
	}

	/**
	 * <p>
	 * Sends the data needed for the cloud to determine which engine to use for scanning.
	 * This performs a network call, best used on a background thread.
	 *
	 * If the cloud selects a scanner, it is stored and returned by {@link #getScanner(Context)}.
	 *
	 * @param context           the context
	 * @param callback listener informed about errors and handed to {@code BDAVSDK.handleCtrl}. This can be null.
	 */
	@SuppressLint("CommitPrefEdits")
	public static void queryScannerToUse(@NonNull final Context context, @Nullable CloudListener callback) {
		// Request fields are "d" (the lowercased device id, omitted when null), "a" (ABIs), "v"
		// (app version code), "p" (package), "fv" (Falx version) and "dm" (model). A JSON failure
		// goes to the callback and nothing is sent.
		final JSONObject requestData = new JSONObject();

		final String deviceId = BDUtils.getDeviceId(context);
		try {
			if (deviceId != null) {
				requestData.put("d", deviceId.toLowerCase(Locale.ENGLISH));
			}
			requestData.put("a", getSupportedAbis());
			requestData.put("v", BDUtils.getAppVersionCode(context));
			requestData.put("p", context.getPackageName());

			BDUtils.logInfo(LOG_TAG, "queryScannerToUseSync: getFalxVersion=" + BDAVSDK.getVersion());
			requestData.put("fv", BDAVSDK.getVersion());
			requestData.put("dm", Build.MODEL);
		} catch (JSONException e) {
			BDUtils.logError(LOG_TAG, Log.getStackTraceString(e));
			BDUtils.notifyError(callback, e);
			return;
		}

		BDUtils.logInfo("Nimbus", "queryScannerToUseSync : " + requestData.toString());

		final byte[] framedJson = MessagePacker.frameRequest(requestData.toString().getBytes());

		// Exactly one frame is sent, and only responses[0] is read.
		final CloudResponse cloudResponse = CloudClient.queryCloud(context, new byte[][]{framedJson},
				CloudClient.getScannerId().getBytes(), CloudClient.getUserAgent(context));

		final JSONObject responseJson;
		// Any status other than HTTP 200 notifies the callback and leaves the stored scanner
		// unchanged.
		if (cloudResponse.resultCode == HttpURLConnection.HTTP_OK) {
			final byte[] framedResponse = cloudResponse.responses[0];
			responseJson = CloudResponse.parseFrame(framedResponse);
		} else {
			final String message = "error on cloud query, not taking any decision, error=" + cloudResponse.resultCode;
			BDUtils.notifyError(callback, new RuntimeException(message));
			responseJson = null;
		}

		if (responseJson != null) {
			// A missing "f" gives -1, which keeps the current choice. Any other value is stored
			// unchecked and the query time is recorded. The log calls 0 legacy and every other
			// value falx.
			final int fallback = responseJson.optInt("f", -1);
			if (fallback != -1) {
				BDUtils.logInfo("INS", "cloud says to use scanner: " + ((fallback == 0)? "legacy" : "falx"));
				final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				prefs.edit().putInt(KEY_SCANNER, fallback).apply();
				ScanSettings.getInstance(context).setLastQueryScanner(DateTimeUtils.currentTimeMillis());
			}

			// This runs for every parsed reply, even one with no "f".
			BDAVSDK.handleCtrl(context, responseJson, callback);
		} else {
			// Reached after a non-200 status, which was already reported, or when parseFrame
			// yields null. The null case is only logged.
			BDUtils.logInfo("INS", "error on cloud query, not taking any decision.");
		}
	}

	/**
	 * <p>
	 * Report an error using the cloud, asynchronously. The report is sent on a new thread.
	 *
	 * <p>
	 * To report an error on the calling thread, use {@link #reportFallbackSync(Context, String, Throwable, String, CloudListener)}.
	 *
	 * @param context context used to call {@code reportFallbackSync}.
	 * @param throwable throwable incorporated in the message to the cloud. This can be null.
	 * @param message optional message to send in the report.
	 * @param callback listener called with response from cloud. This can be null.
	 * @see #reportFallbackSync(Context, String, Throwable, String, CloudListener)
	 */
	public static void reportErrorAsync(@NonNull final Context context, final Throwable throwable,
			@Nullable final String message, @Nullable final CloudListener callback) {
		// Each call starts its own thread, with no pool or limit. The report and any error
		// notification run on that thread, not on the caller's.
		new Thread(() -> reportFallbackWithException(context, throwable, message, callback)).start();
	}

	/**
	 * <p>
	 * Report a fallback using the cloud, asynchronously. The report is sent on a new thread.
	 *
	 * <p>
	 * To report on the calling thread, use {@link #reportFallbackSync(Context, String, Throwable, String, CloudListener)}.
	 *
	 * @param context context used to call {@code reportFallbackSync}.
	 * @param callback listener called with response from cloud. This can be null.
	 * @see #reportFallbackSync(Context, String, Throwable, String, CloudListener)
	 */
	public static void reportFallbackAsync(@NonNull final Context context, @Nullable final CloudListener callback) {
		// This also runs on its own new thread. It sends no throwable and no message, and uses the
		// stored bdcore version.
		new Thread(() -> reportFallbackWithoutException(context, callback)).start();
	}

	/**
	 * <p>
	 * Send a message to the cloud reporting the fallback event.
	 *
	 * <p>
	 * The message consists of:
	 * <ul>
	 * <li/> android application package name and version
	 * <li/> optional message with helpful aspects from the caller of this method
	 * <li/> bdcore version
	 * <li/> timestamp with the date & time when this method is called
	 * <li/> device unique id
	 * <li/> supported android abis
	 * <li/> falx version
	 * <li/> model of the device
	 * <li/> android version
	 * <li/> information about the exception that caused the fail (if any) including its stack trace
	 * </ul>
	 *
	 * @param context context to load the bdcore version.
	 * @param bdcoreVersion bdcore version to be sent during the process. If the version is {@code null} or empty string,
	 *                    this method will load it from shared.
	 * @param throwable throwable that caused the fail. This is optional and can be {@code null}.
	 * @param message optional message to send in the report. This can be {@code null}.
	 * @param callback listener notified about errors. This can be null.
	 */
	public static void reportFallbackSync(@NonNull final Context context, @Nullable String bdcoreVersion, @Nullable final Throwable throwable,
			@Nullable final String message, @Nullable final CloudListener callback) {
		BDUtils.logDebug("fallback", "reporting fallback");

		final JSONObject requestData = new JSONObject();

		try {
			// The version comes from the argument, then from the value stored by
			// incrementScanCounter, then from a fixed placeholder. So "v" is always sent.
			if (bdcoreVersion == null || bdcoreVersion.isEmpty()) {
				bdcoreVersion = getBdcoreVersion(context);
				if (bdcoreVersion == null) {
					bdcoreVersion = "unknown bdcore version";
				}
			}

			final JSONObject jsonException = throwableToJson(throwable);

			final JSONArray supportedAbis = getSupportedAbis();

			requestData.put("av", context.getApplicationContext().getPackageName() + "_" + BDUtils.getAppVersionCode(context));
			// putOpt skips a null message, so no "m" key is sent in that case.
			requestData.putOpt("m", message);

			// This is the wall-clock time of this call, not of the failure.
			requestData.put("t", System.currentTimeMillis());
			requestData.put("v", bdcoreVersion);

			final String deviceId = BDUtils.getDeviceId(context);
			if (deviceId != null) {
				requestData.put("d", deviceId.toLowerCase(Locale.ENGLISH));
			}
			requestData.put("a", supportedAbis);

			BDUtils.logInfo(LOG_TAG, "reportFallbackSync: getFalxVersion=" + BDAVSDK.getVersion());
			requestData.put("fv", BDAVSDK.getVersion());
			requestData.put("dm", Build.MODEL);
			requestData.put("os", Build.VERSION.SDK_INT);
			if (jsonException != null) {
				requestData.put("ex", jsonException);
			}
		} catch (JSONException e) {
			BDUtils.logError(LOG_TAG, Log.getStackTraceString(e));
			BDUtils.notifyError(callback, e);
			return;
		}

		final byte[] framedJson = MessagePacker.frameRequest(requestData.toString().getBytes());

		final CloudResponse cloudResponse = CloudClient.queryCloud(context, new byte[][]{framedJson},
				CloudClient.getScannerId().getBytes(), CloudClient.getUserAgent(context));

		// On success the reply is parsed and discarded. The callback is called only on failure.
		if (cloudResponse.resultCode == HttpURLConnection.HTTP_OK) {
			final byte[] framedResponse = cloudResponse.responses[0];
			CloudResponse.parseFrame(framedResponse);
		} else {
			final String errorMessage = "reportFallbackSync cloud said ERROR(" + cloudResponse.resultCode + "): " + cloudResponse.message;
			final RuntimeException exception = new RuntimeException(errorMessage);
			BDUtils.notifyError(callback, exception);

			BDUtils.logDebug("fallback", "cloud said ERROR(" + cloudResponse.resultCode + "): " + cloudResponse.message);
		}
	}

	/**
	 * Resets the internal scan counter.
	 *
	 * <p>
	 * This method must be called when a scan is completed, after {@link #incrementScanCounter(Context, String)}.
	 * </p>
	 *
	 * @param context     context to get the SharedPreferences object.
	 * @see #incrementScanCounter(Context, String)
	 */
	public static void resetScanCounter(@NonNull Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		synchronized (LOCK) {
			// Sets the counter to 0 whatever its value, including a negative one left by
			// decrementScanCounter.
			prefs.edit().putInt(KEY_SCAN_COUNTER, 0).apply();
		}
	}

	/**
	 * Set a new scanner to use.
	 *
	 * @param context context to get the SharedPreferences object.
	 * @param scanner scanner to use: SCANNER_LEGACY_ID or SCANNER_FALX_ID.
	 * @see #getScanner(Context)
	 */
	public static void setScanner(@NonNull Context context, int scanner) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Not guarded by LOCK and not range checked. getScanner returns the value as written.
		prefs.edit().putInt(KEY_SCANNER, scanner).apply();
	}

	/**
	 * With SOURCE retention the annotation is dropped from class files and cannot be read at
	 * runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface ScannerType {
	}
}
