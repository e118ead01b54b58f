/*
 * Runs an Android accessibility service that passes each accessibility event on to every listener
 * in a static set, and checks system settings to see whether this service is switched on.
 * Listeners can register before or after the service connects. On connection every registered
 * listener is attached to the running service, and on each event any listener that still reports
 * itself uninitialized is attached before it gets the event. onDestroy forwards destruction to the
 * listeners but leaves them registered. setBrowserFilter widens or narrows which app packages
 * deliver events.
 */
package com.bd.android.shared.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.bd.android.shared.BDUtils;

import java.util.concurrent.CopyOnWriteArraySet;

public class BdAccessibilityService extends AccessibilityService {

	private static final String TAG = BdAccessibilityService.class.getSimpleName();

	/**
	 * A copy-on-write set lets register and unregister run on other threads while callbacks
	 * iterate over a snapshot. Registering the same listener twice keeps one entry.
	 */
	private static CopyOnWriteArraySet<AccessibilityListener> listeners = new CopyOnWriteArraySet<>();


	public static boolean isAccessibilityEnabled(Context context) {

		// The enabled-services setting lists components as "package/fully.qualified.Class" joined
		// by colons, so the expected entry is built in that same form.
		String serviceName = context.getPackageName() + "/" + BdAccessibilityService.class.getCanonicalName();
		// Stays 0 when the setting is missing, which makes the method return false.
		int accessibilityEnabled = 0;
		try {
			accessibilityEnabled = Settings.Secure.getInt(
					context.getApplicationContext().getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);
			BDUtils.logDebug(TAG, "accessibilityEnabled = " + accessibilityEnabled);
			} catch (Settings.SettingNotFoundException e) {
			BDUtils.logError(TAG, "Error finding setting, default accessibility to not found: " + e.getMessage());
		}
		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			BDUtils.logDebug(TAG, "***ACCESSIBILITY IS ENABLED*** -----------------");
			String settingValue = Settings.Secure.getString(
					context.getApplicationContext().getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					String accessabilityService = mStringColonSplitter.next();
					BDUtils.logDebug(TAG, "-------------- > accessabilityService :: " + accessabilityService);
					// The comparison ignores case and returns on the first match. A null setting
					// or no matching entry falls through to false.
					if (accessabilityService.equalsIgnoreCase(serviceName)) {
						BDUtils.logDebug(TAG, "We've found the correct setting - accessibility is switched on!");
						return true;
					}
				}
			}
		} else {
			BDUtils.logDebug(TAG, "***ACCESSIBILITY IS DISABLED***");
		}

		return false;
	}

	public static void registerListener(AccessibilityListener listener) {
		listeners.add(listener);
		BDUtils.logDebug(TAG, "registerListener() listeners size = " + listeners.size());
	}
	public static void unregisterListener(AccessibilityListener listener) {
		listeners.remove(listener);
		BDUtils.logDebug(TAG, "unregisterListener() listeners size = " + listeners.size());
	}

	private final String[] browserPackages = {
			"com.android.chrome",
			"com.opera.browser",
			"com.sec.android.app.sbrowser"
	};

	/**
	 * Null packageNames means events arrive from every package; otherwise only the three listed
	 * packages deliver events. The change takes effect once setServiceInfo pushes the modified
	 * info back.
	 */
	public void setBrowserFilter(Boolean all) {
		android.accessibilityservice.AccessibilityServiceInfo info = getServiceInfo();
		if (all) {
			info.packageNames = null;
		} else {
			info.packageNames = browserPackages;
		}
		setServiceInfo(info);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
		BDUtils.logDebug(TAG, "onAccessibilityEvent() listeners size = " + listeners.size());
		for (AccessibilityListener listener : listeners) {
			// Lazily attaches listeners registered after onServiceConnected, so each one holds the
			// service before its first handleEvent.
			if (!listener.isInitialized()) {
				listener.attach(this);
			}
			listener.handleEvent(accessibilityEvent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BDUtils.logDebug(TAG, "onDestroy()");
		for (AccessibilityListener listener : listeners) {
			listener.onDestroy();
		}
	}

	@Override
	public void onInterrupt() {
		BDUtils.logDebug(TAG, "onInterrupt()");
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		BDUtils.logDebug(TAG, "onServiceConnected() listeners size = " + listeners.size());
		for (AccessibilityListener listener : listeners) {
			// Attaches every listener, even one that already reports itself initialized.
			listener.attach(this);
		}
	}
}
