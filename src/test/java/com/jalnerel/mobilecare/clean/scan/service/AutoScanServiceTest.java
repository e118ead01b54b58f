package com.jalnerel.mobilecare.clean.scan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.clean.Settle;
import com.jalnerel.mobilecare.clean.scan.helper.AutoScanHelper;
import com.jalnerel.mobilecare.clean.scan.helper.ScanLogger;
import com.jalnerel.mobilecare.clean.scan.ui.MainScanActivity;
import com.jalnerel.mobilecare.clean.scan.receiver.AutoScanReceiver;
import com.jalnerel.mobilecare.framework.service.MobileCareService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

import clean.store.ScanPreferences;

/** Scheduled scans, from the alarm through AutoScanReceiver to AutoScanService in MobileCareService. */
@RunWith(RobolectricTestRunner.class)
public class AutoScanServiceTest {

    private ServiceController<MobileCareService> service;
    private File cache;

    /** Another app's external cache of 301 MB, and the app's service running. */
    @Before
    public void largeCacheAndRunningService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settle.forgetCachedPackages();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Game";
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(game);
        shadowOf(pm).addPackage(game, new PackageStats(game.packageName));
        cache = new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.game/cache/blob");
        cache.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(cache, "rw")) {
            file.setLength(301L * 1024 * 1024);
        }
        service = Robolectric.buildService(MobileCareService.class).create();
    }

    /** The broadcast the scan alarms carry: "param3" for the daily scan, "param2" for the weekly one. */
    private static void alarm(String mode) {
        new AutoScanReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(RuntimeEnvironment.getApplication(), AutoScanReceiver.class).putExtra("param1", mode));
    }

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void dailyScanOnlyAlarmNotifiesTheJunkThatTheNotificationOpensTheScanFor() throws Exception {
        alarm("param3");

        assertTrue(Await.until(() -> ScanPreferences.getInstance().isBackgroundScanCompleted()));
        assertEquals(1, ScanPreferences.getInstance().getScanNotification());
        assertTrue(cache.exists());
        Notification junk = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1001);
        Intent open = shadowOf(junk.contentIntent).getSavedIntent();
        assertEquals(MainScanActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void weeklyAlarmScansCleansAndLogs() throws Exception {
        alarm("param2");

        assertTrue(Await.until(() -> !cache.exists()));
        assertNotNull(new ScanLogger().findLatestLog(AutoScanHelper.AUTO_SCAN_TYPE_3));
    }

    @Test
    public void theNextWeeklyScanNotificationOpensTheNewLog() throws Exception {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        alarm("param2");
        assertTrue(Await.until(() -> shadowOf(notifications).getNotification(1010) != null));
        notifications.cancelAll();
        Thread.sleep(1100); // a log is named to the second
        cache.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(cache, "rw")) {
            file.setLength(301L * 1024 * 1024);
        }

        alarm("param2");
        assertTrue(Await.until(() -> shadowOf(notifications).getNotification(1010) != null));
        Intent open = shadowOf(shadowOf(notifications).getNotification(1010).contentIntent).getSavedIntent();
        assertEquals(new ScanLogger().findLatestLog(AutoScanHelper.AUTO_SCAN_TYPE_3).getPath(), open.getStringExtra("param1"));
    }
}
