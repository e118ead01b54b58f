/*
 * Runs the scan for the activity's current mode. It registers its listener, starts the executor on
 * a new thread, and hands a positive result to the activity's standard fragment.
 */
package com.jalnerel.mobilecare.clean.scan.ui;

import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.util.ArrayList;

/**
 * 
 * @Description: 深度扫描
 * 
 */
public class DeepScanFragment extends BaseScanFragment {
    private ArrayList<ResultItem> deepResultItems;

    public DeepScanFragment() {
	this(0);
    }

    /**
     * Seeds displayedSize so initViews shows this start value; the no-argument form uses 0.
     */
    public DeepScanFragment(long displayedSize) {
	super();
	this.displayedSize = displayedSize;
    }

    @Override
    protected int getScanType() {
	// The activity's scan mode selects the category set and the row count.
	return mainActivity.scanMode;
    }

    protected void initCategories() {
	super.initCategories();
	LogUtils.logInfoTagged("initData", (scanListener == null) + "");
	// Registers the listener, then starts the scan on a separate thread with second argument
	// false.
	mainActivity.setScanListener(scanListener);
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		mainActivity.scanExecutor.startScan(
			scanListener, false);
	    }
	}).start();
    }

    @Override
    protected void onResultsReady(long totalSize, int height,
	    ArrayList<ResultItem> results) {
	MainScanActivity activity = (MainScanActivity) getActivity();
	if (activity != null) {
	    activity.showStandardFragment(this, getScanType(),
		    totalSize, height, results);
	}
    }

    public void setDeepResultItems(ArrayList<ResultItem> deepResultItems) {
	this.deepResultItems = deepResultItems;
    }

    @Override
    public void onDestroy() {
	LogUtils.logInfoTagged("scanService", "deepScan onDestory");
	// Drops the listener reference before the base teardown.
	scanListener = null;
	super.onDestroy();
    }

    @Override
    public void onResume() {
	super.onResume();
	// Animation stays off while this fragment is resumed and is turned back on in onStop.
	mainActivity.canAnimate = false;
    }

    @Override
    public void onStop() {
	super.onStop();
	mainActivity.canAnimate = true;
    }
}
