/*
 * Finds junk files and reports them, grouped into at most one ScanItem each for log files, lost
 * files, temp files and empty folders, then deletes their paths when results are bound.
 * matchesFile classifies a file and stores its kind in currentScanType, and createScanItem reads
 * that field, so the two must run in that order for each file, as addScanItem does. start creates
 * fresh path lists before scanning. adjustTotals sums sizes per kind, takes excluded kinds out of
 * totalSize and replaces scanItems with the aggregates. prepare sets finished to true and loads
 * the "junkfile_enum" exclusions from ScanItemDao.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import android.content.Context;
import android.text.TextUtils;

import scan.ScanListener;
import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import clean.store.ScanItemDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class JunkFileScanner extends FileScanHelper {
    /**
     * Written by matchesFile and read by the next createScanItem call.
     */
    private String currentScanType;
    /**
     * Absolute paths collected per kind during a scan; adjustTotals hands each list to its
     * aggregate item as its path list.
     */
    private ArrayList<String> logFiles;
    private ArrayList<String> lostFiles;
    private ArrayList<String> tempFiles;
    private ArrayList<String> emptyFolders;
    /**
     * Kinds to drop, matched by comparing an item's category with each record's package name.
     */
    private List<BaseScanItem> excludedItems;

    public JunkFileScanner(Context context) {
        super(context, ScanCategory.CATEGORY_JUNK_FILES, 9);
    }

    /**
     * Callers must ensure excludedItems is non-null; adjustTotals checks this before calling.
     */
    private boolean isExcluded(ScanItem scanItem) {
        for (BaseScanItem baseScanItem : this.excludedItems) {
            if (scanItem.getCategory().equals(baseScanItem.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean prepare() {
        super.prepare();
        // adjustTotals copies finished into each aggregate's needRepair, so every aggregate found
        // here is marked for deletion.
        this.finished = true;
        this.progress = 0;
        ScanItemDao instance = ScanItemDao.getInstance();
        this.configManager = instance;
        this.excludedItems = instance.listByEnumType("junkfile_enum");
        return true;
    }

    @Override
    public synchronized void bindResults(ScanListener scanListener, ArrayList<ResultItem> resultItems) {
        this.listener = scanListener;
        for (ResultItem resultItem : resultItems) {
            if (resultItem.getCategory().equals(this.category)) {
                this.scanItems = resultItem.getItems();
            }
        }
        if (this.scanItems != null && this.scanItems.size() != 0) {
            try {
                for (ScanItem scanItem : this.scanItems) {
                    if (scanItem != null && scanItem.isNeedRepair()) {
                        ArrayList<String> pathList = scanItem.getPathList();
                        if (pathList != null) {
                            for (String path : pathList) {
                                boolean deleted = new File(path).delete();
                                if (deleted && scanListener != null) {
                                    scanListener.onDeleted(path);
                                }
                                LogUtils.logInfoTagged("deleteJunk", deleted + "  " + path);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally so the category is ended even if a deletion throws.
                scanListener.onCategoryEnd(this.category);
            }
            return;
        }
        scanListener.onCategoryEnd(this.category);
    }

    @Override
    public synchronized void start(ScanListener scanListener) {
        this.logFiles = new ArrayList<>();
        this.lostFiles = new ArrayList<>();
        this.tempFiles = new ArrayList<>();
        this.emptyFolders = new ArrayList<>();
        // The lists are recreated before scanning so createScanItem never appends to paths left
        // over from an earlier run.
        super.start(scanListener);
    }

    @Override
    protected void addScanItem(File file, boolean isFile) {
        // matchesFile must come first because it sets currentScanType for createScanItem.
        if (matchesFile(file, isFile) && this.scanItems != null) {
            ScanItem createScanItem = createScanItem(file);
            if (createScanItem != null) {
                this.scanItems.add(createScanItem);
            } else {
                LogUtils.logInfoTagged("apkScan", "item is null");
            }
        }
    }

    @Override
    protected ScanItem createScanItem(File file) {
        ScanItem scanItem = new ScanItem();
        long size;
        // Any kind other than the four gives size 0 and no category; adjustTotals ignores such
        // items.
        switch (this.currentScanType) {
            case "lost_file_enum":
                size = FileUtils.getSize(file);
                scanItem.setCategory("lost_file_enum");
                this.lostFiles.add(file.getAbsolutePath());
                break;
            case "empty_folder_enum":
                scanItem.setCategory("empty_folder_enum");
                this.emptyFolders.add(file.getAbsolutePath());
                // an empty folder is counted as a fixed 1 KB
                size = 1024;
                break;
            case "temp_file_enum":
                size = FileUtils.getSize(file);
                scanItem.setCategory("temp_file_enum");
                this.tempFiles.add(file.getAbsolutePath());
                break;
            case "log_file_enum":
                size = FileUtils.getSize(file);
                scanItem.setCategory("log_file_enum");
                this.logFiles.add(file.getAbsolutePath());
                break;
            default:
                size = 0;
                break;
        }
        // totalSize grows with every file, including excluded kinds, and the listener hears each
        // size as it is found. adjustTotals later subtracts the excluded sizes.
        this.totalSize += size;
        scanItem.setSize(size);
        ScanListener listener = this.listener;
        if (listener != null) {
            listener.onSizeFound(size);
        }
        return scanItem;
    }

    @Override
    protected void adjustTotals() {
        if (this.scanItems != null) {
            ScanItem logItem = new ScanItem();
            ScanItem lostItem = new ScanItem();
            ScanItem tempItem = new ScanItem();
            ScanItem emptyFolderItem = new ScanItem();
            for (ScanItem item : this.scanItems) {
                List<BaseScanItem> list = this.excludedItems;
                if (list == null || !isExcluded(item)) {
                    String category = item.getCategory();
                    switch (category) {
                        case "lost_file_enum":
                            lostItem.setSize(lostItem.getSize() + item.getSize());
                            break;
                        case "empty_folder_enum":
                            emptyFolderItem.setSize(emptyFolderItem.getSize() + item.getSize());
                            break;
                        case "temp_file_enum":
                            tempItem.setSize(tempItem.getSize() + item.getSize());
                            break;
                        case "log_file_enum":
                            logItem.setSize(logItem.getSize() + item.getSize());
                            break;
                        default:
                            break;
                    }
                } else {
                    this.totalSize -= item.getSize();
                }
            }
            // The per-file items are dropped after summing; the same list instance is refilled
            // with the aggregates.
            this.scanItems.clear();
            // An aggregate is added only when its summed size is above zero, so a kind made up
            // only of zero-byte files produces no item.
            if (logItem.getSize() > 0) {
                logItem.setPathList(this.logFiles);
                logItem.setNeedRepair(this.finished);
                logItem.setCategory("log_file_enum");
                this.scanItems.add(logItem);
            }
            if (lostItem.getSize() > 0) {
                lostItem.setPathList(this.lostFiles);
                lostItem.setNeedRepair(this.finished);
                lostItem.setCategory("lost_file_enum");
                this.scanItems.add(lostItem);
            }
            if (tempItem.getSize() > 0) {
                tempItem.setPathList(this.tempFiles);
                tempItem.setNeedRepair(this.finished);
                tempItem.setCategory("temp_file_enum");
                this.scanItems.add(tempItem);
            }
            if (emptyFolderItem.getSize() > 0) {
                emptyFolderItem.setPathList(this.emptyFolders);
                emptyFolderItem.setNeedRepair(this.finished);
                emptyFolderItem.setCategory("empty_folder_enum");
                this.scanItems.add(emptyFolderItem);
            }
        }
    }

    @Override
    protected synchronized boolean matchesFile(File file, boolean isFile) {
        if (isFile) {
            if (file.getPath().endsWith(".log")) {
                this.currentScanType = "log_file_enum";
                return true;
            }
            if (file.getPath().contains("/LOST.DIR/") && TextUtils.isDigitsOnly(file.getName())) {
                this.currentScanType = "lost_file_enum";
                return true;
            }
            String lowerCase = file.getPath().toLowerCase(Locale.getDefault());
            if (lowerCase.endsWith(".tmp") || lowerCase.contains("dalvik-cache")) {
                this.currentScanType = "temp_file_enum";
                return true;
            }
        } else {
            // list() is null when the path cannot be listed, and such a path is counted as an
            // empty folder too.
            String[] list = file.list();
            if (list == null || list.length == 0) {
                this.currentScanType = "empty_folder_enum";
                return true;
            }
        }
        // A match from the superclass leaves currentScanType unchanged here.
        return super.matchesFile(file, isFile);
    }
}
