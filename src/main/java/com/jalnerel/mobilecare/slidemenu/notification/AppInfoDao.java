/*
 * Keeps each launcher app's notification-cleaning choice as ORMLite AppInfo rows, matched by
 * package name. getAllApps seeds the table on first use: when the query comes back empty it runs
 * initAppList, then queries again. initAppList builds an exclusion list from three fixed packages
 * plus each line of a raw resource, and inserts one row per launcher activity, unchecked for
 * excluded packages and checked for the rest. Each public method gets the helper from
 * DatabaseHolder and calls release() in a finally block; SQL errors are printed and end up as
 * false or null results.
 */
package com.jalnerel.mobilecare.slidemenu.notification;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.NotificationUtils;
import com.jalnerel.mobilecare.slidemenu.notification.model.AppInfo;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AppInfoDao extends DatabaseHolder {

    /**
     * Must match the column name ORMLite maps for AppInfo.pkgName, or removeApp's filter matches
     * nothing.
     */
    private final String packageNameColumn = "pkgName";
    private Context context;

    public AppInfoDao(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Deletes every row with this package name; true only when at least one row went, false when
     * none matched or the delete threw.
     */
    public boolean removeApp(String pkgName) {
        boolean result = false;

        try {
            Dao<AppInfo, Integer> dao = getDatabaseHelper().getNotificationAppInfoDao();
            DeleteBuilder<AppInfo, Integer> deleteBuilder = dao.deleteBuilder();
            Where<AppInfo, Integer> where = deleteBuilder.where();
            where.eq(packageNameColumn, pkgName);
            int delete = dao.delete(deleteBuilder.prepare());
            result = delete > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return result;
    }

    public void initAppList() {
        // Each line of this resource becomes a package name exactly as read, without trimming, so
        // a stray space stops it from matching.
        InputStream is = context.getResources().openRawResource(R.raw.n);
        List<String> ramList = new ArrayList<>();
        ramList.add("com.jalnerel.mobilecare");
        ramList.add("mobilesecurity.applockfree.android");
        ramList.add("mobilesecurity.applockfree.lite.android");
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = in.readLine()) != null) {
                ramList.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(in);
        }
        PackageManager packageManager = PackageManagerHelper.getPackageManager();
        List<ResolveInfo> allApps = NotificationUtils.getLauncherActivities(packageManager);
        // Nothing here checks for existing rows, which is why getAllApps only seeds an empty
        // table; a package with two launcher activities gets two rows.
        for (ResolveInfo resolveInfo : allApps) {
            AppInfo appInfo = new AppInfo();

            // Example: "com.jalnerel.mobilecare" is in the list, so its row is saved with
            // isChecked false and isAppEnabled later leaves its notifications alone.
            boolean isClean = !ramList.contains(resolveInfo.activityInfo.packageName);
            appInfo.isChecked = isClean;
            appInfo.appName = resolveInfo.loadLabel(packageManager).toString();
            appInfo.pkgName = resolveInfo.activityInfo.packageName;
            saveApp(appInfo);
        }
    }

    /**
     * Failures are only printed, so callers, including initAppList, can't tell whether the row was
     * stored.
     */
    public void saveApp(AppInfo appInfo) {
        try {
            getDatabaseHelper().getNotificationAppInfoDao().create(appInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    /**
     * Returns null if the first query throws; otherwise the stored rows, seeding the table first
     * if it was empty.
     */
    public List<AppInfo> getAllApps() {
        List<AppInfo> list = null;
        try {
            Dao<AppInfo, Integer> dao = getDatabaseHelper().getNotificationAppInfoDao();
            list = dao.queryForAll();
            if (list == null || list.size() == 0) {
                //初始化list
                initAppList();
                list = dao.queryForAll();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return list;
    }

    /**
     * ORMLite updates the row whose id matches appInfo's id; true only when at least one row
     * changed.
     */
    public boolean updateApp(AppInfo appInfo) {
        boolean result = false;
        try {
            Dao<AppInfo, Integer> dao = getDatabaseHelper().getNotificationAppInfoDao();
            int update = dao.update(appInfo);
            if (update > 0) {
                result = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return result;
    }
}
