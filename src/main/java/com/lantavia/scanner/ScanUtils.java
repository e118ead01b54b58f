package com.lantavia.scanner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Device, package and storage helpers of the scanner; scan results travel between the scan
 * services and the client through files under filesDir/scan_results, named by request id.
 */
public final class ScanUtils {
    private static final String RESULTS_DIR = "scan_results";

    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 0 mounted, 1 read-only, 2 shared with a computer, 3 not usable.
     */
    public static int getExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return 0;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return 1;
        } else if (Environment.MEDIA_SHARED.equals(state)) {
            return 2;
        }
        return 3;
    }

    public static Collection<String> getExternalStorageDirs() {
        File root = Environment.getExternalStorageDirectory();
        if (root == null || getExternalStorageState() == 3) {
            return Collections.emptyList();
        }
        return Collections.singletonList(root.getAbsolutePath());
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return packageName != null && getPackageInfo(context, packageName) != null;
    }

    /**
     * The base APK of an installed package, or null.
     */
    public static String getApkPath(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null || info.applicationInfo == null ? null : info.applicationInfo.sourceDir;
    }

    public static boolean isOnUnmeteredNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()
                && !cm.isActiveNetworkMetered();
    }

    public static boolean isBatteryAboveHalf(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level >= 0 && scale > 0 && level * 2 > scale;
    }

    public static void saveScanResults(Context context, int requestId, ArrayList<ScanResult> results) {
        File dir = new File(context.getFilesDir(), RESULTS_DIR);
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, String.valueOf(requestId))))) {
            out.writeObject(results);
        } catch (Exception e) {
            com.bd.android.shared.BDUtils.logError("ScanUtils", "saveScanResults: " + e);
        }
    }

    /**
     * Reads and removes the results saved for the request; an empty list when there are none.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<ScanResult> loadScanResults(Context context, int requestId) {
        File file = new File(new File(context.getFilesDir(), RESULTS_DIR), String.valueOf(requestId));
        ArrayList<ScanResult> results = new ArrayList<>();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                results = (ArrayList<ScanResult>) in.readObject();
            } catch (Exception e) {
                com.bd.android.shared.BDUtils.logError("ScanUtils", "loadScanResults: " + e);
            }
            file.delete();
        }
        return results;
    }

    public static void deleteScanResults(Context context) {
        File[] files = new File(context.getFilesDir(), RESULTS_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static NotificationCompat.Builder buildForegroundNotification(Context context) {
        return new NotificationCompat.Builder(context, context.getString(R.string.antimalware_channel_id))
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getString(com.bd.android.shared.R.string.antimalware_channel_name))
                .setOngoing(true);
    }
}
