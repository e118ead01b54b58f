/*
 * Finds apps that accept ACTION_SEND for a MIME type, orders them by a fixed priority list, saves
 * screenshots of views or activities as PNG files, and launches a share intent to a chosen
 * package. A typical flow is captureView to write the image under the external-storage mobilecare
 * folder, then queryShareTargets to list targets, then shareTo with the saved file name.
 * lastScreenshotName is the only state, rewritten by each capture call.
 */
package com.jalnerel.mobilecare.weeklyreport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import androidx.core.content.FileProvider;

import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.BitmapUtils;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 分享相关
 */
public class ShareHelper {
    public static final String MIME_IMAGE = "image/*";
    public static final String MIME_TEXT = "text/plain";
    public static final String SCREEN_SHOT_NAME = "screen_shot";

    public static final String GOOGLE_PLUS_PACKAGE = "com.google.android.apps.plus";
    public static final String GOOGLE_PLUS_ACTIVITY = "com.google.android.apps.plus.phone.SignOnActivity";

    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";


    /**
     * 常用分享APP包名顺序，设置列表显示顺序
     */
    private String[] sharePackages = new String[]{"com.facebook.katana",
            GOOGLE_PLUS_PACKAGE,
            "com.twitter.android",
            "com.instagram.android",
            "com.whatsapp",
            "jp.naver.line.android",
            "com.kakao.talk",
            "com.viber.voip",
            "com.skype.raider"
    };

    /**
     * 截图名称
     */
    private String lastScreenshotName = "";

    /**
     * 排序，让常用的分享App排在最前面
     */
    private List<ResolveInfo> sortByPriority(List<ResolveInfo> infoList) {
        // For each priority package in order, the first matching entry is moved from infoList to
        // result, so at most one entry per priority package goes first and infoList is modified in
        // place. For example, input [X, twitter, katana] becomes [katana, twitter, X].
        List<ResolveInfo> result = new ArrayList<ResolveInfo>(infoList.size());
        int priSize = sharePackages.length;
        for (int i = 0; i < priSize; i++) {
            String pkgName = sharePackages[i];

            int infoSize = infoList.size();
            for (int j = 0; j < infoSize; j++) {
                ResolveInfo info = infoList.get(j);
                String tempPkgName = info.activityInfo.packageName;
                if (pkgName.equals(tempPkgName)) {
                    // Google+有多个Activity，需要过滤出一个需要用到的
                    if (GOOGLE_PLUS_PACKAGE.equals(tempPkgName)
                            && !GOOGLE_PLUS_ACTIVITY.equals(info.activityInfo.name)) {
                        continue;
                    }
                    result.add(info);
                    // Removing by index is only done right before break, so the inner loop never
                    // continues with shifted indices.
                    infoList.remove(j);
                    break;
                }
            }
        }
        // 将剩余的项目添加进去
        result.addAll(infoList);
        return result;
    }

    /**
     * 获取外部存储mobilecare目录下的分享文件
     * @param fileName 业务方指定的文件名称
     * @param isCreate 是否删除已存在的文件
     * @return File
     */
    public File getShareFile(String fileName, boolean isCreate) {
        // The mobilecare directory is created on demand; the returned File may not exist yet, and
        // with isCreate true any existing file of that name is deleted first so a new one can be
        // written.
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        File file = new File(externalStorageDirectory,"mobilecare");
        if (!file.exists()) {
            file.mkdirs();
        }
        File resultFile = new File(file,fileName);
        if (resultFile.exists()) {
            if (isCreate) {
                resultFile.delete();
            }
        }
        return resultFile;
    }

    /**
     * 根据mime类型，查找可以分享到的应用
     */
    public List<ResolveInfo> queryShareTargets(String mime) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(mime);

        Context context = AppEnvironment.getContext();
        PackageManager packageManger = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManger.queryIntentActivities(shareIntent, 0);
        List<ResolveInfo> resultInfoList = new ArrayList<ResolveInfo>();
        if (!resolveInfos.isEmpty()) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                // contains is a substring test, so any package whose name includes WECHAT_PACKAGE
                // or QQ_PACKAGE is also excluded.
                if (activityInfo.packageName.contains(WECHAT_PACKAGE)
                        || activityInfo.packageName.contains(QQ_PACKAGE)) {
                    // 去除微信和QQ
                    continue;
                }
                resultInfoList.add(resolveInfo);
            }
        }
        // The filtered list is passed in freshly built, so sortByPriority's in-place removals do
        // not touch the PackageManager result.
        return sortByPriority(resultInfoList);
    }

    /**
     * 捕获指定区域View，并且保存成一个临时文件
     * @return 返回保存成的文件名称
     */
    public String captureView(View view) {
        // Produces names such as screen_shot_<millis>.png, so each capture writes a separate file;
        // the name is returned even when saveViewImage writes nothing.
        lastScreenshotName = SCREEN_SHOT_NAME + "_" + System.currentTimeMillis() + ".png";
        saveViewImage(view, lastScreenshotName);
        return lastScreenshotName;
    }

    /**
     * 将View的内容保存为png图片，保存到外部存储的mobilecare目录
     * @param view 需要保存的View
     * @param fileName 文件名称
     * @return 返回保存成的文件名称
     */
    public String saveViewImage(View view, String fileName) {
        // Uses the measured size, so the view must have been measured (laid out) before this call.
        Bitmap bitmap = BitmapUtils.captureView(view,
                view.getMeasuredWidth(),
                view.getMeasuredHeight());
        if (bitmap == null) {
            return "";
        }

        // The PNG bytes are taken before the file is resolved, so a capture that fails returns ""
        // without touching storage.
        byte[] bitmapBytes = BitmapUtils.toPngBytes(bitmap);

        File file = getShareFile(fileName, true);
        if (file.exists()) {
            file.delete();
        }

        FileUtils.writeBytes(bitmapBytes, file);
        // Recycled only after the bytes are written; the bitmap must not be used after this.
        bitmap.recycle();
        return fileName;
    }

    /**
     * 捕获Activity，并且保存成一个临时文件
     * @param activity 需要捕获的Activity
     */
    public void captureActivity(Activity activity) {
        lastScreenshotName = SCREEN_SHOT_NAME + "_" + System.currentTimeMillis() + ".png";
        saveActivityImage(activity, SCREEN_SHOT_NAME);
    }

    /**
     * 将Activity的内容保存为png图片
     */
    public void saveActivityImage(Activity activity, String fileName) {
        Bitmap bitmap = BitmapUtils.captureActivity(activity);
        if (bitmap == null) {
            return;
        }
        byte[] bitmapBytes = BitmapUtils.toPngBytes(bitmap);
        // The Activity capture is written through LogUtils.getLogFile rather than getShareFile,
        // and nothing is written when that returns null.
        File file = LogUtils.getLogFile(fileName, true);
        if (file == null) {
            return;
        }
        FileUtils.writeBytes(bitmapBytes, file);
        bitmap.recycle();
    }

    /**
     * 分享到指定的程序
     *
     * @param pkgName  Android包名
     * @param mime     分享的mime类型
     * @param fileName 分享文件名称
     */
    public void shareTo(String pkgName, String mime, String fileName) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage(pkgName);

            // The localized template receives a fixed link as its single format argument.
            String shareContent = String.format(LanguageResourceLoader.getString("share_text_str"),
                    "https://short.example/app");

            // Text shares send only EXTRA_TEXT; any other MIME type attaches the named file from
            // the mobilecare folder plus the same text.
            if (MIME_TEXT.equals(mime)) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            } else {
                File imageFile =  getShareFile(fileName, false);
                Uri fileUri;
                // API levels above M (24 and up) get a content URI from FileProvider, whose
                // authority must match a provider declared by the app; older levels use a file
                // URI.
                if (Build.VERSION.SDK_INT  > Build.VERSION_CODES.M) {
                    fileUri = FileProvider.getUriForFile(
                            AppEnvironment.getContext(),
                            "com.jalnerel.mobilecare.fileprovider", imageFile);
                } else {
                    fileUri = Uri.fromFile(imageFile);
                }
                LogUtils.logInfo(imageFile.getPath());
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            }
            // Required because the intent is started from the application context rather than an
            // Activity.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setType(mime);
            // setPackage restricts resolution to pkgName; if that app has no matching activity,
            // startActivity throws and the catch below handles it.
            AppEnvironment.getContext().startActivity(shareIntent);

        } catch (Exception e) {
            LogUtils.logWarn(" share fail:" + e.getMessage());
        }
    }
}
