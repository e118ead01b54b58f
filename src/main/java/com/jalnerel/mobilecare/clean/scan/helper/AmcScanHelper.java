/*
 * Drives a scan as a chain of helpers and relays their ScanListener events to one ScanCallback.
 * With deepScan, startScan runs the cache, process, privacy, APK and residual helpers one after
 * another; otherwise it runs the junk, big-file, download and thumbnail helpers. onScanCompleted
 * wraps each finished helper's items into a ResultItem and starts the next helper. At the end of a
 * chain it hands the collected list to callback.reportResults, with false for the deep chain and
 * true for the other. reportResults takes a list back, writes per-category sizes through
 * ScanLogger and passes the items to each helper's bindResults. stopScan drops the callback and
 * sets finished, so later completions start nothing further.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import android.content.Context;

import scan.ScanCallback;
import scan.ScanListener;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * AMCScanHelper，扫描帮助类
 */
public class AmcScanHelper implements ScanListener {

    public static final String SCAN_START = "scan_start";
    public static final String SCAN_PATH = "scan_path";
    public static final String SCAN_SIZE = "scan_size";
    public static final String SCAN_PROGRESS = "scan_progress";
    public static final String SCAN_COMPLETED = "scan_completed";
    public static final String SCAN_END = "scan_end";
    public static final String SCAN_STOP = "scan_stop";

    public static final String CLEAN_END = "clean_end";

    /** 是否是深度扫描 */
    public static final String IS_DEEP_SCAN = "isDeepScan";

    /**
     * Same literal that CacheScanHelper.addCacheItem gives to the single merged item for inner
     * caches.
     */
    public static final String SYSTEM_CACHE_PACKAGE = "com.jalnerel.systemcache";

    /**
     * Implemented only by the anonymous class in logAndSetListener. onDeleted appends each path to
     * the open log, and onBegin, fired when CATEGORY_THUM_FILES ends, writes the closing line and
     * closes the log.
     */
    interface CleanCallback {
        void onBegin();
        void onDeleted(String path);
    }

    /**
     * reportResults branches only on MODE_NONE, MODE_CACHE_ONLY and MODE_FULL. Any other value
     * takes the MODE_NONE path, but without writing a log.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_CACHE_ONLY = 1;
    public static final int MODE_FULL = 2;
    public static final int MODE_JUNK = 3;
    public static final int MODE_PRIVACY = 4;
    public static final int MODE_APK = 5;
    public static final int MODE_DOWNLOAD = 6;
    public static final int MODE_THUMB = 7;

    private Context context;
    /**
     * Set by stopScan and cleared by startScan; while it is true, onScanCompleted stops the chain.
     */
    private boolean finished = false;
    private ScanCallback callback;
    /**
     * ResultItems gathered by addResult during the current scan; replaced with a new list on each
     * startScan.
     */
    private ArrayList<ResultItem> results;
    private CacheScanHelper cacheHelper;
    private ProcessScanHelper processHelper;
    private JunkFileScanner junkHelper;
    private BigFileScanHelper bigFileHelper;
    private DownloadScanHelper downloadHelper;
    private ClipboardHistoryScanner privacyHelper;
    private ThumbnailScanner thumbHelper;
    private ResidualFileScanner residualHelper;
    private ApkScanHelper apkHelper;
    /**
     * True only while a deep scan runs: set from deepScan in startScan and cleared when the
     * residual helper completes. stopScan uses it to decide whether the deep helpers need
     * cancelling.
     */
    private boolean scanning;
    /**
     * Running sum passed to the callback's onSizeFound; reset by startScan and at the end of the
     * deep chain.
     */
    private long totalSize;
    /**
     * Set only by logAndSetListener, which runs for MODE_CACHE_ONLY and MODE_FULL; until then,
     * onDeleted and the thumbnail category end do nothing.
     */
    private CleanCallback cleanListener;

    /**
     * Monitor used only by stopScan, separate from the instance monitor that startScan and
     * reportResults hold.
     */
    private final Object lock = new Object();

    /**
     * Helpers are created lazily by initHelpers and initAllHelpers, not here.
     */
    public AmcScanHelper(Context context) {
        this.context = context;

    }

    /**
     * Null results finish immediately. MODE_CACHE_ONLY moves the five deep-scan categories out of
     * results into their own list, which their helpers are bound to. MODE_FULL binds only the
     * quick-scan helpers and does not call onFinished.
     */
    public synchronized void reportResults(ArrayList<ResultItem> results, int filter){
        if (results == null) {
            if (callback!=null) {
                callback.onFinished();
            }
            return;
        }
        // The cache, process, privacy, APK and residual helpers are bound to these items: results,
        // or in MODE_CACHE_ONLY the five categories moved out of it.
        ArrayList<ResultItem> cacheItems = results;
        // Example: results [CACHE, JUNK_FILES, APK_FILES] become cacheItems [CACHE, APK_FILES] and
        // results [JUNK_FILES]. The cache-side helpers get the first list and the quick helpers
        // the second.
        if(filter == MODE_CACHE_ONLY){
            cacheItems = new ArrayList<>();
            // Removal goes through the iterator, so the caller's list is changed in place without
            // breaking the loop.
            Iterator<ResultItem> iter = results.iterator();
            while (iter.hasNext()){
                ResultItem item = iter.next();
                ScanCategory category = item.getCategory();
                if(category.equals(ScanCategory.CATEGORY_CACHE) || category.equals(ScanCategory.CATEGORY_PROCESS) ||
                        category.equals(ScanCategory.CATEGORY_PRIVACY_RECOEDS) || category.equals(ScanCategory.CATEGORY_APK_FILES)
                        || category.equals(ScanCategory.CATEGORY_RESIDUAL_FILES)){
                    cacheItems.add(item);
                    iter.remove();
                }
            }
            // The moved items are logged and closed at once by writeLog, while the rest go to
            // logAndSetListener, whose log stays open to record deletions.
            writeLog(cacheItems);
            logAndSetListener(results);
        }else if(filter == MODE_NONE){
            writeLog(results);
        }
        if (filter == MODE_FULL) {

            logAndSetListener(results);
            // Only the four quick helpers are created here, since MODE_FULL binds no cache-side
            // helper.
            initHelpers();
            notifyHelpers(results);
        }else{
            // Creates any helper still missing, as reportResults may be called without a prior
            // deep scan by this instance.
            initAllHelpers();
            cacheHelper.bindResults(this, cacheItems);
            processHelper.bindResults(this, cacheItems);
            privacyHelper.bindResults(this, cacheItems);
            residualHelper.bindResults(this, cacheItems);
            apkHelper.bindResults(this, cacheItems);
            // Only this mode also hands the items left in results to the quick helpers.
            if(filter == MODE_CACHE_ONLY){
                notifyHelpers(results);
            }
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    /**
     * Unlike writeLog, this leaves the logger open and captures it in cleanListener, so deleted
     * paths reported later land in the same log until onBegin closes it.
     */
    private void logAndSetListener(ArrayList<ResultItem> results){
        final ScanLogger logger = new ScanLogger();
        if(logger.open(1)){
            // Each line is a category tag plus the summed size of that category's items marked
            // isNeedRepair. For example, items of 4096 and 8192 bytes with only the first marked
            // give the tag followed by 4096 formatted by SizeFormatter.
            for(ResultItem item:results){
                List<ScanItem> tempItems = item.getItems();
                long logSize = 0;
                if(tempItems != null && tempItems.size() > 0){
                    for(ScanItem scanItem:tempItems){
                        if(scanItem.isNeedRepair()){
                            logSize += scanItem.getSize();
                        }
                    }
                }
                logger.writeLine(logTag(item) + ":" + SizeFormatter.formatSize(logSize, 0));

            }
        }
        cleanListener = new CleanCallback() {
            @Override
            public void onBegin() {
                logger.writeLine("param1");
                logger.close();
            }

            @Override
            public void onDeleted(String path) {
                logger.writeLine("Deleted: " + path);
            }
        };
    }

    /**
     * The English tag that ScanLogDetailActivity reads back for the category; categories without
     * one keep their shown title.
     */
    private static String logTag(ResultItem item) {
        switch (item.getCategory()) {
            case CATEGORY_CACHE:
                return ScanLogger.CACHE_TAG;
            case CATEGORY_PROCESS:
                return ScanLogger.TASK_TAG;
            case CATEGORY_PRIVACY_RECOEDS:
                return ScanLogger.PRIVACY_RECORD_TAG;
            case CATEGORY_APK_FILES:
                return ScanLogger.JUNK_APK_TAG;
            case CATEGORY_JUNK_FILES:
                return ScanLogger.JUNK_FILES_TAG;
            case CATEGORY_RESIDUAL_FILES:
                return ScanLogger.RESIDUAL_FILES_TAG;
            case CATEGORY_THUM_FILES:
                return ScanLogger.THUMBNAILS_TAG;
            // Of the categories this class produces, CATEGORY_BIG_FILES and
            // CATEGORY_DOWNLOAD_FILES fall here.
            default:
                return item.getTitle();
        }
    }

    /**
     * Writes the same per-category lines as logAndSetListener but closes the log right away, so no
     * deletions are recorded in it.
     */
    private void writeLog(ArrayList<ResultItem> results){
        final ScanLogger logger = new ScanLogger();
        if(logger.open(0)){
            for(ResultItem item:results){
                List<ScanItem> tempItems = item.getItems();
                long logSize = 0;
                if(tempItems != null && tempItems.size() > 0){
                    for(ScanItem scanItem:tempItems){
                        if(scanItem.isNeedRepair()){
                            logSize += scanItem.getSize();
                        }
                    }
                }
                logger.writeLine(logTag(item) + ":" + SizeFormatter.formatSize(logSize, 0));
            }
        }
        logger.writeLine("param1");
        logger.close();
    }

    /**
     * Synchronized on the instance, so it cannot overlap reportResults.
     */
    public synchronized void startScan(ScanCallback callback, boolean deepScan) {
        finished = false;
        this.callback = callback;
        scanning = deepScan;
        totalSize = 0;
        // A fresh list each run, so a list already handed to reportResults is not appended to.
        results = new ArrayList<>();
        if (this.callback!=null) {
            this.callback.onStarted();
        }
        LogUtils.logInfoTagged("AMCScanHelper", "scanStart-->"+deepScan);
        // Only the first helper of each chain starts here; onScanCompleted starts each following
        // one.
        if (deepScan) {
            // initAllHelpers also creates the quick helpers, which resetHelpers in stopScan can
            // then cancel.
            initAllHelpers();
            cacheHelper.start(this);
        } else {
            initHelpers();
            junkHelper.start(this);
        }

    }

    /**
     * Clearing callback first means events arriving after this point are no longer forwarded.
     */
    public void stopScan() {
        synchronized (lock) {
            callback = null;
            finished = true;
            // The deep helpers are cancelled only while a deep scan is marked running; the quick
            // helpers are cancelled in both cases.
            if (scanning) {
                initAllHelpers();
                cacheHelper.cancel();
                processHelper.cancel();
                privacyHelper.cancel();
                residualHelper.cancel();
                apkHelper.cancel();
                resetHelpers();
            } else {
                resetHelpers();
            }
        }

    }

    /**
     * Builds the category's entry from the helper's totalSize and scanItems as they stand when the
     * helper reports completion; count is the size of the item list.
     */
    private void addResult(ScanCategory category, ScanHelper helper) {
        ResultItem item = new ResultItem();
        item.setCategory(category);
        item.setSize(helper.totalSize);
        item.setItems(helper.scanItems);
        item.setCount(helper.scanItems.size());
        LogUtils.logInfoTagged("resultLog",category.toString());
        results.add(item);
    }

    /**
     * Callers must create the quick helpers first, through initHelpers or initAllHelpers, because
     * these fields are filled lazily.
     */
    private void notifyHelpers(ArrayList<ResultItem> existItems){
        junkHelper.bindResults(this, existItems);
        bigFileHelper.bindResults(this, existItems);
        downloadHelper.bindResults(this, existItems);
        thumbHelper.bindResults(this, existItems);
    }

    /**
     * Creates each quick helper once and reuses it on later scans.
     */
    private void initHelpers() {
        if (junkHelper == null) {
            junkHelper = new JunkFileScanner(context);
        }
        if (bigFileHelper == null) {
            bigFileHelper = new BigFileScanHelper(context);
        }
        if (thumbHelper == null) {
            thumbHelper = new ThumbnailScanner(context);
        }
        if (downloadHelper == null) {
            downloadHelper = new DownloadScanHelper();
        }
    }

    private void initAllHelpers(){
        if(cacheHelper == null) {
            cacheHelper = new CacheScanHelper(context);
        }
        if(processHelper == null) {
            processHelper = new ProcessScanHelper(context);
        }
        if(privacyHelper == null){
            privacyHelper = new ClipboardHistoryScanner(context);
        }
        if(apkHelper == null){
            apkHelper = new ApkScanHelper(context);
        }
        if(residualHelper == null) {
            residualHelper = new ResidualFileScanner(context);
        }
        initHelpers();
    }

    private void resetHelpers() {
        // Called first because stopScan may run before any scan has created these helpers.
        initHelpers();
        junkHelper.cancel();
        bigFileHelper.cancel();
        downloadHelper.cancel();
        thumbHelper.cancel();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onCategoryEnd(ScanCategory category) {
        if (callback != null) {
            callback.onCategoryEnd(category);
        }
        // The end of the thumbnail category is the only point where the deletion log opened by
        // logAndSetListener gets closed.
        if (category.equals(ScanCategory.CATEGORY_THUM_FILES)) {
            if (cleanListener != null) {
                cleanListener.onBegin();
            }
        }
    }

    @Override
    public void onSizeFound(long size) {
        // Finds under 1024 bytes are dropped. Example: sizes 500, 2048 and 4096 report totals of
        // 2048 and then 6144 to the callback.
        if (size < 1024) {
            return;
        }
        totalSize += size;
        if (callback !=null) {
            callback.onSizeFound(totalSize);
        }
    }

    @Override
    public void onProgress(int progress) {
        if (callback!=null) {
            callback.onProgress(progress);
        }
    }

    @Override
    public void onPath(String path) {
        if (callback!=null) {
            callback.onPath(path);
        }
    }

    @Override
    public void onScanCompleted(ScanCategory category, List<ScanItem> scanItems, long totalSize) {
        // After stopScan no further helper is started, so the chain ends at the category that just
        // finished.
        if (finished) {
            if (callback != null) {
                callback.onCancelled();
            }
            return;
        }
        // Forwarding needs the callback, but the chaining below runs even when it is null.
        if (callback != null) {
            callback.onScanCompleted(category, scanItems, totalSize);
            LogUtils.logInfoTagged("AMCScanHelper", "scanCompleted-->"+category.toString());
        }
        // Deep chain order: cache, process, privacy records, APK files, residual files.
        if (category == ScanCategory.CATEGORY_CACHE) {
            addResult(ScanCategory.CATEGORY_CACHE, cacheHelper);
            processHelper.start(this);
        } else if (category == ScanCategory.CATEGORY_PROCESS) {
            addResult(ScanCategory.CATEGORY_PROCESS, processHelper);
            privacyHelper.start(this);
        } else if (category == ScanCategory.CATEGORY_PRIVACY_RECOEDS) {
            addResult(ScanCategory.CATEGORY_PRIVACY_RECOEDS, privacyHelper);
            apkHelper.start(this);
        } else if (category == ScanCategory.CATEGORY_APK_FILES) {
            addResult(ScanCategory.CATEGORY_APK_FILES, apkHelper);
            residualHelper.start(this);
        } else if (category == ScanCategory.CATEGORY_RESIDUAL_FILES) {
            addResult(ScanCategory.CATEGORY_RESIDUAL_FILES, residualHelper);
            // Clearing callback after reporting keeps any later event of this scan from reaching
            // it.
            if (callback != null) {
                callback.reportResults(results, false);
                callback = null;
            }
            // Marks the deep scan as done, so a later stopScan cancels only the quick helpers.
            this.scanning = false;
            this.totalSize = 0;
        } else if (category == ScanCategory.CATEGORY_JUNK_FILES) {
            addResult(ScanCategory.CATEGORY_JUNK_FILES, junkHelper);
            bigFileHelper.start(this);
        } else if (category == ScanCategory.CATEGORY_BIG_FILES) {
            addResult(ScanCategory.CATEGORY_BIG_FILES, bigFileHelper);
            downloadHelper.start(this);
        } else if (category == ScanCategory.CATEGORY_DOWNLOAD_FILES) {
            addResult(ScanCategory.CATEGORY_DOWNLOAD_FILES, downloadHelper);
            thumbHelper.start(this);
        } else if (category == ScanCategory.CATEGORY_THUM_FILES) {
            addResult(ScanCategory.CATEGORY_THUM_FILES, thumbHelper);
            if (callback != null) {
                // Unlike the deep chain, scanning and totalSize are left as they are here; the
                // next startScan resets them.
                callback.reportResults(results, true);
                callback = null;
            }
        }
    }

    @Override
    public void onDeleted(String path) {
        if (cleanListener != null) {
            cleanListener.onDeleted(path);
        }
    }

    @Override
    public void onCategoryStart(ScanCategory category) {
        if (callback != null) {
            callback.onStarted();
        }
    }
}
