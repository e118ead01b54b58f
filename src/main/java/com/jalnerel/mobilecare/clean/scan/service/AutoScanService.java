/*
 * Runs background scans when the auto-scan event arrives and acts on the results. init subscribes
 * to the event and destroy unsubscribes, so onMessage sees it only between those two calls. The
 * event's mode picks the scanner: mode 5 builds a new AmcScanHelper, and every other mode uses the
 * shared AutoScanHelper. Both report to the one scanListener. Its reportResults either passes the
 * results on for automatic cleaning (mode 3) or totals their sizes and records that total in
 * ScanPreferences, sometimes showing a notification.
 */
package com.jalnerel.mobilecare.clean.scan.service;

import android.content.Intent;

import com.jalnerel.mobilecare.MobileCare;
import com.jalnerel.mobilecare.clean.scan.helper.AutoScanHelper;
import com.jalnerel.mobilecare.clean.scan.helper.AmcScanHelper;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.service.ServiceComponent;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.statusbar.BatteryNotifyController;
import com.jalnerel.mobilecare.system.dao.AppPreferences;
import com.jalnerel.mobilecare.system.receiver.ChargingReceiver;

import java.util.ArrayList;
import java.util.List;

import scan.ScanCallback;
import clean.store.ScanPreferences;

public class AutoScanService extends ServiceComponent {


    /**
     * Holds the mode of the latest event and is read only when results arrive. A second event
     * before the first scan reports changes how the first scan's results are handled.
     */
    private int scanMode;
    /**
     * Running byte total for one report. It is reset to 0 after each non-empty report, so totals
     * never carry over.
     */
    private long scannedSize = 0;
    /**
     * Fetched lazily on the first non-empty report and kept from then on.
     */
    private ScanPreferences junkRecord;


    private void registerScanEvent() {
        subscribe("com.jalnerel.mobilecare.event.auto_scan");
    }

    private void unregisterScanEvent() {
        unsubscribe("com.jalnerel.mobilecare.event.auto_scan");

    }

    @Override
    public void init(MobileCareService context) {
        registerScanEvent();
    }

    @Override
    public void destroy() {
        unregisterScanEvent();
    }


    @Override
    public boolean onMessage(Intent evt) {
        boolean isAutoScanAction = false;
        // Returns true only for the auto-scan action. Any other intent is ignored and gets false.
        if("com.jalnerel.mobilecare.event.auto_scan".equals(evt.getAction())){
            LogUtils.logInfo("auto scan start");
            isAutoScanAction = true;
            // A missing extra gives 0, which takes the AutoScanHelper branch just like mode 3.
            scanMode = evt.getIntExtra("param1", 0);
            if(5 == scanMode){
                AmcScanHelper scanHelper = new AmcScanHelper(MobileCare.getInstance());
                scanHelper.startScan(scanListener, true);
            }else{
                AutoScanHelper.getInstance().startAutoScan(scanListener);
            }
            LogUtils.logInfo("scanModel: " + scanMode);
        }
        return isAutoScanAction;
    }

    /**
     * Only reportResults has a body; progress, path and category callbacks are ignored.
     */
    private ScanCallback scanListener = new ScanCallback() {
        @Override
        public void onCategoryStart(ScanCategory category) {

        }

        @Override
        public void onScanCompleted(ScanCategory category, List<ScanItem> item, long size) {

        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(int percent) {

        }

        @Override
        public void onSizeFound(long totalSize) {

        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onResumed() {

        }

        @Override
        public void onPath(String path) {

        }

        @Override
        public void onFinished() {

        }

        @Override
        public void onCategoryEnd(ScanCategory category) {

        }

        @Override
        public void reportResults(final ArrayList<ResultItem> list, boolean isAutoScan) {
            // mode 3 hands the results over for automatic cleaning
            if (scanMode == 3) {
                AutoScanHelper.getInstance().startAutoClean(list);
            } else {
                LogUtils.logInfoTagged("autoScan","扫描完成");
                // A null or empty list writes nothing to ScanPreferences and leaves scannedSize
                // unchanged.
                if (list != null && list.size() > 0) {
                    for(ResultItem item : list) {
                        scannedSize += item.getSize();
                    }
                    if (null == junkRecord) {
                        junkRecord = ScanPreferences.getInstance();
                    }
                    // The threshold is 300,000,000 bytes (decimal). For example, items of
                    // 120,000,000, 120,000,000 and 70,000,000 sum to 310,000,000 and pass, while
                    // 290,000,000 would not. The block is also skipped whenever
                    // BaseActivity.isForeground is true.
                    if (scannedSize >= 300 * 1000 * 1000 && !BaseActivity.isForeground) {
                        String statisSize = SizeFormatter.formatSize(scannedSize);
                        junkRecord.setScanNotification(1);
                        junkRecord.setScanSize(statisSize);
                        LogUtils.logInfoTagged("autoScan","ChargingReceiver.isCharging-->"+ChargingReceiver.batteryUpdated);
                        // Size and flag are stored above in every case past the threshold, but the
                        // notification itself needs both batteryUpdated false and auto update
                        // enabled.
                        if (!ChargingReceiver.batteryUpdated) {
                            if (AppPreferences.getInstance().isAutoUpdateEnabled()) {
                                BatteryNotifyController.getInstance().showMainNotify(AppEnvironment.getContext());
                                InstallTracker.recordInstallResult(54, "notify_remind_junk");
                            }
                        }
                    }
                    // Completion and the total are recorded for every non-empty report, whether or
                    // not it reached the threshold. The reset then prepares the next report.
                    junkRecord.markBackgroundScanCompleted();
                    junkRecord.setBackgroundAutoScan(scannedSize);
                    scannedSize = 0;
                }
            }
        }
    };

}
