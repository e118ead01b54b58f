/*
 * Wraps PackageManager queries, obtained through PackageManagerHelper, for installed packages and
 * APK files: presence checks, labels, icons, versions, install time, signatures and an uninstall
 * request. Lookups by package name fall back to parseApplicationInfo. That method tries the hidden
 * PackageParser by reflection, then getPackageArchiveInfo, and points the result's source paths at
 * the file so that labels and icons load from it. isInstalledOnSdCard also reaches the package
 * service through reflection on ServiceManager. Most methods catch failures and return "", null,
 * false or 0 instead of throwing.
 */
package com.jalnerel.mobilecare.framework.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.text.NumberFormat;

/**
 * App相关的工具类
 * 
 */
@SuppressLint("NewApi")
public class PackageUtils {

    /**
     * A null or empty name returns false without any query.
     */
    public static boolean isPackageInstalled(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        PackageManager packageManager = PackageManagerHelper
                .getPackageManager();
        try {
            // GET_UNINSTALLED_PACKAGES also finds packages removed with their data kept. A missing
            // package throws, which is read as false.
            packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Checks whether the app is installed on external storage.
     */
    public static boolean isInstalledOnSdCard(ApplicationInfo appInfo) {
        // Disabled apps are reported as not on external storage.
        if (appInfo == null || appInfo.enabled == false) {
            return false;
        }

        // When the public flag is set it settles the answer; otherwise the package service is
        // asked directly.
        if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
            return true;
        }

        try {
            Class<?> serviceManager = Class
                    .forName("android.os.ServiceManager");
            Class<?> serviceStub = Class
                    .forName("android.content.pm.IPackageManager$Stub");
            Method service_m = ReflectUtil.getPublicMethod(serviceManager,
                    "getService", String.class);
            Method asInterface_m = ReflectUtil.getPublicMethod(serviceStub,
                    "asInterface", IBinder.class);
            // Gets the "package" system service binder and wraps it in the IPackageManager
            // interface through its Stub.
            IBinder binder = (IBinder)service_m.invoke(null, "package");
            Object iPkgManager = asInterface_m.invoke(null, binder);
            int applicationflags = appInfo.flags;
            // FORWARD_LOCK is not in the SDK, so its raw bit 29 (0x20000000) is used. An app with
            // it or FLAG_SYSTEM set always reports false, and the install-location query is
            // skipped.
            final int ApplicationInfo_FLAG_FORWARD_LOCK = 1 << 29;

            if (((applicationflags & ApplicationInfo_FLAG_FORWARD_LOCK) == 0)
                    && ((applicationflags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
                try {
                    // getInstallLocation is looked up on the Stub class and invoked on the wrapped
                    // service. The result is true only when it returns 2, and any failure is
                    // logged and gives false.
                    Method getInstallLocation_M = ReflectUtil.getPublicMethod(
                            serviceStub, "getInstallLocation");
                    int installLocation = (Integer)getInstallLocation_M
                            .invoke(iPkgManager);
                    return installLocation == 2;
                } catch (Exception e) {
                    LogUtils.logError("Is Package Manager running?");
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static ApplicationInfo findApplicationInfo(String packageName) {
        PackageManager packageManager = PackageManagerHelper
                .getPackageManager();
        ApplicationInfo info = null;
        try {
            // If the installed lookup throws or gives null, the same string is passed to
            // parseApplicationInfo, which reads it as a file path. The result is null when both
            // fail.
            info = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (info == null) {
                info = parseApplicationInfo(packageName);
            }
        } catch (Exception e) {
            try {
                info = parseApplicationInfo(packageName);
            } catch (Exception e2) {
            }
        }
        return info;
    }

    /**
     * 获取应用的名称
     */
    public static String getAppLabel(ApplicationInfo appInfo) {
        PackageManager packageManager = PackageManagerHelper
                .getPackageManager();
        CharSequence label = packageManager.getApplicationLabel(appInfo);
        // The label is trimmed. An empty or null label falls back to the launch activity's label.
        if (label != null && label.length() != 0) {
            return label.toString().trim();
        }
        try {
            Intent intent = packageManager
                    .getLaunchIntentForPackage(appInfo.packageName);
            // A package with no launch intent leaves intent null, so this throws and the method
            // returns "".
            ComponentName component = intent.getComponent();
            return packageManager.getActivityInfo(component,
                    PackageManager.GET_META_DATA).loadLabel(packageManager)
                    .toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getAppLabelByPackage(String packageName) {
        PackageManager pm = PackageManagerHelper.getPackageManager();
        try {
            // Covers installed packages only; a missing one gives "".
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return getAppLabel(info);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取应用图标的图片
     */
    public static Bitmap getIconBitmap(ApplicationInfo appInfo) {
        PackageManager packageManager = PackageManagerHelper
                .getPackageManager();
        Drawable drawable = appInfo.loadIcon(packageManager);
        // A BitmapDrawable's own bitmap is returned without any drawing.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        // Intrinsic size is -1 for drawables that have none, so each side is kept at least 1
        // pixel.
        width = width > 0 ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;
        Bitmap bitmap;
        // Translucent icons keep their alpha in ARGB_4444. Opaque ones use RGB_565, which has no
        // alpha channel.
        bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // setBounds makes the drawable fill the whole bitmap before it is drawn.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap getIconBitmapByPackage(String packageName) {
        // Null when neither the installed lookup nor parsing finds the package.
        ApplicationInfo info = findApplicationInfo(packageName);
        if (info == null) {
            return null;
        }
        return getIconBitmap(info);
    }

    /**
     * 获取应用图标的Drawable
     */
    public static Drawable getIconDrawable(ApplicationInfo appInfo) {
        PackageManager packageManager = PackageManagerHelper
                .getPackageManager();
        return appInfo.loadIcon(packageManager);
    }

    public static Drawable getIconDrawableByPackage(String packageName) {
        ApplicationInfo info = findApplicationInfo(packageName);
        if (info == null) {
            return null;
        }
        return getIconDrawable(info);
    }

    /**
     * 获取应用的安装时间
     */
    public static String getInstallTime(String packageName) {
        PackageManager pm = PackageManagerHelper.getPackageManager();
        try {
            PackageInfo mPackageInfo = pm.getPackageInfo(packageName, 0);
            // firstInstallTime is milliseconds since the epoch, formatted with the given pattern.
            // A missing package gives "".
            return DateHelper.formatMillis(mPackageInfo.firstInstallTime,
                    "yyyy/MM/dd HH:mm:ss");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getVersionCode(String packageName) {
        // The code is returned as text; a missing package gives "".
        PackageManager pm = PackageManagerHelper.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            LogUtils.logError("获取 " + packageName + " 版本号失败 ");
            e.printStackTrace();
        }
        return "";
    }

    public static String getVersionName(String packageName) {
        PackageManager pm = PackageManagerHelper.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            // The name is written to the error log before it is returned.
            LogUtils.logError(info.versionName);
            return info.versionName;
        } catch (Exception e) {
            LogUtils.logError("获取 " + packageName + " 版本名称失败 ");
            e.printStackTrace();
        }
        return "";
    }

    public static Drawable getIconDrawableSafe(ApplicationInfo appInfo) {
        Drawable bitmap = null;
        if (appInfo != null) {
            try {
                PackageManager pm = PackageManagerHelper.getPackageManager();
                bitmap = appInfo.loadIcon(pm);
            } catch (Error error) {
                // Catching Error as well covers failures such as OutOfMemoryError while loading an
                // icon; the result is then null.
                error.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * 获取应用的名称
     */
    public static String getAppLabelFromSource(String sourceDir) {
        // sourceDir is an APK path. An unparseable file gives "".
        ApplicationInfo appInfo = parseApplicationInfo(sourceDir);
        if (appInfo == null) {
            return "";
        }
        return getAppLabel(appInfo);
    }

    public static String getPackageNameFromSource(String sourceDir) {
        ApplicationInfo appInfo = parseApplicationInfo(sourceDir);
        if (appInfo == null) {
            return "";
        }
        return appInfo.packageName;
    }

    public static ApplicationInfo parseApplicationInfo(String filePath) {
        ApplicationInfo resultInfo = null;
        try {
            // DeviceUtils.isParserDisabled gates the reflective path. When it is set, only
            // getPackageArchiveInfo is tried.
            if (!DeviceUtils.isParserDisabled()) {
                Class<?> packageParserClazz = Class
                        .forName("android.content.pm.PackageParser");
                Object packageParser = ReflectUtil.newInstance(
                        packageParserClazz, new Class<?>[] { String.class },
                        new Object[] { filePath });
                DisplayMetrics metrics = new DisplayMetrics();
                metrics.setToDefaults();
                // parsePackage gets the file, its path, default display metrics and flags 0. The
                // applicationInfo field of its result holds the parsed info.
                Object packageValue = ReflectUtil.invokePublicMethodOf(
                        packageParser,
                        "parsePackage",
                        new Class<?>[] { File.class, String.class,
                                DisplayMetrics.class, int.class }, new Object[] {
                                new File(filePath), filePath, metrics, 0 });
                ApplicationInfo appinf = (ApplicationInfo)ReflectUtil
                        .getFieldValue(packageValue, "applicationInfo");
                if (packageValue != null && appinf != null) {
                    resultInfo = appinf;
                }
            }
            // Reached when the reflective parse is disabled or yields nothing.
            if (resultInfo == null) {
                PackageManager pm = PackageManagerHelper.getPackageManager();
                PackageInfo packageInf = pm.getPackageArchiveInfo(filePath,
                        PackageManager.GET_ACTIVITIES);
                if (packageInf != null && packageInf.applicationInfo != null) {
                    resultInfo = packageInf.applicationInfo;
                }
            }
            if (resultInfo != null) {
                // Pointing both source dirs at the file lets loadLabel and loadIcon read resources
                // from it.
                resultInfo.sourceDir = filePath;
                resultInfo.publicSourceDir = filePath;
            }
        } catch (Exception e) {
        }
        // Every exception is swallowed, so callers only ever see null on failure.
        return resultInfo;
    }

    /**
     * Gets this package signature.
     */
    public static String getSignatureChars() {
        PackageManager pm = PackageManagerHelper.getPackageManager();
        try {
            // Only the first signature is used, and toCharsString renders its bytes as hex
            // characters.
            Signature sign = pm.getPackageInfo(AppEnvironment.PACKAGE_NAME,
                    PackageManager.GET_SIGNATURES).signatures[0];
            return sign.toCharsString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getSignatureHash() {
        PackageManager pm = PackageManagerHelper.getPackageManager();
        try {
            Signature sign = pm.getPackageInfo(AppEnvironment.PACKAGE_NAME,
                    PackageManager.GET_SIGNATURES).signatures[0];
            // 0 doubles as the failure value, so callers can't tell it apart from a real hash of
            // 0.
            return sign.hashCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getSourceDir(String packageName) {
        // "" when the package isn't installed.
        PackageManager pm = PackageManagerHelper.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return info.sourceDir;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getArchiveVersionCode(String apk) {
        PackageManager pm = PackageManagerHelper.getPackageManager();
        try {
            PackageInfo info = pm.getPackageArchiveInfo(apk, 0);
            // An unparseable file gives null info, and the exception this causes is caught so ""
            // is returned.
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            LogUtils.logError("获取 " + apk + " 版本名称失败 ");
            e.printStackTrace();
        }
        return "";
    }

    public static String getArchiveVersionName(String apk) {
        PackageManager pm = PackageManagerHelper.getPackageManager();
        try {
            PackageInfo info = pm.getPackageArchiveInfo(apk, 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getFormattedVersionCode() {
        // Used when this package isn't found.
        int version = 10000;
        PackageManager pm = PackageManagerHelper.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(AppEnvironment.PACKAGE_NAME,
                    PackageManager.GET_META_DATA);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        NumberFormat formatter = NumberFormat.getInstance();
        // Pads to at least six digits with no grouping: versionCode 123 becomes "000123", while
        // longer codes keep all their digits.
        formatter.setMinimumIntegerDigits(6);
        formatter.setGroupingUsed(false);
        return formatter.format(version);
    }

    /**
     * Static synchronized, so calls are serialized on the class lock. A null pm is replaced by the
     * shared one.
     */
    public static synchronized boolean hasPackage(PackageManager pm,
            String packageName) {
        boolean hasPkg = true;
        if (pm == null) {
            pm = PackageManagerHelper.getPackageManager();
        }
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            hasPkg = false;
        }
        return hasPkg;
    }

    public static boolean isNonSystemApp(ApplicationInfo info) {
        boolean isNonSystemApp = true;
        // Null info counts as non-system, and an updated system app also counts as non-system.
        if (info == null) {
            isNonSystemApp = true;
        } else if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            isNonSystemApp = true;
        } else {
            isNonSystemApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        }
        return isNonSystemApp;
    }

    /**
     * 卸载应用程序
     */
    public static void uninstallPackage(String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        // NEW_TASK is needed because the application context, not an Activity, starts the system
        // uninstall prompt.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppEnvironment.getContext().startActivity(intent);
    }
}
