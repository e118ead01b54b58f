/*
 * Lists every file under the public Downloads folder, recursing without a depth limit. It skips
 * paths ignored under either "download_file" or "big_file_enum". Later, during a clean, it deletes
 * the items flagged needRepair. The scan runs synchronously inside start and reports one
 * onScanCompleted at the end.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import scan.ScanListener;
import clean.store.ScanItemDao;

public class DownloadScanHelper extends ScanHelper {

    /**
     * Holds the merged ignore list that prepare builds from both stored enum types.
     */
    private  List<BaseScanItem> ignoredItems2;
    public DownloadScanHelper() {
        this.category = ScanCategory.CATEGORY_DOWNLOAD_FILES;
    }

    /**
     * Paths ignored as "download_file" are skipped, and those stored under "big_file_enum" too, so
     * a file excluded from the big file scan is also hidden from this list.
     */
    private boolean isIgnored(String filePath) {
            if (ignoredItems2 != null && ignoredItems2.size() > 0) {
                for (BaseScanItem baseScanItem:ignoredItems2) {
                    if (filePath.equals(baseScanItem.getPackageName())) {
                        return true;
                    }
                }
            }
        return false;
    }

    /**
     * Files are added at once, with their size added to totalSize and reported through
     * onSizeFound. Each subdirectory is reported with onPath and then recursed into. An unreadable
     * directory, where listFiles returns null, is skipped.
     */
    private void scanFolder(File asFile) {
        if (asFile == null) {
            return;
        }
        if (asFile.isDirectory()) {
            File[] files = asFile.listFiles();
            if (files == null) {
                return;
            }
            for (File file:files) {
                if (file.isFile()) {
                    if (isIgnored(file.getAbsolutePath())) {
                        continue;
                    }
                    long fileSize = FileUtils.getSize(file);
                    totalSize+=fileSize;
                    ScanItem scanItem = new ScanItem();
                    scanItem.setPath(file.getAbsolutePath());
                    // needRepair is copied from the inherited finished flag when the item is
                    // created.
                    scanItem.setNeedRepair(finished);
                    scanItem.setSize(fileSize);
                    scanItem.setCategory("download_file");
                    scanItems.add(scanItem);
                    //如果是Apk，那么label为app名字
                    String ext = FileUtils.getExtension(file);
                    // An APK that cannot be parsed keeps no label, since the file-name label is
                    // set only in the non-APK branch.
                    if(TextUtils.equals(ext,"apk")) {
                        ApplicationInfo applicationInfo = PackageUtils.parseApplicationInfo(file.getPath());
                        if (applicationInfo != null) {
                            String label = PackageUtils.getAppLabel(applicationInfo);
                            scanItem.setLabel(label);
                            scanItem.setPkgName(applicationInfo.packageName);
                            scanItem.setApkFile(true);
                        }
                    } else {
                        scanItem.setLabel(file.getName());
                    }
                    LogUtils.logInfoTagged("downloadscan","file-->"+file.getAbsolutePath());
                    if (listener != null) {
                        listener.onSizeFound(fileSize);
                    }
                }else{
                    LogUtils.logInfoTagged("downloadscan","drictory-->"+file.getAbsolutePath());
                    if (listener != null) {
                        listener.onPath(file.getPath());
                    }
                    scanFolder(file);
                }
            }
        }
    }


    /**
     * super.prepare runs first to reset items and totals. Download exclusions are then appended to
     * the list returned for "big_file_enum" (that list itself is extended), or used alone when
     * none is returned.
     */
    @Override
    protected boolean prepare() {
        super.prepare();
        configManager = ScanItemDao.getInstance();
        ignoredItems2 = configManager.listByEnumType("big_file_enum");
        List<BaseScanItem> ignoredDownloads = configManager.listByEnumType("download_file");
        if (ignoredItems2 == null) {
            ignoredItems2 = ignoredDownloads;
        } else if (ignoredDownloads != null) {
            ignoredItems2.addAll(ignoredDownloads);
        }
        return true;
    }

    /**
     * Takes this category's items from the results, then deletes each flagged file. In the empty
     * case onCategoryEnd is called without a null check, so listener must be non-null. Otherwise
     * the finally block sends onCategoryEnd even if a deletion throws, so the clean chain goes on.
     */
    @Override
    public void bindResults(ScanListener listener, ArrayList<ResultItem> resultItems) {
        super.bindResults(listener, resultItems);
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
     * When Downloads does not exist, completion is still reported, with an empty list and size 0.
     */
    @Override
    public synchronized void start(ScanListener listener) {
        super.start(listener);
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir.exists()) {
            scanFolder(downloadDir);
        }
        if (listener != null) {
            listener.onScanCompleted(category, scanItems, totalSize);
        }
    }
}
