package com.jalnerel.mobilecare.clean.booster.soltezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.Settle;
import com.jalnerel.mobilecare.clean.booster.common.AppSelectorActivity;
import com.jalnerel.mobilecare.clean.booster.taskkill.ui.MemoryBoosterActivity;
import com.jalnerel.mobilecare.settings.ui.GamePreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SolteZoActivityTest {

    public static final String GAME = "com.example.racer";
    private final Application app = RuntimeEnvironment.getApplication();

    /** An installed app with a launcher entry (and the app's cached package list dropped). */
    public static void installGame(Application app) throws Exception {
        Settle.forgetCachedPackages();
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        game.applicationInfo.sourceDir = "/data/app/racer.apk";
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).installPackage(game);
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
    }

    @Before
    public void installed() throws Exception {
        installGame(app);
    }

    /** The game booster is opened from the title bar of the memory booster (on a 4 GB device). */
    @Test
    public void addedGameShowsInTheGridAndATapBoostsIt() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ActivityController<MemoryBoosterActivity> memoryBooster = Robolectric.buildActivity(MemoryBoosterActivity.class).setup();
        memoryBooster.get().findViewById(R.id.og).performClick();
        Intent open = shadowOf(memoryBooster.get()).getNextStartedActivity();
        memoryBooster.destroy();
        assertEquals(SolteZoActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<SolteZoActivity> screen = Robolectric.buildActivity(SolteZoActivity.class, open).setup();
        SolteZoActivity games = screen.get();
        assertTrue(Await.until(() -> games.findViewById(R.id.a6).isEnabled()));
        // the settings icon and the add button carry their words; the add button's slides away with it
        TextView settings = games.findViewById(R.id.fwui_left_word);
        TextView add = games.findViewById(R.id.clean_game_add_word);
        assertEquals("Settings", settings.getText().toString());
        assertEquals("Add", add.getText().toString());
        assertTrue(settings.getWidth() > 0 && add.getWidth() > 0);
        games.findViewById(R.id.a6).setTranslationY(300); // where scrolling the grid slides it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(300f, add.getTranslationY(), 0f);
        games.findViewById(R.id.a6).setTranslationY(0);
        GridView grid = addTheGame(games);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent boost = shadowOf(games).getNextStartedActivity();
        assertEquals(BoosterActivity.class.getName(), boost.getComponent().getClassName());
        assertEquals(GAME, boost.getStringExtra("pkgName"));
        screen.destroy();
    }

    /** Adds the one installed game through the add button and the app selector; the grid then lists it. */
    private static GridView addTheGame(SolteZoActivity games) {
        games.findViewById(R.id.a6).performClick();
        Intent select = shadowOf(games).getNextStartedActivity();
        assertEquals(AppSelectorActivity.class.getName(), select.getComponent().getClassName());
        ActivityController<AppSelectorActivity> selecting = Robolectric.buildActivity(AppSelectorActivity.class, select).setup();
        AppSelectorActivity selector = selecting.get();
        ListView apps = selector.findViewById(R.id.Oi);
        assertTrue(Await.until(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 1));
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        selector.findViewById(R.id.H3).performClick();
        Await.until(() -> selector.isFinishing());
        shadowOf(games).receiveResult(select, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        selecting.destroy();
        GridView grid = games.findViewById(R.id.wi);
        assertTrue(Await.until(() -> grid.getAdapter().getCount() == 1));
        return grid;
    }

    @Test
    public void settingsStillOpenAfterAGameIsAdded() throws Exception {
        ActivityController<SolteZoActivity> screen = Robolectric.buildActivity(SolteZoActivity.class).setup();
        SolteZoActivity games = screen.get();
        assertTrue(Await.until(() -> games.findViewById(R.id.a6).isEnabled()));
        addTheGame(games);

        View settings = games.findViewById(R.id.lg);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            settings.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(games).getNextStartedActivity();
        assertEquals(GamePreferenceActivity.class.getName(), opened.getComponent().getClassName());
        screen.destroy();
    }

    @Test
    public void boosterLaunchesTheGame() throws Exception {
        Intent boost = new Intent(app, BoosterActivity.class).putExtra("pkgName", GAME).putExtra("param1", "Racer");
        BoosterActivity booster = Robolectric.buildActivity(BoosterActivity.class, boost).setup().get();

        assertTrue(Await.until(() -> shadowOf(booster).peekNextStartedActivity() != null));
        assertEquals(GAME, shadowOf(booster).getNextStartedActivity().getComponent().getPackageName());
    }
}
