/*
 * Plain data holder for one installed app: name, icon, size, install time, version, package name
 * and several flags. Only `mPackageName`, `isWhiteList` and `id` carry `@DatabaseField`, so
 * ORMLite persists just those three columns; the rest live only in memory. Equality and hash code
 * both use the package name alone. As a result, two instances built for the same package match
 * each other in lists and sets even if their other fields differ.
 */
package com.jalnerel.mobilecare.clean.booster.deepsleep.model;

import android.graphics.drawable.Drawable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ORMLite maps this class to the table named here, and only annotated fields become columns.
 */
@DatabaseTable(tableName = "hibernate_white_list")
public class AppInfo {
    public String appName;
    public Drawable appIcon;
    public boolean enable;
    /**
     * Private, unlike most fields. The setter stores the caller's array reference and the getter
     * hands back that same reference.
     */
    private int[] mPids;
    public long appSize;
    public long appInstalledDate;
    public String appVersion;
    /**
     * `equals` and `hashCode` depend on this value, so it must be set before instances are
     * compared or hashed.
     */
    @DatabaseField(canBeNull = false)
    public String mPackageName;
    public String AcitvityName;
    public String packageReciver;
    public boolean isThridParty;
    @DatabaseField(canBeNull = true)
    public boolean isWhiteList;
    public double energyUsage;
    public float extendsTime;
    /**
     * ORMLite fills this key on insert, and no code here reads or writes it.
     */
    @DatabaseField(generatedId = true)
    private int id;


    public boolean getThridParty() {
        return isThridParty;
    }

    public void setThridParty(boolean isThridParty) {
        this.isThridParty = isThridParty;
    }

    public String getPackageReciver() {
        return packageReciver;
    }

    public void setPackageReciver(String packageReciver) {
        this.packageReciver = packageReciver;
    }

    public int[] getmPids() {
        return mPids;
    }

    public void setmPids(int[] mPids) {
        this.mPids = mPids;
    }

    public String getAcitvityName() {
        return AcitvityName;
    }

    public void setAcitvityName(String acitvityName) {
        AcitvityName = acitvityName;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        // appIcon may be null here; string concatenation prints it as "null".
        return "appName = " + appName + " appIcon = " + appIcon + " appSize = " + appSize + " appInstalledDate = " + appInstalledDate
                + " appVersion = " + appVersion + " packageName " + mPackageName + " 是否关闭自启动 " + enable +" pakage "+packageReciver+";";
    }

    @Override
    public boolean equals(Object o) {
        // Requires the argument's package name to be non-null, since `equals` is called on that
        // field of the other object.
        return o instanceof AppInfo && ((AppInfo) o).mPackageName.equals(this.mPackageName);
    }

    @Override
    public int hashCode() {
        // Kept consistent with `equals`: equal package names give equal hash codes.
        return mPackageName.hashCode();
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public long getAppSize() {
        return appSize;
    }

    public void setAppSize(long appSize) {
        this.appSize = appSize;
    }

    public String getAppInstalledDate() {
        // A new formatter is built on each call and uses the device's default time zone. For
        // example, a stored 0 in a UTC zone gives "1970/01/01 00:00:00".
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return format.format(new Date(appInstalledDate));
    }

    public void setAppInstalledDate(long appInstalledDate) {
        this.appInstalledDate = appInstalledDate;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String mPackageName) {
        this.mPackageName = mPackageName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }
}
