/*
 * Finds large files across all accessible storage roots, walking up to 10 directory levels through
 * the shared FileScanHelper walk. A file matches when it is at least 10 MB, does not sit directly
 * in the Downloads folder, and has one of the listed extensions. Paths stored under
 * "big_file_enum" are dropped when items are built, and APK files are labelled with their app name
 * and package.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

import clean.store.ScanItemDao;

class BigFileScanHelper extends FileScanHelper {
    /**
     * Compared against the lower-cased text after the file name's last dot.
     */
    private final String bigFileExtensions[] = { "txt", "chm", "pdf", "jar", "cab", "ttf", " nfs", "flv", "exe", "mtz", "avi", "mkv", "mp4", "rmvb", "mpeg",
            "mpg", "vob", "zip", "rar", "7z", "iso", "ace", "cbr", "gpk","apk" };
    /**
     * Only files whose immediate parent equals this path are skipped; files in subfolders of
     * Downloads can still match.
     */
    private final String downloadDirPath;
    private List<BaseScanItem> excludedItems;
    public BigFileScanHelper(Context context) {
        super(context, ScanCategory.CATEGORY_BIG_FILES, 10);
        downloadDirPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;
    }

    /**
     * Sets the progress base to 100, so reports run from 100 plus the step. Exclusions are loaded
     * before super.prepare resets the item list and totals.
     */
    @Override
    protected boolean prepare() {
        progress = 100;
        configManager = ScanItemDao.getInstance();
        excludedItems = configManager.listByEnumType("big_file_enum");
        return super.prepare();
    }

    /**
     * The super call only resets fileSize to 0. An excluded path returns null, so addScanItem adds
     * nothing and totalSize is not increased. Each kept item copies the finished flag into
     * needRepair.
     */
    @Override
    protected ScanItem createScanItem(File file) {
        super.createScanItem(file);
        List<BaseScanItem> list = excludedItems;
        if (list != null &&list.size()>0) {
            for (BaseScanItem baseScanItem:list) {
                if (file.getAbsolutePath().equals(baseScanItem.getPackageName())) {
                    return null;
                }
            }
        }
        fileSize = FileUtils.getSize(file);
        totalSize += fileSize;
        ScanItem scanItem = new ScanItem();
        scanItem.setPath(file.getAbsolutePath());
        scanItem.setNeedRepair(finished);
        scanItem.setSize(fileSize);
        scanItem.setCategory("big_file_enum");
        String ext = FileUtils.getExtension(file);
        //如果是Apk，那么label为app名字
        if(TextUtils.equals(ext,"apk")) {
            ApplicationInfo applicationInfo = PackageUtils.parseApplicationInfo(file.getPath());
            if (applicationInfo != null) {
                String label = PackageUtils.getAppLabel(applicationInfo);
                scanItem.setLabel(label);
                scanItem.setPkgName(applicationInfo.packageName);
                scanItem.setApkFile(true);
                return scanItem;
            }
        }
        scanItem.setLabel(file.getName());
        return scanItem;
    }

    /**
     * Runs after the walk. It subtracts an item's size from totalSize once for each excluded entry
     * whose package-name field equals the item's category string.
     */
    @Override
    protected void adjustTotals() {
        if (scanItems != null && excludedItems != null) {
            for (ScanItem scanItem:scanItems) {
                for (BaseScanItem baseScanItem:excludedItems) {
                    if (scanItem.getCategory().equals(baseScanItem.getPackageName())) {
                        totalSize-=scanItem.getSize();
                    }
                }
            }
        }
    }

    /**
     * 10485760 bytes is 10 × 1024 × 1024. For "Movie.MKV" the lower-cased name gives "mkv", which
     * matches. A name with no dot is compared whole, because lastIndexOf returns -1 and substring
     * starts at 0.
     */
    @Override
    protected boolean matchesFile(File aFile, boolean isFile) {
        if (!aFile.isFile() || aFile.length() < 10485760L) {// 如果文件大小小于10MB，就不扫描
            return false;
        }
        if (aFile.getParent().equals(downloadDirPath)) {
            return false;
        }
        String upperFileName = aFile.getName();
        if (upperFileName.lastIndexOf("") == -1) {
            return false;
        }
            upperFileName = upperFileName.toLowerCase(Locale.getDefault());
            LogUtils.logInfoTagged("bigfilescan",upperFileName);
        if (TextUtils.isEmpty(upperFileName)) {
            LogUtils.logInfoTagged("bigfilescan","empty");
            return false;
        }
            String e = upperFileName.substring(upperFileName.lastIndexOf(".") + 1);
            for (String str : bigFileExtensions) {
                // A cancelled scan stops matching mid-loop, so no further files are accepted.
                if (cancelled) {
                    return false;
                }
                if (e.equals(str)) {
                    return true;
                }
            }
            return false;
    }


}
