/*
 * Starts a scan through the hosting activity's scan executor and passes the results on to the
 * activity's deep-eraser screen. initCategories registers the shared scan listener on the
 * activity, starts the scan on a background thread, then runs the base setup. When results are
 * ready, the bottom bar is shown and the totals and items are handed over.
 */
package com.jalnerel.mobilecare.clean.scan.ui;

import android.view.View;

import com.jalnerel.mobilecare.clean.scan.model.ResultItem;

import java.util.ArrayList;

public class BigFileScanFragment extends BaseScanFragment {
    @Override
    protected int getScanType() {
        return 0;
    }

    @Override
    protected void initCategories() {
        mainActivity.setScanListener(scanListener);
        // startScan runs on its own thread so this call does not block, and super.initCategories
        // runs right away without waiting for the scan.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainActivity.scanExecutor.startScan(scanListener, true);
            }
        }).start();

        super.initCategories();
    }

    @Override
    protected void stopScan() {
        super.stopScan();
    }

    @Override
    protected void onResultsReady(long totalSize, int totalCount, ArrayList<ResultItem> resultItems) {
        MainScanActivity activity = (MainScanActivity) getActivity();
        if (activity != null) {
            activity.setBottomBarVisibility(View.VISIBLE);
            activity.showDeepEraserFragment(this, totalSize, totalCount, resultItems);
        }
    }

    @Override
    public void onDestroy() {
        scanListener = null;
        super.onDestroy();
    }
}
