/*
 * Keeps a home-screen memory widget showing how much memory the device is using, and runs a memory
 * boost when the widget's buttons are tapped. A start intent with the auto-check action reads
 * memory and animates the widget's progress bar toward the new percentage. The clear action runs a
 * boost on a worker thread, redraws the widget, and after at least two seconds opens an activity
 * that is passed the bytes freed. Screen on/off events from EventCenter start and stop the
 * periodic check, and the idle flag plus a one-permit semaphore keep boosts from overlapping and
 * pause auto-checks while one runs.
 */
package com.jalnerel.mobilecare.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.helper.ProcessScanHelper;
import android.animation.ValueAnimator;
import com.jalnerel.mobilecare.framework.helper.SystemUsageReader;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

public class WidgetMemoryReleaseService extends Service implements MessageListener {

    public static AlarmManager alarmManager;
    public static PendingIntent pendingIntent;
    public static final String autoCheckAction = "com.jalnerel.mobilecare.action.WIDGET_MEM_AUTO_CHECK";
    public static final String clearAction = "com.jalnerel.mobilecare.action.WIDGET_MEM_CLEAR";
    public static final long checkIntervalMillis = 10000;

    private SystemUsageReader memoryInfoHelper;

    // 记录屏幕是否开启，屏幕关闭时，不做自动查询
    private boolean screenOn = true;

    private WidgetServiceHandler handler;
    /**
     * True while no boost is running. Both autoCheck and clearMemory require it, and onDestroy
     * clears it so neither runs after teardown.
     */
    private boolean idle = true;
    private AppWidgetManager appWidgetManager;
    private ComponentName componentName;
    private ValueAnimator animator;
    private RemoteViews remoteViews = null;
    /**
     * Last percent shown or targeted, used as the animation's start value; updateWidget treats 0
     * as "no value yet".
     */
    private int currentPercent;
    /**
     * Single permit: clearMemory takes it with tryAcquire, so a second tap during a boost is
     * dropped rather than queued.
     */
    private final Semaphore lock = new Semaphore(1);
    /**
     * Progress bar that applyProgress last drew; the level views are only switched when the band
     * changes.
     */
    private int progressViewId = R.id.Jj;//当前进度条的样式
    /**
     * Set once an animation is queued and cleared when it reaches its target; while set,
     * animateProgress ignores new requests.
     */
    private Boolean animating = false;

    /**
     * Static, so it outlives a single service instance; 0 makes the next clear count as fresh in
     * handleWidgetMessage.
     */
    private static long lastClearTime = 0;

    static {
        // Registered once when the class loads, so an app-start event resets the clear timer even
        // when no service instance exists.
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.action_app_start", new MessageListener() {
            @Override
            public void onMessageReceived(Intent intent) {
                if ("com.jalnerel.mobilecare.event.action_app_start".equals(intent.getAction())) {
                    lastClearTime = 0;
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logInfo("--WidgetMemoryReleaseService -> onCreate()");
        idle = true;
        registerScreenListeners();
        handler = new WidgetServiceHandler(this);
    }

    @Override
    public void onDestroy() {
        idle = false;
        unregisterScreenListeners();
        remoteViews = null;
        appWidgetManager = null;
        if (animator != null) animator.cancel();
        // With handler nulled afterwards, the worker thread in clearMemory and animateProgress see
        // null and skip posting to a dead service.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        lock.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            handleAction(action);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * No reading is taken while a boost holds idle or while the screen is off.
     */
    private void autoCheck() {
        // 锁着时，或者屏幕关闭时不做查询
        if (idle && screenOn) {
            long[] meminfo = readMemoryInfo();
            int percent = computePercent(meminfo);
            updateWidget(percent, false, false, false);
        }
    }

    /**
     * The reader is created lazily on first use; computePercent reads index 0 as total and index 1
     * as available memory.
     */
    private long[] readMemoryInfo() {
        if (memoryInfoHelper == null) {
            memoryInfoHelper = new SystemUsageReader();
        }
        return memoryInfoHelper.getMemInfo();
    }

    /**
     * A fresh RemoteViews is built on every update, so every click intent must be re-attached each
     * time. Both activity intents use request code 0, but they target different components, so
     * they stay distinct PendingIntents.
     */
    private RemoteViews buildRemoteViews(Context context) {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.D4);
        PendingIntent pendingIntent;
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }

        Intent shortcuts = new Intent(context, ShortcutsWidgetActivity.class);
        shortcuts.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pendingIntent = PendingIntent.getActivity(context, 0, shortcuts, flags);
        remoteViews.setOnClickPendingIntent(R.id.Ij, pendingIntent);

        Intent info = new Intent(context, SystemInfoActivity.class);
        info.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent infoPendingIntent = PendingIntent.getActivity(context, 0, info, flags);
        remoteViews.setOnClickPendingIntent(R.id.Hj, infoPendingIntent);

        bindClickIntent(remoteViews, R.id.A8);
        bindClickIntent(remoteViews, R.id.Y8);
        bindClickIntent(remoteViews, R.id.u8);
        return remoteViews;
    }

    /**
     * Example: total 4000 and available 1000 give (3000 * 100) / 4000 = 75.
     */
    private int computePercent(long[] meminfo) {
        // 总内存减去可用内存，占总内存的比例为内存使用率
        long mem = meminfo[0];
        return (int) ((mem - meminfo[1]) * 100 / mem);
    }

    private void showHighLevel(RemoteViews remoteViews) {
        remoteViews.setViewVisibility(R.id.rb, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.ob, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.qb, View.VISIBLE);
    }

    private void showLowLevel(RemoteViews remoteViews) {
        remoteViews.setViewVisibility(R.id.rb, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.ob, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.qb, View.INVISIBLE);
    }

    private void showMidLevel(RemoteViews remoteViews) {
        remoteViews.setViewVisibility(R.id.rb, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.ob, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.qb, View.INVISIBLE);
    }

    private void registerScreenListeners() {
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.action_screen_on", this);
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.action_screen_off", this);
    }

    private void unregisterScreenListeners() {
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.action_screen_on", this);
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.action_screen_off", this);
    }

    private void handleAction(String action) {
        if (autoCheckAction.equals(action)) {
            autoCheck();
        } else if (clearAction.equals(action)) {
            clearMemory();
        }
    }

    /**
     * Builds a 2000 ms animator from currentPercent to target and applies each new integer value
     * to the given views. Synchronized because it is reached from both the main thread and the
     * boost thread.
     */
    private synchronized void animateProgress(final int target, final RemoteViews views, Boolean animFirst) {
        if (currentPercent == target || animating) return;
        // The views are fresh from buildRemoteViews and show the layout's low level.
        progressViewId = R.id.Jj;
        animator = new ValueAnimator();
        if (animFirst) {
            // Dips to 10 before rising, e.g. 79 → 10 → 62 over the same 2000 ms.
            animator.setIntValues(currentPercent, 10, target);
        } else {
            animator.setIntValues(currentPercent, target);
        }
        animator.setRepeatCount(0);
        animator.setDuration(2000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames that round to the same integer are skipped, so the widget is only pushed
                // when the value changes.
                if (currentPercent == ((Integer) animation.getAnimatedValue()).intValue()) return;
                currentPercent = (int) (Integer) animation.getAnimatedValue();
                // Only the final frame draws the used/total text, then stops the animator and
                // frees the animating flag for the next request.
                if (currentPercent == target) {
                    applyProgress(views, currentPercent, true);
                    animator.cancel();
                    animating = false;
                } else {
                    applyProgress(views, currentPercent, false);
                }
                appWidgetManager.updateAppWidget(componentName, views);
            }
        });
        WidgetServiceHandler h = handler;
        // ValueAnimator must start on a Looper thread. The handler was created in onCreate on the
        // service's main thread, so the start is posted there instead of happening on the boost
        // thread.
        if (h != null) h.sendEmptyMessage(WidgetServiceHandler.MSG_WIDGET_START_ANIM);
        animating = true;
    }

    /**
     * The bar animates toward 10 only when useAnimFrist and animFirst are both true; otherwise it
     * animates toward target. showText is passed on as animateProgress's dip-first flag.
     */
    private void updateWidget(final int target, boolean animFirst, boolean useAnimFrist, boolean showText) {
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
        }
        if (componentName == null) {
            componentName = new ComponentName(getBaseContext(), MobileCareLongWidget.class);
        }
        final RemoteViews remoteViews = buildRemoteViews(getBaseContext());
        this.remoteViews = remoteViews;
        // The first update has no previous value, so it starts the animation from 79.
        if (currentPercent == 0) currentPercent = 79;
        if (useAnimFrist) {
            if (animFirst) {
                animateProgress(10, remoteViews, showText);
            } else {
                animateProgress(target, remoteViews, showText);
            }
        } else {
            animateProgress(target, remoteViews, showText);
        }
        // Set right after the animator captured its start value. If animateProgress returned
        // early, no widget update is pushed, but the value still moves to target.
        currentPercent = target;
    }

    /**
     * Chooses a bar by band: 90 and above is high, 80–89 is mid, and everything below is low. The
     * level views are switched only when the band differs from the last drawn bar.
     */
    private void applyProgress(RemoteViews remoteViews, int percent, boolean showText) {
        int progressId = R.id.Jj;
        if (percent >= 90) {
            progressId = R.id.Kj;
            if (progressViewId != progressId) {
                showHighLevel(remoteViews);
            }
        } else if (percent >= 80) {
            progressId = R.id.Lj;
            if (progressViewId != progressId) {
                showMidLevel(remoteViews);
            }
        } else {
            progressId = R.id.Jj;
            if (progressViewId != progressId) {
                showLowLevel(remoteViews);
            }
        }
        String text = "";
        if (showText) {
            long total = DeviceUtils.getTotalMemory();
            String languageStr = LanguageManager.getInstance().getLocaleCode();
            // For these locales the total comes first, e.g. "4 GB/3 GB" instead of "3 GB / 4 GB".
            if ("values-ar-rEG".equals(languageStr) || "values-ar-rAE".equals(languageStr) || "values-ar-rIL".equals(languageStr)) {
                text = SizeFormatter.formatSize(total) + "/" + SizeFormatter.formatSize(Math.abs(total - DeviceUtils.getAvailableMemory()));
            } else {
                text = SizeFormatter.formatSize(Math.abs(total - DeviceUtils.getAvailableMemory())) + " / " + SizeFormatter.formatSize(total);
            }
            remoteViews.setTextViewText(R.id.Ue, text);
        }
        // The bar's maximum is 110 and its value is offset by 10, so 75% draws as 85 of 110.
        remoteViews.setProgressBar(progressId, 110, percent + 10, false);
        progressViewId = progressId;
    }

    /**
     * Runs at most one boost at a time: it needs idle and the semaphore permit. The periodic check
     * is cancelled, and idle goes false so auto-checks pause until the worker's finally block
     * restores both.
     */
    private void clearMemory() {
        LogUtils.logInfo(idle + "");
        if (!idle) return;
        if (!lock.tryAcquire()) return;
        InstallTracker.recordInstallResult(47, "widget_btn_booster");
        MobileCareLongWidget.cancelMemoryCheck();
        idle = false;
        new Thread() {
            @Override
            public void run() {
                try {
                    final long start = System.currentTimeMillis();
                    long[] meminfo = readMemoryInfo();
                    new ProcessScanHelper(getApplicationContext()).autoBoost();

                    long[] newMeminfo = readMemoryInfo();
                    // Available memory is clamped so it never reads lower than before the boost,
                    // which keeps the freed amount at zero or above.
                    if (newMeminfo[1] < meminfo[1]) newMeminfo[1] = meminfo[1];
                    LogUtils.logError("widgetProgressChanged releaseMemory ");
                    updateWidget(computePercent(newMeminfo), false, true, true);
                    final long free = newMeminfo[1] - meminfo[1];

                    long time = System.currentTimeMillis() - start;
                    // Enforces a minimum of 2000 ms, e.g. a 500 ms boost sleeps 1500 ms before
                    // reporting.
                    if (time < 2000) SystemClock.sleep(2000 - time);
                    WidgetServiceHandler h = handler;
                    // The freed byte count travels as msg.obj to handleWidgetMessage on the
                    // handler's thread.
                    if (h != null) h.obtainMessage(WidgetServiceHandler.MSG_WIDGET_CLEARMEMORY, Long.valueOf(free)).sendToTarget();
                } finally {
                    idle = true;
                    lock.release();
                }
            }
        }.start();
    }

    /**
     * Each tapped view sends clearAction back to this service, where it arrives through
     * onStartCommand and handleAction.
     */
    private void bindClickIntent(RemoteViews remoteViews, int id) {
        final Context context = getBaseContext();
        Intent intent = new Intent(context, WidgetMemoryReleaseService.class);
        intent.setAction(clearAction);
        // FLAG_IMMUTABLE is set from Android S on; earlier versions use FLAG_UPDATE_CURRENT.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, flags);
        remoteViews.setOnClickPendingIntent(id, pendingIntent);
    }

    /**
     * Screen-on restarts the periodic widget check and screen-off cancels it; screenOn also gates
     * autoCheck directly.
     */
    @Override
    public void onMessageReceived(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jalnerel.mobilecare.event.action_screen_on".equals(action)) {
                screenOn = true;
                MobileCareLongWidget.startMemoryCheck(this);
            } else if ("com.jalnerel.mobilecare.event.action_screen_off".equals(action)) {
                screenOn = false;
                MobileCareLongWidget.cancelMemoryCheck();
            }
        }
    }

    /**
     * Holds the service only weakly, so queued messages don't keep a destroyed service reachable;
     * messages arriving after it is collected are ignored.
     */
    static class WidgetServiceHandler extends Handler {

        private static final int MSG_WIDGET_PROGRESSCHANGED = 1;
        private static final int MSG_WIDGET_CLEARMEMORY = 2;
        private static final int MSG_WIDGET_START_ANIM = 3;
        private WeakReference<WidgetMemoryReleaseService> serviceRef;

        WidgetServiceHandler(WidgetMemoryReleaseService service) {
            serviceRef = new WeakReference<WidgetMemoryReleaseService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            WidgetMemoryReleaseService service = serviceRef == null ? null : serviceRef.get();
            if (service != null) {
                service.handleWidgetMessage(msg);
            }
        }
    }

    /**
     * Runs on the handler's thread and dispatches on msg.what.
     */
    void handleWidgetMessage(Message msg) {
        switch (msg.what) {
            case WidgetServiceHandler.MSG_WIDGET_CLEARMEMORY:
                Long freeSize = (Long) msg.obj;
                LogUtils.logError("最后清理时间：" + lastClearTime);
                // A clear counts as fresh if more than 60000 ms have passed since the last one;
                // e.g. a clear 30 s after the previous one gives false.
                boolean isClear = System.currentTimeMillis() - lastClearTime > 1 * 60 * 1000;
                lastClearTime = System.currentTimeMillis();
                Intent intent = new Intent(this, WidgetClearLoadAdActivity.class);
                intent.putExtra("freeSize", freeSize);
                intent.putExtra("isClear", isClear);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                break;
            case WidgetServiceHandler.MSG_WIDGET_PROGRESSCHANGED:
                RemoteViews remoteViews = (RemoteViews) msg.obj;
                // arg2 carries the percent and obj the RemoteViews to redraw, and the draw
                // includes the memory text.
                applyProgress(remoteViews, msg.arg2, true);
                appWidgetManager.updateAppWidget(componentName, remoteViews);
                break;
            case WidgetServiceHandler.MSG_WIDGET_START_ANIM:
                LogUtils.logError("widgetProgressChanged mAnimation.start(); ");
                animator.start();
                break;
        }
    }

}
