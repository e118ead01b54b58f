/*
 * Finds APK archives on external storage for the APK-files category and describes each one as a
 * ScanItem with package name, version, app label and size. matchesFile selects the files and
 * createScanItem builds each entry; both are hooks overridden from FileScanHelper. prepare fetches
 * the PackageManager that createScanItem relies on.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;

import java.io.File;
import java.util.Locale;

/**
 * Apk文件扫描
 */
public class ApkScanHelper extends FileScanHelper {
    private Context context;
    private PackageManager mPm;

    public ApkScanHelper(Context context) {
        super(context, ScanCategory.CATEGORY_APK_FILES, 9);
        this.context = context;
    }

    @Override
    protected boolean prepare() {
        progress = 200;
        // Must be set before any createScanItem call, which passes it to PackageUtils.hasPackage.
        mPm = context.getPackageManager();
        return super.prepare();
    }

    @Override
    protected ScanItem createScanItem(File file) {
        super.createScanItem(file);
        String apkPath = file.getAbsolutePath();
        // 根据apk文件获取包名
        String packageName = PackageUtils.getPackageNameFromSource(apkPath);
        ApplicationInfo info;
        // An installed package uses its installed ApplicationInfo; otherwise the info is parsed
        // from the archive itself.
        if (PackageUtils.hasPackage(mPm, packageName)) {
            info = PackageUtils.findApplicationInfo(packageName);
        } else {
            info = PackageUtils.parseApplicationInfo(apkPath);
        }
        // An APK with no resolvable info yields null and adds nothing to totalSize.
        if (info == null) {
            LogUtils.logInfoTagged("apkScan", "info is null-->"+packageName);
            return null;
        }
        // totalSize only grows for files that produce an item.
        fileSize = FileUtils.getSize(file);
        totalSize += fileSize;
        ScanItem item = new ScanItem();
        item.setPkgName(packageName);
        item.setPath(apkPath);
        item.setSize(fileSize);
        item.setVersionName(PackageUtils.getArchiveVersionName(apkPath));
        item.setLabel(PackageUtils.getAppLabel(info));

        item.setCategory("sd_apk_enum");
        // needRepair copies the inherited finished flag as it stands at this moment.
        item.setNeedRepair(finished);
        return item;
    }

    @Override
    protected boolean matchesFile(File file, boolean isExternal) {
        // Only files on external storage match, and the suffix is compared case-insensitively:
        // Game.APK matches, game.apk.bak does not.
        return isExternal && file.getName().toLowerCase(Locale.getDefault()).endsWith(".apk");
    }
}
