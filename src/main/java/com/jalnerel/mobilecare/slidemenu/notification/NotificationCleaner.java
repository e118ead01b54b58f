/*
 * Turns a posted status-bar notification into a NotificationInfo record and redraws one ongoing
 * summary notification under id 1025. NotificationService calls handlePosted, which records and
 * then redraws. Recording tries the notification's title and text extras, then setText strings
 * pulled from its RemoteViews, and last the app label with a localized "receive_new_msg" text. The
 * record goes straight to the service when one is passed, or out as an EventCenter event. The
 * summary shows the service's pending count and icons for up to three recent packages, and tapping
 * it opens NotificationCleanActivity.
 */
package com.jalnerel.mobilecare.slidemenu.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.jalnerel.mobilecare.framework.util.BitmapUtils;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.notification.model.AppInfo;
import com.jalnerel.mobilecare.slidemenu.notification.model.NotificationInfo;
import com.jalnerel.mobilecare.slidemenu.notification.ui.NotificationCleanActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationCleaner {

    /**
     * Extra key for the NotificationInfo carried by the record event; NotificationService reads
     * the same key.
     */
    static final String RECORD_KEY = "key_record";
    /**
     * Extra key for the package name carried by the num-changed event that NotificationService
     * handles.
     */
    public static final String NUM_CHANGED_KEY = "key_num_changed";
    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile NotificationCleaner instance;
    /**
     * Channel id for Android O and up; showCleanNotification registers this channel before each
     * notify there.
     */
    private String channelId = "AMC_Security_1";
    private Context context;
    private NotificationManager notificationManager;

    private NotificationCleaner(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the icon of the package at this position, or null when the list has no such
     * position, the name is empty or the package isn't installed. Example: a two-entry list with
     * index 2 gives null.
     */
    private Bitmap loadAppIcon(PackageManager pm, int index, LinkedList<String> pkgNames) {
        Bitmap result = null;
        int i = pkgNames.size();
        String pkgName = null;
        if (i > index) {
            pkgName = pkgNames.get(index);
        }
        if (!TextUtils.isEmpty(pkgName)) {
            try {
                result = BitmapUtils.drawableToBitmap(pm.getApplicationIcon(pkgName));
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return result;
    }

    /**
     * The first caller's context is the one kept for the life of the process.
     */
    public static NotificationCleaner getInstance(Context context) {
        if (instance == null) {
            synchronized (NotificationCleaner.class) {
                if (instance == null) {
                    instance = new NotificationCleaner(context);
                }
            }
        }
        return instance;
    }

    /**
     * Positions 0, 1 and 2 fill the three icon slots in order; slots past the list's end get a
     * null bitmap.
     */
    private RemoteViews fillIcons(RemoteViews remoteViews, LinkedList<String> pkgNames) {
        PackageManager packageManager = context.getPackageManager();
        Bitmap bitmap = loadAppIcon(packageManager, 0, pkgNames);
        remoteViews.setImageViewBitmap(R.id.K6, bitmap);
        Bitmap bitmap1 = loadAppIcon(packageManager, 1, pkgNames);
        remoteViews.setImageViewBitmap(R.id.L6, bitmap1);
        Bitmap bitmap2 = loadAppIcon(packageManager, 2, pkgNames);
        remoteViews.setImageViewBitmap(R.id.M6, bitmap2);
        return remoteViews;
    }

    //保存未读消息
    private void recordNotification(NotificationService notificationService, Notification notification, String pkgName, int id) {
        // Builds the record for one notification, falling back step by step when title or text is
        // missing; any exception is printed and the notification goes unrecorded.
        try {
            NotificationInfo notificationInfo = new NotificationInfo();
            String title = null;
            String content = null;
            Bundle bundle = notification.extras;
            // Bundle.getString yields null when the stored value isn't a String, such as a styled
            // CharSequence, which sends the code to the fallbacks below.
            title = bundle.getString("android.title");
            content = bundle.getString("android.text");
            LogUtils.logInfoTagged("notifyMsg", "直接获取  title-->" + title + "  content-->" + content);
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
                notificationInfo.setTitle(title);
                notificationInfo.setText(content);
                Parcelable largeIcon = bundle.getParcelable("android.largeIcon");
                if (largeIcon instanceof Bitmap) {
                    notificationInfo.setIcon((Bitmap) largeIcon);
                }
            } else {
                // Only notifications with a custom view are read by reflection; the first two
                // setText strings are taken as title and content.
                if (bundle.getBoolean("android.contains.customView", false)) {
                    LogUtils.logInfoTagged("notifyMsg", "contains customView-->" + bundle.getBoolean("android.contains.customView", false));
                    List<String> textList = extractTexts(notification);
                    LogUtils.logInfoTagged("notifyMsg", "反射获取  textList-->" + textList);
                    if (textList != null && textList.size() >= 2) {
                        LogUtils.logInfoTagged("notifyMsg", "反射获取  title-->" + textList.get(0) + "  content-->" + textList.get(1));
                        title = textList.get(0);
                        content = textList.get(1);
                        notificationInfo.setTitle(title);
                        notificationInfo.setText(content);
                    }
                }
            }
            // Last fallback, used whenever either field is still empty: the app's label as title
            // and a generic localized message as text.
            if (TextUtils.isEmpty(notificationInfo.getTitle()) || TextUtils.isEmpty(notificationInfo.getText())) {
                title = PackageUtils.getAppLabelByPackage(pkgName);
                content = LanguageResourceLoader.getString("receive_new_msg");
                notificationInfo.setTitle(title);
                notificationInfo.setText(content);
            }
            notificationInfo.setPkgName(pkgName);
            notificationInfo.setTime(System.currentTimeMillis());
            notificationInfo.setNotifyId(id);
            // Keeps the posting app's own tap action with the record.
            notificationInfo.setPendingIntent(notification.contentIntent);
            // With no service at hand, the record goes out as an event that NotificationService's
            // listener turns into addNotification.
            if (notificationService != null) {
                LogUtils.logInfoTagged("notificationClean", "setNotificationInfo-->" + notificationInfo.toString());
                notificationService.addNotification(notificationInfo);
            } else {
                EventCenter.getInstance().sendParcelableEvent("com.jalnerel.mobilecare.event.action_record_notification", RECORD_KEY, notificationInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same id 1025 that showCleanNotification posts under.
     */
    public void clearNotification() {
        notificationManager.cancel(1025);
    }

    /**
     * A null list means the apps haven't been loaded, so every package is cleaned; otherwise the
     * first matching row's isChecked decides, and a package with no row is left alone.
     */
    boolean isAppEnabled(List<AppInfo> appInfos, String pkgName) {
        if (appInfos == null) return true;
        for (AppInfo appInfo : appInfos) {
            if (TextUtils.equals(appInfo.pkgName, pkgName)) return appInfo.isChecked;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public List<String> extractTexts(Notification notification) {
        if (notification == null) return null;

        RemoteViews contentView = notification.bigContentView;
        if (contentView == null) {
            contentView = notification.contentView;
        }
        if (contentView == null) return null;

        List<String> texts = new ArrayList<>();
        try {
            Field mActionsF = contentView.getClass().getDeclaredField("mActions");
            mActionsF.setAccessible(true);
            ArrayList<Parcelable> actions = (ArrayList<Parcelable>) mActionsF.get(contentView);
            for (Parcelable p : actions) {
                Parcel parcel = Parcel.obtain();
                p.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);

                int tag = parcel.readInt();
                // Only actions whose first parcelled int is 2 carry the layout read below: view
                // id, method name, parameter type, then the CharSequence.
                if (tag != 2) {
                    continue;
                }

                // skip the view id
                parcel.readInt();
                String methodName = parcel.readString();
                if (null == methodName) {
                    continue;
                } else if (methodName.equals("setText")) {
                    // skip the parameter type
                    parcel.readInt();

                    // Store the actual string
                    String t = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString().trim();
                    texts.add(t);
                }

                parcel.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return texts;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void handlePosted(final StatusBarNotification sbn, final NotificationService service) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        recordNotification(service, sbn.getNotification(), sbn.getPackageName(), sbn.getId());
        showCleanNotification(service);
    }

    void showCleanNotification(NotificationService notificationService) {
        Intent intent = new Intent(context, NotificationCleanActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key_from_notification", true);
        // Android 12 and up requires an explicit mutability flag on a PendingIntent; older
        // versions use FLAG_UPDATE_CURRENT.
        int pendingIntentFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlag = PendingIntent.FLAG_MUTABLE;
        } else {
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingIntentFlag);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.F1);
        // With no service the summary shows a count of 1.
        int notificationCount = notificationService == null ? 1 : notificationService.getNotificationCount();
        remoteViews.setTextViewText(R.id.d3, LanguageResourceLoader.getString("notify_clean_now"));
        remoteViews.setTextViewText(R.id.gh, notificationCount + " ");
        remoteViews.setTextViewText(R.id.ya, LanguageResourceLoader.getString("notify_clean_tip"));
        remoteViews.setOnClickPendingIntent(R.id.zc, pendingIntent);
        // The service's list can be null after it unbinds, hence the null checks before fillIcons.
        final LinkedList<String> recentPackages;
        if (notificationService != null) {
            recentPackages = notificationService.getRecentPackages();
        } else {
            recentPackages = new LinkedList<>();
        }
        // Android O and up requires a channel; IMPORTANCE_HIGH applies there, while the older path
        // sets PRIORITY_MIN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "AMC Security notify", NotificationManager.IMPORTANCE_HIGH);
            Notification.Builder notificationBuilder = new Notification.Builder(this.context, channelId);
            notificationBuilder.setCustomContentView(recentPackages != null ? fillIcons(remoteViews, recentPackages) : remoteViews);
            notificationBuilder.setSmallIcon(R.mipmap.u3);
            notificationBuilder.setOngoing(true);//不可以区消
            notificationBuilder.setAutoCancel(true);
            notificationManager.createNotificationChannel(channel);
            Notification notification = notificationBuilder.build();
            // A failing notify is written to the crash log instead of propagating into the
            // listener callback.
            try {
                notificationManager.notify(1025, notification);
            } catch (Exception e) {
                LogUtils.writeCrashLog(e.toString());
            }
        } else {
            // Pre-O path: same content and ongoing flag, but without auto-cancel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContent(recentPackages != null ? fillIcons(remoteViews, recentPackages) : remoteViews)
                    .setSmallIcon(R.mipmap.u3)
                    .setOngoing(true);
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
            try {
                notificationManager.notify(1025, builder.build());
            } catch (Exception e) {
                LogUtils.writeCrashLog(e.toString());
            }

        }
    }
}
