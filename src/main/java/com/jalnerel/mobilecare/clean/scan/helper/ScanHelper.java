/*
 * Holds the state each category scanner shares: its items, running total, category, listener and
 * cancel flag. start stores the listener and calls prepare to reset the list and total before a
 * subclass scans. bindResults instead takes back items from an earlier result list for cleaning.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import android.content.Context;

import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;

import java.util.ArrayList;
import java.util.List;

import scan.ScanListener;
import clean.store.ScanItemDao;

public  class ScanHelper {

    protected Context context;
    protected ArrayList<ScanItem> scanItems;
    protected List<BaseScanItem> ignoredItems;
    protected ScanCategory category;
    protected boolean cancelled;
    protected ScanListener listener;
    protected int progress;
    protected long totalSize;

    protected ScanItemDao configManager;

    /**
     * Never set here, so it stays false unless a subclass assigns it; subclasses copy it into each
     * new item's needRepair.
     */
    protected boolean finished;

    public List<ScanItem> getResults(){
        return scanItems;
    }

    protected boolean prepare(){
        cancelled = false;
        scanItems = new ArrayList<ScanItem>();
        totalSize = 0;

        return true;
    }


    /**
     * Matches on category. When several entries match, the last one wins; with no match, scanItems
     * keeps whatever it held before.
     */
    public void bindResults(ScanListener listener,ArrayList<ResultItem> resultItems){
        this.listener = listener;
        for (ResultItem resultItem:resultItems) {
            if (resultItem.getCategory().equals(this.category)) {
                this.scanItems = resultItem.getItems();
            }

        }
    }

    /**
     * Subclasses call this first and then scan; the boolean from prepare is ignored.
     */
    public void start(ScanListener listener) {
        this.listener = listener;
        prepare();
    }

    /**
     * Checked by the file walkers between entries; the next prepare sets it back to false.
     */
    public void cancel() {
        this.cancelled = true;
    }
}
