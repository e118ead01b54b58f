/*
 * Scans installed apps and APK files for malware by hashing each item and asking a cloud service
 * for a verdict in two rounds. doInBackground turns the request mode into a list of package names
 * and paths, and scanPackages resolves these into entries through collectEntries and findApkFiles.
 * Entries that fail locally are reported at once, and the rest are split into batches of 300. In
 * scanBatch, each batch writes a first request to cache slot 1 and uploads it, then sends a
 * detailed report through slot 2 for every entry the server answered with 100. Results build up in
 * one list that goes to the callback at the end, while server verdicts are also streamed through
 * onResult. Progress flows from publishProgress to onProgressUpdate, which reads the shared
 * pendingCount and lastProgressTime fields.
 */
package com.lantavia.scanner.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.Hashing;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.cloudcom.CloudCommunicator;
import com.bd.android.shared.cloudcom.CloudStatusCodes;
import com.lantavia.antimalware.falx.cloudcom.CloudClient;
import com.lantavia.scanner.PackageScanEntry;
import com.lantavia.scanner.ScanAsyncTask;
import com.lantavia.scanner.ScanCodes;
import com.lantavia.scanner.ScanUtils;
import com.lantavia.scanner.ScanResult;
import com.lantavia.scanner.ScanLogger;
import com.lantavia.scanner.Scanner;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * publishProgress is always called with four values in this order: the stage type (1, 2 or 3), a
 * name or null, a float fraction of the current batch, and the batch index. onProgressUpdate casts
 * them in the same order, so changing the order or types at any call breaks at run time.
 */
class PackageScanTask extends ScanAsyncTask<Void, Object, List<ScanResult>> {
    /**
     * Uses the Scanner class name, so this task's log lines appear under the same tag as Scanner.
     */
    private static final String TAG = Scanner.class.getSimpleName();
    /**
     * Sets how much of a batch each stage covers. First-request preparation covers 0.0 to 0.7.
     * Second-request preparation covers 0.8 to 0.9, starting from the literal 0.8 in
     * prepareSecondRequest. The value 0.7 + 0.1 + 0.1 = 0.9 is published just before the details
     * upload.
     */
    private static final float PROGRESS_SCAN_WEIGHT = 0.7f;
    private static final float PROGRESS_CACHE_WEIGHT = 0.1f;
    private static final float PROGRESS_EXTRA_WEIGHT = 0.1f;

    private final Context context;
    private BDScanService.ScanCallback callback;
    private int requestType;
    /**
     * This is the task's own list, because doInBackground appends installed packages and storage
     * directories to it.
     */
    private List<String> packageNames = null;
    /**
     * collectEntries adds one for each entry it creates. onProgressUpdate treats -1 as no count
     * yet and otherwise uses the value as the app total.
     */
    private int pendingCount = -1;

    /**
     * onProgressUpdate turns this into a minimum gap of 1000 / progressRate ms between throttled
     * app updates, which is 200 ms at the default of 5. A value of 0 turns throttling off.
     */
    private int progressRate;
    private long lastProgressTime = 0;

    private PackageManager packageManager = null;
    private String hostId;
    /**
     * Holds two request files: slot 1 for the first round and slot 2 for the detail reports.
     * scanPackages deletes them after every batch.
     */
    private ScanCacheFiles cache;

    PackageScanTask(Context context, ScanRequest request, BDScanService.ScanCallback callback) {

        this.context = context;
        this.callback = callback;
        this.requestType = request.scanMode;
        packageManager = context.getPackageManager();
        packageNames = new ArrayList<>();
        // The names are copied so that later additions in doInBackground do not change the
        // request's list.
        if (request.targets != null) {
            packageNames.addAll(request.targets);
        }
        this.progressRate = 5; // default: 5/s

        cache = new ScanCacheFiles();
        // Lowercasing with Locale.ENGLISH keeps the id the same on every device locale. It is sent
        // as field "d" in both request kinds.
        hostId = com.bd.android.shared.BDUtils.getDeviceId(context).toLowerCase(Locale.ENGLISH);

        // ScanLogger is set up only under the same debuggable flag that onPostExecute checks
        // before writing to it.
        if (com.bd.android.shared.BDUtils.debuggable) {
            ScanLogger.init(context);
        }
    }

    /**
     * Returns null if cancelled while listing explicit paths. A path that contains the separator
     * is treated as a file or directory, and anything else as a package name. Lookups that fail
     * leave a nonzero status, so scanPackages reports them without contacting the cloud.
     * Directories are walked after the loop, so their APKs come after all explicit entries. A
     * regular file without the .apk suffix gets no entry at all.
     */
    @SuppressLint("InlinedApi")
    private List<PackageScanEntry> collectEntries(List<String> paths) {
        ArrayList<File> dirs = new ArrayList<>();
        List<PackageScanEntry> entries = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (isCancelled())
                return null;
            String path = paths.get(i);
            // if the path contains a slash, consider it a file and not a package name
            PackageScanEntry entry = new PackageScanEntry();
            if (path.contains(File.separator)) {
                // The missing permission is only reported, and the path is still checked below.
                if (!ScanUtils.hasStoragePermission(context)) {
                    com.bd.android.shared.BDUtils.Permissions.sendPermissionStatus(context, "android.permission.READ_EXTERNAL_STORAGE",false, null);
                }
            // an APK file is expected
                entry.active = false;
                File file = new File(path);
                // A missing path still becomes an entry with ERROR_305, so the caller gets a
                // result for it.
                if (!file.exists()) {
                    entry.status = ScanCodes.ScanErrorCodes.ERROR_305;
                    entry.name = path;
                    entries.add(entry);
                    pendingCount++;
                } else if (file.isFile()) {
                    if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
                        entry.name = path;
                        entry.label = file.getPath();
                        entries.add(entry);
                        pendingCount++;
                    }
                } else {
                    dirs.add(file);
                }

            } else {
                // Publishes a stage-1 update for each package name, with fraction -1 and batch 0.
                publishProgress(1, path, -1.0f, 0);
                // a package name is expected
                entry.active = true;
                entry.name = path;
                try {
                    // For installed packages, label becomes the installed APK path.
                    // prepareFirstRequest hashes this path and populateDetails requires it.
                    PackageInfo info = context.getPackageManager().getPackageInfo(path, 0);
                    if (info == null) {
                        entry.status = ScanCodes.ScanErrorCodes.ERROR_301;
                    } else {
                        entry.label = info.applicationInfo.sourceDir;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    entry.status = ScanCodes.ScanErrorCodes.ERROR_301;
                }
                entries.add(entry);
                pendingCount++;
            }
        }

        File[] dirArray = new File[dirs.size()];
        List<String> apkPaths = findApkFiles(dirs.toArray(dirArray));
        // apkPaths is null only when the walk was cancelled. The loop is then skipped and the
        // entries gathered so far are returned.
        for (int i = 0; apkPaths != null && i < apkPaths.size(); i++) {
            if (isCancelled()) {
                return null;
            }
            String path = apkPaths.get(i);
            PackageScanEntry entry = new PackageScanEntry();
            entry.active = false;
            entry.name = path;
            entry.label = path;
            entries.add(entry);
            pendingCount++;
        }

        return entries;
    }


    /**
     * Normalizes the server's status_code through AppInstallInfo. A missing or non-integer
     * status_code becomes ERROR_307.
     */
    private static int parseStatusCode(JSONObject answer) {
        int status;
        try {
            status = AppInstallInfo.normalizeStatusCode(answer.getInt("status_code"));
        } catch (JSONException e) {
            status = ScanCodes.ScanErrorCodes.ERROR_307;
        }
        return status;
    }

    /**
     * Builds the second-round report into info.mandatoryHashes and returns true only when the
     * report is built and added to. It adds device id, version 200, install data for installed
     * packages, and the hashList stored earlier by buildFirstRequestItem, so it must run after
     * that method. For installed packages, a null from ReportBuilder.buildReport falls back to a
     * report built from a full PackageInfo with components and permissions. A false result becomes
     * ERROR_303 in prepareSecondRequest.
     */
    @SuppressLint("WrongConstant")
    private boolean populateDetails(PackageScanEntry info) {
        PackageManager pm = context.getPackageManager();

        try {

            if (info != null) {
                if ((info.mandatoryHashes = ReportBuilder.buildReport(info.label, info.fileMd5, info.active)) == null) {
                    if (info.active) { // backup for the case when buildReport() fails to generate the hash list
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(info.name, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
                        info.mandatoryHashes = ReportBuilder.buildReportFromPackage(pInfo, info.fileMd5);
                    }
                }
                JSONObject report = info.mandatoryHashes;
                if (report == null) {
                    return false;
                }
                // File entries always pass here, while installed packages also need their
                // sourceDir, held in label, to be known.
                if (!info.active || (info.active && info.label != null)) {
                    if (com.bd.android.shared.BDUtils.isDebugEnabled()) {
                        report.put("_benchmarking", 1);
                    }

                    report.put("d", hostId);
                    report.put("v", 200);
                    if (info.active) {
                        // putOpt leaves the key out when the value is null, so missing install
                        // data does not add an empty field.
                        report.putOpt("is", AppInstallInfo.getInstallSource(pm, info.name));
                        report.putOpt("it", AppInstallInfo.getInstallTime(pm, info.name));
                        report.putOpt("ut", AppInstallInfo.getUpdateTime(pm, info.name));
                    }
                    report.putOpt("c", info.hashList);
                    return true;
                }
            }
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            com.bd.android.shared.BDUtils.logError(TAG, "Exception ERROR: " + Log.getStackTraceString(e));
        }

        return false;
    }

    /**
     * Walks the directories depth first, using a stack of canonical paths instead of recursion.
     * Canonical paths let a directory reached through a symlink be recognized as already seen,
     * which stops cycles. Returns null for null input or on cancellation. Results come from a
     * HashSet, so duplicates are dropped and the order is unspecified.
     */
    private List<String> findApkFiles(File[] dirs) {
        if (dirs == null) {
            return null;
        }
        Set<String> apkFiles = new HashSet<>();
        Set<String> seekedDirs = new HashSet<>();
        Stack<String> pendingDirs = new Stack<>();

        for (File dbg : dirs) {
            try {
                // A root whose canonical path cannot be resolved is logged and left out of the
                // walk.
                pendingDirs.add(dbg.getCanonicalPath());

            } catch (IOException e) {
                com.bd.android.shared.BDUtils.logError(TAG, "ScanSDK - Scanner - GetAPKsFromDir: " + e.toString());
            }
        }

        while (!pendingDirs.empty()) {
            if (isCancelled()) {
                return null;
            }
            String dir = pendingDirs.pop();
            seekedDirs.add(dir);

            File file = new File(dir);
            if (!file.exists()) {
                continue;
            }

            File[] dirContents = file.listFiles();
            // listFiles returns null for a non-directory or on an I/O error, and such entries are
            // skipped.
            if (dirContents == null) {
                continue;
            }

            for (File entry : dirContents) {
                try {
                    String path = entry.getCanonicalPath();
                    // skip the legacy emulated storage path
                    if (path.startsWith("/storage/emulated/legacy")) {
                        continue;
                    }

                    // Each visited item publishes a stage-1 update, so a large tree produces many
                    // updates that onProgressUpdate throttles.
                    publishProgress(1, path, -1.0f, 0);
                    File innerItem = new File(path);
                    if (isCancelled()) {
                        return null;
                    }

                    if (innerItem.exists()) {
                        if (innerItem.isDirectory()) {
                            // Both checks are needed. seekedDirs covers directories already
                            // listed, and pendingDirs covers ones queued but not yet popped.
                            // Without them, a directory reachable by two links would be listed
                            // twice.
                            if (!seekedDirs.contains(path) && !pendingDirs.contains(path)) {
                                pendingDirs.push(path);
                            }

                        } else if (innerItem.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
                            if (innerItem.exists()) {
                                apkFiles.add(path);
                            }
                        }
                    }
                } catch (IOException e) {
                    com.bd.android.shared.BDUtils.logError(TAG, "ScanSDK - Scanner - GetAPKsFromDir: " + e.toString());
                }

            }
        }

        return new ArrayList<>(apkFiles);
    }

    /**
     * Hashes each entry and writes its first-round item to cache slot 1. It returns 0 when items
     * were written and the file closed, and -1 when nothing was written. Otherwise it returns an
     * error code: ERROR_308 on cancellation or ERROR_312 on a cache failure. Progress is i / count
     * * 0.7, so entry 150 of 300 reports 0.35.
     */
    private int prepareFirstRequest(ArrayList<ScanResult> answ, ArrayList<PackageScanEntry> batch, ScanCacheFiles cache, int batchNumber) {
        int written = 0;
        int answerCount = batch.size();
        for (int i = 0; i < answerCount; i++) {
            if (isCancelled()) {
                return ScanCodes.ScanErrorCodes.ERROR_308;
            }
            PackageScanEntry info = batch.get(i);
            ScanResult result = new ScanResult();
            result.packageName = info.name;

            publishProgress(2, info.name, ((float) i / answerCount) * PROGRESS_SCAN_WEIGHT, batchNumber);
            // md5File puts "digesterror" in place of a hash when hashing fails. Only file entries
            // turn this into a local result; installed packages are still sent.
            info.fileMd5 = Hashing.md5File(info.label);
            if (!info.active && info.fileMd5.equals("digesterror")) {
                if (ScanUtils.getExternalStorageState() == 3) {
                    result.result = ScanCodes.ScanErrorCodes.ERROR_310; // storage error
                } else {
                    result.result = ScanCodes.ScanErrorCodes.ERROR_303; // there is a problem with this item
                }
                BDUtils.logDebug("LOG_JOHNNY",result.toString());
                info.status = result.result;
                answ.add(result);
                // Setting the slot to null keeps indexes stable during the loop. After
                // removeNulls, the batch order matches the order of items written to slot 1, which
                // parseResponse relies on.
                batch.set(i, null);
            } else {
                JSONArray arr = AppInstallInfo.wrapRequest(buildFirstRequestItem(context, info));
                if (cache.appendJson(1, arr)) {
                    written++;
                } else {
                    com.bd.android.shared.BDUtils.logError(TAG, "cache write error on first request");
                    // An early return leaves null slots in the batch, which failPending skips.
                    return ScanCodes.ScanErrorCodes.ERROR_312;
                }
            }
        }
        removeNulls(batch);
        // -1 tells scanBatch there is nothing to upload for this batch.
        if (written > 0) {
            if (!cache.closeWriter(1)) {
                com.bd.android.shared.BDUtils.logError(TAG, "cache write error on closing first request");
                return ScanCodes.ScanErrorCodes.ERROR_312;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Builds one first-round item with version, device id and file hash. Field "l" is 0 for an
     * installed package and 1 for a file. The hash list is stored on the entry so populateDetails
     * can reuse it as "c". A JSONException is ignored, so a partly filled object is returned
     * rather than null.
     */
    @NonNull
    private JSONObject buildFirstRequestItem(Context context, PackageScanEntry packageInfo) {
        PackageManager pm = context.getPackageManager();
        JSONObject action = new JSONObject();
        try {
            if (com.bd.android.shared.BDUtils.isDebugEnabled()) {
                action.put("_benchmarking", 1);
            }
            action.put("v", 200);
            action.put("d", hostId);
            action.put("h", packageInfo.fileMd5);
            if (packageInfo.active) {
                action.put("l", 0);
                action.putOpt("is", AppInstallInfo.getInstallSource(pm, packageInfo.name));
                action.putOpt("it", AppInstallInfo.getInstallTime(pm, packageInfo.name));
                action.putOpt("ut", AppInstallInfo.getUpdateTime(pm, packageInfo.name));
            } else {
                action.put("l", 1);
            }

            packageInfo.hashList = AppInstallInfo.getHashList(packageInfo.label);
            action.putOpt("c", packageInfo.hashList);
        } catch (JSONException ignored) {
        }
        return action;
    }

    /**
     * Writes a detailed report to cache slot 2 for each entry marked 100 by parseResponse. Entries
     * whose report cannot be built become ERROR_303 results. It returns 0, -1 or an error code,
     * the same way as prepareFirstRequest. Progress runs from 0.8 up to 0.9, so entry 100 of 200
     * reports 0.85.
     */
    private int prepareSecondRequest(ArrayList<ScanResult> answ, ArrayList<PackageScanEntry> batch, ScanCacheFiles cache, int batchNumber) {
        int written = 0;
        int count = batch.size();
        for (int i = 0; i < count; i++) {
            if (isCancelled()) {
                return ScanCodes.ScanErrorCodes.ERROR_308;
            }
            PackageScanEntry info = batch.get(i);
            if (100 == info.status) {
                float progress = 0.8f + PROGRESS_CACHE_WEIGHT * i / batch.size();
                publishProgress(3, null, progress, batchNumber);

                boolean ok = populateDetails(info);
                if (ok) {
                    JSONArray array = AppInstallInfo.wrapRequest(info.mandatoryHashes);
                    if (cache.appendJson(2, array)) {
                        written++;
                    } else {
                        com.bd.android.shared.BDUtils.logError(TAG, "cache write error on second request");
                        return ScanCodes.ScanErrorCodes.ERROR_312;
                    }
                } else {
                    ScanResult result = new ScanResult();
                    result.packageName = info.name;
                    result.result = ScanCodes.ScanErrorCodes.ERROR_303;
                    result.md5 = info.fileMd5;
                    answ.add(result);
                    batch.set(i, null);
                }
            }
        }

        removeNulls(batch);
        if (written > 0) {
            if (!cache.closeWriter(2)) {
                com.bd.android.shared.BDUtils.logError(TAG, "cache write error on closing second request");
                return ScanCodes.ScanErrorCodes.ERROR_312;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Element i of the response answers batch.get(i), so slots are set to null during the loop and
     * removed only at the end. Status 100 keeps the entry for the detail round. Status 255 becomes
     * ERROR_307. Any other status is a final verdict, streamed to onResult and stored. On
     * malformed JSON it returns false; entries handled before the error are already recorded and
     * set to null, so failPending then fails only the rest.
     */
    private boolean parseResponse(@NonNull String response, @NonNull ArrayList<ScanResult> answ, @NonNull ArrayList<PackageScanEntry> batch) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);

                // The raw status_code is compared here, while parseStatusCode normalizes it only
                // for final verdicts.
                int status = json.getInt("status_code");
                if (100 == status || 255 == status) {
                    if (status == 255) {
                        ScanResult result = new ScanResult();
                        PackageScanEntry info = batch.get(i);
                        result.packageName = info.name;
                        result.md5 = info.fileMd5;
                        result.result = ScanCodes.ScanErrorCodes.ERROR_307;
                        answ.add(result);
                        batch.set(i, null);
                    } else {
                        batch.get(i).status = status;
                    }
                } else {
                    ScanResult result = new ScanResult();
                    PackageScanEntry info = batch.set(i, null);
                    result.packageName = info.name;
                    result.md5 = info.fileMd5;
                    applyResultFields(json, result);
                    callback.onResult(result);
                    BDUtils.logDebug("LOG_JOHNNY",result.toString());
                    answ.add(result);
                }
            }

            removeNulls(batch);
            return true;

        } catch (JSONException e) {
            com.bd.android.shared.BDUtils.logError(TAG, "ScanSDK - Scanner - ParseRequestAnswer: " + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Creates one result with the given code for every non-null entry. It then clears the list, so
     * later stages see an empty batch.
     */
    private static void failPending(ArrayList<ScanResult> out, ArrayList<PackageScanEntry> pending, int result) {
        for (PackageScanEntry info : pending) {
            if (info != null) {
                ScanResult res = new ScanResult();
                res.packageName = info.name;
                res.md5 = info.fileMd5;
                res.result = result;
                BDUtils.logDebug("LOG_JOHNNY",res.toString());
                out.add(res);
            }
        }
        pending.clear();
    }

    /**
     * Returning null lets scanPackages go on to the next batch, and a non-null list ends the whole
     * scan with that list.
     */
    private ArrayList<ScanResult> scanBatch(ArrayList<ScanResult> answ, ArrayList<PackageScanEntry> batch, int batchNumber) {
        int writeFirstResult = prepareFirstRequest(answ, batch, cache, batchNumber);
        // -1 means nothing was written, for example when every file failed hashing, so this batch
        // makes no upload.
        if (writeFirstResult == -1) {
            return null;
        }
        // An error code such as ERROR_308 or ERROR_312 stops the scan after failing the entries
        // left in this batch.
        if (writeFirstResult != 0) {
            failPending(answ, batch, writeFirstResult);
            return answ;
        }
        if (isCancelled()) {
            failPending(answ, batch, ScanCodes.ScanErrorCodes.ERROR_308);
            return answ;
        }
        publishProgress(3, null, PROGRESS_SCAN_WEIGHT, batchNumber);

        CloudCommunicator comm = new CloudCommunicator();
        comm.setServer(CloudClient.getUserAgent(context));
        // The return value of handleResponse is not used here, since any failure is already
        // recorded in answ.
        BdCloudCommResponse resultsResponse = comm.uploadFileWithName(null, cache.getResultsFile(), "application/x-multi-json");
        // a failed response reports the pending entries and empties the batch
        handleResponse(resultsResponse, answ, batch);
        // After a failed first response the batch is empty, so prepareSecondRequest writes nothing
        // and returns -1, and scanBatch returns null.
        int writeSecondResult = prepareSecondRequest(answ, batch, cache, batchNumber);
        if (writeSecondResult == -1) {
            return null;
        }
        if (writeSecondResult != 0) {
            failPending(answ, batch, writeSecondResult);
            return answ;
        }
        // Publishes 0.9 just before the details upload.
        publishProgress(3, null, PROGRESS_SCAN_WEIGHT + PROGRESS_CACHE_WEIGHT + PROGRESS_EXTRA_WEIGHT, batchNumber);

        BdCloudCommResponse detailsResponse = comm.uploadFileWithName(null, cache.getDetailsFile(), "application/x-multi-json");
        handleResponse(detailsResponse, answ, batch);

        // Always returns null after the second round, even if the details response failed, because
        // handleResponse has already recorded those failures.
        return null;
    }

    /**
     * A null response leaves the batch untouched. A response that is not HTTP OK gives every
     * pending entry the HTTP status code as its result. Returns answ when it failed entries and
     * null otherwise.
     */
    private ArrayList<ScanResult> handleResponse(BdCloudCommResponse cloudResponse, ArrayList<ScanResult> answ, ArrayList<PackageScanEntry> batch) {
        if (cloudResponse != null) {
            int result = cloudResponse.getStatusCode();
            if (CloudStatusCodes.HTTP_OK == result) {
                if (isCancelled()) {
                    failPending(answ, batch, ScanCodes.ScanErrorCodes.ERROR_308);
                    return answ;
                }
                if (!parseResponse(cloudResponse.getRawResponse(), answ, batch)) {
                    failPending(answ, batch, ScanCodes.ScanErrorCodes.ERROR_307);
                    return answ;
                }
            } else {
                failPending(answ, batch, result);
                return answ;
            }
        }
        return null;
    }

    /**
     * Returns null when collection was cancelled or the scan ended cancelled. An empty input gives
     * one result with code 0 and no package name.
     */
    private ArrayList<ScanResult> scanPackages(List<String> inputPackages) {
        ArrayList<ScanResult> answ = new ArrayList<>();
        List<PackageScanEntry> packages = collectEntries(inputPackages);

        if (packages == null) {
            return null;
        } else if (packages.isEmpty()) {
            ScanResult result = new ScanResult();
            result.result = 0;
            result.packageName = null;
            result.threatName = null;
            BDUtils.logDebug("LOG_JOHNNY",result.toString());
            answ.add(result);
            return answ;
        }

        Iterator<PackageScanEntry> iterator = packages.iterator();
        while (iterator.hasNext()) {
            PackageScanEntry info = iterator.next();
            // A nonzero status here comes from collectEntries, for example ERROR_305 or ERROR_301,
            // and is reported without an upload.
            if (info.status != 0) {
                iterator.remove();
                ScanResult result = new ScanResult();
                result.packageName = info.name;
                result.result = info.status;
                BDUtils.logDebug("LOG_JOHNNY",result.toString());
                answ.add(result);
            }
        }

        // Without a network, every remaining entry gets -102 and nothing is uploaded.
        if (!BDUtils.isNetworkConnected(context)) {
            iterator = packages.iterator();
            while (iterator.hasNext()) {
                PackageScanEntry info = iterator.next();
                iterator.remove();
                ScanResult result = new ScanResult();
                result.packageName = info.name;
                result.result = -102;
                BDUtils.logDebug("LOG_JOHNNY",result.toString());
                answ.add(result);
            }
            return answ;
        }

        int rangeEnd = 0;
        int batchNumber = 0;
        ArrayList<PackageScanEntry> batch = new ArrayList<>();
        // 650 entries give batches of 300, 300 and 50, numbered 0, 1 and 2.
        while (rangeEnd < packages.size()) {
            batch.clear();
            for (int i = 0; i < 300 && rangeEnd < packages.size(); i++, rangeEnd++) {
                batch.add(packages.get(rangeEnd));
            }
            ArrayList<ScanResult> earlyExit = scanBatch(answ, batch, batchNumber++);
            // The cache files are deleted before earlyExit is checked, so they are removed even
            // when the scan stops.
            cache.deleteFiles();
            if (earlyExit != null) {
                return earlyExit;
            }
        }
        if (isCancelled()) {
            return null;
        }
        return answ;
    }

    /**
     * Copies the normalized status into the result for every status. Only statuses 1, 2, 4 and 8
     * take a threat name from status_message, which stays null when absent. snd equal to 1 sets
     * flagged. A null argument leaves the result unchanged.
     */
    private static void applyResultFields(JSONObject json, ScanResult result) {
        if (result == null || json == null) {
            return;
        }

        int status = parseStatusCode(json);
        switch (status) {
            case 0:
                result.result = status;
                break;
            case 1:
            case 2:
            case 4:
            case 8:
                result.threatName = json.optString("status_message", null);
                result.result = status;
                break;
            default:
                result.result = status;
        }
        int sndResult = json.optInt("snd", 0);
        result.flagged = (sndResult == 1);
    }

    /**
     * Removes the null slots left by the stages, using the iterator so the list is compacted in
     * place.
     */
    private static void removeNulls(@NonNull ArrayList<PackageScanEntry> array) {
        Iterator<PackageScanEntry> it = array.iterator();
        while (it.hasNext()) {
            if (it.next() == null) {
                it.remove();
            }
        }
    }

    /**
     * Mode 4 with storage state 3 returns ERROR_310 before any work. Modes 3, 4 and 5 append to
     * the request's targets, and any other mode scans only the targets.
     */
    @Override
    protected List<ScanResult> doInBackground(Void... par) {
        List<ScanResult> answ = new ArrayList<>();
        if (requestType == 4
                && ScanUtils.getExternalStorageState() == 3) {
            answ = new ArrayList<>();
            ScanResult res = new ScanResult();
            res.result = ScanCodes.ScanErrorCodes.ERROR_310;
            answ.add(res);
            return answ;
        }

        switch (requestType) {
            case 3: // installed packages
                packageNames.addAll(listNonSystemPackages());
                break;
            case 4: // external storage
                // Mode 4 needs the permission and returns ERROR_318 without scanning, while mode 5
                // without it still scans installed packages.
                if (!ScanUtils.hasStoragePermission(context)) {
                    com.bd.android.shared.BDUtils.Permissions.sendPermissionStatus(context, "android.permission.READ_EXTERNAL_STORAGE",false, null);
                    ScanResult res = new ScanResult();
                    res.result = ScanCodes.ScanErrorCodes.ERROR_318; //REQUIRED PERMISSION
                    answ.add(res);
                    return answ;
                }
                packageNames.addAll(ScanUtils.getExternalStorageDirs());
                break;
            case 5: // installed packages and external storage
                packageNames.addAll(listNonSystemPackages());
                if (ScanUtils.hasStoragePermission(context)) {
                    packageNames.addAll(ScanUtils.getExternalStorageDirs());
                } else {
                    com.bd.android.shared.BDUtils.Permissions.sendPermissionStatus(context, "android.permission.READ_EXTERNAL_STORAGE",false, null);
                }
                break;
        }

        return scanPackages(packageNames);
    }

    /**
     * Skips apps with FLAG_SYSTEM, and updated system apps keep that flag, so they are skipped
     * too.
     */
    protected ArrayList<String> listNonSystemPackages() {
        ArrayList<String> packages = new ArrayList<>();
        PackageManager pm = packageManager;
        List<ApplicationInfo> pacs = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo aPacks : pacs) {
            if ((aPacks.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            packages.add(aPacks.packageName);
        }
        return packages;
    }

    /**
     * Passes a copy of the list to the callback. In debuggable builds it writes one log line per
     * result: time, MD5 or "-N/A-" when missing or "digesterror", threat name, and package. With
     * no threat name, the name is "clean" for code 0 and "none" otherwise, and "STOP" marks the
     * end.
     */
    @Override
    protected void onPostExecute(List<ScanResult> answ) {
        if (!isCancelled() && callback != null) {
            callback.onScanComplete(new ArrayList<>(answ));
        }

        if (BDUtils.debuggable) {
            if (answ != null) {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);
                String buf = sdf.format(cal.getTime());
                for (ScanResult result : answ) {
                    String name = result.threatName;
                    if (name == null) {
                        if (result.result == 0) {
                            name = "clean";
                        } else {
                            name = "none";
                        }
                    }
                    ScanLogger.log(buf + "\t" + (result.md5 != null && !result.md5.equals("digesterror") ? result.md5 : "\t-N/A-\t") + "\t"
                            + name + "(" + AppInstallInfo.getStatusLabel(result.result) + ")" + "\t" + result.packageName);
                }
            }
            ScanLogger.log("STOP");
        }
        BDUtils.logDebug("LOG_JOHNNY","AM TERMINAT");
        callback.onFinished();
    }

    /**
     * Reports a single ERROR_308 result with no package name, then finishes. Results gathered
     * before cancellation are not passed on here.
     */
    @Override
    protected void onCancelled() {
        if (callback != null) {
            ArrayList<ScanResult> results = new ArrayList<>();
            ScanResult res = new ScanResult();
            res.result = ScanCodes.ScanErrorCodes.ERROR_308;
            results.add(res);
            callback.onScanComplete(results);
            callback.onFinished();
        }
    }

    /**
     * Overall percent is (batchNumber + fraction) / batchCount * 100. For example, 650 apps give
     * batchCount 3, so batch 1 at fraction 0.35 gives round(1.35 / 3 * 100) = 45. onProgress is
     * called on every update. Stage 3 app updates always go out, while stages 1 and 2 are
     * throttled by progressRate.
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        if (values == null || callback == null) {
            return;
        }
        // The floor of 1 keeps batchCount at 1 or more, so the percent division never divides by
        // zero.
        int totalApps = (pendingCount != -1) ? pendingCount : 1;
        totalApps = Math.max(totalApps, 1);
        int type = (int) values[0];
        String packageName = (String) values[1];
        float batchProgress = (float) values[2];
        int batchNumber = (int) values[3];
        int batchCount = (int) Math.ceil((float) totalApps / (float) 300);
        int progress = Math.round((batchNumber + batchProgress) / batchCount * 100.0f);
        BDUtils.logDebug("scan progress", "packages=" + totalApps + ", batch=" + batchNumber + "/" + batchCount +", total=" + progress);
        if (batchNumber != 0) {
            batchNumber--;
        }
        int appsDone = 300 * batchNumber + (int) (batchProgress * (totalApps % 300));
        callback.onProgress(appsDone, totalApps);
        if (3 == type) {
            callback.onAppResult(type, packageName, progress);
        } else {
            // A progressRate of 0 sends every update and also avoids dividing by zero in the
            // interval below.
            if (progressRate == 0) {
                callback.onAppResult(type, packageName, progress);
            } else {
                long now = org.joda.time.DateTimeUtils.currentTimeMillis();
                // At the default rate of 5, a stage 1 or 2 update goes out only if 200 ms have
                // passed since the last one sent.
                if (now - lastProgressTime >= 1000 / progressRate) {
                    callback.onAppResult(type, packageName, progress);
                    lastProgressTime = now;
                }
            }
        }
    }
}
