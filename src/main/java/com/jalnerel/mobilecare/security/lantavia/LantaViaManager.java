package com.jalnerel.mobilecare.security.lantavia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.DeviceIdentity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.security.lantavia.ui.LantaViaScanResultActivity;
import com.lantavia.scanner.ScanResult;
import com.lantavia.scanner.Scanner;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Joins the app to the malware scanner SDK (com.lantavia.scanner): starts it once per process and
 * turns its scan results into VirusInfo. Threats found by the scan-on-install check open the
 * result screen.
 */
public class LantaViaManager {
    private static final String ACTION_INSTALL_SCAN_RESULT = "com.lantavia.scanner.ON_INSTALL_SCAN_RESULT";

    private static LantaViaManager instance;

    private boolean initialized;

    public static synchronized LantaViaManager getInstance() {
        if (instance == null) {
            instance = new LantaViaManager();
        }
        return instance;
    }

    /**
     * The scanner needs an identity first; its user id is a UUID made from the SDK's own stored
     * device id, so it stays the same on every start.
     */
    public synchronized void initScanner() {
        if (initialized) {
            return;
        }
        Context context = AppEnvironment.getContext();
        DeviceIdentity.init(context, UUID.nameUUIDFromBytes(BDUtils.getDeviceId(context).getBytes()).toString());
        Scanner.initialize(context, null, null, null);
        IntentFilter filter = new IntentFilter(ACTION_INSTALL_SCAN_RESULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(new InstallScanReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(new InstallScanReceiver(), filter);
        }
        initialized = true;
    }

    /**
     * A package result keeps its package name; a file result is named by the package inside the
     * file, or by its path when the file holds none. Only an infected result (code above 0) carries
     * a threat name; a negative code is an error, type 1 for the network codes -101..-109.
     */
    public VirusInfo toVirusInfo(ScanResult result) {
        VirusInfo info = new VirusInfo();
        boolean isFile = result.packageName == null || result.packageName.contains(File.separator);
        if (isFile) {
            String path = result.filePath != null ? result.filePath : result.packageName;
            String packageName = path == null ? null : PackageUtils.getPackageNameFromSource(path);
            info.setScannedPackage(path);
            info.setPackageName(packageName != null ? packageName : path);
        } else {
            info.setScannedPackage(result.packageName);
            info.setPackageName(result.packageName);
        }
        info.setInstalled(!isFile);
        if (result.result > 0) {
            info.setThreatName(result.threatName);
        } else if (result.result < 0) {
            info.setErrorType(result.result <= -101 && result.result >= -109 ? 1 : 2);
        }
        return info;
    }

    private class InstallScanReceiver extends BroadcastReceiver {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            ArrayList<ScanResult> results = (ArrayList<ScanResult>) intent.getSerializableExtra("RESULT_LIST");
            ArrayList<VirusInfo> threats = new ArrayList<>();
            for (ScanResult result : results == null ? new ArrayList<ScanResult>() : results) {
                VirusInfo info = toVirusInfo(result);
                if (info.getThreatName() != null && !info.getThreatName().isEmpty()) {
                    threats.add(info);
                }
            }
            if (!threats.isEmpty()) {
                Intent show = new Intent(context, LantaViaScanResultActivity.class);
                show.putParcelableArrayListExtra(LantaViaScanResultActivity.EXTRA_RESULT, threats);
                show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(show);
            }
        }
    }
}
