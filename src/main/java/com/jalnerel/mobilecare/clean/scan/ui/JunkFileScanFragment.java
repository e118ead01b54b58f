/*
 * Result screen for junk-file scans, and for big-file scans when built with layoutType 2. Ignored
 * items are saved to the shared scan-item store. Unchecking a big file shows a one-time risk
 * dialog before it changes the selected size. A clean records stats and reports the collected
 * results on a background thread, and their type depends on the mode. It then saves the clean
 * result and hides the items. refreshResults sends the activity's selected results back to its
 * deep-eraser screen.
 */
package com.jalnerel.mobilecare.clean.scan.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.jalnerel.mobilecare.MobileCare;
import com.jalnerel.mobilecare.clean.scan.helper.AmcScanHelper;
import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.weeklyreport.WeeklyReportManager;

import java.util.ArrayList;

import clean.store.ScanItemDao;

public class JunkFileScanFragment extends ScanResultFragment {
    private MessageDialog confirmDialog;
    /**
     * True until the risk dialog has been shown once. After that, unchecking toggles the item
     * directly with no prompt.
     */
    private boolean showRiskTip;
    /**
     * Set from layoutType 2. It selects the deep-scan timestamp and report type 2, and it stops
     * onExtraViewsInit from showing the bottom bar.
     */
    private boolean bigFileMode;
    private MainScanActivity activity;

    public JunkFileScanFragment() {
        this(0, 0, 0, null);
    }

    public JunkFileScanFragment(int layoutType, long scannedSize, int showReminder, ArrayList<ResultItem> itemList) {
        super(layoutType, scannedSize, showReminder, itemList);
        bigFileMode = layoutType == 2;
        showRiskTip = true;
    }

    /**
     * Items in big_file_enum or download_file are saved by file path and keep their own category.
     * Every other category is saved with the category name as package and type junkfile_enum.
     */
    private void addToCleanList(ScanItem scanItem) {
        BaseScanItem item = new BaseScanItem();
        item.setItemName(scanItem.getLabel());
        String enumType = scanItem.getCategory();
        if (enumType.equals("big_file_enum") || enumType.equals("download_file")) {
            item.setPackageName(scanItem.getPath());
            item.setEnumType(scanItem.getCategory());
        } else {
            item.setPackageName(scanItem.getCategory());
            item.setEnumType("junkfile_enum");
        }
        dataStore.saveItem(item);
    }

    @Override
    protected void onItemIgnored(ScanItem item) {
        // dataStore may not be set yet when an item is ignored, so the shared DAO instance is
        // fetched here on demand.
        if (dataStore == null) {
            dataStore = ScanItemDao.getInstance();
        }
        addToCleanList(item);
    }

    @Override
    protected void onExtraViewsInit(View view) {
        super.onExtraViewsInit(view);
        activity = (MainScanActivity) getActivity();
        if (activity != null && !bigFileMode) {
            activity.setBottomBarVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onBigFileUnchecked(final int[] positions, final View view, final ScanItem item) {
        // isNeedRepair is read after the toggle. When it is false the item's size is subtracted,
        // otherwise it is added. For example, 300 selected with a 100-size item whose isNeedRepair
        // is false leaves 200.
        if (!showRiskTip) {
            adapter.toggleChildChecked(positions, view);
            if (!item.isNeedRepair()) {
                selectedSize -= item.getSize();
            } else {
                selectedSize += item.getSize();
            }
            updateSelectedText();
            return;
        }

        if (confirmDialog == null) {
            confirmDialog = new MessageDialog(getActivity());
        }

        confirmDialog.setTitle(item.getLabel());
        confirmDialog.setMessageText(getStringByKey("deep_scan_risk_tip"));
        // The button labelled ok applies the same toggle and size update as the no-prompt path.
        // The cancel button only dismisses the dialog.
        confirmDialog.setNegativeButton(getStringByKey("ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                adapter.toggleChildChecked(positions, view);
                if (!item.isNeedRepair()) {
                    selectedSize -= item.getSize();
                } else {
                    selectedSize += item.getSize();
                }
                updateSelectedText();
            }
        });
        confirmDialog.setPositiveButton(getStringByKey("cancel"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
        // This is cleared as soon as the dialog is shown, whichever button is pressed later, so
        // every later uncheck skips the prompt.
        showRiskTip = false;
    }

    @Override
    protected void onDetailsClick(ScanItem item) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(getActivity(), OneScanResultDetailActivity.class);
            intent.putExtra("param2", item.getCategory());
            // Only thumbnail items get param1, param3 and the path list. Other categories open the
            // detail screen with param2 alone.
            if (item.getCategory().equals("thumbnail_file_enum")) {
                LogUtils.logInfo("thumbnail file");
                intent.putExtra("param3", getStringByKey("junkfile_type_thumbnail_desc_str"));
                intent.putExtra("param1", "thumbnail_file_enum");
                intent.putExtra("param4", item.getPathList());
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCleanClick() {
        // With nothing selected, no stats are recorded, nothing is reported and the base clean
        // does not run.
        if (!hasSelection()) {
            return;
        }
        super.onCleanClick();
        if (activity == null) {
            activity = (MainScanActivity) getActivity();
        }

        WeeklyReportManager.getInstance(activity).recordDeepScan();
        if (!bigFileMode) {
            statsStore.setScanLastTime(System.currentTimeMillis());
        } else {
            statsStore.setDeepScanLastTime(System.currentTimeMillis());
        }
        statsStore.setLastCleanType(4);

        // Results are collected on the calling thread and handed, as a final list, to a background
        // thread for reporting.
        final ArrayList<ResultItem> results = activity.collectResults(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int type = bigFileMode ? 2 : 1;
                new AmcScanHelper(MobileCare.getInstance()).reportResults(results, type);
            }
        }).start();
        // The saved clean result uses the activity's totalSize, not the selected size.
        saveCleanResult(activity.totalSize);
        hideItemsSequentially();
    }

    /**
     * Sums the sizes of activity.selectedResults, or uses 0 when that list is null, and reopens
     * the deep-eraser screen with that size and a count of 0. For example, items of 10 and 30 give
     * 40.
     */
    public void refreshResults() {
        if (activity == null) {
            activity = (MainScanActivity) getActivity();
        }
        long size = 0;
        if (activity.selectedResults != null) {
            for (ResultItem item : activity.selectedResults) {
                size += item.getSize();
            }
        }
        activity.showDeepEraserFragment(this, size, 0, activity.selectedResults);
    }

    @Override
    public void onChildClicked(int groupPos, int childPos, ScanCategory groupData) {
        // Every child click opens the item menu, whatever its group.
        showItemMenu(groupPos, childPos, groupData);
    }
}
