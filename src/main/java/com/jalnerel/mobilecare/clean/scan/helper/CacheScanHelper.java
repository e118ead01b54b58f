/*
 * Lists per-app caches for the cache category and later removes them. start first walks each app
 * directory under external storage's Android/data looking for a writable cache directory,
 * reporting progress 0 to 50. It then requests each installed package's stats through
 * getPackageSizeInfo, looked up by reflection, reporting 50 to 100; the stats arrive in
 * CacheScanObserver. Both sources feed addCacheItem, which merges items by package and fires
 * onScanCompleted when the package flagged last is handled. Ignore entries from CacheIgnoreDao
 * leave matching items unmarked for repair. bindResults deletes the external cache directories and
 * asks the system to free storage.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.TextUtils;

import clean.store.CacheIgnoreDao;
import scan.ScanListener;
import com.jalnerel.mobilecare.clean.scan.model.CacheIgnoreItem;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 扫描缓存
 */
class CacheScanHelper extends ScanHelper {

    /**
     * Opened in prepare; scanInnerCache queries it again for the cache_enum list.
     */
    private CacheIgnoreDao ignoreStore;
    /**
     * Packages whose external cache stays unmarked for repair, loaded in prepare.
     */
    private List<CacheIgnoreItem> ignoreItems;
    private String packageName;
    /**
     * Starts true; while it stays true, the merged inner-cache item keeps the repair mark from
     * finished.
     */
    private boolean systemCacheEnabled = true;

    /**
     * The listener of the running scan, used by the observers and by addCacheItem, which run
     * outside the call to start.
     */
    private ScanListener listener2;

    public CacheScanHelper(Context context) {
        this.context = context;
        this.category = ScanCategory.CATEGORY_CACHE;
        this.packageName = context.getPackageName();
    }

    @Override
    protected boolean prepare() {
        super.prepare();
        // With finished set to true, each new item starts out marked for repair.
        finished = true;
        ignoreStore = new CacheIgnoreDao(context);
        ignoreItems = ignoreStore.findByEnumType("External_cache_enum");
        ignoreStore.release();
        return true;
    }

    @Override
    public synchronized void bindResults(ScanListener listener, ArrayList<ResultItem> results) {
        super.bindResults(listener, results);
        try {
            // Deletes each external cache directory still listed; inner caches have no path and
            // are left to the system request below.
            if (scanItems != null) {
                for (ScanItem scanItem : scanItems) {
                    if (!scanItem.hasInnerCache()) {
                        FileUtils.deleteFile(new File(scanItem.getPath()));
                    }
                }
            }
            PackageManager packageManager = context.getPackageManager();
            // freeStorageAndNotify is not in the public PackageManager API, so it is looked up by
            // reflection. Asking for Long.MAX_VALUE bytes requests as much cache removal as the
            // system will do.
            Method freeStorageAndNotifyMethod = packageManager.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
            freeStorageAndNotifyMethod.invoke(packageManager, Long.MAX_VALUE, new CacheCleanObserver());
            // The category end is reported both here and on the exception path, so the caller
            // hears of it whether or not the calls above succeed.
            listener.onCategoryEnd(ScanCategory.CATEGORY_CACHE);
        } catch (Exception e) {
            listener.onCategoryEnd(ScanCategory.CATEGORY_CACHE);
        }
    }


    @Override
    public synchronized void start(ScanListener listener) {
        LogUtils.logInfoTagged("cacheScan", "startScan");
        super.start(listener);
        // Stored after super.start so the observers and addCacheItem can report to it later.
        this.listener2 = listener;
        listener.onCategoryStart(ScanCategory.CATEGORY_CACHE);
        try {

            scanExternalCache();
            scanInnerCache();
        } catch (Exception e) {
            LogUtils.logInfoTagged("cacheScan", "startScan Exception");
            listener.onScanCompleted(ScanCategory.CATEGORY_CACHE, sortBySize(scanItems), totalSize);
        }
    }

    private void scanExternalCache() throws Exception {
        LogUtils.logInfoTagged("cacheScan", "scanExternelCache");
        // Each subdirectory here is named after an app package, and that name becomes the item's
        // package.
        String tempPath = DeviceUtils.getExternalStoragePath() + "/Android/data";
        File rootFile = new File(tempPath);
        if(!rootFile.exists()){
            LogUtils.logInfoTagged("cacheScan", "rootFile is not exists");
            return;
        }
        if(rootFile.isDirectory()){
            File[] files = rootFile.listFiles();
            if(files == null){
                return;
            }
            for(int i = 0; i < files.length; i++){
                if(cancelled){
                    return;
                }
                File tempFile = files[i];

                if(tempFile.isDirectory()){
                    String pkg = tempFile.getName();
                    // This app's own package is skipped, so its cache is never listed.
                    if(TextUtils.equals(this.packageName, pkg)){
                        continue;
                    }
                    scanAppCaches(tempFile,pkg);
                }
                if(listener2!=null){
                    // First half of the progress range: with 10 entries, entry 4 reports 20. Plain
                    // files also advance it.
                    listener2.onProgress(i*50/files.length);
                }
            }
        }

    }

    private void scanAppCaches(File tempFile,String pkg){
        File[] files = tempFile.listFiles();
        if(files == null){
            return;
        }
        for(File f:files){
            if(cancelled){
                return;
            }
            // An item is made only from a direct child named cache that is not a regular file, is
            // readable and writable, and has nonzero length and content size.
            if(!f.isFile() && f.getName().equals("cache")){
                if(f.canRead()&&f.canWrite()){
                    if(f.length()>0){
                        long size = FileUtils.getSize(f);
                        if(size > 0){
                            // A non-empty path is always passed here, so these items count as
                            // external caches and are never merged with inner ones.
                            addCacheItem(f.getAbsolutePath(),pkg,size,false);
                        }
                    }

                }
            }
        }
    }


    private void scanInnerCache() throws Exception{
        LogUtils.logInfoTagged("cacheScan", "scanInnerCache");
        // Any cache_enum ignore entry turns off repair marking for the merged inner-cache item.
        List<CacheIgnoreItem> ignoreItems = ignoreStore.findByEnumType("cache_enum");
        if (ignoreItems != null && ignoreItems.size() > 0) {
            systemCacheEnabled = false;
        }
        List<String> appList = PackageManagerHelper.getInstalledPackageNames();
        PackageManager packageManager = context.getPackageManager();
        if (appList != null && appList.size() > 0) {
            // The method is looked up by reflection; each call returns at once, and the stats
            // arrive later in a CacheScanObserver.
            Method method = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            for (int i = 0; i < appList.size(); i++) {
                if (cancelled) {
                    return;
                }
                String pkg = appList.get(i);
                // The app's own package gets no stats request. When it is last in the list,
                // completion is fired here, since no observer then carries the isLast flag.
                if (TextUtils.equals(pkg, packageName)) {
                    if (i == appList.size() - 1) {
                        if (listener2 != null) {
                            listener2.onScanCompleted(ScanCategory.CATEGORY_CACHE, sortBySize(scanItems), totalSize);
                        }
                    }
                    continue;
                } else {
                    // Only the observer for the final list index carries isLast, and completion
                    // depends on it.
                    method.invoke(packageManager, pkg, new CacheScanObserver(i == appList.size() - 1));
                    if (listener2 != null) {
                        // Second half of the range, multiplying before dividing so integer
                        // division keeps precision: with 40 packages, index 20 reports 50 + 1000 /
                        // 40 = 75.
                        int progress = i * 50;
                        LogUtils.logInfoTagged("cacheScan", "" + (50 + progress / appList.size()));
                        listener2.onProgress(50 + progress / appList.size());
                    }


                }
            }
        } else {
            // With no packages, no observer will ever fire, so completion is reported directly.
            if (listener2 != null) {
                listener2.onScanCompleted(ScanCategory.CATEGORY_CACHE, sortBySize(scanItems), totalSize);
            }
            LogUtils.logInfoTagged("cacheScan", "appList == null || appList.size() <= 0");
        }
    }

    private long getDataPartitionSize() {
        File file = Environment.getDataDirectory();
        if (file == null) {
            return 0;
        }
        StatFs stat = new StatFs(file.getPath());
        // 获取data分区总大小
        return stat.getBlockCount() * (long) stat.getBlockSize();
    }

    /**
     * 扫描缓存文件
     */
    class CacheScanObserver extends IPackageStatsObserver.Stub {
        /**
         * True only for the observer of the last package requested; it decides when
         * onScanCompleted fires.
         */
        private boolean isLast;

        public CacheScanObserver(boolean isLast) {
            this.isLast = isLast;
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
            // Caches of 12288 bytes or less are not listed, but the last package still completes
            // the category through the branch below.
            if (pStats.cacheSize > 12288) {
                addCacheItem("", pStats.packageName, pStats.cacheSize, isLast);
                if (listener2 != null) {
                    listener2.onPath(PackageUtils.getAppLabelByPackage(pStats.packageName));
                    listener2.onSizeFound(pStats.cacheSize);
                }
            } else if (isLast) {
                if (listener2 != null) {
                    listener2.onScanCompleted(ScanCategory.CATEGORY_CACHE, sortBySize(scanItems), totalSize);
                }
            }
        }
    }

    /**
     * 清理缓存文件
     */
    class CacheCleanObserver extends IPackageDataObserver.Stub {

        /**
         * Empty: bindResults does not wait for the free-storage request to finish before reporting
         * the category end.
         */
        @Override
        public void onRemoveCompleted(String packageName, boolean succeeded)
                throws RemoteException {
        }
    }

    /**
     * An empty path marks an inner cache. All inner caches share the package name
     * "com.jalnerel.systemcache" and merge into one item. A repeated package only grows the existing
     * item's size and does not call onPath or onSizeFound.
     */
    protected synchronized void addCacheItem(String path, String pkgName, long size,
                                             boolean isLast) {
        // Inner caches come from CacheScanObserver with an empty path; external ones carry their
        // directory path.
        boolean isInnerCache = TextUtils.isEmpty(path);
        // Looked up with the real package before the inner-cache rename, so setThird below
        // reflects that app.
        ApplicationInfo info = PackageUtils.findApplicationInfo(pkgName);
        if (isInnerCache) {
            pkgName = "com.jalnerel.systemcache";
        }
        String appName = "";
        // Example: inner caches of 20000 and 30000 bytes from two apps give one item of 50000, and
        // totalSize grows by both amounts.
        for (int i = 0; i < scanItems.size(); i++) {
            if (cancelled) {
                break;
            } else {
                ScanItem item = scanItems.get(i);
                if (TextUtils.equals(item.getPkgName(), pkgName)) {
                    totalSize += size;
                    item.setSize(item.getSize() + size);
                    scanItems.set(i, item);
                    if (listener2 != null && isLast) {
                        listener2.onScanCompleted(ScanCategory.CATEGORY_CACHE, sortBySize(scanItems), totalSize);
                    }
                    return;
                }
            }
        }
        if (isInnerCache) {
            appName = LanguageResourceLoader.getString("scan_system_cache");
        } else {
            if (info != null) {
                appName = PackageUtils.getAppLabel(info);
            } else {
                appName = PackageUtils.getAppLabelByPackage(pkgName);
            }
        }
        // Items whose label resolves to empty are not listed.
        if (TextUtils.isEmpty(appName)) {
            return;
        }
        ScanItem item = new ScanItem();
        item.setThird(PackageUtils.isNonSystemApp(info));
        item.setSize(size);
        item.setLabel(appName);
        item.setPath(path);
        // finished is true after prepare, so items start out marked; the checks below may clear
        // the mark.
        item.setNeedRepair(finished);
        LogUtils.logInfoTagged("cacheLog","isNeedRepair-->"+finished);
        item.setInnerCache(path.equals(""));
        item.setPkgName(pkgName);
        if (isInnerCache) {
            item.setCategory("cache_enum");
            if (!systemCacheEnabled) {
                item.setNeedRepair(false);
            }
        } else {
            // An external cache is unmarked when its package appears in the External_cache_enum
            // ignore list.
            if (ignoreItems != null && ignoreItems.size() > 0) {
                for (CacheIgnoreItem ignoreItem : ignoreItems) {
                    if (pkgName.equals(ignoreItem.getPackageName())) {
                        item.setNeedRepair(false);
                        break;
                    }
                }
            }
            item.setCategory("External_cache_enum");
        }
        if (scanItems != null) {
            scanItems.add(item);
            totalSize += size;
        }
        if (listener2 != null) {
            listener2.onPath(appName);
            listener2.onSizeFound(size);
            if (isLast) {
                listener2.onScanCompleted(ScanCategory.CATEGORY_CACHE, sortBySize(scanItems), totalSize);
            }
        }
    }

    /**
     * Sorts the given list in place, largest first, and returns that same list: sizes 5, 20, 10
     * become 20, 10, 5. Long.compare avoids the overflow that subtracting sizes could cause.
     */
    private List<ScanItem> sortBySize(List<ScanItem> scanItems) {
        Collections.sort(scanItems, new Comparator<ScanItem>() {

            @Override
            public int compare(ScanItem lhs, ScanItem rhs) {
                return Long.compare(rhs.getSize(), lhs.getSize());
            }
        });
        return scanItems;
    }

    /**
     * Static accessors that give code in this package the private listener and the sort.
     */
    static ScanListener getListener(CacheScanHelper cacheScanHelper) {
        return cacheScanHelper.listener2;
    }

    static List sortItems(CacheScanHelper cacheScanHelper, List list) {
        return cacheScanHelper.sortBySize(list);
    }


}
