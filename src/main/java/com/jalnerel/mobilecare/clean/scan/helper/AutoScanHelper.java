/*
 * Coordinates automatic scanning and cleaning. It schedules alarms that fire AutoScanReceiver. It
 * runs five category scanners as a chain: each scanner's onScanCompleted callback starts the next
 * (cache, process, privacy records, APK files, residual files) and records one ResultItem per
 * category. The chain ends by handing the collected list to the ScanCallback. Cleaning feeds a
 * result list to each scanner's bindResults and writes the deleted paths to a ScanLogger through a
 * DeleteListener. The singleton shares results, listener, deleteListener and the lazily built
 * scanners across runs, so startAutoScan must run before scan callbacks arrive because it creates
 * the results list.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.clean.scan.receiver.AutoScanReceiver;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.statusbar.ScanLogNotification;

import java.util.ArrayList;
import java.util.List;

import scan.ScanCallback;
import scan.ScanListener;

public class AutoScanHelper implements ScanListener {
    /**
     * Created on first use in getInstance under the class lock, then reused by every caller.
     */
    private static volatile AutoScanHelper instance;
    /**
     * Application context read once when the class loads; used for alarms, intents and scanner
     * construction.
     */
    private static final Context appContext = AppEnvironment.getContext();
    /**
     * PendingIntent request codes. Values 1 to 7 are what comma-separated input to parseScanTypes
     * is clamped to and what cancelAutoScan cancels; 8 is used only by the daily alarm.
     */
    public final static int AUTO_SCAN_TYPE_1 = 1;
    public final static int AUTO_SCAN_TYPE_2 = 2;
    public final static int AUTO_SCAN_TYPE_3 = 3;
    public final static int AUTO_SCAN_TYPE_4 = 4;
    public final static int AUTO_SCAN_TYPE_5 = 5;
    public final static int AUTO_SCAN_TYPE_6 = 6;
    public final static int AUTO_SCAN_TYPE_7 = 7;
    public final static int AUTO_SCAN_TYPE_8 = 8;

    /**
     * Holds one entry per finished category. It is replaced in startAutoScan and cleared once the
     * residual category has been reported.
     */
    private ArrayList<ResultItem> results;
    private ScanCallback listener;
    // 清垃圾
    private DeleteListener deleteListener;
    /**
     * Built by initScanHelpers on first need and kept for later runs, so a clean reuses the same
     * instances that scanned.
     */
    private CacheScanHelper cacheScanHelper;
    private ProcessScanHelper processScanHelper;
    private ClipboardHistoryScanner privacyScanHelper;
    private ApkScanHelper apkScanHelper;
    private ResidualFileScanner residualScanHelper;

    /**
     * Copies the helper's running totalSize and its item list into a new entry; count is the list
     * size, so the helper's scanItems must already be non-null.
     */
    private void addResult(ScanCategory category, ScanHelper helper){
        LogUtils.logDebugTagged("AMCScanHelper","addResult"+category.name());
        ResultItem resultItem = new ResultItem();
        resultItem.setCategory(category);
        resultItem.setSize(helper.totalSize);
        resultItem.setItems(helper.scanItems);
        resultItem.setCount(helper.scanItems.size());
        results.add(resultItem);
    }

    /**
     * First fire is one day from now on the wall clock (RTC_WAKEUP), repeating every 86,400,000
     * ms, with request code 8.
     */
    public static void scheduleDailyScan() {
        //定时启动
        long oneDayMillis = 24 * 60 * 60 * 1000;
        long startTimeMillis = System.currentTimeMillis() + oneDayMillis;
        AlarmManager am = (AlarmManager) DeviceUtils.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(appContext, AutoScanReceiver.class);
        intent.putExtra("param1", "param3");
        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is passed
        // there and FLAG_UPDATE_CURRENT on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(
                    appContext,
                    AUTO_SCAN_TYPE_8,
                    intent,
                    PendingIntent.FLAG_MUTABLE //指定 FLAG_MUTABLE
            );
        } else {
            pendingIntent = PendingIntent.getBroadcast(
                    appContext,
                    AUTO_SCAN_TYPE_8,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }
        if (am != null) {//确定每24h循环一次
            // setRepeating may throw SecurityException; it is caught and printed so scheduling
            // does not crash the caller.
            try {
                am.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        startTimeMillis,
                        oneDayMillis,
                        pendingIntent);
            }catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * An alarm is cancelled by handing back an equal PendingIntent (same receiver and request
     * code), so each code from 1 to 7 is rebuilt and cancelled. The daily alarm with code 8 is
     * left in place, and the AlarmManager is returned for scheduleAutoScan to reuse.
     */
    public static AlarmManager cancelAutoScan() {
        //-----------------------取消定时任务------------------------
        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createScanIntent(AUTO_SCAN_TYPE_1));
        am.cancel(createScanIntent(AUTO_SCAN_TYPE_2));
        am.cancel(createScanIntent(AUTO_SCAN_TYPE_3));
        am.cancel(createScanIntent(AUTO_SCAN_TYPE_4));
        am.cancel(createScanIntent(AUTO_SCAN_TYPE_5));
        am.cancel(createScanIntent(AUTO_SCAN_TYPE_6));
        am.cancel(createScanIntent(AUTO_SCAN_TYPE_7));
        LogUtils.logDebugTagged("AMCScanHelper","cancelAutoScan");
        return am;
    }

    /**
     * The request code keeps each type's PendingIntent distinct, so alarms for different types
     * coexist and can be cancelled one by one.
     */
    public static PendingIntent createScanIntent(int requestCode) {
        Intent intent = new Intent(appContext, AutoScanReceiver.class);
        intent.putExtra("param1", "param2");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//适配12及以上
            pendingIntent = PendingIntent.getBroadcast(
                    appContext,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(
                    appContext,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Every call takes the class lock, even after the instance exists.
     */
    public static AutoScanHelper getInstance() {
        synchronized (AutoScanHelper.class) {
            if (instance == null) {
                instance = new AutoScanHelper();
            }
        }
        return instance;
    }


    /**
     * Only null fields are created, so repeated calls from startAutoScan and startAutoClean keep
     * the existing scanners and their state.
     */
    private void initScanHelpers() {
        if (cacheScanHelper == null) {
            cacheScanHelper = new CacheScanHelper(appContext);
        }
        if (processScanHelper == null) {
            processScanHelper = new ProcessScanHelper(appContext);
        }
        if (privacyScanHelper == null) {
            privacyScanHelper = new ClipboardHistoryScanner(appContext);
        }
        if (apkScanHelper == null) {
            apkScanHelper = new ApkScanHelper(appContext);
        }
        if (residualScanHelper == null) {
            residualScanHelper = new ResidualFileScanner(appContext);
        }
    }
    /**
     * Input with no comma is parsed as one value and returned unclamped, so "5" gives [5].
     * Otherwise each part is trimmed and clamped to 1..7, so "0, 3,9" gives [1, 3, 7]. Non-numeric
     * parts throw NumberFormatException.
     */
    public static int[] parseScanTypes(String s) {
        if (!s.trim().contains(",")) {
            return new int[] {Integer.valueOf(s)};
        }
        String[] stringArray = s.split(",");
        int i = 0;
        int[] intArray = new int[stringArray.length];
        for (String tmp:stringArray) {
            int type = Integer.valueOf(tmp.trim());
            intArray[i] = type;
            if (type < 1) {
                intArray[i] = 1;
            } else if (type > 7) {
                intArray[i] = 7;
            }
            i++;
        }
        return intArray;
    }

    /**
     * Writes one line per result, showing only the summed size of items flagged needRepair. For
     * example, flagged items of 2 MB and 3 MB plus an unflagged 1 MB log as 5 MB.
     */
    private void saveAutoScanLog(ArrayList<ResultItem> results) {
        LogUtils.logDebugTagged("AMCScanHelper","saveAutoScanLog");
        final ScanLogger logger = new ScanLogger();
        boolean open = logger.open(AUTO_SCAN_TYPE_3);
        if(open){
                for (ResultItem item:results) {
                        List<ScanItem> scanItems = item.getItems();
                        long size = 0;
                        if(scanItems!=null&&scanItems.size()>0){
                            for (ScanItem scanItem:scanItems) {
                                if(scanItem.isNeedRepair()){
                                    size +=scanItem.getSize();
                                }
                            }
                        }
                        // Cache and junk-file categories get their own labels; every other
                        // category falls back to the "scan_log_task" string.
                        String str = item.getCategory().equals(ScanCategory.CATEGORY_CACHE)? LanguageResourceLoader.getString("scan_log_cache"):(item.getCategory().equals(ScanCategory.CATEGORY_JUNK_FILES)?LanguageResourceLoader.getString("scan_type_junkfiles_str"):LanguageResourceLoader.getString("scan_log_task"));
                        logger.writeLine(str+":"+ SizeFormatter.formatSize(size,0));
                }
            }
        // Created even when open failed. The listener captures this logger, appends each deleted
        // path to it and closes it only in onDeleteEnd.
        deleteListener = new DeleteListener() {


            @Override
            public void onFileDeleted(String filePath) {
                LogUtils.logDebugTagged("AMCScanHelper","deleteFile: "+filePath);
                logger.writeLine("Deleted: "+filePath);
            }

            @Override
            public void onDeleteEnd() {
                LogUtils.logDebugTagged("AMCScanHelper","deleteEnd");
                logger.writeLine("param1");
                logger.close();
            }
        };
    }

    /**
     * Existing alarms for codes 1 to 7 are cancelled first, then one weekly alarm is set per
     * parsed type. Returns early without scheduling when DateHelper yields no times.
     */
    public static void scheduleAutoScan(String s,String time) {
        AlarmManager am = cancelAutoScan();
        int[] typeList = parseScanTypes(s);
        long[] nextWeekdayTimes = DateHelper.getNextWeekdayTimes(typeList,time);
        if (nextWeekdayTimes == null || nextWeekdayTimes.length==0) {
            return;
        }
        // nextWeekdayTimes[j] is read for each type index, so the returned array must be at least
        // as long as typeList.
        for (int j=0;j<typeList.length;j++) {
            // Turns an absolute wall-clock target into a delay. For example, with now at 1,000 ms
            // and a target of 61,000 ms the delay is 60,000 ms. Because of abs, a target 60,000 ms
            // in the past also gives 60,000 ms.
            long triggerAtMillis = Math.abs(System.currentTimeMillis() - nextWeekdayTimes[j]);
            LogUtils.logDebugTagged("AMCScanHelper","scheduleAutoScan time:"+triggerAtMillis);
            // The delay is added to elapsedRealtime because the alarm uses the ELAPSED_REALTIME
            // clock, which does not follow wall time.
            long rtcTime = SystemClock.elapsedRealtime() + triggerAtMillis;
            //确定每7天循环一次
            try {
                am.setRepeating(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        rtcTime, //开始时间
                        (long)7*24*60*60*1000, //以后每隔多少毫秒发送广播
                        createScanIntent(typeList[j]));
            }catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards onStarted to the callback each time a category begins; without a callback it only
     * logs.
     */
    @Override
    public void onCategoryStart(ScanCategory category) {
        if (listener != null) {
            listener.onStarted();
            LogUtils.logDebugTagged("AMCScanHelper","scanStart-->"+category.toString());
        }else{
            LogUtils.logDebugTagged("AMCScanHelper","scanStart--> mListener == null");
        }
    }

    /**
     * Per-file progress, size and path events from the scanners are not forwarded.
     */
    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onSizeFound(long size) {

    }

    @Override
    public void onPath(String filePath) {

    }

    @Override
    public void onStart() {

    }

    /**
     * deleteListener is set only after startAutoClean has run; before that, deletion events are
     * dropped.
     */
    @Override
    public void onDeleted(String filePath) {
        if (deleteListener != null) {
            deleteListener.onFileDeleted(filePath);
        }
    }

    /**
     * Only the residual-file category, the last in both chains, triggers the notification,
     * onFinished and onDeleteEnd. Nothing happens there unless a ScanCallback was stored by an
     * earlier startAutoScan, so without one the scan log is not closed.
     */
    @Override
    public void onCategoryEnd(ScanCategory scanCategory) {
        LogUtils.logDebugTagged("AMCScanHelper","cleanCompleted");
        if (scanCategory == ScanCategory.CATEGORY_RESIDUAL_FILES) {
            if (listener != null) {
                LogUtils.logDebugTagged("AMCScanHelper","auto scan finish tip");
                String text = LanguageResourceLoader.getString("auto_scan_finish_tip");
                ScanLogNotification notification = new ScanLogNotification();
                notification.showText(text);
                listener.onFinished();
                if (deleteListener != null) {
                    deleteListener.onDeleteEnd();
                }else{
                    LogUtils.logDebugTagged("AMCScanHelper","listener == null");
                }
            }
        }
    }

    /**
     * Each completed category is recorded, then the next scanner is started with this object as
     * its listener. Control flows through these callbacks, not through a loop.
     */
    @Override
    public void onScanCompleted(ScanCategory scanCategory, List<ScanItem> list, long totalSize) {
        if (listener != null) {
            listener.onScanCompleted(scanCategory,list,totalSize);
            LogUtils.logDebugTagged("AMCScanHelper","scanCompleted-->"+scanCategory.toString());
        }
        if (scanCategory == ScanCategory.CATEGORY_CACHE) {
            addResult(scanCategory,cacheScanHelper);
            processScanHelper.start(this);
        } else if (scanCategory == ScanCategory.CATEGORY_PROCESS) {
            addResult(scanCategory,processScanHelper);
            privacyScanHelper.start(this);
        } else if (scanCategory == ScanCategory.CATEGORY_PRIVACY_RECOEDS) {
            addResult(scanCategory,privacyScanHelper);
            apkScanHelper.start(this);
        } else if (scanCategory == ScanCategory.CATEGORY_APK_FILES) {
            addResult(scanCategory,apkScanHelper);
            residualScanHelper.start(this);
        } else if (scanCategory == ScanCategory.CATEGORY_RESIDUAL_FILES) {
            // The callback receives the same list object that is cleared right after, so it must
            // copy any entries it keeps.
            addResult(scanCategory,residualScanHelper);
            if (listener != null) {
                listener.reportResults(results, false);
            }else{
                LogUtils.logDebugTagged("AMCScanHelper","listener == null");
            }
            results.clear();
        }
    }

    /**
     * The log is written first so that deleteListener exists before any scanner reports a
     * deletion. Each scanner then gets the result list in chain order and picks out its own
     * category's items.
     */
    public void startAutoClean(ArrayList<ResultItem> mResults) {
        LogUtils.logDebugTagged("AMCScanHelper","startAutoClean");
        saveAutoScanLog(mResults);
        initScanHelpers();
        LogUtils.logDebugTagged("AMCScanHelper","mCacheScanHelper");
        cacheScanHelper.bindResults(this,mResults);
        LogUtils.logDebugTagged("AMCScanHelper","mProcessScanHelper");
        processScanHelper.bindResults(this,mResults);
        LogUtils.logDebugTagged("AMCScanHelper","mPrivacyReportScanHelper");
        privacyScanHelper.bindResults(this,mResults);
        LogUtils.logDebugTagged("AMCScanHelper","mApkFileScanHelper");
        apkScanHelper.bindResults(this,mResults);
        LogUtils.logDebugTagged("AMCScanHelper","mResidualFileScanHelper");
        residualScanHelper.bindResults(this,mResults);
    }
    /**
     * Only the cache scanner is started here; the other four follow from onScanCompleted as each
     * category finishes.
     */
    public void startAutoScan(ScanCallback callback) {
        LogUtils.logDebugTagged("AMCScanHelper","startAutoScan");
        this.listener = callback;
        results = new ArrayList<>();
        initScanHelpers();
        cacheScanHelper.start(this);
    }
    /**
     * Receives per-file deletion events and the end-of-clean signal while an automatic clean runs.
     */
    interface DeleteListener {
        void onFileDeleted(String filePath);
        void onDeleteEnd();
    }

}
