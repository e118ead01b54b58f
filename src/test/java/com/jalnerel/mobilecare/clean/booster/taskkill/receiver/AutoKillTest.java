package com.jalnerel.mobilecare.clean.booster.taskkill.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;

import com.jalnerel.mobilecare.clean.booster.taskkill.ui.TaskPreferenceActivity;
import com.jalnerel.mobilecare.clean.scan.helper.ProcessScanHelper;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.settings.ui.MobileCarePreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.List;

import app.taskkill.TaskConfigPrefs;

/** The auto-kill alarm and the screen-off kill: both stop the recently used background apps. */
@RunWith(RobolectricTestRunner.class)
public class AutoKillTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowActivityManager activityManager;
    private ShadowAlarmManager alarms;

    @Before
    public void recentlyUsedChatApp() {
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.name = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(chat.packageName)
                        .setFirstTimeStamp(now - 60_000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The booster's settings (from the app's settings) turn auto kill on, choose every 10 minutes, then off. */
    @Test
    public void frequencyChosenInTheBoosterSettingsSetsTheRepeatingAlarmAndOffCancelsIt() {
        MobileCarePreferenceActivity appSettings = Robolectric.buildActivity(MobileCarePreferenceActivity.class).setup().get();
        Preference boosterRow = appSettings.findPreference(appSettings.getString(R.string.Ce));
        boosterRow.getOnPreferenceClickListener().onPreferenceClick(boosterRow);
        Intent open = shadowOf(appSettings).getNextStartedActivity();
        assertEquals(TaskPreferenceActivity.class.getName(), open.getComponent().getClassName());
        TaskPreferenceActivity settings = Robolectric.buildActivity(TaskPreferenceActivity.class, open).setup().get();
        View autoKill = settings.findPreference("tk_auto_kill").getView(null, settings.getListView());
        TextView title = autoKill.findViewById(android.R.id.title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Auto kill tasks", title.getText().toString());

        autoKill.findViewById(R.id.u7).performClick();
        assertEquals(1, TaskConfigPrefs.getInstance().getTipCount());
        autoKill.findViewById(R.id.ui).performClick();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(10 * 60 * 1000, scheduled.get(0).interval);
        assertEquals(AutoKillReceiver.class.getName(),
                shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());

        autoKill.findViewById(R.id.u7).performClick();
        assertEquals(0, TaskConfigPrefs.getInstance().getTipCount());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmStopsTheRunningApps() throws Exception {
        TaskConfigPrefs.getInstance().setTipCount(3);
        ProcessScanHelper.scheduleAutoKill(app);

        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));

        assertTrue(Await.until(() -> "com.example.chat".equals(activityManager.getBackgroundPackage())));
    }

    @Test
    public void screenOffStopsTheRunningAppsWhenSetToScreenOff() throws Exception {
        ServiceController<MobileCareService> service = Robolectric.buildService(MobileCareService.class).create();
        TaskConfigPrefs.getInstance().setTipCount(1);
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));

            assertTrue(Await.until(() -> "com.example.chat".equals(activityManager.getBackgroundPackage())));
        } finally {
            service.destroy();
        }
    }
}
