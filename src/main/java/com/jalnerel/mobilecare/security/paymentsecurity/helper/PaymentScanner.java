/*
 * Runs four numbered scan steps in order on the calling thread and reports each step's state and
 * an overall percentage to an optional listener. getScanItems builds the steps with localized
 * titles. scan loads the native library, then for each step marks it running, reports progress,
 * calls the matching native scan and marks it done or failed. A failing step is logged through the
 * DAO and does not stop the later steps.
 */
package com.jalnerel.mobilecare.security.paymentsecurity.helper;

import android.content.Context;

import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.jni.PapScanHelper;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardDao;

import java.util.ArrayList;

import device.control.DeviceSettings;

public class PaymentScanner {

    public static class ScanStep {

        /**
         * During scan, state moves from IDLE to RUNNING, then to DONE or FAILED.
         */
        public static final int STATE_IDLE   = 0;
        public static final int STATE_RUNNING  = 1;
        public static final int STATE_DONE     = 2;
        public static final int STATE_FAILED   = 3;

        /**
         * type selects which native scan runs, 1 to 4; any other value runs nothing and ends as
         * DONE.
         */
        public int type;
        public String title;
        public int state;

        public ScanStep(int type, String title) {
            this.type = type;
            this.title = title;
            this.state = STATE_IDLE;
        }

        /**
         * Copies all three fields, letting a listener keep a snapshot, since scan keeps changing
         * the same object it reports.
         */
        public void copyFrom(ScanStep other) {
            this.type = other.type;
            this.title = other.title;
            this.state = other.state;
        }
    }

    public interface ProgressListener {
        /**
         * Called twice per step, before and after it runs, with progress from 0 to 100.
         */
        void onProgress(ScanStep item, int progress);
    }

    /**
     * Builds a new list on each call, so one scan's state changes do not affect lists returned to
     * other callers.
     */
    public static ArrayList<ScanStep> getScanItems() {
        ArrayList<ScanStep> list = new ArrayList<>();
        list.add(new ScanStep(1, getLocalizedString("pap_scan_item_1")));
        list.add(new ScanStep(2, getLocalizedString("pap_scan_item_2")));
        list.add(new ScanStep(3, getLocalizedString("pap_scan_item_3")));
        list.add(new ScanStep(4, getLocalizedString("pap_scan_item_4")));
        return list;
    }

    private static String getLocalizedString(final String key) {
        return LanguageResourceLoader.getString(key);
    }

    public static void scan(ProgressListener listener) {
        scan(null, listener);
    }

    public static void scan(String packageName, ProgressListener listener) {
        // Loaded first because every step calls into the native library.
        PapScanHelper.loadPaymentProtectionLibrary();

        Context context = AppEnvironment.getContext();
        ArrayList<ScanStep> items = getScanItems();
        final int count = items.size();

        for (int i = 0; i < count; ++i) {
            final ScanStep item = items.get(i);
            item.state = ScanStep.STATE_RUNNING;

            if (listener != null) {
                // With four steps, progress before each step is 0, 25, 50, 75 and after each is
                // 25, 50, 75, 100; integer division floors the values for other counts.
                listener.onProgress(item, 100 * i / count);
            }

            try {
                switch (item.type) {
                    case 1:
                        new DeviceSettings().isCurrentNetworkSecured();
                        PapScanHelper.scan1(context);
                        break;
                    case 2:
                        PapScanHelper.scan2(context);
                        break;
                    case 3:
                        PapScanHelper.scan3(context);
                        break;
                    case 4:
                        PapScanHelper.scan4(context);
                        break;
                }
                item.state = ScanStep.STATE_DONE;
            }
            catch (Throwable e) {
                e.printStackTrace();
                PaymentGuardDao.getInstance().writeLog(LogUtils.stackTraceToString(e));
                item.state = ScanStep.STATE_FAILED;
            }
            if (listener != null) {
                listener.onProgress(item, 100 * (i + 1) / count);
            }
        }
    }
}
