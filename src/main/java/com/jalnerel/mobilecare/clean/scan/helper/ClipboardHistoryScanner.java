/*
 * Treats any text in the system clipboard as a privacy record, reports it to a ScanListener, and
 * later wipes the clipboard if that record is marked for repair. prepare loads the
 * "privacy_record_enum" records from ScanItemDao into recordItems, and start relies on them: if
 * one has the package name "clipboard_history_enum", the clipboard is not read at all. Otherwise
 * start builds at most one ScanItem from the clip, adds it to scanItems and totalSize, and reports
 * the category as complete. bindResults runs super.bindResults first and then clears the clipboard
 * through clearClipboard.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import scan.ScanListener;
import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import clean.store.ScanItemDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ClipboardHistoryScanner extends ScanHelper {
    private List<BaseScanItem> recordItems;

    public ClipboardHistoryScanner(Context context) {
        this.context = context;
        this.category = ScanCategory.CATEGORY_PRIVACY_RECOEDS;
    }

    /**
     * Overwrites the primary clip with empty plain text once, at the first item in scanItems
     * flagged needRepair; the break keeps it to a single overwrite. Errors are printed and
     * swallowed, so bindResults still ends the category.
     */
    private void clearClipboard() {
        try {
            Iterator<ScanItem> it = this.scanItems.iterator();
            while (it.hasNext()) {
                ScanItem next = it.next();
                if (next != null && next.isNeedRepair()) {
                    ClipboardManager clipboardManager = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null rather than an empty list when the clipboard is excluded; start treats null and
     * empty the same way. Any error while reading yields the items gathered so far, which is an
     * empty list.
     */
    private List<ScanItem> collectClipboardItems() {
        List<BaseScanItem> list = this.recordItems;
        if (list != null && list.size() > 0) {
            for (BaseScanItem baseScanItem : this.recordItems) {
                if ("clipboard_history_enum".equals(baseScanItem.getPackageName())) {
                    return null;
                }
            }
        }
        ArrayList<ScanItem> items = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        try {
            ClipboardManager clipboardManager = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
            String clipText = null;
            if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
                // The stored path is the ClipData's toString form, not the bare text, so its
                // length includes that wrapper; a 30-character toString adds 30 to size and
                // totalSize.
                String clipData = clipboardManager.getPrimaryClip().toString();
                // an empty plain-text clip counts as no content
                if (TextUtils.equals(clipData, "ClipData { text/plain \"\" {T:} }")) {
                    clipData = null;
                }
                clipText = clipData;
            }
            if (!TextUtils.isEmpty(clipText)) {
                paths.add(clipText);
                ScanItem scanItem = new ScanItem();
                int length = clipText.length();
                scanItem.setSize((long) length);
                scanItem.setNeedRepair(true);
                scanItem.setPathList(paths);
                scanItem.setCategory("clipboard_history_enum");
                this.totalSize += (long) length;
                items.add(scanItem);
            }
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            return items;
        }
    }

    @Override
    protected boolean prepare() {
        super.prepare();
        this.progress = 300;
        ScanItemDao instance = ScanItemDao.getInstance();
        this.configManager = instance;
        // The records are listed before release is called, and collectClipboardItems reads them
        // later without touching the DAO again.
        this.recordItems = instance.listByEnumType("privacy_record_enum");
        this.configManager.release();
        return true;
    }

    @Override
    public synchronized void bindResults(ScanListener scanListener, ArrayList<ResultItem> arrayList) {
        super.bindResults(scanListener, arrayList);
        if (this.scanItems != null && this.scanItems.size() > 0) {
            // clearClipboard reads this.scanItems as they stand after super.bindResults.
            clearClipboard();
        }
        if (scanListener != null) {
            // Sent whether or not anything was cleared.
            scanListener.onCategoryEnd(ScanCategory.CATEGORY_PRIVACY_RECOEDS);
        }
    }

    @Override
    public synchronized void start(ScanListener scanListener) {
        super.start(scanListener);
        if (scanListener == null) {
            // With no listener there is nowhere to report results, so the clipboard is not
            // scanned.
            return;
        }
        scanListener.onCategoryStart(ScanCategory.CATEGORY_PRIVACY_RECOEDS);
        scanListener.onPath("junkfile_type_clipboard_history_desc_str");
        List<ScanItem> collectClipboardItems = collectClipboardItems();
        if (collectClipboardItems != null && collectClipboardItems.size() > 0) {
            this.scanItems.addAll(collectClipboardItems);
            // addAll has already copied the references, so clearing the temporary list leaves
            // scanItems intact.
            collectClipboardItems.clear();
        }
        scanListener.onSizeFound(this.totalSize);
        scanListener.onScanCompleted(ScanCategory.CATEGORY_PRIVACY_RECOEDS, this.scanItems, this.totalSize);
    }
}
