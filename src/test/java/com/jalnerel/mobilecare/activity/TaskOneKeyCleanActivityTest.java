package com.jalnerel.mobilecare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.preference.Preference;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.taskkill.ui.TaskPreferenceActivity;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskOneKeyCleanActivityTest {

    @Test
    public void homeShortcutMadeInBoosterSettingsBoostsTheRunningApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        shadowOf(app.getPackageManager()).installPackage(chat);
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(chat.packageName)
                        .setFirstTimeStamp(now - 60_000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

        TaskPreferenceActivity settings = Robolectric.buildActivity(TaskPreferenceActivity.class).setup().get();
        Preference shortcutRow = settings.findPreference(settings.getString(R.string.Ne));
        shortcutRow.getOnPreferenceClickListener().onPreferenceClick(shortcutRow);
        ((MessageDialog) ShadowDialog.getLatestDialog()).getNegativeButton().performClick();
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent launch = pinned.get(0).getIntent();
        assertEquals(TaskOneKeyCleanActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<TaskOneKeyCleanActivity> boost = Robolectric.buildActivity(TaskOneKeyCleanActivity.class, launch).setup();

        assertTrue(Await.until(() -> "com.example.chat".equals(shadowOf(am).getBackgroundPackage())));
        boost.destroy();
    }
}
