/*
 * Answers installed-app queries through the system PackageManager taken from the AppEnvironment
 * context, and keeps a softly referenced cache of installed package names. The cache is filled on
 * demand by getInstalledPackageNames and patched by packageReceiver when EventCenter delivers app
 * install or remove events; each registered PackageChangeListener is then told. registerReceiver
 * must run for the cache and listeners to see changes, and unregisterReceiver stops them.
 * getInstalledApplications and getInstalledPackages call PackageManager by reflection and retry
 * failed calls.
 */
package com.jalnerel.mobilecare.framework.helper;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 管理系统安装和卸载应用状态和提供应用信息的帮助类。
 */
public class PackageManagerHelper {

	public interface PackageChangeListener {
		void onPackageInstalled(String packageName);
		void onPackageRemoved(String packageName);
	}

	/**
	 * Guarded by its own monitor in addListener, removeListener and dispatchChange.
	 */
	private static final ArrayList<PackageChangeListener> listeners = new ArrayList<>();

	private static final MessageListener packageReceiver = new MessageListener() {
		@Override
		public void onMessageReceived(Intent msg) {
			String action = msg.getAction();
			// The package name arrives in the param1 extra of the event intent.
			String packageName = msg.getStringExtra("param1");
			ArrayList<String> packages = packageNamesCache == null ? null : packageNamesCache.get();

			// Events are dropped when the cache was never loaded or has been reclaimed, and
			// listeners are not notified then. The next getInstalledPackageNames call reloads the
			// full list from the system.
			if (TextUtils.isEmpty(packageName) || packages == null) {
				return;
			}

			// Uses the same class lock as loadPackages, so a reload and an update never interleave
			// on the list.
			synchronized(PackageManagerHelper.class) {
				if ("com.jalnerel.mobilecare.event.app_install".equals(action)) {
					packages.add(packageName);
					dispatchChange(packageName, true);

					LogUtils.logInfo("PackageManagerHelper: APP_INSTALL: " + packageName);

				} else if ("com.jalnerel.mobilecare.event.app_remove".equals(action)) {
					packages.remove(packageName);
					dispatchChange(packageName, false);

					LogUtils.logInfo("PackageManagerHelper: APP_REMOVE: " + packageName);
				}
			}
		}
	};


	/**
	 * The soft reference lets the garbage collector drop the list under memory pressure. A null
	 * field and a cleared reference both mean the list is not loaded.
	 */
	private static SoftReference<ArrayList<String>> packageNamesCache;

	public static void addListener(PackageChangeListener listener) {
		if (listener != null) {
			synchronized (listeners) {
				listeners.add(listener);
			}
		}
	}

	private static void checkFlags(int flags) {
		if (flags < 0) {
			throw new RuntimeException("invalid flags: " + flags);
		}
	}

	public static ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
		return getPackageManager().getApplicationInfo(packageName, flags);
	}

	public static ArrayList<String> getInstalledPackageNames() {
		ArrayList<String> packages = packageNamesCache == null ? null : packageNamesCache.get();

		// Loads the list when it is missing; if loading fails, the method returns null.
		if (packages == null) {
			loadPackages();

			packages = packageNamesCache == null ? null : packageNamesCache.get();
		}

		// Returns a copy, so callers cannot change the cached list.
		return packages == null ? null : new ArrayList<>(packages);
	}

	public static List<ApplicationInfo> getInstalledApplications(int flags) {
		// Negative flags are rejected with a RuntimeException before any system call.
		checkFlags(flags);

		final Class<?>[] paramTypes = new Class[] {int.class};
		final Object[] params = new Object[] {flags};

		try {
			// Null comes back when the method lookup fails or all three invocation attempts fail.
			return invokePackageMethod("getInstalledApplications", paramTypes, params);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static List<PackageInfo> getInstalledPackages(int flags) {
		checkFlags(flags);

		final Class<?>[] paramTypes = new Class[] {int.class};
		final Object[] params = new Object[] {flags};

		try {
			return invokePackageMethod("getInstalledPackages", paramTypes, params);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Intent getLaunchIntent(String packageName) throws PackageManager.NameNotFoundException {
		return getPackageManager().getLaunchIntentForPackage(packageName);
	}

	public static PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
		return getPackageManager().getPackageInfo(packageName, flags);
	}

	public static PackageManager getPackageManager() {
		return AppEnvironment.getContext().getPackageManager();
	}

	public static void registerReceiver() {

		// Subscribes the one shared receiver to both events; unregisterReceiver removes that same
		// instance.
		EventCenter.getInstance().addListenerAt("com.jalnerel.mobilecare.event.app_install", packageReceiver, 0);
		EventCenter.getInstance().addListenerAt("com.jalnerel.mobilecare.event.app_remove", packageReceiver, 0);
	}

	public static void removeListener(PackageChangeListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Looks the method up on PackageManager itself; invoking it on the real instance runs the
	 * system implementation. The unchecked cast relies on T matching the method's return type.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T invokePackageMethod(String name, Class<?>[] paramTypes, Object[] params) throws Exception {

		Method method;
		try {
			method = PackageManager.class.getDeclaredMethod(name, paramTypes);
			method.setAccessible(true);

		} catch (Exception e) {
			// Lookup failures are saved as crash logs and rethrown, so the callers' catch blocks
			// return null.
			LogUtils.saveCrashLog(e);

			throw e;
		}

		int tries = 0;
		Object result = null;

		// try up to 3 times, waiting one second after each failure
		while (true) {
			try {
				result = method.invoke(getPackageManager(), params);
				break;

			} catch (Throwable e) {
				// The sleep also follows the third failure, so a call that keeps failing blocks
				// for about three seconds and then returns null.
				++tries;
				SystemClock.sleep(1000);

				if (tries >= 3) {
					break;
				}
			}
		}

		return (T)result;
	}

	private static void loadPackages() {
		List<ApplicationInfo> apps = null;

		synchronized (PackageManagerHelper.class) {

			try {
				// Calls PackageManager directly with no flags, without the reflective retry path;
				// only RuntimeException is caught.
				apps = getPackageManager().getInstalledApplications(0);

			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			if (apps != null) {
				ArrayList<String> packages = new ArrayList<>();
				for (ApplicationInfo app : apps) {
					if (app != null) {
						packages.add(app.packageName);
					}
				}

				// Replaces the whole cache; when loading fails, the old reference is left as it
				// was.
				packageNamesCache = new SoftReference<>(packages);

				LogUtils.logInfo("PackageManagerHelper: loadPackages: " + packages.size());

			} else {
				LogUtils.logInfo("PackageManagerHelper: loadPackages: failed");
			}
		}
	}

	private static void dispatchChange(String packageName, boolean installed) {
		synchronized (listeners) {
			// Listeners run in registration order on the thread delivering the event, with the
			// listeners lock held. When called from packageReceiver, the class lock is held as
			// well.
			for (PackageChangeListener listener : listeners) {
				if (listener != null) {
					if (installed) {
						listener.onPackageInstalled(packageName);
					} else {
						listener.onPackageRemoved(packageName);
					}
				}
			}
		}
	}

	public static void unregisterReceiver() {
		EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.app_install", packageReceiver);
		EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.app_remove", packageReceiver);
	}
}
