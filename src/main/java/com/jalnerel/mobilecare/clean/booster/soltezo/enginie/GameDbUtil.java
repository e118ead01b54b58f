/*
 * Keeps a data file named "gb_def" in the app's files directory in step with a bundled raw
 * resource, and tracks its version in `GameAppSettings`. `loadDataFile` copies the resource when
 * needed and returns the version the native helper reads. `refreshData` calls `loadDataFile` to
 * compare that version with the stored one, then recopies and records the version when they
 * differ.
 */
package com.jalnerel.mobilecare.clean.booster.soltezo.enginie;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.jni.NativeVersionHelper;

import soltezo.storage.GameAppSettings;

import java.io.File;

public class GameDbUtil {

	private static GameAppSettings appSettings = new GameAppSettings();

	public static String getDataFilePath() {
		return AppEnvironment.getContext().getFilesDir() + "/gb_def";
	}

	public static String loadDataFile() {
		NativeVersionHelper.loadLibraries();
		File file = new File(getDataFilePath());
		final String appPath = PackageUtils.getSourceDir(AppEnvironment
				.getContext().getPackageName());
		File appFile = new File(appPath);

		// Copies when the file is missing, when no version is stored, or when the installed
		// package file is newer than the copy, as happens after an app update.
		if (!file.exists() || "".equals(appSettings.getDatVersion())
				|| (file.lastModified() < appFile.lastModified())) {
			FileUtils.copyRawResource(R.raw.h, file);
		}

		return NativeVersionHelper.readCachedVersion();
	}
	
	public static void refreshData(){
		NativeVersionHelper.loadLibraries();
		File file = new File(getDataFilePath());
		if (!file.exists() || "".equals(appSettings.getDatVersion())
				|| (StringUtils.compareVersion(loadDataFile(), appSettings.getDatVersion()) == 1)) {
		    // Deleting the ignore file makes the next `LocalGameDb.init` reseed it from the
		    // bundled list.
		    LocalGameDb.clearIgnoreData();
			FileUtils.copyRawResource(R.raw.h, file);
			appSettings.setDatVersion(NativeVersionHelper.readCachedVersion());
		}
	}

	public static void storeData(String version) {
	    // Clears the ignore file before recording the new version, the same pairing `refreshData`
	    // uses.
	    LocalGameDb.clearIgnoreData();
		appSettings.setDatVersion(version);
	}
}
