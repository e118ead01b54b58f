package com.jalnerel.mobilecare.framework.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Facts about the device: screen, memory, storage volumes, identifiers and features.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    private static Context context() {
        return AppEnvironment.getContext();
    }

    public static Object getSystemService(String name) {
        return context().getSystemService(name);
    }

    public static int dpToPx(float dp) {
        return (int) (dp * context().getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A dimension already in pixels, rounded to whole pixels. */
    public static int scaleDimension(float px) {
        return (int) (px + 0.5f);
    }

    public static Point getScreenSize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getSize(size);
        } else {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            size.set(dm.widthPixels, dm.heightPixels);
        }
        return size;
    }

    private static ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /** Free memory in bytes. */
    public static long getAvailableMemory() {
        return memoryInfo().availMem;
    }

    /** Total memory in bytes. */
    public static long getTotalMemory() {
        return memoryInfo().totalMem;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /** Manufacturer, model and system version. */
    public static String[] getDeviceInfo() {
        return new String[]{Build.MANUFACTURER, Build.MODEL,
                "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"};
    }

    public static String getDeviceSummary() {
        String[] info = getDeviceInfo();
        return info[0] + " " + info[1] + ", " + info[2];
    }

    public static boolean isPad() {
        return (context().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean hasPhoneFeature() {
        return context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasNfc() {
        return context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public static boolean isLocationAvailable() {
        return context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    public static boolean isLgDevice() {
        return "LGE".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Whether an activity on this device handles the action. */
    public static boolean isActionSupported(String action) {
        return new Intent(action).resolveActivity(context().getPackageManager()) != null;
    }

    public static void vibrate(long millis) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(millis);
        }
    }

    // ---- storage ----

    /** The primary external storage, or "" when it is not mounted. */
    public static String getExternalStoragePath() {
        if (!isStorageAvailable()) {
            return "";
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSdCardUnavailable() {
        return !isStorageAvailable();
    }

    /** The root of every mounted storage volume, the primary one first. */
    public static ArrayList<String> getStoragePaths() {
        ArrayList<String> paths = new ArrayList<>();
        String primary = getExternalStoragePath();
        if (primary.length() > 0) {
            paths.add(primary);
        }
        File[] dirs = context().getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir == null) {
                    continue;
                }
                // <volume>/Android/data/<package>/files: the volume root is four levels up
                String path = dir.getAbsolutePath();
                int index = path.indexOf("/Android/data/");
                String root = index > 0 ? path.substring(0, index) : path;
                if (!paths.contains(root) && new File(root).isDirectory()) {
                    paths.add(root);
                }
            }
        }
        return paths;
    }

    /** A removable storage volume other than the primary one, or null. */
    public static String getExternalSdCard() {
        ArrayList<String> paths = getStoragePaths();
        String primary = getExternalStoragePath();
        for (String path : paths) {
            if (!path.equals(primary)) {
                return path;
            }
        }
        return null;
    }

    /** Total and available bytes of the primary external storage. */
    public static long[] getExternalStorageSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return new long[]{stat.getTotalBytes(), stat.getAvailableBytes()};
    }

    public static boolean isAccessibleDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() && dir.canRead();
    }

    // ---- identifiers ----

    public static String getMacAddress() {
        try {
            WifiManager wifi = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            // since Android 6 the address is hidden behind this constant
            return "02:00:00:00:00:00".equals(mac) ? null : mac;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static String getImei() {
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static String getSerialNumber() {
        String serial = Build.SERIAL;
        return Build.UNKNOWN.equals(serial) ? null : serial;
    }

    // ---- what this device or build allows ----

    /** Builds for a channel other than Google Play. */
    public static boolean isRestrictedChannel() {
        return !"GooglePlay".equals(AppEnvironment.getChannelName());
    }

    /** Devices set to mainland China, where Google services are not reachable. */
    public static boolean isRestrictedRegion() {
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    public static boolean isPromoRestricted() {
        return isRestrictedChannel() && isRestrictedRegion();
    }

    /** Since Android 9 an app can no longer end a call through the telephony service. */
    public static boolean isBlockingRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isBlockingAvailable() {
        return hasPhoneFeature();
    }

    /** Since Android 4.4 only the default SMS app may delete messages. */
    public static boolean isSmsDeleteRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && !context().getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context()));
    }

    /** Since Android 9 the hidden PackageParser may not be called. */
    public static boolean isParserDisabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** Since Android 5 apps may no longer switch mobile data. */
    public static boolean isMobileDataToggleUnsupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Battery mode two switches mobile data, which this device cannot do. */
    public static boolean shouldHideModeTwo() {
        return !DeviceFeatures.hasMobileData();
    }

    /** Whether Google Play is installed, the carrier of push messages. */
    public static boolean isGcmSupported() {
        try {
            context().getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isErrorDialogSuppressed() {
        return Settings.Global.getInt(context().getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1) == 0;
    }
}
