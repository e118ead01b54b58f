/*
 * Base for scanners that walk device storage. start gathers the accessible storage roots and walks
 * each one down to maxDepth, offering every file and every in-range directory to addScanItem.
 * Subclasses decide matches in matchesFile, build items in createScanItem and correct totals in
 * adjustTotals. bindResults later deletes flagged items. The walk checks the cancelled flag
 * between entries and roots.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import android.content.Context;

import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import scan.ScanListener;

/**
 * 扫描文件工具类
 *
 */
class FileScanHelper extends ScanHelper{
    /**
     * Size of the file currently being built, reset to 0 by the base createScanItem.
     */
    protected long fileSize;
    /**
     * Grows by 3 for each added item and is added to the progress base for reports.
     */
    protected int progressStep;
    /**
     * Deepest directory level walked below each root; see scanDirectory.
     */
    protected int maxDepth;

    protected FileScanHelper(Context context, ScanCategory category, int maxDepth){
        this.context = context;
        this.category = category;
        this.maxDepth = maxDepth;
    }

    /**
     * 返回要扫描的根目录列表
     * @return
     */
    private ArrayList<String> getScanRoots(){
        // A null list from DeviceUtils is passed back, and start then reports an empty result.
        ArrayList<String> roots = DeviceUtils.getStoragePaths();
        if(roots==null){
            return null;
        }

        // 去除掉一些不能读取的目录
        for (int i = roots.size()-1; i >= 0; i--) {
            String root = roots.get(i);
            if(!DeviceUtils.isAccessibleDir(root)){
                roots.remove(i);
            }
        }
        Iterator<String> iterator = roots.iterator();
        while(iterator.hasNext()){
            String path = iterator.next();
            if(!DeviceUtils.isAccessibleDir(path)){
                iterator.remove();
            }
        }
        return roots;
    }

    /**
     * 遍历指定的文件夹
     * @param path 目录路径
     */
    private synchronized void scanDirectory(String path, int currentDepth, int maxDepth) {
        // A root is entered with 0, so its own entries are at depth 1. A subdirectory is recursed
        // into only while currentDepth < maxDepth, so with maxDepth 10 the walk covers depths 1 to
        // 10. Directories beyond that are neither entered nor offered to addScanItem.
        currentDepth = currentDepth+1;

        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            return;
        }

        String[] files = file.list();
        if(files==null){
            return;
        }
        for (String temp : files) {
            if(cancelled){
                break;
            }
            File subFile = new File(path + "/" + temp);
            if(!subFile.exists()){
                continue;
            }
            boolean isFile = !subFile.isDirectory();
            if (!isFile) {
                if (subFile.isDirectory()) {
                    // Any directory whose full path contains "mobilecare" (case-sensitive) is
                    // skipped with its whole subtree.
                    if (subFile.getPath().contains("mobilecare")) {
                        continue;
                    }

                    if (currentDepth < maxDepth && subFile.exists()) {
                        // The directory is offered before its contents are walked, and onPath is
                        // sent only after that subtree finishes.
                        addScanItem(subFile, false);
                        scanDirectory(path + "/" + temp, currentDepth, maxDepth);
                        if (listener != null) {
                            listener.onPath(subFile.getPath());
                        }
                    } else {
                        continue;
                    }
                }
            } else {
                addScanItem(subFile, true);
                LogUtils.logInfoTagged("filescan", subFile.getAbsolutePath());
            }
        }
    }

    /**
     * Items are chosen by category from the results and the flagged ones deleted. onCategoryEnd
     * comes from the finally block even if a deletion throws; in the empty case the listener is
     * called without a null check.
     */
    @Override
    public synchronized void bindResults(ScanListener listener, ArrayList<ResultItem> resultItems) {
        super.bindResults(listener,resultItems);
        if (scanItems == null || scanItems.size() == 0) {
            listener.onCategoryEnd(category);
        } else {
            try {
                for (ScanItem scanItem:scanItems) {
                    if (scanItem != null && scanItem.isNeedRepair()) {
                        File file = new File(scanItem.getPath());
                        FileUtils.deleteFile(file);
                        if(listener!=null&&!this.category.equals(ScanCategory.CATEGORY_APK_FILES)){
                            listener.onDeleted(scanItem.getPath());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (listener != null) {
                    listener.onCategoryEnd(category);
                }
            }
        }
    }

    /**
     * When roots are null, listener is used without a null check and an empty result is reported
     * straight away. Otherwise adjustTotals runs after all roots are walked and before completion
     * is sent.
     */
    @Override
    public synchronized void start(ScanListener listener) {
        super.start(listener);
        progressStep = 0;
        ArrayList<String> roots = getScanRoots();
        if (roots == null) {
            listener.onProgress(progress + 100);
            listener.onScanCompleted(category, scanItems, totalSize);
            return;
        } else {
            for (int i = 0; i < roots.size() && (!cancelled); i++) {
                scanDirectory(roots.get(i), 0, maxDepth);
            }
        }
        adjustTotals();
        if (listener != null) {
            listener.onProgress(progress + 100);
            listener.onScanCompleted(category, scanItems, totalSize);
        }
    }

    /**
     * The base version matches nothing, so a plain FileScanHelper collects no items.
     */
    protected synchronized boolean matchesFile(File file, boolean isFile){return false;}

    protected ScanItem createScanItem(File file){
        fileSize = 0;
        return null;
    }

    /**
     * Progress is only sent while progressStep is below 100. The 33rd item reports base + 99, and
     * from the 34th item on (step 102) no further progress is sent, though sizes still are.
     */
    protected synchronized void addScanItem(File file, boolean isFile){
        if (!matchesFile(file, isFile) || scanItems == null) {
            return;
        }
        ScanItem item = createScanItem(file);
        if (item != null) {
            scanItems.add(item);
            if (listener != null) {
                listener.onSizeFound(item.getSize());
                progressStep += 3;
                if (progress + progressStep < progress + 100) {
                    listener.onProgress(progress + progressStep);
                }
            }
        }else{
            LogUtils.logInfoTagged("apkScan","item is null");
        }
    }


    /**
     * Hook that runs after the walk, before totals are reported; empty by default.
     */
    protected void adjustTotals(){

    }

    /**
     * Read by the next start call; a walk already running keeps the depth it was given.
     */
    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }
}
