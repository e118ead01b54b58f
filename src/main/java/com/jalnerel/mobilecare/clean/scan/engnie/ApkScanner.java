/*
 * Finds APK files on external storage and gathers them under one root item. start scans either
 * every storage card or only the primary path, then replaces the result list with a fresh root
 * item. attachItem then hangs each item whose path is an existing .apk file under that root,
 * filling in its install state and parsed app info. attachItem needs a successful start first,
 * because rootItem is only created there.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import android.content.pm.ApplicationInfo;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;

import java.io.File;
import java.util.Locale;

public class ApkScanner extends FileEnumerator {

	private boolean fullScan = true;

	private ModelItem rootItem;

	public ApkScanner() {
		enumType = TYPE_SD_APK;
	}

	@Override
	public boolean start() {
		super.start();

		boolean retval = false;

		final String sdcardPath = DeviceUtils.getExternalStoragePath();
		// An empty storage path means no external storage was found, so start returns false and
		// leaves the results and root untouched.
		if (!"".equals(sdcardPath)) {
			retval = true;
			if (fullScan) {
				scanSdCards(maxDepth);
			} else {
				scanPath(sdcardPath, maxDepth);
			}

            rootItem = new ModelItem();
            rootItem.setEnumType(enumType);
            rootItem.setChildEnumType(enumType);
            rootItem.setNeedRepair(true);

            items.clear();
            items.add(rootItem);
		}
		return retval;
	}

	public void setFullScan(boolean fullScan) {
		this.fullScan = fullScan;
	}

	@Override
	protected boolean isUsable(File file) {
		if (file.isFile()) {
			// Lowercasing makes the extension check case-insensitive, so "GAME.APK" also matches;
			// directories fall through to the parent's rule.
			String name = file.getName().toLowerCase(Locale.getDefault());
			return name.endsWith(".apk");
		}
		return super.isUsable(file);
	}

	@Override
	public boolean attachItem(ModelItem item) {
		super.attachItem(item);
		boolean ret = isApkItem(item);
		if (ret) {
			String filePath = item.getPackageName();
			String packageName = PackageUtils.getPackageNameFromSource(filePath);
			item.apkFileIsInstall = PackageUtils.isPackageInstalled(packageName);
			ApplicationInfo ai = item.getAppInfo();
			if (ai == null) {
				ai = PackageUtils.parseApplicationInfo(filePath);
			}
			if (ai != null) {
				item.setAppInfo(ai);
			}
			item.setChildEnumType(rootItem.getChildEnumType());
			item.setNeedRepair(false);
			rootItem.addChild(item);
		}
		return ret;
	}

	protected boolean isApkItem(ModelItem item) {
		boolean retval = false;
		String path = item.getPackageName();
		if (path == null) {
			return false;
		}

		File f = new File(path);
		LogUtils.logInfo(f.getPath());
		if (f.isFile() && isUsable(f)) {
			retval = true;
		}
		return retval;
	}
}
