/*
 * Runs one scan request in the background. It first collects targets according to the scan mode:
 * installed user packages, APK files, or folders searched for APKs. It then initialises the native
 * SDK and scans in up to three passes: base APKs of packages, split APKs that a base result asked
 * for, and then standalone APK files. The SDK calls back into this task through queryInfo,
 * reportResult and scanProgress, and these read and update the shared results map and the phase
 * field. A cloud HTTP error sets PHASE_ABORTED, and the task then returns a single "error" entry.
 * Engine init or scan failures hand every target to the legacy scanner through the callback, and
 * paths the SDK marks as legacy are rescanned there, with their results gathered through a bounded
 * queue.
 */
package com.lantavia.scanner.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.Hashing;
import com.lantavia.antimalware.Module;
import com.lantavia.antimalware.falx.BDAVException;
import com.lantavia.antimalware.falx.BDAVSDK;
import com.lantavia.antimalware.falx.ScanListener;
import com.lantavia.antimalware.falx.cloudcom.CloudClient;
import com.lantavia.antimalware.falx.cloudcom.CloudResponse;
import com.lantavia.scanner.ScanAsyncTask;
import com.lantavia.scanner.ScanCodes;
import com.lantavia.scanner.ScanResult;
import com.lantavia.scanner.ScanUtils;
import com.lantavia.scanner.Scanner;
import com.lantavia.scanner.ScannerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes target strings as parameters. Publishes progress as {type, name, percent, index} arrays.
 * Returns results keyed by scanned path; after a scan this is the LinkedHashMap built in
 * doInBackground, so its iteration order is the order in which targets were added.
 */
@SuppressLint("NewApi")
class FalxScanTask extends ScanAsyncTask<String, Object, HashMap<String, ScanResult>> implements ScanListener {

    // timeout in seconds for legacy scan results
    private static final int LEGACY_TIMEOUT_SECONDS = 3 * 60;
    // placeholder path for targets without a known path
    private static final String UNKNOWN_PATH = "/b813613a/bc9a/4e9a/a59d/5d0fc0e1e919/99d14751/cf75/4b81/9c18/8f52ae1981a2";

    public static final int PARSER_LEVEL_0 = 0;
    public static final int PARSER_LEVEL_1 = 1;
    public static final int PARSER_LEVEL_2 = 2;
    public static final int PARSER_LEVEL_4 = 4;
    public static final int PARSER_LEVEL_8 = 8;
    public static final int PARSER_LEVEL_12 = 12;

    /**
     * Used as the threat name when the SDK or the legacy scanner gives a verdict without a
     * message.
     */
    private static final String MALFORMED_RESULT_MESSAGE = "malformed scan result";

    /**
     * Stays null until collectLegacyResults creates it with room for exactly one result per legacy
     * path; enqueueLegacyResult fills it.
     */
    private BlockingQueue<ScanResult> legacyResults;

    private static final boolean DEBUG_ENABLED = false;

    private static final String LOG_TAG = "ScannerFalx";

    /**
     * Read size, in bytes, used when computing a file's CRC32 in isEntryChanged.
     */
    private static final int BUFFER_SIZE = 1024 * 4;
    /**
     * 300 ms minimum gap between progress messages published while targets are still being
     * collected.
     */
    private static final long PROGRESS_INTERVAL_MS = 250 + 50;
    /**
     * Static, so a change applies to every task that starts a scan afterwards. It is sent as
     * "parserLevel" in both scan option objects.
     */
    public static int parserLevel = 4;

    /**
     * phase tells the SDK callbacks which pass is running; scanProgress weights its percentage by
     * it, and once it is PHASE_ABORTED, all callbacks ignore further SDK input.
     */
    private static final int PHASE_IDLE = 0;
    private static final int PHASE_BASE = 3;
    private static final int PHASE_APKS = 4;
    private static final int PHASE_ABORTED = 5;

    private long preScanTime;
    private long lastScanTime;
    private long postScanTime;

    private static final int PHASE_SPLITS = 6;

    /**
     * Placeholder values only; the constructor replaces both with directories under the app's
     * files and cache dirs.
     */
    private String dbPath = "/tmp";
    private String cachePath = "/tmp";

    private BDAVSDK sdk;
    /*
     * results maps each scanned path to its result, for the packages and for
     * the files requested. For packages the key is the base APK's path,
     * because that is what is sent to the SDK.
     */
    private LinkedHashMap<String, ScanResult> results = null;
    /**
     * Snapshot of the result keys, taken after collection and before any pass. scanProgress uses a
     * path's 1-based position here as the progress index. Split paths are never in it, so their
     * position comes out as 0.
     */
    private List<String> resultOrder = null;
    /**
     * Highest position reported so far. It only grows, so the index given to the callback never
     * moves backwards.
     */
    private int maxProgressIndex = 0;
    /*
     * split APKs are scanned separately from their base package, only when
     * the base package's result asks for it.
     */
    private HashMap<String, ScanResult> splitResults = new HashMap<>();
    /**
     * Maps a split APK path to the base APK path of its package, which is the key used in
     * packageResults. The value can be null when the package's APK path was unknown; such splits
     * find no owner and are dropped before the split pass.
     */
    private HashMap<String, String> splitOwners = new HashMap<>();
    /* Results for packages, keyed by the base APK path. */
    private HashMap<String, ScanResult> packageResults;
    /* Packages to be scanned via the old engine. */
    private ArrayList<String> legacyPackages;
    /* Files to be scanned as APKs. */
    private HashMap<String, ScanResult> unscannedResults;

    /**
     * Replaced by the request's mode in the constructor; doInBackground switches on it (1 to 6).
     */
    private int scanMode = 3;
    /**
     * Only used to tag log messages.
     */
    private int requestId;
    /* Time of the last progress published while collecting targets. */
    private long lastProgressTime = 0;
    /* Time of the last time onProgressUpdate was called. */
    private long lastUpdateTime = 0;
    /**
     * The duration covers target collection only, because it is measured before the engine is
     * initialised.
     */
    private long scanStartTime = 0;
    private long scanDuration = 0;
    /* Current phase of scanning. */
    private int phase;

    /**
     * packageCount and splitCount are reset at the start of doInBackground. lastFile holds the
     * last path the SDK reported progress for, so that revertToLegacy can hash it.
     */
    private int packageCount = 0;
    private String lastFile;
    private int splitCount = 0;

    /* Context used to get package resources. */
    private Context context;
    /* Result used for aborting scan at unexpected events */
    private ScanResult errorResult;
    /* Callback receiving progress and results. */
    private BDFalxService.FalxCallback callback;

    /**
     * Covers both ModuleRegistry.startAll and sdk.init, as measured in initScanner.
     */
    private long engineInitDuration = 0;
    private long engineElapsedTime = 0;
    /**
     * Copied from the request and sent as "scanFlags" in both scan option objects.
     */
    int scanFlags;

    /**
     * With 5, the callback gets at most one progress call every 1000 / 5 = 200 ms. A value of 0
     * turns the throttling off.
     */
    private int progressUpdateRate; // progress sent per sec
    /**
     * Mixed into each package's MD5 hash in addPackageResult.
     */
    private String salt;

    /**
     * Does all setup except engine init, which waits until doInBackground has collected its
     * targets.
     */
    FalxScanTask(Context c, ScanRequest request, BDFalxService.FalxCallback cb) {
        context = c;

        scanFlags = request.scanFlags;

        BDUtils.logDebug(LOG_TAG, "request scanning on thread=" + Thread.currentThread().getName());

        callback = cb;
        packageResults = new HashMap<>();
        unscannedResults = new HashMap<>();
        legacyPackages = new ArrayList<>();
        sdk = new BDAVSDK(c, BDFalxService.getLogger());
        scanMode = request.scanMode;
        requestId = request.requestId;
        phase = PHASE_IDLE;
        errorResult = null;
        lastFile = null;
        progressUpdateRate = 5;
        // The database goes under the app's files dir and the cache under its cache dir. Both are
        // created here so that sdk.init gets existing directories; mkdirs results are not checked.
        dbPath = context.getFilesDir().getPath() + "/avdb";
        cachePath = context.getCacheDir() + "/avdb";

        //noinspection ResultOfMethodCallIgnored
        new File(dbPath).mkdirs();
        //noinspection ResultOfMethodCallIgnored
        new File(cachePath).mkdirs();

        // With no device id, a random UUID's MD5 is used instead, so package hashes made by this
        // task won't match those from another task.
        salt = BDUtils.getLowercaseDeviceId(context);
        if (TextUtils.isEmpty(salt)) {
            salt = Hashing.computeHash("MD5", UUID.randomUUID().toString(), false);
        }
    }

    /**
     * Helper method for doInBackground. Collects the targets to scan. The
     * elements of the collection may be package names, APKs or directories.
     * In the latter case the contents of the directory are searched for APKs.
     *
     * @param targets collection of package names and absolute paths to search
     */
    private void scanTargets(Collection<String> targets) {
        // Target strings are sorted by content: a '/' marks a file or folder path, and anything
        // else is taken as a package name.
        ArrayList<String> basePaths = new ArrayList<>();
        ArrayList<File> folders = new ArrayList<>();

        for (String path : targets) {
            if (path == null) {
                // null targets get the placeholder path
                path = UNKNOWN_PATH;
            }

            if (-1 != path.indexOf('/')) {
                // package names don't have '/' in them, so this has to be an apk
                // path or a folder
                File f = new File(path);
                // Paths that don't exist are dropped without a result entry.
                if (!f.exists()) {
                    continue;
                }

                // add to the right category based on whether this is a file
                // or a folder
                if (f.isFile()) {
                    // Only files whose names end in ".apk" (any case) are queued; other plain
                    // files are ignored.
                    if (f.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
                        basePaths.add(path);
                    }
                } else if (f.isDirectory()) {
                    folders.add(f);
                }
            } else {
                // assume this is a package
                long time = SystemClock.elapsedRealtime();

                // Throttled to one message per 300 ms. Type 1 marks collection progress, with
                // percent -1 and index 0.
                if (time - lastProgressTime > PROGRESS_INTERVAL_MS) {
                    BDUtils.notifyMessage(BDFalxService.getLogger(),
                            String.format(Locale.ENGLISH, "FalxScanningThread reqId %d, progressType %d, package %s, progress %d",
                                    requestId,
                                    1,
                                    path,
                                    -1)
                    );

                    publishProgress(1, path, -1, 0);
                    lastProgressTime = time;
                }
                // Every package name gets an entry, even if it is not installed; addPackageResult
                // marks such entries ERROR_301.
                addPackageResult(path);
            }
        }
        // we've processed the basePaths; now we'll have to do the same with the folders
        targets = collectApkPaths(folders);
        if (targets != null) {
            basePaths.addAll(targets);
        }
        // Keyed by path, so an APK listed twice, or found both directly and inside a folder, is
        // scanned once.
        for (String apk : basePaths) {
            addUnscannedResult(apk);
        }
    }

    /**
     * Returns false only when the file exists, its length equals the entry's size, and its CRC32
     * matches the entry's CRC; every other case, including read errors, counts as changed.
     */
    private boolean isEntryChanged(File file, ZipEntry entry) {
        if (file.exists()) {
            // The size check comes first so that files whose length differs are never read. An
            // entry of unknown size reports -1, which never equals a file length, so it always
            // counts as changed.
            if (file.length() == entry.getSize()) {
                byte[] buffer = new byte[BUFFER_SIZE];
                CRC32 crc = new CRC32();
                long reference = 0;
                long storedChecksum = 0;
                crc.reset();
                FileInputStream input = null;
                try {
                    input = new FileInputStream(file);
                    while (true) {
                        int read = input.read(buffer, 0, BUFFER_SIZE);

                        if (read == -1) {
                            break;
                        }

                        crc.update(buffer, 0, read);
                    }
                    reference = crc.getValue();
                    storedChecksum = entry.getCrc();
                } catch (FileNotFoundException e) {
                    return true;
                } catch (IOException e1) {
                    return true;
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            BDUtils.logError(LOG_TAG, "IOException: " + Log.getStackTraceString(e));
                        }
                    }
                }
                return (reference != storedChecksum);
            }
        }

        return true;
    }

    @SuppressLint("DefaultLocale")
    @Nullable
    private Collection<String> collectApkPaths(Collection<File> files) {
        if (files == null) return null;

        Set<String> foundApks = new HashSet<>();
        Set<String> traversedDirectories = new HashSet<>();
        Stack<String> directoryStack = new Stack<>();

        for (File path : files) {
            try {
                // Canonical paths make a folder reached through different spellings or links map
                // to one key, which the visited check below depends on. A folder whose canonical
                // path fails is skipped.
                directoryStack.add(path.getCanonicalPath());
            } catch (IOException ex) {
                BDUtils.logError(null, "ScanSDK - Scanner - getAPKsFromDir: " + ex.toString());
            }
        }

        String thisDir;
        while (!directoryStack.empty()) {
            // Cancellation is checked before each folder and each entry, so a long walk stops
            // quickly; the APKs found so far are discarded.
            if (isCancelled()) {
                return null;
            }
            // take a directory from the stack
            thisDir = directoryStack.pop();
            traversedDirectories.add(thisDir);

            File thisDirFile = new File(thisDir);
            if (!thisDirFile.exists()) {
                continue;
            }
            // File.list returns null when the folder can't be read; such folders are skipped.
            String[] tempList = thisDirFile.list();
            if (tempList == null) {
                continue;
            }

            for (String aTempList : tempList) {
                try {
                    if (isCancelled()) {
                        return null;
                    }

                    File file = new File(thisDir, aTempList);
                    String absPath = null;
                    absPath = file.getCanonicalPath();
                    // This canonical path is skipped and never descended into.
                    if (absPath.equals("/storage/emulated/legacy")) continue;
                    if (!file.exists()) {
                        continue;
                    }

                    long time = SystemClock.elapsedRealtime();
                    // Shares lastProgressTime with scanTargets, so the 300 ms throttle applies
                    // across both.
                    if (time - lastProgressTime > PROGRESS_INTERVAL_MS) {
                        BDUtils.notifyMessage(BDFalxService.getLogger(),
                                String.format("FalxScanningThread reqId %d, progressType %d, package %s, progress %d",
                                        requestId,
                                        1,
                                        absPath,
                                        -1)
                        );

                        publishProgress(1, absPath, -1, 0);
                        lastProgressTime = time;
                    }

                    if (file.isDirectory()) {
                        // if this has not been visited yet, queue it for searching on the stack
                        if (!traversedDirectories.contains(absPath) && !directoryStack.contains(absPath)) {
                            directoryStack.push(absPath);
                        }
                    } else if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
                        foundApks.add(absPath);
                    }
                } catch (IOException e) {
                    BDUtils.logError(null, "ScanSDK - Scanner - getAPKsFromDir: " + e.toString());
                }
            }
        }
        return foundApks;
    }

    /**
     * Returns the names of installed apps without FLAG_SYSTEM. Any exception from the
     * PackageManager yields null, which doInBackground turns into ERROR_319.
     */
    private ArrayList<String> listUserPackages() {
        ArrayList<String> allInstalledPackageList = null;

        try {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            allInstalledPackageList = new ArrayList<>();

            // consider only user apps
            for (ApplicationInfo appInfo : installedApps) {
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }
                allInstalledPackageList.add(appInfo.packageName);
            }
        } catch (Exception ex) {
            allInstalledPackageList = null;
        }
        return allInstalledPackageList;
    }

    /**
     * Creates the JSON extra info that gets sent to the SDK with the path of
     * the APK.
     *
     * @param paths the list of paths that will be sent to the SDK for scanning
     *              These are absolute paths as required by the SDK.
     * @return the list of extras that will be sent with the paths.
     */
    private String[] buildScanInfo(String[] paths) {
        // Each path gets the JSON attached to its entry in results, or "{}" when there is none, as
        // with standalone APKs. The output array is parallel to paths. Paths must already be in
        // results, which is why splits are added to results before their pass.
        String out = new JSONObject().toString();
        String[] info = new String[paths.length];
        for (int i = 0, len = paths.length; i < len; i++) {
            ScanResult r = results.get(paths[i]);
            info[i] = null;
            if (r != null && r.json != null) {
                info[i] = r.json.toString();
            }
            if (info[i] == null) {
                info[i] = out;
            }
        }
        return info;
    }

    /**
     * Throws on native-library or SDK init failure; doInBackground catches both and reverts to the
     * legacy scanner.
     */
    private void initScanner() throws UnsatisfiedLinkError, BDAVException {
        long timePreEngineInit = SystemClock.elapsedRealtime();
        engineElapsedTime = SystemClock.elapsedRealtime() - timePreEngineInit;

        timePreEngineInit = SystemClock.elapsedRealtime();
        // Modules are started before sdk.init, and engineInitDuration covers both steps.
        Module.ModuleRegistry.startAll();
        sdk.init(dbPath, cachePath);
        engineInitDuration = SystemClock.elapsedRealtime() - timePreEngineInit;
    }

    /**
     * Reports the fallback and hands every target to the legacy scanner through the callback,
     * passing packageName, which is the package name for packages and the path for APK files.
     */
    private void revertToLegacy(Throwable error, LinkedHashMap<String, ScanResult> results) {
        BDUtils.logDebug(LOG_TAG, "reverting to LEGACY scanner on error. saving decision for future scans.");

        String md5 = null;

        // The MD5 of the file last reported in progress goes into the report. lastFile is then
        // cleared, so a later revert won't hash the same file again.
        if (lastFile != null) {
            md5 = Hashing.md5File(lastFile);
            BDUtils.logDebug(LOG_TAG, "Revert on file: " + lastFile + " with md5: " + md5);
            lastFile = null;
        }

        ScannerConfig.reportFallbackSync(context, sdk.getBDCoreVersion(), error, md5, BDFalxService.getLogger());

        ArrayList<String> files = new ArrayList<>(results.size());
        for (ScanResult r : results.values()) {
            files.add(r.packageName);
        }

        callback.revertScanner(error, md5, files, scanMode);
    }

    /**
     * Blocks the background thread until each legacy path has produced a result or timed out.
     */
    private void collectLegacyResults() {
        // Process responses using the old scanner

        //Initialize with legacyPackages.size, the size can not increase
        legacyResults = new ArrayBlockingQueue<>(legacyPackages.size());

        // The legacy results come back later through enqueueLegacyResult, so the queue must exist
        // before this call.
        callback.legacyScan(legacyPackages);

        int toReceive = legacyPackages.size();
        int received = 0;
        BDUtils.logDebug(LOG_TAG, "mPackagesToRevertV2 is not empty ! toReceive = " + toReceive);
        while (received < toReceive) {
            try {
                // Each poll waits up to 180 s. A timeout returns null but still counts as
                // received, so the loop ends after at most one wait per path, for example 3 paths
                // times 180 s. An interrupt is not counted, and that slot is polled again.
                ScanResult info = legacyResults.poll(LEGACY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (info != null) {
                    // The legacy result's packageName must equal the path key used in results, or
                    // the result is dropped.
                    ScanResult r = results.get(info.packageName);
                    if (r != null) {
                        // Code 0 always becomes "clean". Other codes keep the legacy threat name,
                        // or the malformed-result message if there is none.
                        if (info.result == 0) {
                            r.threatName = "clean";
                            r.result = 0;
                        } else {
                            if (info.threatName != null) {
                                r.threatName = info.threatName;
                            } else {
                                r.threatName = MALFORMED_RESULT_MESSAGE;
                            }
                            r.result = info.result;
                        }

                        BDUtils.logDebug(LOG_TAG, "Receive from legacy scan v2: " + r.toString());
                    }
                }
                received++;
            } catch (InterruptedException e) {
                BDUtils.logError(LOG_TAG, "Thread interrupted while taking result info");
            }
        }

        if (received != toReceive) {
            BDUtils.notifyMessage(BDFalxService.getLogger(), "scan legacy finished after timeout: received = " + received + " toReceive = " + toReceive);
        }

        BDUtils.logDebug(LOG_TAG, "Processed all legacy responses");
    }

    /**
     * Asks the SDK to stop the running scan.
     */
    private void stopScanner() {
        // Errors from stopScan are only logged, so callbacks can call this on every cancelled
        // check.
        try {
            if (sdk != null) {
                sdk.stopScan();
            }
        } catch (BDAVException e1) {
            BDUtils.logError(LOG_TAG, Log.getStackTraceString(e1));
        }
    }

    /**
     * Records a pending scan for the given APK path.
     */
    private void addUnscannedResult(String path) {
        // For standalone files, packageName and filePath are both the path. ERROR_315 stays as the
        // placeholder until reportResult or the legacy scan overwrites it.
        ScanResult r = new ScanResult();
        r.packageName = path;
        r.filePath = path;
        r.result = ScanCodes.ScanErrorCodes.ERROR_315;
        r.threatName = "not scanned or bad result, so, NO VERDICT";
        unscannedResults.put(path, r);
    }

    /**
     * Returns -1 if a < b, 1 if a > b and 0 if equal. Based on priority rules:
     * 1. remote scan > local scan
     * 2. negative (bad) result < any other result
     * 3. clean result < any other verdict; other verdicts rank higher the lower their code is
     * 4. for equal codes, an empty threat name is smaller; otherwise the threat names
     * are compared in reverse string order.
     * <p/>
     * if a is null but b isn't, a is the smallest. if both are null they're equal.
     */
    int compareResults(ScanResult a, ScanResult b) {
        if (a == null) {
            return (b != null) ? -1 : 0;
        } else if (b == null) {
            return 1;
        }

        if (a.remote != b.remote) {
            return a.remote ? 1 : -1;
        }

        // bad results are always smallest
        if (a.result < 0) {
            return b.result >= 0 ? -1 : 0;
        } else if (b.result < 0) {
            return 1;
        }

        if (a.result != b.result) {
            if (a.result == 0) {
                return -1; // clean < detected
            } else if (b.result == 0) {
                return 1; // detected > clean
            }
            // Both codes are non-negative here, so the subtraction cannot overflow; its sign alone
            // carries the order.
            return b.result - a.result;
        }

        // both have the same verdict code
        if (TextUtils.isEmpty(a.threatName)) {
            return !TextUtils.isEmpty(b.threatName) ? -1 : 0;
        }
        if (TextUtils.isEmpty(b.threatName)) {
            return 1;
        }

        // compare threat names to decide which is higher
        return b.threatName.compareTo(a.threatName);
    }

    @Override
    protected HashMap<String, ScanResult> doInBackground(String... params) {
        // first collect all the packages to scan
        scanStartTime = SystemClock.elapsedRealtime();
        packageCount = 0;
        splitCount = 0;
        results = new LinkedHashMap<>();
        BDUtils.logDebug(LOG_TAG, "searching for apks to scan");

        // Modes: 1 is one package in params[0], 2 is one APK path in params[0], 3 is all user
        // packages, 4 is external storage folders, 5 is packages and then storage, and 6 is the
        // given params. Any other mode collects nothing.
        switch (scanMode) {
            case 1:
                addPackageResult(params[0]);
                break;
            case 2:
                addUnscannedResult(params[0]);
                break;
            case 3: {
                ArrayList<String> pkgLists = listUserPackages();
                if (pkgLists == null) {
                    // the package list could not be read, so the scan stops with an error
                    results.clear();
                    errorResult = new ScanResult();
                    errorResult.result = ScanCodes.ScanErrorCodes.ERROR_319;
                    results.put("error", errorResult);
                    return results;
                }
                scanTargets(pkgLists);
                break;
            }
            case 4:
                // Storage state 3 stops the scan before any folder is walked, with ERROR_310 as
                // the single result.
                if (ScanUtils.getExternalStorageState() == 3) {
                    results.clear();
                    errorResult = new ScanResult();
                    errorResult.result = ScanCodes.ScanErrorCodes.ERROR_310;
                    results.put("error", errorResult);
                    return results;
                }
                scanTargets(Scanner.getExternalStorageDirs());
                break;
            case 5: {
                ArrayList<String> pkgLists = listUserPackages();
                if (pkgLists == null) {
                    // the package list could not be read, so the scan stops with an error
                    results.clear();
                    errorResult = new ScanResult();
                    errorResult.result = ScanCodes.ScanErrorCodes.ERROR_319;
                    results.put("error", errorResult);
                    return results;
                }
                scanTargets(pkgLists);
                scanTargets(Scanner.getExternalStorageDirs());
                break;
            }
            case 6:
                scanTargets(Arrays.asList(params));
                break;
            default:
                break;
        }

        // Packages go in first, then APK files. The LinkedHashMap keeps this order, which decides
        // both the progress index and the order of the final results.
        results.putAll(packageResults);

        // An APK path that is also a collected package's base or split APK is removed here, so it
        // is scanned only once, as part of that package.
        for (String key : packageResults.keySet()) {
            unscannedResults.remove(key);
        }

        for (String key : splitResults.keySet()) {
            unscannedResults.remove(key);
        }

        results.putAll(unscannedResults);

        // keeps the order of the results
        resultOrder = new ArrayList<>(results.keySet());

        scanDuration = SystemClock.elapsedRealtime() - scanStartTime;

        // A null return reaches onPostExecute, which ignores it.
        if (isCancelled()) return null;

        try {
            BDUtils.logDebug(LOG_TAG, "trying to init engine");
            // Each init failure below reverts every collected target to the legacy scanner and
            // returns null, so onPostExecute reports nothing for this task.
            initScanner();
        } catch (UnsatisfiedLinkError e) {
            BDUtils.logError(LOG_TAG, "caught UnsatisfiedLinkError while initializing, reverting to old scanner ");
            BDUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            revertToLegacy(e, results);
            return null;
        } catch (BDAVException e) {
            BDUtils.logDebug(LOG_TAG, "caught BDAVException(" + e.getCode() + ") while initializing, reverting to old scanner ");
            BDUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            revertToLegacy(e, results);
            return null;
        } catch (Throwable e) {
            BDUtils.logDebug(LOG_TAG, "caught throwable on init. this is bad so revert to legacy ");
            BDUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            revertToLegacy(e, results);
            return null;
        }

        try {
            BDUtils.logDebug(LOG_TAG, "starting scan with flags=" + scanFlags + " parserLevel=" + parserLevel + " for " + packageResults.size() + " apps " + "(" + splitResults.size() + " splits) and " + unscannedResults.size() + " apks");
            // The two option objects differ only in "l": 1 for the standalone APK pass and 0 for
            // the package and split passes.
            JSONObject apkInfo = new JSONObject();
            try {
                apkInfo.put("scanFlags", scanFlags);
                apkInfo.put("parserLevel", parserLevel);
                apkInfo.put("d", BDUtils.getLowercaseDeviceId(context));
                apkInfo.put("l", 1);
            } catch (JSONException ex) {
                BDUtils.logError(LOG_TAG, Log.getStackTraceString(ex));
            }
            JSONObject apkPackageInfo = new JSONObject();
            try {
                apkPackageInfo.put("scanFlags", scanFlags);
                apkPackageInfo.put("parserLevel", parserLevel);
                apkPackageInfo.put("d", BDUtils.getLowercaseDeviceId(context));
                apkPackageInfo.put("l", 0);
            } catch (JSONException ex) {
                BDUtils.logError(LOG_TAG, Log.getStackTraceString(ex));
            }

            // Paired with the decrement after the package passes. A second pair wraps the APK
            // pass, and the catch block below decrements once.
            ScannerConfig.incrementScanCounter(context, sdk.getBDCoreVersion());
            if (packageResults.size() > 0) {
                phase = PHASE_BASE;
                String[] paths = packageResults.keySet().toArray(new String[0]);
                String[] info = buildScanInfo(paths);
                // Split filtering below reads each parent's skipped flag, so it relies on
                // reportResult having run for these paths by the time scanAPKs returns.
                sdk.scanAPKs(paths, info, apkPackageInfo.toString(), this);
                BDUtils.logDebug(LOG_TAG, "base scans done");
            }

            if ((phase != PHASE_ABORTED) && !isCancelled() && !packageResults.isEmpty()) {
                phase = PHASE_SPLITS;
                // keep only the splits whose base result asks for a split scan
                for (Iterator<String> it = splitResults.keySet().iterator(); it.hasNext(); ) {
                    String key = it.next();
                    String owner = splitOwners.get(key);
                    ScanResult parent = packageResults.get(owner);
                    if ((parent != null) && parent.skipped) {
                        // split scan is needed
                        continue;
                    }

                    it.remove();
                }
                if (!splitResults.isEmpty()) {
                    BDUtils.logDebug(LOG_TAG, "will scan " + splitResults.size() + " splits");
                    // add the splits so that their reported results can be found
                    results.putAll(splitResults);
                    try {
                        String[] paths = splitResults.keySet().toArray(new String[0]);
                        String[] info = buildScanInfo(paths);
                        sdk.scanAPKs(paths, info, apkPackageInfo.toString(), this);
                    } finally {
                        results.keySet().removeAll(splitResults.keySet());
                    }
                    BDUtils.logDebug(LOG_TAG, "splits scan done");
                    // check if there are any split scans with higher-ranked results than their owner
                    for (Map.Entry<String, ScanResult> entry : splitResults.entrySet()) {
                        ScanResult r = entry.getValue();
                        String owner = splitOwners.get(entry.getKey());
                        ScanResult parent = packageResults.get(owner);
                        if ((parent != null) && parent.skipped && (compareResults(parent, r) < 0)) {
                            // we define a new max
                            parent.result = r.result;
                            parent.threatName = r.threatName;
                            parent.remote = r.remote;
                        }
                    }
                }
            }

            ScannerConfig.decrementScanCounter(context);
            // An abort replaces every result with the single error entry set by queryInfo. The
            // package name and path come from whichever package the HashMap yields first.
            if ((phase == PHASE_ABORTED)) {
                results.clear();
                if (packageResults.size() > 0) {
                    // we'll provide the path and packageName for the first application we find
                    ScanResult info = packageResults.values().iterator().next();
                    errorResult.packageName = info.packageName;
                    errorResult.filePath = info.filePath;
                }
                results.put("error", errorResult);
                return results;
            }

            // Checked between passes, so a cancellation during the package passes skips the APK
            // pass.
            if (isCancelled()) return null;
            ScannerConfig.incrementScanCounter(context, sdk.getBDCoreVersion());

            if (unscannedResults.size() > 0) {
                phase = PHASE_APKS;
                String[] paths = unscannedResults.keySet().toArray(new String[0]);
                String[] info = buildScanInfo(paths);

                sdk.scanAPKs(paths, info, apkInfo.toString(), this);
            }

            // reportResult can add legacy paths during any pass, and all of them are rescanned
            // here after the SDK passes.
            if (!legacyPackages.isEmpty()) {
                collectLegacyResults();
            }

            ScannerConfig.decrementScanCounter(context);
            // A second abort check covers an abort during the APK pass.
            if ((phase == PHASE_ABORTED)) {
                results.clear();
                results.put("error", errorResult);
                return results;
            }
        } catch (BDAVException | UnsatisfiedLinkError e) {
            BDUtils.logDebug(LOG_TAG, "caught " + e.getClass().getSimpleName() + " while scanning, reverting to old scanner");
            BDUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            revertToLegacy(e, results);
            ScannerConfig.decrementScanCounter(context);
            return null;
        }

        return results;
    }

    /**
     * Delivers one legacy result to collectLegacyResults. Before that method creates the queue,
     * the result is reported as an error and dropped. put blocks while the queue is full.
     */
    void enqueueLegacyResult(@NonNull ScanResult scanResult) {
        try {
            if (legacyResults == null) {
                BDUtils.notifyError(BDFalxService.getLogger(), new NullPointerException("mLegacyResultsQueue is null - " + "Attempt to invoke interface method 'void java.util.concurrent.BlockingQueue.put(java.lang.Object)' " + "on a null object reference"));
            } else {
                legacyResults.put(scanResult);
            }
        } catch (InterruptedException e) {
            BDUtils.logError(LOG_TAG, "Thread interrupted while putting result info");
        }
    }

    @Override
    protected void onPostExecute(HashMap<String, ScanResult> result) {
        if ((result != null) && (null != callback)) {
            BDUtils.notifyMessage(BDFalxService.getLogger(), String.format("Scan finished for requestId = %d", requestId));

            ArrayList<ScanResult> res = new ArrayList<>(result.values());
            callback.onScanComplete(res);
            callback.onFinished();
        }
    }

    @Override
    public byte[][] queryInfo(byte[][] md5s, byte[] query) {
        if (phase == PHASE_ABORTED) {
            BDUtils.logInfo(LOG_TAG, "aborted scan. ignoring other nimbus requests");
            return new byte[md5s.length][0];
        } else if (isCancelled()) {
            stopScanner();
            return new byte[md5s.length][0];
        }

        byte[] scannerIdBuf = CloudClient.getScannerId().getBytes();
        CloudResponse resp = CloudClient.queryCloud(context, md5s, scannerIdBuf, CloudClient.getUserAgent(context));
        // Any non-200 status stops the SDK and records an error whose result is the HTTP code and
        // whose threat name is the server message. PHASE_ABORTED then makes every later callback
        // ignore its input, and doInBackground returns only this error.
        if (resp.resultCode != HttpURLConnection.HTTP_OK) {
            BDUtils.logDebug(LOG_TAG, "aborting scan because of error(" + resp.resultCode + "): " + resp.message);
            stopScanner();
            errorResult = new ScanResult();
            errorResult.result = resp.resultCode;
            errorResult.threatName = resp.message;
            phase = PHASE_ABORTED;
        }

        return resp.responses;
    }

    @Override
    protected void onCancelled() {
        BDUtils.logDebug(LOG_TAG, "cancelling scan with FALX. callback=" + callback);
        if (callback != null) {
            ArrayList<ScanResult> res = new ArrayList<>();
            ScanResult r = new ScanResult();
            r.result = ScanCodes.ScanErrorCodes.ERROR_308;
            res.add(r);

            BDUtils.notifyMessage(BDFalxService.getLogger(), String.format("Scan cancelled for requestId = %d", requestId));

            callback.onScanComplete(res);
            callback.onFinished();
        }
    }

    @Override
    public void reportResult(byte[] result) {
        if ((phase == PHASE_ABORTED) || isCancelled()) {
            BDUtils.logInfo(LOG_TAG, "aborted scan. ignoring results");
            return;
        }

        String resultString = new String(result);
        BDUtils.logDebug(LOG_TAG, "result:" + resultString);
        try {
            JSONObject resultJSON = new JSONObject(resultString);
            String resultPath = resultJSON.optString("path", null);
            if (resultPath == null) {
                // we don't know in this case which package it is
                BDUtils.logError(LOG_TAG, "malformed scan result: " + resultString);
                return;
            }

            // Paths not in results are ignored; split results arrive here only during the split
            // pass, when splits are in results.
            ScanResult r = results.get(resultPath);
            if (r == null) {
                BDUtils.logDebug(LOG_TAG, "reportResult gave me a bogus path");
                return;
            }
            JSONObject vJSON = resultJSON.optJSONObject("verdict");
            // Without a "verdict" object the entry becomes ERROR_302 with the message from
            // "error", if present. No onResult call is made for errors.
            if (vJSON == null) {
                // error
                r.result = ScanCodes.ScanErrorCodes.ERROR_302;
                vJSON = resultJSON.optJSONObject("error");
                if (vJSON != null) {
                    r.threatName = vJSON.optString("message", MALFORMED_RESULT_MESSAGE);
                }
            } else {
                // successful result
                // if the legacy flag is set, we must run this path with the old engine
                if (vJSON.optBoolean("legacy", false)) {
                    BDUtils.logDebug(LOG_TAG, resultPath + " is for LEGACY SCAN");
                    legacyPackages.add(resultPath);
                    return;
                }
                // A missing "code" defaults to 0xFF before mapping.
                int verdict = AppInstallInfo.mapVerdictCode(vJSON.optInt("code", 0xFF));
                String opt = vJSON.optString("message", MALFORMED_RESULT_MESSAGE);
                r.result = verdict;

                r.threatName = opt;
                if (vJSON.has("snd")) {
                    BDUtils.logDebug(LOG_TAG, "you've got mail to send");
                }
                // skipped drives the split pass in doInBackground, and remote is the first key in
                // compareResults.
                r.flagged = (vJSON.optInt("snd", 0) == 1);
                r.skipped = vJSON.optBoolean("splits", false);
                r.remote = vJSON.optBoolean("tromf", false);

                callback.onResult(r);
            }
        } catch (JSONException e) {
            BDUtils.logError(LOG_TAG, "exception in reportResult, resultString=" + resultString);
            BDUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        }
    }

    /*
     * Called by the SDK to report scanning progress.
     */
    @Override
    public void scanProgress(String totalTargetExtractor, String absPath, int result) {
        if (isCancelled()) {
            // Cancellation stops the SDK but does not return early, so this update is still
            // published.
            stopScanner();
        }

        if (phase == PHASE_ABORTED) {
            BDUtils.logInfo(LOG_TAG, "aborted scan. ignoring other progress callbacks");
            return;
        }

        // Example: 4 packages, 0 splits and 6 APKs give 10 targets. At 50% in the package pass, 50
        // × 4 / 10 = 20%. At 50% in the APK pass, (100 × 4 + 50 × 6) / 10 = 70%.
        int days = packageResults.size() + splitResults.size() + unscannedResults.size();

        if (days == 0) {
            days = 1; // avoid division by 0
        }

        int progress = 0;
        // Gives a 1-based position in the collection order, or 0 for paths not in resultOrder,
        // such as splits.
        int startIdx = resultOrder.indexOf(absPath) + 1;

        if (phase == PHASE_BASE) {
            progress = result * packageResults.size();
        } else {
            progress = 100 * packageResults.size();
            if (phase == PHASE_SPLITS) {
                progress += result * splitResults.size();
            } else {
                progress += 100 * splitResults.size();
                progress += result * unscannedResults.size();
            }
        }

        float total = (float) progress / days;
        progress = (int) total;
        maxProgressIndex = Math.max(maxProgressIndex, startIdx);
        ScanResult r = results.get(absPath);
        // Progress is published only for paths in results, but lastFile is updated for every path.
        if (r != null) {
            BDUtils.notifyMessage(BDFalxService.getLogger(),
                    String.format(Locale.ENGLISH, "FalxScanningThread reqId %d, progressType %d, package %s, progress %d",
                            requestId,
                            2,
                            r.packageName,
                            progress)
            );

            publishProgress(2, r.packageName, progress, maxProgressIndex);
        }
        lastFile = absPath;
        BDUtils.logDebug(LOG_TAG, "scanProgress file=" + absPath + ", percent=" + result + ", total=" + total);
    }

    @Override
    protected void onProgressUpdate(Object... progress) {
        // progress holds {type, name, percent, index}; type 1 comes from target collection and
        // type 2 from scanning.
        BDUtils.logDebug(LOG_TAG, "onProgressUpdate " + (String) progress[1] + ", percent=" + progress[2]);
        //noinspection StatementWithEmptyBody
        if (callback == null) {
            // no callback to notify
        } else {
            int maxIndex = (int) progress[3];
            // The file count includes packages and standalone APKs but not splits.
            int filesNo = packageResults.size() + unscannedResults.size();

            if (progressUpdateRate == 0) {
                callback.onProgress(maxIndex, filesNo);
                callback.onAppResult((int) progress[0], (String) progress[1], (int) progress[2]);
            } else {
                long time = SystemClock.elapsedRealtime();
                // Updates arriving within the interval are dropped rather than queued, so the last
                // update of a scan may never reach the callback.
                if (time - lastUpdateTime >= (1000 / progressUpdateRate)) {
                    callback.onProgress(maxIndex, filesNo);
                    callback.onAppResult((int) progress[0], (String) progress[1], (int) progress[2]);
                    lastUpdateTime = time;
                }
            }
        }
    }

    /**
     * Creates a package's placeholder result, the JSON sent with it to the SDK, and one entry per
     * split APK.
     */
    private void addPackageResult(String path) {
        ScanResult r = new ScanResult();
        r.packageName = path;
        // ERROR_315 for an installed package and ERROR_301 for a name that is not installed;
        // reportResult overwrites either.
        r.result = (ScanUtils.isPackageInstalled(context, path) ? ScanCodes.ScanErrorCodes.ERROR_315 : ScanCodes.ScanErrorCodes.ERROR_301);
        r.threatName = "not scanned or bad result, so, NO VERDICT";

        String apkPath = null;
        apkPath = ScanUtils.getApkPath(context, path);

        PackageInfo packageInfo = ScanUtils.getPackageInfo(context, path);
        ApplicationInfo appInfo = (packageInfo != null) ? packageInfo.applicationInfo : null;

        // The version comes from getLongVersionCode on Android P and later and from versionCode
        // before that. An unknown package gets a random UUID, so its hash is unique to this call.
        String version = (packageInfo != null) ? Long.toString((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? packageInfo.getLongVersionCode() : packageInfo.versionCode) : UUID.randomUUID().toString();
        String hashString = salt + version + path;
        r.extra = Hashing.computeHash("MD5", hashString, false);

        PackageManager pm = context.getPackageManager();

        try {
            r.json = new JSONObject();

            // putOpt skips null values, so install fields that can't be read are omitted from the
            // JSON.
            r.json.putOpt("is", AppInstallInfo.getInstallSource(pm, path));
            r.json.putOpt("it", AppInstallInfo.getInstallTime(pm, path));
            r.json.putOpt("ut", AppInstallInfo.getUpdateTime(pm, path));
            r.json.putOpt("bid", r.extra);

            int splitCount = 0;
            if (appInfo != null && appInfo.splitSourceDirs != null) {
                for (String s : appInfo.splitSourceDirs) {
                    if (!TextUtils.isEmpty(s)) {
                        splitCount++;
                        ScanResult split = new ScanResult();
                        split.packageName = path;
                        split.filePath = s;
                        // Each split gets a copy of the parent JSON as it stands here, including
                        // "bid" but not "bsc", plus the parent's hash.
                        split.json = new JSONObject(r.json.toString());
                        split.extra = r.extra;
                        splitResults.put(s, split);
                        splitOwners.put(s, apkPath);
                    }
                }
            }

            // "bsc" carries the split count, and "bid" is kept only for packages that have splits.
            if (splitCount > 0) {
                r.json.putOpt("bsc", splitCount);
            } else {
                r.json.remove("bid");
            }
        } catch (JSONException ex) {
            // should never get here
        }

        // Packages with unknown APK paths all share the placeholder key, so a later one replaces
        // an earlier one in packageResults.
        if (apkPath == null) {
            // packages without a known APK path get the placeholder path
            apkPath = UNKNOWN_PATH;
        }

        r.filePath = apkPath;
        packageResults.put(apkPath, r);
    }
}
