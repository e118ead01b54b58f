package com.lantavia.scanner;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.DebugLog;
import com.bd.android.shared.DeviceIdentity;
import com.bd.android.shared.NotInitializedException;
import com.lantavia.antimalware.ErrorInfo;
import com.lantavia.antimalware.falx.SdkInitializer;
import com.lantavia.antimalware.falx.cloudcom.CloudClient;
import com.lantavia.scanner.katastif.UploadDatabase;

import app.config.ConfigReader;
import cloud.CloudListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTimeUtils;
import org.json.JSONObject;

/**
 * Process-wide singleton. Scan requests go to queue, which is either a legacy ScanQueue or a
 * FalxScanner, picked by selectScanner.
 */
public class Scanner {

    public static final String SCAN_TAG = "scan";
    public static final int DEFAULT_DELAY = 5 * 60;
    public static final boolean DEFAULT_ENABLED = true;

    /**
     * Engine id 1 means the FALX-based queue, matching getScannerType; 0 is legacy.
     */
    private static final int DEFAULT_ENGINE = 1;

    private static Scanner instance;

    private ScanQueue queue;

    private Context context;

    private ScanSettings settings;

    private ConfigReader config;

    private CloudListener listener;

    private boolean reverted = false;

    @Keep
    private static boolean forceV2 = false;

    /**
     * 0 until revertToLegacy runs. It marks the start of the window in which selectScanner keeps
     * the legacy engine.
     */
    private long revertTimestamp = 0L;

    private DeviceIdentity identity;

    private Scanner(@NonNull Context context, @Nullable JSONObject json, @Nullable ConfigReader config, @Nullable CloudListener listener) {
        // Only the application context is kept, so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
        this.config = config;
        this.listener = listener;
        this.identity = DeviceIdentity.getInstance();
        this.settings = ScanSettings.getInstance(context);
        // The JSON is cached before selectScanner runs.
        settings.setCachedJson(json);

        selectScanner();
        /* Register the receivers */
        ScanReceiver.registerReceivers(context);

        // Stored scan results are deleted on every construction, so results from an earlier
        // process are never delivered.
        ScanUtils.deleteScanResults(context);

        createNotificationChannel();
    }

    /**
     * Initializes the scanner
     *
     * @param context  of the app. It will be converted to ApplicationContext
     * @param json     initial scanner settings, can be {@code null}
     * @param config   used to read remote config
     * @param listener for logs and error reports.
     */
    public static synchronized void initialize(@NonNull Context context, @Nullable JSONObject json, @Nullable ConfigReader config, @Nullable CloudListener listener) {
        // Only the first call builds the instance. Later calls just re-run selectScanner, and
        // their json, config and listener are ignored.
        if (instance == null) {
            UploadDatabase.init(context);
            instance = new Scanner(context, json, config, listener);
            SdkInitializer.initialize(context, listener);
        } else {
            instance.selectScanner();
        }
    }

    /**
     * Initializes the scanner with the V2 scanner forced.
     *
     * @param context the app. It will be converted to ApplicationContext
     */
    @Keep
    static void initWithV2(@NonNull Context context) {
        // forceV2 is static and stays set for later initialize calls until initDefault clears it.
        Scanner.forceV2 = true;
        initialize(context, null, null, null);
    }

    /**
     * Checks if the scanner has been initialized.
     *
     * @return true if it has been initialized, false otherwise
     */
    static boolean isInitialized() {
        return instance != null;
    }

    private void scheduleScannerQuery(final Context ctx) {
        // At most one query per day, measured from the stored last-query time. This method does
        // not update that time itself.
        if (DateTimeUtils.currentTimeMillis() - (settings.getLastQueryScanner()) < TimeUnit.DAYS.toMillis(1)) {
            return;
        }
        BDUtils.logDebug("INS", "scheduling scanner use query");
        BDUtils.notifyMessage(listener, "scheduling scanner use query");
        new Thread(new Runnable() {
            @Override
            public void run() {
                BDUtils.logDebug("INS", "querying for scanner type");
                BDUtils.notifyMessage(listener, "querying for scanner type");
                ScannerConfig.queryScannerToUse(ctx, listener);
            }
        }).start();
    }

    private void selectScanner() {
        //If forced, skip the remote config based selection
        if (forceV2) {
            BDUtils.logDebug("INS", "V2 scanner forced at initialization");
            BDUtils.notifyMessage(listener, "V2 scanner forced at initialization");
            queue = new ScanQueue(context);
            return;
        }

        //Check if app was killed mid-scan in the past
        int countIncompleteScans = ScannerConfig.getScanCounter(context);
        // A count above zero means scans were started but never completed. It is reset here so
        // each such event is reported once.
        if (countIncompleteScans > 0) {
            BDUtils.logDebug("INS", "countIncompleteScans = " + countIncompleteScans + " app got killed during scan ! ");
            BDUtils.notifyMessage(listener, "app got killed during scan");
            BDUtils.notifyMessage(listener, "countIncompleteScans=" + countIncompleteScans);
            BDUtils.notifyMessage(listener, BDUtils.getDeviceId(context).toLowerCase(Locale.ENGLISH));
            ScannerConfig.resetScanCounter(context);
            ScannerConfig.reportFallbackAsync(context, listener);
        } else {
            BDUtils.logDebug("INS", "countIncompleteScans = " + countIncompleteScans);
        }

        long deltaTimeBetweenReverts;
        if (config != null) {
            //unit is 'minutes'
            deltaTimeBetweenReverts = TimeUnit.MINUTES.toMillis(config.getLong("delta_time_scan_v2"));
        } else {
            deltaTimeBetweenReverts = TimeUnit.MINUTES.toMillis(1);
        }
        // abs also covers a clock that moved backwards. Example: with a 1-minute window and a
        // revert 30 s ago, the legacy engine is chosen.
        reverted = Math.abs(DateTimeUtils.currentTimeMillis() - revertTimestamp) <= deltaTimeBetweenReverts;
        scheduleScannerQuery(context.getApplicationContext());

        //if not reverted use FALX by default
        if (!reverted) {
            BDUtils.notifyMessage(listener, "set FALX scanner");
            ScannerConfig.setScanner(context, DEFAULT_ENGINE);
        } else {
            //forcing to use old scanner
            BDUtils.notifyMessage(listener, "reverting to legacy scanner");
            ScannerConfig.setScanner(context, 0);
        }

        // Check if we are changing type
        if (ScannerConfig.getScanner(context) == 0) {
            // FalxScanner extends ScanQueue, so legacy means a queue that is not a FalxScanner.
            if (queue != null && (!(queue instanceof FalxScanner))) {
                BDUtils.logDebug("INS", "already legacy scanner");
            } else {
                BDUtils.logDebug("INS", "forcing scanner to use: legacy");
                BDUtils.notifyError(listener, new RuntimeException("forcing scanner to use:legacy"));
                queue = new ScanQueue(context);
            }
        } else {
            if (!(queue instanceof FalxScanner)) {
                if (queue != null) {
                    BDUtils.logDebug("INS", "forcing scanner to use: falx");
                    BDUtils.notifyError(listener, new RuntimeException("forcing scanner to use: falx"));
                }
                // On first selection the queue is null, so FalxScanner is created without an error
                // report.
                queue = new FalxScanner(context);
            } else {
                BDUtils.logDebug("INS", "already using falx based scanner");
            }
        }
    }

    public static void setUserAgent(@NonNull String userAgent) {
        CloudClient.setUserAgent(userAgent);
    }

    private void clearUploadDatabase() {
        UploadDatabase.getInstance().clearAll();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26. Below that, nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = new ArrayList<>();
            NotificationChannel antimalwareChannel = new NotificationChannel(context.getString(R.string.antimalware_channel_id),
                    context.getString(com.bd.android.shared.R.string.antimalware_channel_name),
                    NotificationManager.IMPORTANCE_LOW);

            // Inserts the app's long name into the description placeholder.
            antimalwareChannel.setDescription(context.getString(com.bd.android.shared.R.string.antimalware_channel_description)
                    .replace("{app_name_long}",
                            context.getString(com.bd.android.shared.R.string.app_name_long)));
            channels.add(antimalwareChannel);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService
                    (Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannels(channels);
            }
        }
    }

    /**
     * @return A collection of Strings with the available external storage locations/
     */
    public static Collection<String> getExternalStorageDirs() {
        return ScanUtils.getExternalStorageDirs();
    }

    /**
     * Gets the scanner instance
     *
     * @return the instance
     * @throws NotInitializedException if the scanner wasn't initialized.
     */
    public static Scanner getInstance() {
        if (instance == null) {
            // Not created lazily, because construction needs a Context.
            throw new NotInitializedException("ScanSDK was called in a receiver while Scanner hasn't been yet initialized." +
                    " This should be fixed in your code. Either the call to Scanner.initialize() is missing, " +
                    "or it happens too late. It should be called before service is started, generally in your " +
                    "Application onCreate method");
        }
        return instance;
    }

    /**
     * Initializes the scanner without forcing the V2 scanner.
     *
     * @param context the app. It will be converted to ApplicationContext
     */
    public static void initDefault(@NonNull Context context) {
        Scanner.forceV2 = false;
        initialize(context, null, null, null);
    }

    /**
     * Sets the boolean corresponding to whether we do a storage scan or not.
     * @param isStorageScan true if we want to do a storage scan, false elsewhere
     */
    public void setStorageScan(boolean isStorageScan) {
        if (context == null) {
            return;
        }
        settings.setStorageScan(isStorageScan);
    }

    /**
     * Sets the boolean corresponding to whether we do an upload scan or not.
     * @param isUploadEnabled true if we want to do an upload scan, false elsewhere
     */
    public void setUploadEnabled(boolean isUploadEnabled) {
        if (context == null) {
            return;
        }
        settings.setUploadEnabled(isUploadEnabled);
    }

    void startUpload() {
        queue.startUpload();
    }

    /**
     * Returns a boolean that tells if the OnInstall scan is enabled or not.
     * @return true if the scan is enabled, false elsewhere
     */
    public boolean isOnInstallEnabled() {
        // isOnInstallEnabled, isOnMountEnabled and isScanAtBootEnabled each need both the identity
        // permission and the stored setting. Boot and storage scans check the same value, 16.
        return identity.isAllowed(8) && settings.isOnInstall();
    }

    /**
     * Returns a boolean that tells if the mount scan is enabled or not
     * @return true if the scan is enabled, false elsewhere
     */
    public boolean isOnMountEnabled() {
        return identity.isAllowed(4) && settings.isOnMount();
    }

    /**
     * Returns a boolean that tells if the OnBoot scan is enabled or not.
     * @return true if the scan is enabled, false elsewhere
     */
    public boolean isScanAtBootEnabled() {
        return identity.isAllowed(16) && settings.isScanAtBoot();
    }

    /**
     * Requests a full scan on the device
     * @param callback for the async scan dispatch and receiving info from the service
     */
    public void requestFullScan(ScannerCallback callback) {
        queue.requestFullScan(callback);
    }

    /**
     * Requests a quick scan on the device
     * @param callback for the async scan dispatch and receiving info from the service
     */
    public void requestQuickScan(ScannerCallback callback) {
        queue.requestQuickScan(callback);
    }

    /**
     * Requests a scan on a file on the device
     * @param fileName for the file to be scanned
     * @param callback for the async scan dispatch and receiving info from the service
     */
    public void requestFileScan(String fileName, ScannerCallback callback) {
        queue.requestFileScan(fileName, callback);
    }

    /**
     * Requests a scan for a package on the device
     * @param pkgName for the package name to be scanned
     * @param callback for the async scan dispatch and receiving info from the service
     */
    public void requestAppScan(String pkgName, ScannerCallback callback) {
        queue.requestAppScan(pkgName, callback);
    }

    /**
     * Requests a scan for a file on the device
     * @param fileNames the array list which has the files to be scanned
     * @param callback for the async scan dispatch and receiving info from the service
     */
    public void requestBatchScan(ArrayList<String> fileNames, ScannerCallback callback) {
        queue.requestBatchScan(fileNames, callback);
    }

    /**
     * Requests a storage scan on the device
     * @param callback for the async scan dispatch and receiving info from the service
     */
    public void requestStorageScan(final ScannerCallback callback) {
        queue.requestStorageScan(callback);
    }

    /**
     * Sets the boolean corresponding to whether we have an onInstall scan or not
     */
    public void setOnInstall(boolean onInstall) {
        if (context == null) {
            return;
        }
        settings.setOnInstall(onInstall);
    }

    /**
     * Sets the boolean corresponding to whether we have an onMount scan or not
     */
    public void setOnMount(boolean onMount) {
        if (context == null) {
            return;
        }
        settings.setOnMount(onMount);
    }

    /**
     * Sets the boolean corresponding to whether we have an onBoot scan or not
     */
    public void setScanAtBoot(boolean scanAtBoot) {
        if (context == null) {
            return;
        }
        settings.setScanAtBoot(scanAtBoot);
    }

    /**
     * Releases the corresponding request in parameter such that it is no longer connected to the service
     */
    public void releaseRequest(ScannerCallback callback) {
        queue.releaseRequest(callback);
    }

    /**
     * Shuts down the scanner service
     * This unregisters the broadcast receivers
     * It sets all the scanner settings (on install, mount, boot, storage, upload) to false
     * It clears the upload database
     */
    public void shutdown() {
        // Receivers go first. The setters run while context is still set, so they take effect.
        // After instance is cleared, getInstance throws until initialize runs again.
        ScanReceiver.unregisterReceivers(context);
        setOnInstall(false);
        setOnMount(false);
        setScanAtBoot(false);
        setStorageScan(false);
        setUploadEnabled(false);
        clearUploadDatabase();
        instance = null;
    }

    /**
     * Marks the scanner as reverted and switches to the legacy scanner
     * @param e        the error that caused the revert
     * @param lastFile the last scanned file
     */
    void revertToLegacy(Throwable e, String lastFile) {
        // Starts the revert window read by selectScanner. The current queue is not replaced here;
        // only the stored engine setting changes.
        reverted = true;
        revertTimestamp = DateTimeUtils.currentTimeMillis();
        EventBus.getDefault().post(new ErrorInfo(e, lastFile));
        BDUtils.notifyMessage(listener, "reverting to legacy engine");
        BDUtils.notifyMessage(listener, BDUtils.getDeviceId(context).toLowerCase(Locale.ENGLISH));
        BDUtils.notifyMessage(listener, "last file:" + lastFile);

        // An error without a message is reported as a generic incomplete-scan error instead.
        if (e.getMessage() == null) {
            BDUtils.notifyError(listener, new RuntimeException("reverting to legacy scanner because of an incomplete scan"));
        } else {
            BDUtils.notifyError(listener, e);
        }
        DebugLog.log(context, "Fallback to legacy scanner-v2");
        ScannerConfig.setScanner(context, 0);
    }

    public CloudListener getListener() {
        return this.listener;
    }

    /**
     * Returns a boolean that tells if the storage scan is enabled or not
     * @return true if the scan is enabled, false elsewhere
     */
    public boolean isStorageScanEnabled() {
        return identity.isAllowed(16) && settings.isStorageScan();
    }

    /**
     * Getter for the scanner type
     * @return 0 if the scan is legacy
     *         1 if the scan is falx based
     */
    public int getScannerType() {
        // Based on the actual queue class, not the stored setting, so it can differ from it after
        // revertToLegacy until selectScanner runs again.
        if (queue instanceof FalxScanner) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns a boolean that tells if the Upload scan is enabled or not
     * @return true if the scan is enabled, false elsewhere
     */
    public boolean isUploadEnabled() {
        if (context == null) {
            return false;
        }
        BDUtils.logDebug("KATASTIF", "SETTING UPLOAD STATUS: " + settings.isUploadEnabled());
        return settings.isUploadEnabled();
    }

    public boolean hasStoragePermission() {
        return ScanUtils.hasStoragePermission(context);
    }
}
