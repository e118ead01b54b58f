/*
 * Wraps one share-target ResolveInfo and loads its label and icon lazily through the app-wide
 * PackageManager. Each getter caches its value on first call and marks the instance loaded, which
 * AppInfoLoader and the share list check to decide whether a background load is still needed.
 */
package com.jalnerel.mobilecare.weeklyreport;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;

/**
 * 分享应用信息
 */
public class ShareAppInfo {

    /**
     * 应用信息解析类
     */
    private ResolveInfo resolveInfo;

    /**
     * 包名
     */
    private String packageName;

    /**
     * 应用图标
     */
    private Drawable icon;

    /**
     * 应用名称
     */
    private CharSequence label;

    /**
     * 包管理器
     */
    private PackageManager packageManager = AppEnvironment.getContext().getPackageManager();

    /**
     * 是否已加载
     */
    private boolean loaded;

    public ShareAppInfo(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
        // The ResolveInfo must carry a non-null activityInfo, or this line throws.
        this.packageName = resolveInfo.activityInfo.packageName;
        LogUtils.logDebug("----pkgName:" + packageName);
    }

    /**
     * 拿到应用图标
     */
    public Drawable getIcon() {
        // Loaded only once; later calls return the cached Drawable.
        if (icon == null) {
            icon = resolveInfo.loadIcon(packageManager);
            // Set after either getter succeeds, so loaded is true as soon as one of label or icon
            // is cached.
            setLoaded(true);
        }
        return icon;
    }

    /**
     * 拿到应用名称
     */
    public CharSequence getLabel() {
        // Same caching pattern as getIcon, so the label is resolved once per instance.
        if (label == null) {
            label = resolveInfo.loadLabel(packageManager);
            setLoaded(true);
        }
        return label;
    }

    /**
     * 拿到包名
     */
    public String getPackageName() {
        return packageName;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
