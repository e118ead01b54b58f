package com.lantavia.scanner.server;

import android.content.pm.PackageInfo;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details report sent for a package or APK file the cloud asks about.
 */
final class ReportBuilder {

    /**
     * From the APK file: its hash, size and entry count; null when it is not a readable archive.
     */
    static JSONObject buildReport(String apkPath, String md5, boolean installed) {
        if (apkPath == null) {
            return null;
        }
        try (ZipFile zip = new ZipFile(apkPath)) {
            JSONObject report = new JSONObject();
            report.put("h", md5);
            report.put("s", new File(apkPath).length());
            report.put("e", zip.size());
            report.put("l", installed ? 0 : 1);
            return report;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * From the installed package: its hash, name, version and requested permissions.
     */
    static JSONObject buildReportFromPackage(PackageInfo info, String md5) {
        try {
            JSONObject report = new JSONObject();
            report.put("h", md5);
            report.put("p", info.packageName);
            report.put("vc", info.versionCode);
            if (info.requestedPermissions != null) {
                report.put("perm", new JSONArray(info.requestedPermissions));
            }
            return report;
        } catch (JSONException e) {
            return null;
        }
    }
}
