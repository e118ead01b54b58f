package com.jalnerel.mobilecare.clean.booster.taskkill.ui;

import static com.jalnerel.mobilecare.Words.assertOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.taskkill.adapter.TaskAdapter;
import com.jalnerel.mobilecare.clean.newresult.ui.NewCleanResultActivity;
import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.main.ui.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import clean.store.ScanItemDao;

@RunWith(RobolectricTestRunner.class)
public class MemoryBoosterActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MemoryBoosterActivity> screen;

    /** A used app, usage access granted to the booster, and a 4 GB device with 1 GB free. */
    @Before
    public void recentlyUsedChatApp() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        shadowOf(app.getPackageManager()).installPackage(chat);
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(chat.packageName)
                        .setFirstTimeStamp(now - 60_000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** The screen is closed after each test, so its event listeners do not outlive it. */
    @After
    public void close() {
        screen.destroy();
    }

    /** Opens the booster from its home tile, as the user does, and waits for the running app's row. */
    private MemoryBoosterActivity openWithRows() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainFragment tiles = new MainFragment();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tiles).commitNow();
        tiles.getView().findViewById(R.id.O2).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MemoryBoosterActivity.class.getName(), open.getComponent().getClassName());
        screen = Robolectric.buildActivity(MemoryBoosterActivity.class, open).setup();
        MemoryBoosterActivity booster = screen.get();
        RecyclerView list = booster.findViewById(R.id.W2);
        assertTrue(Await.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1
                && list.findViewHolderForAdapterPosition(0) != null));
        return booster;
    }

    @Test
    public void boostStopsTheListedAppsAndOpensTheBoosterResult() throws Exception {
        MemoryBoosterActivity booster = openWithRows();
        // the select-all icon beside Boost says "All" over its circle
        assertOn("All", booster.getWindow().getDecorView(), R.id.clean_booster_select_all_word, R.id.N3);

        booster.findViewById(R.id.H3).performClick();

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(Await.until(() -> "com.example.chat".equals(shadowOf(am).getBackgroundPackage())));
        assertTrue(Await.until(() -> shadowOf(booster).peekNextStartedActivity() != null));
        Intent result = shadowOf(booster).getNextStartedActivity();
        assertEquals(NewCleanResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(NewCleanResultActivity.MODE_BOOSTER, result.getIntExtra("param1", 0));
    }

    @Test
    public void titleBarIconsSayWhatTheyOpen() throws Exception {
        MemoryBoosterActivity booster = openWithRows();
        TextView settings = booster.findViewById(R.id.fwui_left_word);
        TextView games = booster.findViewById(R.id.fwui_right_word);
        assertEquals("Settings", settings.getText().toString());
        assertEquals("Games", games.getText().toString());
        // each word lies over its icon (a word of a gone icon has no size)
        assertTrue(settings.getWidth() > 0 && games.getWidth() > 0);
    }

    @Test
    public void rowMenuIgnoresTheApp() throws Exception {
        MemoryBoosterActivity booster = openWithRows();
        RecyclerView list = booster.findViewById(R.id.W2);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(View.VISIBLE, booster.findViewById(R.id.A9).getVisibility());
        booster.findViewById(R.id.i3).performClick();

        BaseScanItem ignored = ScanItemDao.getInstance().findByEnumTypeAndPackage("task_enum", "com.example.chat");
        assertNotNull(ignored);
        // the app's database outlives a Robolectric test: un-ignore as the ignore list screen does
        ScanItemDao.getInstance().removeItem(ignored);
        assertTrue(Await.until(() -> list.getAdapter().getItemCount() == 0));
    }

    @Test
    public void removingARowWithTheCheckedOnesTellsTheList() throws Exception {
        RecyclerView list = openWithRows().findViewById(R.id.W2);
        int[] removed = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                removed[0] += count;
            }
        });
        ((TaskAdapter) list.getAdapter()).removeItemAt(0, true);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(1, removed[0]);
    }
}
