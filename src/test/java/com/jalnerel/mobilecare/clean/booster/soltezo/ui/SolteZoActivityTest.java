package com.jalnerel.mobilecare.clean.booster.soltezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.GridView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.Settle;
import com.jalnerel.mobilecare.clean.booster.common.AppSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolteZoActivityTest {

    public static final String GAME = "com.example.racer";
    private final Application app = RuntimeEnvironment.getApplication();

    /** An installed app with a launcher entry. */
    public static void installGame(Application app) {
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
    public void installed() {
        installGame(app);
    }

    @Test
    public void addedGameShowsInTheGridAndATapBoostsIt() throws Exception {
        SolteZoActivity games = Robolectric.buildActivity(SolteZoActivity.class, new Intent(app, SolteZoActivity.class)).setup().get();
        assertTrue(Settle.until(() -> games.findViewById(R.id.a6).isEnabled()));
        games.findViewById(R.id.a6).performClick();
        Intent select = shadowOf(games).getNextStartedActivity();
        assertEquals(AppSelectorActivity.class.getName(), select.getComponent().getClassName());

        AppSelectorActivity selector = Robolectric.buildActivity(AppSelectorActivity.class, select).setup().get();
        ListView apps = selector.findViewById(R.id.Oi);
        assertTrue(Settle.until(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 1));
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        selector.findViewById(R.id.H3).performClick();
        Settle.until(() -> selector.isFinishing());
        shadowOf(games).receiveResult(select, Activity.RESULT_OK, shadowOf(selector).getResultIntent());

        GridView grid = games.findViewById(R.id.wi);
        assertTrue(Settle.until(() -> grid.getAdapter().getCount() == 1));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent boost = shadowOf(games).getNextStartedActivity();
        assertEquals(BoosterActivity.class.getName(), boost.getComponent().getClassName());
        assertEquals(GAME, boost.getStringExtra("pkgName"));
    }

    @Test
    public void boosterLaunchesTheGame() throws Exception {
        Intent boost = new Intent(app, BoosterActivity.class).putExtra("pkgName", GAME).putExtra("param1", "Racer");
        BoosterActivity booster = Robolectric.buildActivity(BoosterActivity.class, boost).setup().get();

        assertTrue(Settle.until(() -> shadowOf(booster).peekNextStartedActivity() != null));
        assertEquals(GAME, shadowOf(booster).getNextStartedActivity().getComponent().getPackageName());
    }
}
