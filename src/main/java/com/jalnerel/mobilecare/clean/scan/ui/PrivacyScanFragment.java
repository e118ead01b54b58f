/*
 * Result screen for privacy scans. Ignored items go to the scan-item store, and checking a cache
 * item updates a cache ignore list. Both stores are set up in onExtraViewsInit, which has to run
 * before those callbacks. startPrivacyScan reuses the activity's finished results when their total
 * size is above zero and otherwise shows the progress screen. Child clicks are routed by group. A
 * clean records stats, reports the results with type 0 on a background thread, saves the result
 * and hides the items.
 */
package com.jalnerel.mobilecare.clean.scan.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.jalnerel.mobilecare.MobileCare;
import com.jalnerel.mobilecare.clean.scan.helper.AmcScanHelper;
import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.customview.FileChooserDialog;

import java.io.File;
import java.util.ArrayList;

import clean.store.CacheIgnoreDao;
import clean.store.ScanItemDao;

public class PrivacyScanFragment extends ScanResultFragment {
    /**
     * Cache ignore-list store. It is created in onExtraViewsInit, and onItemChecked uses it
     * without a null check.
     */
    private CacheIgnoreDao scanHelper;
    private MainScanActivity activity;

    public PrivacyScanFragment() {
        this(0, 0, 0, null);
    }

    public PrivacyScanFragment(int layoutType, long scannedSize, int showReminder, ArrayList<ResultItem> itemList) {
        super(layoutType, scannedSize, showReminder, itemList);
    }

    /**
     * Saves the entry under its category name with the given enum type.
     */
    private void addPrivacyItem(ScanItem scanItem, String enumType) {
        BaseScanItem item = new BaseScanItem();
        item.setEnumType(enumType);
        item.setItemName(scanItem.getLabel());
        item.setPackageName(scanItem.getCategory());
        dataStore.saveItem(item);
    }

    /**
     * A regular file opens the file detail. Anything else, including a path that does not exist,
     * opens a folder chooser on that path, and nothing happens when the fragment is detached.
     */
    private void openFileOrFolder(ScanItem item) {
        File file = new File(item.getPath());
        if (file.isFile()) {
            showFileDetail(item);
        } else {
            if (getActivity() == null) {
                return;
            }
            new FileChooserDialog(getActivity(), file).show();
        }
    }

    @Override
    protected void onItemIgnored(ScanItem item) {
        // Items are matched by label against localized strings. Clipboard and browser history are
        // both saved as privacy_record_enum under their category, and any other item is saved by
        // package name as task_enum.
        String name = item.getLabel();
        if (getStringByKey("junkfile_type_clipboard_history_str").equals(name)) {
            addPrivacyItem(item, "privacy_record_enum");
        } else if (getStringByKey("junkfile_type_browser_history_str").equals(name)) {
            addPrivacyItem(item, "privacy_record_enum");
        } else {
            BaseScanItem item1 = new BaseScanItem();
            item1.setPackageName(item.getPkgName());
            item1.setItemName(item.getLabel());
            item1.setEnumType("task_enum");
            dataStore.saveItem(item1);
        }
    }

    @Override
    protected void onItemChecked(ScanItem item) {
        // Only External_cache_enum and cache_enum touch the ignore list, and empty or other
        // categories are ignored. When isNeedRepair is false, an ignore entry is added, keyed by
        // package for external cache and by label for cache. Otherwise external cache removes
        // entries by package name, and cache removes every cache_enum entry.
        String enumType = item.getCategory();
        if (TextUtils.isEmpty(enumType)) {
            return;
        }
        if (enumType.equals("External_cache_enum")) {
            if (!item.isNeedRepair()) {
                scanHelper.addIgnoreItem(item.getPkgName(), "External_cache_enum");
            } else {
                scanHelper.removeByPackageName(item.getPkgName());
            }
        } else if (enumType.equals("cache_enum")) {
            if (!item.isNeedRepair()) {
                scanHelper.addIgnoreItem(item.getLabel(), "cache_enum");
            } else {
                scanHelper.removeByEnumType("cache_enum");
            }
        }
    }

    @Override
    protected void onDetailsClick(ScanItem item) {
        String name = item.getLabel();
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(getActivity(), OneScanResultDetailActivity.class);
        intent.putExtra("param2", item.getCategory());
        intent.putExtra("param4", item.getPathList());
        // param1 and param3 are set only for the two history labels. Other items carry just the
        // category and the path list.
        if (getStringByKey("junkfile_type_clipboard_history_str").equals(name)) {
            intent.putExtra("param1", "clipboard_history_enum");
            intent.putExtra("param3", getStringByKey("junkfile_type_clipboard_history_str"));
        } else if (getStringByKey("junkfile_type_browser_history_str").equals(name)) {
            intent.putExtra("param1", "browser_history_enum");
            intent.putExtra("param3", getStringByKey("junkfile_type_browser_history_str"));
        }
        startActivity(intent);
    }

    @Override
    protected void onResultItemChanged(ResultItem item) {

    }

    @Override
    protected void onCleanClick() {
        if (!hasSelection()) {
            return;
        }
        super.onCleanClick();
        if (activity == null) {
            activity = (MainScanActivity) getActivity();
        }
        // This path records clean type 0, always updates the regular scan time, collects results
        // with true, reports type 0 and saves a clean result of 0.
        statsStore.setLastCleanType(0);
        statsStore.setScanLastTime(System.currentTimeMillis());

        final ArrayList<ResultItem> results = activity.collectResults(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                new AmcScanHelper(MobileCare.getInstance()).reportResults(results, 0);
            }
        }).start();
        saveCleanResult(0);
        hideItemsSequentially();
    }

    @Override
    protected void onExtraViewsInit(View view) {
        super.onExtraViewsInit(view);
        if (dataStore == null) {
            dataStore = ScanItemDao.getInstance();
        }
        if (scanHelper == null) {
            // getActivity() is dereferenced directly, so the fragment must be attached here.
            scanHelper = new CacheIgnoreDao(getActivity().getApplicationContext());
        }
    }

    /**
     * The activity is re-read on each call, and the method returns early when the fragment is
     * detached.
     */
    public void startPrivacyScan() {
        activity = (MainScanActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Finished results are reused only when their sizes sum above 0. For example, sizes 0 and
        // 0, or a null list, give a total of 0 and fall through to the progress screen.
        if (activity.resultsReady) {
            ArrayList<ResultItem> results = activity.scanResults;
            long totalSize = 0;
            if (results != null) {
                for (ResultItem resultItem : results) {
                    totalSize += resultItem.getSize();
                }
            }
            if (totalSize > 0) {
                activity.showStandardFragment(this, 1, totalSize, 0, results);
                return;
            }
        }
        activity.showProgressFragment(this, true);
    }

    @Override
    public void onChildClicked(int groupPos, int childPos, ScanCategory groupData) {
        // Cache and APK groups ignore taps. Residual-file children open as a file or a folder. All
        // other groups show the item menu.
        if (ScanCategory.CATEGORY_CACHE.equals(groupData) || ScanCategory.CATEGORY_APK_FILES.equals(groupData)) {
            return;
        } else if (ScanCategory.CATEGORY_RESIDUAL_FILES.equals(groupData)) {
            ScanItem item = adapter.getChild(groupPos, childPos);
            openFileOrFolder(item);
        } else {
            showItemMenu(groupPos, childPos, groupData);
        }
    }
}
