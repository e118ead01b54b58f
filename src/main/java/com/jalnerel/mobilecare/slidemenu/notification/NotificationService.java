/*
 * A notification listener that, while cleaning is enabled, cancels clearable, non-ongoing
 * notifications from checked apps, counts them and passes them to NotificationCleaner to record
 * and summarize. The records, count, recent-package list and app list are static, so
 * NotificationCleaner and screens calling getNotificationList see the same data. onUnbind zeroes
 * the count and nulls the records and recent list; later calls recreate them. A listener on four
 * EventCenter actions lets other components add a record, reload the app list, take one package
 * off the count, or reread the on/off switch.
 */
package com.jalnerel.mobilecare.slidemenu.notification;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.slidemenu.notification.model.AppInfo;
import com.jalnerel.mobilecare.slidemenu.notification.model.NotificationInfo;
import com.jalnerel.mobilecare.slidemenu.notification.ui.NotifySetActivity;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {
    /**
     * One-shot flag: if set at the next bind, NotifySetActivity opens and the flag resets.
     */
    public static boolean shouldOpenSettings = false;
    /**
     * 通知记录
     */
    private static ArrayList<NotificationInfo> notificationInfos;
    private static int notificationCount;
    /**
     * 最近上报的应用最多3个
     */
    private static LinkedList<String> recentPackages = new LinkedList<>();
    /**
     * Loaded in onCreate and reloaded on the app-changed event; while null, isAppEnabled treats
     * every package as enabled.
     */
    private static List<AppInfo> appInfos;
    /**
     * Lets onNotificationPosted re-register the event listeners after onUnbind removed them.
     */
    private boolean listening;
    /**
     * Read once when the service is built; afterwards only the switch-changed event updates it.
     */
    private boolean enabled = NotificationSettings.getInstance().isCleanEnabled();
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onMessageReceived(Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.jalnerel.mobilecare.event.action_record_notification"://记录该通知
                    NotificationInfo info = intent.getParcelableExtra(NotificationCleaner.RECORD_KEY);
                    addNotification(info);
                    break;
                case "com.jalnerel.mobilecare.event.action_notification_app_changed":
                    NotificationService.setAppInfos(new AppInfoDao(NotificationService.this).getAllApps());
                    break;
                // For the package named in the extra: lowers the count by one, drops the package
                // from the recent list and redraws the summary; an empty key ends handling.
                case "com.jalnerel.mobilecare.event.action_notification_num_changed":
                    String key = intent.getStringExtra(NotificationCleaner.NUM_CHANGED_KEY);
                    if (TextUtils.isEmpty(key)) return;
                    int size = getNotificationInfos().size();
                    if (size >= 0) {
                        Iterator<NotificationInfo> iterator = getNotificationInfos().iterator();
                        while (iterator.hasNext()) {
                            NotificationInfo notificationInfo = iterator.next();
                            String pkgName = notificationInfo.getPkgName();
                            if (TextUtils.equals(key, pkgName)) {
                                break;
                            }
                        }
                        setNotificationCount(readNotificationCount() - 1);
                        getRecentPackageList().remove(key);
                        // Once the recent list is empty the summary isn't redrawn here, so it
                        // keeps its last count.
                        if (getRecentPackageList().size() > 0) {
                            NotificationCleaner notificationCleaner = NotificationCleaner.getInstance(NotificationService.this);
                            notificationCleaner.showCleanNotification(NotificationService.this);
                        }
                    }
                    break;
                case "com.jalnerel.mobilecare.event.action_notification_switch_changed":
                    NotificationService.setEnabled(NotificationService.this, NotificationSettings.getInstance().isCleanEnabled());
                    break;
                default:
                    break;
            }
        }
    };

    static void setEnabled(NotificationService notificationService, boolean cleanEnabled) {
        notificationService.enabled = cleanEnabled;
    }

    static LinkedList getRecentPackageList() {
        return recentPackages;
    }

    static ArrayList getNotificationInfos() {
        return notificationInfos;
    }

    static int readNotificationCount() {
        return notificationCount;
    }

    static void setAppInfos(List list) {
        appInfos = list;
    }

    static void setNotificationCount(int count) {
        notificationCount = count;
    }

    /**
     * Cancels by key; a SecurityException is logged, and the notification is still counted and
     * recorded by the caller.
     */
    private void dismissNotification(StatusBarNotification sbn, String pkgName) {
        try {
            cancelNotification(sbn.getKey());
        } catch (SecurityException e) {
            LogUtils.logError("Failed to dismiss notification by security exception");
            e.printStackTrace();
        }
    }

    /**
     * Empties the shared values in place; the lists stay as the same objects.
     */
    public static void reset() {
        notificationCount = 0;
        notificationInfos.clear();
        recentPackages.clear();
    }

    /**
     * Nulls the shared lists so records don't outlive the binding, then removes all four listeners
     * registerListeners added.
     */
    private void unregisterListeners() {
        notificationCount = 0;
        listening = false;
        if (notificationInfos != null) {
            notificationInfos.clear();
            notificationInfos = null;
        }

        if (recentPackages != null) {
            recentPackages.clear();
            recentPackages = null;
        }

        EventCenter instance = EventCenter.getInstance();
        instance.removeListener("com.jalnerel.mobilecare.event.action_record_notification", messageListener);
        instance.removeListener("com.jalnerel.mobilecare.event.action_notification_num_changed", messageListener);
        instance.removeListener("com.jalnerel.mobilecare.event.action_notification_app_changed", messageListener);
        instance.removeListener("com.jalnerel.mobilecare.event.action_notification_switch_changed", messageListener);
    }

    public static ArrayList<NotificationInfo> getNotificationList() {
        return notificationInfos;
    }

    /**
     * Lets each notify id count once. Example: id 7 posted twice; the first time no record exists
     * yet, so the count rises, and the second time the record added by handlePosted is found. A
     * null list is created here and reported as no match.
     */
    private boolean hasNotificationId(int id) {
        if (notificationInfos == null) {
            notificationInfos = new ArrayList<>();
            return false;
        }
        for (NotificationInfo info : notificationInfos) {
            if (info.getNotifyId() == id) {
                return true;
            }
        }
        return false;
    }

    private void registerListeners() {
        listening = true;
        EventCenter instance = EventCenter.getInstance();
        instance.addListener("com.jalnerel.mobilecare.event.action_record_notification", messageListener);
        instance.addListener("com.jalnerel.mobilecare.event.action_notification_num_changed", messageListener);
        instance.addListener("com.jalnerel.mobilecare.event.action_notification_app_changed", messageListener);
        instance.addListener("com.jalnerel.mobilecare.event.action_notification_switch_changed", messageListener);
    }

    /**
     * Disabling and re-enabling the component is the route below Android N for getting the system
     * to bind the listener again.
     */
    private void restartComponent() {
        PackageManager packageManager = getPackageManager();
        ComponentName componentName = new ComponentName(this, NotificationService.class);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        ComponentName componentName1 = new ComponentName(this, NotificationService.class);
        packageManager.setComponentEnabledSetting(componentName1, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Most-recent-first list of at most three. Example: [a,b,c] plus d gives [d,a,b]; plus b
     * instead gives [b,a,c]. If the list is null, this call only creates it.
     */
    private void recordRecentPackage(String pkgName) {
        if (recentPackages == null) {
            recentPackages = new LinkedList<>();
        } else {
            if (recentPackages.contains(pkgName)) {
                if (recentPackages.size() > 1) {
                    recentPackages.remove(pkgName);
                    recentPackages.addFirst(pkgName);
                }
            } else {
                if (recentPackages.size() >= 3) {
                    recentPackages.pollLast();
                }
                recentPackages.addFirst(pkgName);
            }
        }
    }

    /**
     * A record with the same notify id is replaced in its slot; otherwise the record is appended.
     * Every path sends the update event.
     */
    public void addNotification(NotificationInfo info) {
        recordRecentPackage(info.getPkgName());
        if (notificationInfos == null) {
            notificationInfos = new ArrayList<>();
            notificationInfos.add(info);
            EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_remind_notification_update");
            return;
        }
        int index = 0;
        for (NotificationInfo notificationInfo : notificationInfos) {
            if (notificationInfo.getNotifyId() == info.getNotifyId()) {
                notificationInfos.set(index, info);
                EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_remind_notification_update");
                return;
            }
            index++;
        }
        notificationInfos.add(info);
        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_remind_notification_update");
    }

    public LinkedList<String> getRecentPackages() {
        return recentPackages;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (shouldOpenSettings) {
            shouldOpenSettings = false;
            Intent settingIntent = new Intent(this, NotifySetActivity.class);
            settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(settingIntent);
        }
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logInfoTagged("NotificationService", "onCreate");
        appInfos = new AppInfoDao(this).getAllApps();
        registerListeners();
        if (NotificationSettings.getInstance().isTrackEnabled()) {
            InstallTracker.recordInstallResult(95, "notify_clean_open");
            LogUtils.logInfoTagged("tongjilog", "开启");
            NotificationSettings.getInstance().setTrackEnabled(false);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        LogUtils.logInfoTagged("NotificationService", "onNotificationPosted");
        if (!enabled) return;

        String pkgName;
        if (sbn != null) {
            if (!listening) registerListeners();
            //先判断应用是否被清理
            if (!NotificationCleaner.getInstance(this).isAppEnabled(appInfos, sbn.getPackageName())) {
                return;
            }
            if (sbn.isClearable() && !sbn.isOngoing()) {
                pkgName = sbn.getPackageName();
            } else {
                return;
            }
        } else {
            return;
        }
        // Dismissal comes first; recording still works because it reads the Notification held by
        // sbn.
        dismissNotification(sbn, pkgName);
        if (!hasNotificationId(sbn.getId())) {
            notificationCount++;
        }
        NotificationCleaner notificationCleaner = NotificationCleaner.getInstance(this);
        notificationCleaner.handlePosted(sbn, this);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logInfoTagged("NotificationService", "onStartCommand");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requestRebind(new ComponentName(getPackageName(), NotificationService.class.getName()));
        } else {
            restartComponent();
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        unregisterListeners();
        return super.onUnbind(intent);
    }
}
