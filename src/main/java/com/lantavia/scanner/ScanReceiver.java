package com.lantavia.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Starts the background scans on system events: a newly installed package is scanned by
 * BDScanOnInstallWorker when on-install scanning is enabled, and a mounted storage by
 * BDScanOnMountWorker when on-mount scanning is enabled.
 */
public class ScanReceiver extends BroadcastReceiver {
    private static ScanReceiver packageReceiver;
    private static ScanReceiver mountReceiver;

    static synchronized void registerReceivers(Context context) {
        if (packageReceiver != null) {
            return;
        }
        Context app = context.getApplicationContext();
        packageReceiver = new ScanReceiver();
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addDataScheme("package");
        app.registerReceiver(packageReceiver, packages);
        mountReceiver = new ScanReceiver();
        IntentFilter mounts = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        mounts.addDataScheme("file");
        app.registerReceiver(mountReceiver, mounts);
    }

    static synchronized void unregisterReceivers(Context context) {
        if (packageReceiver == null) {
            return;
        }
        Context app = context.getApplicationContext();
        app.unregisterReceiver(packageReceiver);
        app.unregisterReceiver(mountReceiver);
        packageReceiver = null;
        mountReceiver = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Scanner scanner = Scanner.getInstance();
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null
                && scanner.isOnInstallEnabled()) {
            Data data = new Data.Builder()
                    .putString("packageName", intent.getData().getSchemeSpecificPart())
                    .putBoolean(Intent.EXTRA_REPLACING, intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                    .build();
            WorkManager.getInstance(context).enqueue(
                    new OneTimeWorkRequest.Builder(BDScanOnInstallWorker.class).setInputData(data).build());
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) && scanner.isOnMountEnabled()) {
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(BDScanOnMountWorker.class).build());
        }
    }
}
