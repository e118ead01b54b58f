/*
 * Keeps a periodic memory check running for the home-screen widget. On each widget update, Android
 * O and later schedule job 5 for WidgetJobService. Older versions instead start
 * WidgetMemoryReleaseService and MobileCareService and set a repeating alarm, whose AlarmManager
 * and PendingIntent are kept in static fields of WidgetMemoryReleaseService. Deleting a widget
 * undoes the matching path, and the remaining callbacks only call the superclass and log.
 */
package com.jalnerel.mobilecare.widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.system.services.StartServiceActivity;

public class MobileCareLongWidget extends AppWidgetProvider {
    private void log(String info) {
        LogUtils.logInfoTagged("widget", info);
    }

    @SuppressLint({"ShortAlarm"})
    public static void startMemoryCheck(Context context) {
        // Any earlier repeating alarm is dropped before a new one is set.
        cancelMemoryCheck();
        Intent checkIntent = new Intent("com.jalnerel.mobilecare.action.WIDGET_MEM_AUTO_CHECK");
        // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call,
        // updating its extras.
        WidgetMemoryReleaseService.pendingIntent = PendingIntent.getService(context, 1, checkIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        WidgetMemoryReleaseService.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.RTC does not wake the device. The alarm fires now and then
        // every 10 000 ms. That short interval is why the ShortAlarm lint check is suppressed.
        WidgetMemoryReleaseService.alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 10000, WidgetMemoryReleaseService.pendingIntent);
    }

    /**
     * Does nothing unless both static fields are set. Only alarmManager is cleared afterwards, so
     * a second call returns early until startMemoryCheck sets it again.
     */
    public static void cancelMemoryCheck() {
        if ((WidgetMemoryReleaseService.alarmManager != null) && (WidgetMemoryReleaseService.pendingIntent != null)) {
            WidgetMemoryReleaseService.alarmManager.cancel(WidgetMemoryReleaseService.pendingIntent);
            WidgetMemoryReleaseService.alarmManager = null;
        }
    }

    public void onDeleted(Context context, int[] appWidgetIds) {
        LogUtils.logInfo("--MobileCareLongWidget: onDeleted()");
        // Below O, the service and the alarm are stopped. From O on, cancelAll removes every job
        // this app has scheduled, not only job 5, before WidgetJobService is stopped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.stopService(new Intent(context, WidgetMemoryReleaseService.class));
            cancelMemoryCheck();
        } else if (context != null) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                jobScheduler.cancelAll();
            }
            context.stopService(new Intent(context, WidgetJobService.class));
        }
        super.onDeleted(context, appWidgetIds);
    }

    public void onDisabled(Context context) {
        super.onDisabled(context);
        log("--MobileCareLongWidget: onDisabled()");
    }

    public void onEnabled(Context context) {
        super.onEnabled(context);
        log("--MobileCareLongWidget: onEnabled()");
    }

    /**
     * super.onReceive dispatches the broadcast to onUpdate, onDeleted and the other callbacks, so
     * those run before this log line.
     */
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        log("--MobileCareLongWidget: onReceive()");
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        LogUtils.logError("simplemon widget onUpdate");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtils.logError("simplemon widget onUpdate O");
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            // Job id 5 is fixed, so scheduling again replaces a pending job with that id instead
            // of adding another.
            JobInfo.Builder builder = new JobInfo.Builder(5, new ComponentName(context.getPackageName(), WidgetJobService.class.getName()));
            // Minimum latency and override deadline are both 1000 ms, so the job runs about a
            // second later even if the network condition is not met.
            builder.setMinimumLatency(1 * 1000).setOverrideDeadline(1 * 1000).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            JobInfo jobInfo = builder.build();

            if (jobScheduler != null) {
                jobScheduler.schedule(jobInfo);
            }
        } else {
            // Before O the service is started directly with the check action, and the repeating
            // alarm then keeps triggering it.
            Intent serviceIntent = new Intent(context, WidgetMemoryReleaseService.class);
            serviceIntent.setAction("com.jalnerel.mobilecare.action.WIDGET_MEM_AUTO_CHECK");
            StartServiceActivity.startServiceSafely(context, serviceIntent);
            StartServiceActivity.startServiceSafely(context, new Intent(context,
                    MobileCareService.class));
            startMemoryCheck(context);
        }
    }


}
