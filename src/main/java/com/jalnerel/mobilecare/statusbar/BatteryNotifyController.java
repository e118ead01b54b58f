/*
 * Keeps one status-bar notification (id 1001) in either a battery style or a main cleaning style,
 * chosen from saved preferences and the charging state. When auto-update is enabled, start() or
 * attachService() registers a charging receiver and event-bus listeners. Incoming events and
 * refreshNotify() then call showBatteryNotify or showMainNotify, and each of these builds a fresh
 * NotifyBuilder with custom RemoteViews. With a Service attached the notification is posted
 * through startForeground, otherwise it is shown directly. BatteryStatusNotifier posts a separate
 * full-charge notice, and the inner IndexCache maps the battery level to a small icon.
 */
package com.jalnerel.mobilecare.statusbar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.activity.TaskOneKeyCleanActivity;
import com.jalnerel.mobilecare.clean.scan.ui.MainScanActivity;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.main.ui.MainActivity;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.security.lantavia.LantaViaManager;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.BatteryModeController;
import com.jalnerel.mobilecare.slidemenu.batterysaver.ui.BatteryModeActivity;
import com.jalnerel.mobilecare.slidemenu.batterysaver.ui.BatteryTipActivity;
import com.jalnerel.mobilecare.system.dao.AppPreferences;
import com.jalnerel.mobilecare.system.receiver.ChargingReceiver;
import battery.saver.BatterySaverPrefs;
import clean.store.ScanPreferences;

/**
 * Process-wide singleton whose fields hold state shared between the show methods, such as the last
 * battery percent and the pending full-charge notice.
 */
public class BatteryNotifyController implements MessageListener {
    private static final Object LOCK = new Object();
    /**
     * Extra key set to true on the intents launched by the main notification's buttons and by its
     * scan-mode tap.
     */
    public static final String IS_NOTIFY_EXTRA = "isNotify";

    private static BatteryNotifyController instance;

    /**
     * True between registerReceivers() and stop(). It keeps the charging receiver and listeners
     * from being registered twice, and makes stop() do nothing when nothing was registered.
     */
    private boolean registered = false;
    private AppPreferences appPreferences;
    private BatterySaverPrefs batteryPrefs;
    private BatteryModeController modeController;
    private ChargingReceiver chargingReceiver;
    private RemoteViews remoteViews;
    /**
     * Replaced by a new builder on every showBatteryNotify/showMainNotify call, so later icon and
     * cancel calls act on the builder of the most recent notification.
     */
    private NotifyBuilder notifyBuilder = new NotifyBuilder();
    /**
     * Last percent string read in showBatteryNotify; buildChargingText reads it, so
     * showBatteryNotify must set it first.
     */
    private String batteryPercent;
    /**
     * Set while charging below full and cleared after the full-charge notice, so that notice fires
     * at most once per climb to 100 percent. It starts false, so a first reading of 100 posts no
     * notice.
     */
    private boolean fullNotifyPending = false;
    /**
     * When non-null, notifications are posted with startForeground on this service instead of
     * NotifyBuilder.show().
     */
    private Service service = null;
    private IndexCache iconCache;

    /**
     * Creates the single instance lazily, checking once outside and once inside the LOCK monitor
     * so that concurrent first calls build only one.
     */
    public static BatteryNotifyController getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new BatteryNotifyController();
                }
            }
        }
        return instance;
    }

    private BatteryNotifyController() {
        init();
    }

    /**
     * Fills the localized pattern for key with args, as String.format does.
     */
    protected String formatString(String key, Object... args) {
        return String.format(this.getString(key), args);
    }

    /**
     * Triggers a language check when the loader reports nothing loaded, so the key is looked up in
     * loaded strings.
     */
    private String getString(String key) {
        if (!LanguageResourceLoader.getInstance().isLoaded()) {
            LanguageManager.checkLanguageChange();
        }
        return LanguageResourceLoader.getString(key);
    }

    private void init() {
        this.appPreferences = AppPreferences.getInstance();
        this.batteryPrefs = new BatterySaverPrefs();
        this.modeController = new BatteryModeController();
        this.iconCache = new IndexCache();
        LantaViaManager.getInstance().initScanner();
    }

    /**
     * While charging the battery style is always used; otherwise the saved notify-style preference
     * picks the battery or main style.
     */
    private void refreshNotify() {
        // 先看电池是否充电
        if (batteryPrefs.isBatteryCharging()) {
            showBatteryNotify(AppEnvironment.getContext());
        } else {
            if (!new BatterySaverPrefs().isBatteryNotifyStyle()) {
                showMainNotify(AppEnvironment.getContext());
            } else {
                showBatteryNotify(AppEnvironment.getContext());
            }
        }
    }

    /**
     * 监听通知消息
     */
    @Override
    public void onMessageReceived(final Intent intent) {
        // Intents with a null action, or with an action that has no case here, are ignored; each
        // handled event first checks that auto-update is enabled.
        String action;
        if ((action = intent.getAction()) != null) {
            switch (action) {
                case "com.jalnerel.mobilecare.event.notification_start": {
                    if (!appPreferences.isAutoUpdateEnabled()) {
                        return;
                    }
                    LogUtils.logError("MAIN_NOTIFICATION_START");
                    if (!new BatterySaverPrefs().isBatteryNotifyStyle()) {
                        showMainNotify(AppEnvironment.getContext());
                    } else {
                        showBatteryNotify(AppEnvironment.getContext());
                    }

                    return;
                }
                // After a scan or clean only the main style is refreshed; in battery style this
                // event changes nothing.
                case "com.jalnerel.mobilecare.event.scan_clean_finished": {
                    if (!appPreferences.isAutoUpdateEnabled()) {
                        return;
                    }
                    LogUtils.logError("SCAN_CLEAR_FINISHED");
                    if (!new BatterySaverPrefs().isBatteryNotifyStyle()) {
                        showMainNotify(AppEnvironment.getContext());
                    } else {
                        return;
                    }

                    return;
                }
                // Goes through refreshNotify, so the charging state is also taken into account,
                // unlike notification_start.
                case "com.jalnerel.mobilecare.event.language_change": {
                    if (!appPreferences.isAutoUpdateEnabled()) {
                        return;
                    }
                    LogUtils.logError("LANGUAGE_CHANGE_EVENT");
                    refreshNotify();
                    return;
                }
            }
        }
    }

    /**
     * Removes the language-change and scan-finished listeners and cancels notification 1001
     * through the current builder; start() calls it when auto-update is off.
     */
    public void registerListeners() {
        // 取消注册
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.language_change", this);
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.scan_clean_finished", this);
        notifyBuilder.cancel(1001);
    }

    /**
     * Does nothing after the first call until stop(). It sets the show-notification flag so the
     * next battery notification gets a ticker once, registers the receiver and subscribes this
     * object to four event-bus actions.
     */
    public void registerReceivers() {
        if (registered) {
            return;
        }

        registered = true;
        // 显示通知
        batteryPrefs.setShowNotification(true);

        // 注册充电广播消息
        chargingReceiver = new ChargingReceiver();
        // Only battery-changed and power-disconnected broadcasts reach ChargingReceiver; the
        // instance is kept in a field so stop() can unregister the same one.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        AppEnvironment.getContext().registerReceiver(chargingReceiver, intentFilter);

        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.notification_start", this);
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.restore_completed", this);
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.language_change", this);
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.scan_clean_finished", this);
    }

    /**
     * Stores the service before start(), so the notification start() posts goes through
     * startForeground.
     */
    public void attachService(Service service) {
        this.service = service;
        this.start();
    }

    /**
     * Builds the charging line and sets the small icon. A percent string containing "100" (e.g.
     * "100%") counts as full: it shows the full text and the full-charge icon, posting the
     * one-time notice if the preference allows. Any other value (e.g. "99%") re-arms that notice,
     * uses the level icon from iconCache and appends the controller's estimate of time to full.
     */
    private String buildChargingText() {
        String str = "";

        if (batteryPercent.contains("100")) {
            if (fullNotifyPending && new BatterySaverPrefs().isFullChargeNotice()) {
                // 空标题时使用默认标题
                new BatteryStatusNotifier().show("", getString("battery_power_full"));
                fullNotifyPending = false;
            }
            notifyBuilder.setSmallIcon(R.mipmap.P);
            str = getString("battery_power_full");
        } else {
            fullNotifyPending = true;
            notifyBuilder.setSmallIcon(iconCache.currentValue());
            str = (getString("battery_doctor_to_full")
                    + this.modeController.estimateRemainingTime());
        }
        return str;
    }

    /**
     * Discharging line: the level icon from iconCache plus the controller's expected remaining
     * time, computed from the stored add-time value and formatted as a duration.
     */
    private String buildDischargeText() {
        notifyBuilder.setSmallIcon(iconCache.currentValue());
        // 预估将要电量使用时间
        int expectedMinutes = this.modeController.adjustedDrain(batteryPrefs.getAddTime());
        return getString("battery_doctor_expected") + this.modeController.formatDuration(expectedMinutes);
    }

    /**
     * Rebuilds the battery-style notification from saved battery preferences. iconCache gets the
     * level before the text builders run, because both builders read their icon from it.
     */
    public void showBatteryNotify(final Context context) {
        LogUtils.logInfo("showBattery");
        notifyBuilder = new NotifyBuilder();
        notifyBuilder.setNotifyId(1001);

        // false here selects ongoing rather than auto-cancel in NotifyBuilder.setOngoingMode, and
        // also resets the ticker to empty.
        notifyBuilder.setOngoingMode(false);

        Intent intent = new Intent(context, BatteryModeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        notifyBuilder.setContentIntent(intent);
        remoteViews = notifyBuilder.createRemoteViews(R.layout.L0);
        batteryPercent = batteryPrefs.getBatteryPowerPercent();
        // With no stored percent nothing is posted, and the views created above go unused.
        if ("".equals(batteryPercent) || batteryPercent == null) {
            return;
        }
        // A parsed level outside 0..100 is absorbed by currentValue(), which falls back to the
        // last in-range level.
        iconCache.setIndex(modeController.parseLevel(batteryPercent));
        String text;
        if (!batteryPrefs.isBatteryCharging()) {
            // 展示预计电池将要使用的时间
            text = buildDischargeText();
        } else {
            // 充电展示“电量充满的预计时间”
            text = buildChargingText();
        }

        // The ticker is set only on the first battery notification after registerReceivers()
        // raised the flag; clearing the flag leaves later refreshes without a ticker.
        if (batteryPrefs.isShowNotification()) {
            notifyBuilder.setTicker(text);
            batteryPrefs.setShowNotification(false);
        }

        remoteViews.setTextViewText(R.id.Lg, text);
        boolean isCharging;
        try {
            isCharging = batteryPrefs.isBatteryCharging();
            if (!isCharging) {
                remoteViews.setTextViewText(R.id.Ui, batteryPercent);
                remoteViews.setImageViewResource(R.id.Q7, R.mipmap.N1);
            } else {
                remoteViews.setTextViewText(R.id.Ui, "");
                remoteViews.setImageViewResource(R.id.Q7, R.mipmap.I4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (service != null) {
            notifyBuilder.startForeground(service);
        } else {
            notifyBuilder.show();
        }
    }

    /**
     * Builds the main-style notification: title, a content line and a tap target chosen by the
     * scan-notification mode, plus three buttons that open one-key clean, battery tips and the
     * home screen.
     */
    public void showMainNotify(Context context) {
        LogUtils.logInfo("showMain");
        notifyBuilder = new NotifyBuilder();
        notifyBuilder.setNotifyId(1001);

        notifyBuilder.setOngoingMode(false);

        remoteViews = notifyBuilder.createRemoteViews(R.layout.d2);
        notifyBuilder.setTicker("");
        // 按状态选择小图标
        switch (AppPreferences.getInstance().getPromoState()) {
            // Promo state 2 selects the alternate icon; 0 and any other value use the default one.
            case 2:
                notifyBuilder.setSmallIcon(R.mipmap.v3);
                break;
            case 0:
            default:
                notifyBuilder.setSmallIcon(R.mipmap.u3);
        }

        remoteViews.setTextViewText(R.id.tj, getString("main_notify_title"));
        ScanPreferences sp = ScanPreferences.getInstance();
        Intent intent = new Intent();
        // 根据扫描通知模式决定点击通知后跳转的页面
        int value = sp.getScanNotification();
        LogUtils.logInfoTagged("kachem", "mode-->" + value);
        String str;
        // Mode 0 opens MainActivity and shows today's and the total freed sizes; mode 1 opens
        // MainScanActivity with the pending junk size.
        if (value == 0) {
            intent.setClass(context, MainActivity.class);
            long totalSize = sp.getRepairTotalSize(); // 累计释放缓存大小

            long todaySize = 0;
            long[] todaySizes = sp.getRepairTodaySize(); // [0] 最近一次清理时间, [1] 今日清理大小
            long todayStart = DateHelper.truncateToDay(System.currentTimeMillis()); // 今天零点时间

            // Today's size counts only if the stored day start equals today's midnight; a value
            // stored yesterday leaves todaySize at 0.
            if (todaySizes != null && todaySizes[0] == todayStart) {
                todaySize = todaySizes[1];
            }
            String todayText = SizeFormatter.formatSize(todaySize, 0);
            String[] todayParts = SizeFormatter.formatSizeParts(todaySize, 0);
            // When the first part of the zero-decimal split has one character, the text is redone
            // with two decimals, so short values get more precision.
            if (todayParts[0].length() == 1) {
                todayText = SizeFormatter.formatSize(todaySize, 2);
            }
            String totalText = SizeFormatter.formatSize(totalSize, 0);
            String[] totalParts = SizeFormatter.formatSizeParts(totalSize, 0);
            if (totalParts[0].length() == 1) {
                totalText = SizeFormatter.formatSize(totalSize, 2);
            }

            remoteViews.setViewVisibility(R.id.Ah, View.GONE);
            str = formatString("main_notify_content", todayText, totalText);
            remoteViews.setTextViewText(R.id.Lg, str);
        } else if (value == 1) {
            intent.putExtra(IS_NOTIFY_EXTRA, true);
            intent.setClass(context, MainScanActivity.class);
            String size = sp.getScanSize();
            // With no stored scan size the method returns before posting, so whatever notification
            // was shown before stays unchanged.
            if (TextUtils.isEmpty(size)) {
                return;
            }
            remoteViews.setViewVisibility(R.id.Ah, View.VISIBLE);
            remoteViews.setTextViewText(R.id.Ah, size + " ");
            str = getString("notify_junk_to_clean");
            remoteViews.setTextViewText(R.id.Lg, str);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // One flag value for the button PendingIntents: FLAG_IMMUTABLE alone on API 31+,
        // UPDATE_CURRENT with IMMUTABLE on API 23 to 30, and UPDATE_CURRENT before that.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, flag);
        remoteViews.setOnClickPendingIntent(R.id.D4, pendingIntent);
        // Each setContentIntent call replaces the previous one, so the repeated calls below all
        // leave intent as the whole-notification tap target.
        notifyBuilder.setContentIntent(intent);

        Intent cleanIntent = new Intent(context,
                TaskOneKeyCleanActivity.class);
        cleanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cleanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cleanIntent.putExtra(IS_NOTIFY_EXTRA, true);
        PendingIntent cleanPending = PendingIntent.getActivity(context, 0,
                cleanIntent, flag);
        remoteViews.setOnClickPendingIntent(R.id.V2, cleanPending);
        notifyBuilder.setContentIntent(intent);

        Intent tipIntent;
        (tipIntent = new Intent(context, BatteryTipActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tipIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tipIntent.putExtra(IS_NOTIFY_EXTRA, true);
        PendingIntent tipPending = PendingIntent.getActivity(context, 0,
                tipIntent, flag);
        remoteViews.setOnClickPendingIntent(R.id.d8, tipPending);
        notifyBuilder.setContentIntent(intent);

        Intent homeIntent = new Intent(context, MainActivity.class);
        tipIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tipIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tipIntent.putExtra(IS_NOTIFY_EXTRA, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            remoteViews.setOnClickPendingIntent(R.id.Z7, PendingIntent.getActivity(context, 0,
                    homeIntent, PendingIntent.FLAG_IMMUTABLE));
        } else {
            remoteViews.setOnClickPendingIntent(R.id.Z7, PendingIntent.getActivity(context, 0,
                    homeIntent, flag));
        }

        notifyBuilder.setContentIntent(intent);
        if (service != null) {
            notifyBuilder.startForeground(service);
        } else {
            notifyBuilder.show();
        }
    }

    /**
     * With auto-update on, registers once and posts the notification for the current state; with
     * it off, removes the two listeners and cancels notification 1001.
     */
    public void start() {
        if (this.appPreferences.isAutoUpdateEnabled()) {
            registerReceivers();
            registered = true;
            refreshNotify();
        } else {
            registerListeners();
            return;
        }
    }

    /**
     * Acts only after a registration: clears the ticker flag and the stored charging state,
     * unregisters the receiver and removes all four listeners. The posted notification itself is
     * not cancelled here.
     */
    public void stop() {
        if (!registered) {
            return;
        }

        batteryPrefs.setShowNotification(false);
        registered = false;
        batteryPrefs.setBatteryCharging(false);
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.notification_start", this);
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.restore_completed", this);

        AppEnvironment.getContext().unregisterReceiver(chargingReceiver);

        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.language_change", this);
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.scan_clean_finished", this);
    }

    /**
     * Maps a battery level from 0 to 100 to a small-icon resource and remembers the last level
     * that was in range.
     */
    class IndexCache {
        private int index = 0;
        /**
         * Last in-range index; it starts at 0, so an out-of-range first level yields the level-0
         * icon.
         */
        private int px = 0;
        /** The small icon of each battery level 0..100: one placeholder per ten percent. */
        int[] values = new int[101];

        {
            int[] steps = {R.mipmap.shell_battery_0, R.mipmap.shell_battery_10, R.mipmap.shell_battery_20,
                    R.mipmap.shell_battery_30, R.mipmap.shell_battery_40, R.mipmap.shell_battery_50,
                    R.mipmap.shell_battery_60, R.mipmap.shell_battery_70, R.mipmap.shell_battery_80,
                    R.mipmap.shell_battery_90, R.mipmap.shell_battery_100};
            // Rounds each level to the nearest ten: level 14 gives (14+5)/10 = 1, the 10 icon;
            // level 15 gives 2, the 20 icon; level 100 gives 10, the 100 icon.
            for (int level = 0; level < values.length; level++) {
                values[level] = steps[(level + 5) / 10];
            }
        }

        /**
         * Stores the level without a range check; currentValue() does that check.
         */
        private void setIndex(int index) {
            this.index = index;
        }

        // 索引越界时返回上一次有效索引对应的值
        private int currentValue() {
            if (index >= 0 && index < values.length) {
                px = index;
                return values[index];
            } else {
                return values[px];
            }
        }
    }
}
