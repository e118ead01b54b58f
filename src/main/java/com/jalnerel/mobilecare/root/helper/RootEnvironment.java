package com.jalnerel.mobilecare.root.helper;

import android.content.Context;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.root.tools.RootChecker;
import com.jalnerel.mobilecare.root.tools.RootDeniedException;
import com.jalnerel.mobilecare.root.tools.RootShell;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * helper class for how to run command in root privilege.
 */
public class RootEnvironment {
    /**
     * @param filename the filename you want to get path
     * @return null if the file path cannot be resolved
     */
    public static String getOrCopyFilePath(Context context, String filename) {
        // Resolves the name inside the app's private files directory.
        File targetFile = context.getFileStreamPath(filename);
        // The asset is copied only when the target is missing or not a regular file. An existing
        // file is kept unchanged.
        if (targetFile != null && (!targetFile.exists() || !targetFile.isFile())) {
            FileUtils.copyAssetFile(context, filename);
        }
        // The path is returned even if the copy did not produce the file.
        return targetFile == null ? null : targetFile.getAbsolutePath();
    }

    /**
     * @return true means we can run command in root mode
     */
    public static boolean ensureRootAccess() {
        // Failures opening the shell are only logged. The verdict comes from RootChecker below.
        try {
            RootShell.openShell();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            LogUtils.logError("[ TIMEOUT EXCEPTION! ]\n");
            e.printStackTrace();
        } catch (RootDeniedException e) {
            LogUtils.logError("[ ROOT DENIED EXCEPTION! ]\n");
            e.printStackTrace();
        }

        // RootChecker runs "id" in the root shell and looks for uid=0.
        try {
            boolean isGranted = RootChecker.checkRootAccess();
            if (isGranted == true) {
                return true;
            } else {
                LogUtils.logError("ERROR: No root access to this device.\n");
                return false;
            }
        } catch (Exception exception) {
            LogUtils.logError("ERROR: could not determine root access to this device.\n");
            return false;
        }
    }

    /**
     * @param binaryName, could be "am", "pm", "su", "app_process", and so on
     * @return, if null means find fail
     */
    public static String findBinaryDirectory(String binaryName) {
        // /system/bin and then /system/xbin are checked before PATH. The result is a directory,
        // which callers join with the binary name.
        if (new File("/system/bin/", binaryName).isFile()) {
            return "/system/bin/";
        }
        if (new File("/system/xbin/", binaryName).isFile()) {
            return "/system/xbin/";
        }
        String pathEnv = System.getenv("PATH");
        if (TextUtils.isEmpty(pathEnv)) {
            return null;
        }
        // The first PATH entry holding the file wins. These entries have no trailing slash, unlike
        // the two fixed ones.
        for (String pathStr : pathEnv.split(":")) {
            if (new File(pathStr, binaryName).isFile()) {
                return pathStr;
            }
        }
        return null;
    }

}
