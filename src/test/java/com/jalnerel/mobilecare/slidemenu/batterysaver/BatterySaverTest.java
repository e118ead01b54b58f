package com.jalnerel.mobilecare.slidemenu.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.slidemenu.batterysaver.chargingscreen.ui.LockScreenActivity2;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.BatteryModeController;
import com.jalnerel.mobilecare.slidemenu.batterysaver.model.BatteryMode;
import com.jalnerel.mobilecare.slidemenu.batterysaver.ui.BatteryModeActivity;
import com.jalnerel.mobilecare.slidemenu.batterysaver.ui.BatteryModeModifyActivity;
import com.jalnerel.mobilecare.slidemenu.batterysaver.ui.BatteryTipActivity;
import com.jalnerel.mobilecare.slidemenu.batterysaver.ui.BatteryUpdateScreenActivity;
import com.jalnerel.mobilecare.slidemenu.batterysaver.ui.BatteryUsageActivity;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import battery.saver.BatteryModeDao;
import battery.saver.BatterySaverPrefs;

@RunWith(RobolectricTestRunner.class)
public class BatterySaverTest {

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 153);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    /** The system's sticky battery state (Android hands it to a new receiver after onCreate). */
    private void batteryChanged() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    private int setting(String name) {
        return Settings.System.getInt(resolver, name, -100);
    }

    @Test
    public void checkingAModeInTheListAppliesIt() {
        ActivityController<BatteryModeActivity> controller = Robolectric.buildActivity(BatteryModeActivity.class,
                new Intent(app, BatteryModeActivity.class)).create();
        batteryChanged();
        BatteryModeActivity activity = controller.start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the title bar's icons carry their words (settings, battery use)
        TextView settings = activity.findViewById(R.id.fwui_left_word);
        TextView usage = activity.findViewById(R.id.fwui_center_word);
        assertEquals("Settings", settings.getText().toString());
        assertEquals("Usage", usage.getText().toString());
        assertTrue(settings.getWidth() > 0 && usage.getWidth() > 0);
        ListView list = activity.findViewById(R.id.Z9);
        int ultimate = rowOf(list, "battery mode ultimate");
        View row = list.getAdapter().getView(ultimate, null, list);
        ((CheckBox) row.findViewById(R.id.j4)).performClick();

        assertEquals(15000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(2, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(AudioManager.RINGER_MODE_SILENT, app.getSystemService(AudioManager.class).getRingerMode());
        assertTrue(new BatteryModeDao(app).findModeByName("battery mode ultimate").isChecked());
        controller.pause().stop().destroy();
    }

    @Test
    public void initialModeRestoresTheSettingsItRecorded() {
        BatteryModeController controller = new BatteryModeController();
        BatteryMode initial = controller.loadInitialMode();

        controller.applyModeByName("battery mode night");
        assertEquals(15000, setting(Settings.System.SCREEN_OFF_TIMEOUT));

        controller.applyMode(initial);
        assertEquals(60000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(153, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, app.getSystemService(AudioManager.class).getRingerMode());
    }

    @Test
    public void theLastModeBringsBackTheBrightnessAndRingerItSaved() {
        new BatteryModeController().loadInitialMode();
        BatteryMode last = new BatteryMode();
        last.setModeName("battery mode last");
        new BatteryModeDao(app).addMode(last);
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Robolectric.buildActivity(BatteryUpdateScreenActivity.class,
                new Intent(app, BatteryUpdateScreenActivity.class)).setup();

        new BatteryModeController().applyModeByName("battery mode last");
        assertEquals(153, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, app.getSystemService(AudioManager.class).getRingerMode());
    }

    @Test
    public void newModeIsSavedAndApplied() {
        new BatteryModeController().loadInitialMode();
        BatteryModeModifyActivity editor = Robolectric.buildActivity(BatteryModeModifyActivity.class,
                new Intent(app, BatteryModeModifyActivity.class)).setup().get();
        TextView rename = editor.findViewById(R.id.tools_mode_rename_word);
        assertEquals("Rename", rename.getText().toString());
        assertTrue(rename.getWidth() > 0);
        // while the name is being edited the icon is gone, and its word has no size
        editor.findViewById(R.id.pg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rename.getWidth());
        editor.findViewById(R.id.W3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));

        BatteryMode saved = new BatteryModeDao(app).findModeByName("battery mode custom1");
        assertNotNull(saved);
        assertTrue(saved.isChecked());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void customModeIsDeletedByALongPress() {
        new BatteryModeController().loadInitialMode();
        BatteryMode custom = new BatteryMode();
        custom.setModeName("battery mode custom1");
        new BatteryModeDao(app).addMode(custom);
        ActivityController<BatteryModeActivity> controller = Robolectric.buildActivity(BatteryModeActivity.class,
                new Intent(app, BatteryModeActivity.class)).create();
        batteryChanged();
        BatteryModeActivity activity = controller.start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.Z9);
        int row = rowOf(list, "battery mode custom1");
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.L3).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(new BatteryModeDao(app).findModeByName("battery mode custom1"));
        controller.pause().stop().destroy();
    }

    @Test
    public void pluggingInShowsTheChargingScreen() {
        Robolectric.buildService(MobileCareService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        while (started != null && !LockScreenActivity2.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(started);
        LockScreenActivity2 screen = Robolectric.buildActivity(LockScreenActivity2.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.findViewById(R.id.Eh));
        TextView settings = screen.findViewById(R.id.tools_charging_settings_word);
        assertEquals("Settings", settings.getText().toString());
        assertTrue(settings.getWidth() > 0);
    }

    @Test
    public void touchingTheChargingScreenClosesItLaterWithoutFreezing() {
        LockScreenActivity2 screen = Robolectric.buildActivity(LockScreenActivity2.class,
                new Intent(app, LockScreenActivity2.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        long start = System.currentTimeMillis();
        screen.findViewById(R.id.R).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(System.currentTimeMillis() - start < 1000);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tipScreenSwitchesTheBatteryNotificationOn() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        BatteryTipActivity tip = Robolectric.buildActivity(BatteryTipActivity.class,
                new Intent(app, BatteryTipActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        tip.findViewById(R.id.aj).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppPreferences.getInstance().isAutoUpdateEnabled());
        assertTrue(new BatterySaverPrefs().isBatteryNotifyStyle());
    }

    @Test
    public void usageScreenShowsItsEmptyTextWithoutStatistics() throws Exception {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        BatteryUsageActivity usage = Robolectric.buildActivity(BatteryUsageActivity.class,
                new Intent(app, BatteryUsageActivity.class)).setup().get();
        for (int i = 0; i < 30 && usage.findViewById(R.id.Sa).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, usage.findViewById(R.id.Sa).getVisibility());
        assertEquals(app.getString(R.string.battery_power_consumption_not_useful),
                ((TextView) usage.findViewById(R.id.Sa)).getText().toString());
    }

    @Test
    public void usageScreenSharesTheBatteryByTimeInForeground() throws Exception {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // today's buckets of two apps span the same hours (eight hours ago until a minute ago):
        // Maps was on screen for 30 minutes, Music for 10
        long now = System.currentTimeMillis();
        usedToday("com.example.maps", "Maps", now, 30 * 60 * 1000L);
        usedToday("com.example.music", "Music", now, 10 * 60 * 1000L);
        BatteryUsageActivity usage = Robolectric.buildActivity(BatteryUsageActivity.class,
                new Intent(app, BatteryUsageActivity.class)).setup().get();
        ListView list = usage.findViewById(R.id.x9);
        for (int i = 0; i < 30 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Maps", ((TextView) first.findViewById(android.R.id.title)).getText().toString());
        assertEquals("75.0%", ((TextView) first.findViewById(android.R.id.summary)).getText().toString());
    }

    private void usedToday(String packageName, String label, long now, long foregroundMs) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.processName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ShadowUsageStatsManager stats = shadowOf(app.getSystemService(UsageStatsManager.class));
        // a query for the best interval gets the same daily buckets
        for (int interval : new int[] { UsageStatsManager.INTERVAL_DAILY, UsageStatsManager.INTERVAL_BEST }) {
            stats.addUsageStats(interval, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(packageName).setFirstTimeStamp(now - 8 * 60 * 60 * 1000L)
                    .setLastTimeStamp(now - 60 * 1000L).setTotalTimeInForeground(foregroundMs).build());
        }
    }

    /** The list position of the mode of that name, -1 if the list has none. */
    private static int rowOf(ListView list, String modeName) {
        int row = -1;
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            if (modeName.equals(((BatteryMode) list.getAdapter().getItem(i)).getModeName())) {
                row = i;
            }
        }
        return row;
    }
}
