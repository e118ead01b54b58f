package com.lantavia.scanner.server;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bd.android.shared.Hashing;
import com.lantavia.scanner.ScanCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Verdict codes and install facts of a scanned package. A verdict is 0 (clean) or one of the
 * threat classes 1, 2, 4, 8; any other code is a malformed answer (-307).
 */
public final class AppInstallInfo {

    public static int mapVerdictCode(int code) {
        switch (code) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 8:
                return code;
            default:
                return ScanCodes.ScanErrorCodes.ERROR_307;
        }
    }

    /**
     * Cloud status codes: the verdicts, 100 (details wanted) and 255 (unknown) stay as they are.
     */
    public static int normalizeStatusCode(int status) {
        return (status == 100 || status == 255) ? status : mapVerdictCode(status);
    }

    public static String getStatusLabel(int result) {
        if (result == 0) {
            return "clean";
        } else if (result > 0) {
            return "infected";
        }
        return "error " + result;
    }

    /**
     * The package that installed the app (the store), or null.
     */
    public static String getInstallSource(PackageManager pm, String packageName) {
        try {
            return pm.getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Long getInstallTime(PackageManager pm, String packageName) {
        PackageInfo info = getPackageInfo(pm, packageName);
        return info == null ? null : info.firstInstallTime;
    }

    public static Long getUpdateTime(PackageManager pm, String packageName) {
        PackageInfo info = getPackageInfo(pm, packageName);
        return info == null ? null : info.lastUpdateTime;
    }

    private static PackageInfo getPackageInfo(PackageManager pm, String packageName) {
        try {
            return pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * MD5 of the manifest and of each dex file inside the APK, or null when it cannot be read.
     */
    public static JSONArray getHashList(String apkPath) {
        if (apkPath == null) {
            return null;
        }
        JSONArray hashes = new JSONArray();
        try (ZipFile zip = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.equals("AndroidManifest.xml") || name.endsWith(".dex")) {
                    File temp = File.createTempFile("entry", null);
                    try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                    hashes.put(name + ":" + Hashing.md5File(temp.getPath()));
                    temp.delete();
                }
            }
        } catch (IOException e) {
            return null;
        }
        return hashes;
    }

    /**
     * One request line: the item in an array of its own.
     */
    public static JSONArray wrapRequest(JSONObject item) {
        return new JSONArray().put(item);
    }
}
