package com.jalnerel.mobilecare.activity;

import static com.jalnerel.mobilecare.Words.assertOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.GridView;
import android.widget.ListView;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.soltezo.ui.AppSelectorSingleInstanceModeActivity;
import com.jalnerel.mobilecare.clean.booster.soltezo.ui.BoosterActivity;
import com.jalnerel.mobilecare.clean.booster.soltezo.ui.SolteZoActivity;
import com.jalnerel.mobilecare.clean.booster.soltezo.ui.SolteZoActivityTest;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameBoxActivityTest {

    @Test
    public void shortcutOfTheGameBoosterOpensTheGameBoxThatAddsAndBoostsGames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SolteZoActivityTest.installGame(app);
        // the game booster offers the home-screen shortcut when it is first left
        ActivityController<SolteZoActivity> games = Robolectric.buildActivity(SolteZoActivity.class).setup();
        games.get().onBackPressed();
        ((MessageDialog) ShadowDialog.getLatestDialog()).getNegativeButton().performClick();
        games.destroy();
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent launch = pinned.get(0).getIntent();
        assertEquals(GameBoxActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<GameBoxActivity> screen = Robolectric.buildActivity(GameBoxActivity.class, launch).setup();
        GameBoxActivity box = screen.get();

        // the add button carries its word, on the button's own edges
        assertOn("Add", box.getWindow().getDecorView(), R.id.clean_game_box_add_word, R.id.Gi);
        box.findViewById(R.id.Gi).performClick();
        Intent select = shadowOf(box).getNextStartedActivity();
        assertEquals(AppSelectorSingleInstanceModeActivity.class.getName(), select.getComponent().getClassName());
        ActivityController<AppSelectorSingleInstanceModeActivity> selecting =
                Robolectric.buildActivity(AppSelectorSingleInstanceModeActivity.class, select).setup();
        AppSelectorSingleInstanceModeActivity selector = selecting.get();
        ListView apps = selector.findViewById(R.id.Oi);
        assertTrue(Await.until(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 1));
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        selector.findViewById(R.id.H3).performClick();

        GridView grid = box.findViewById(R.id.wi);
        assertTrue(Await.until(() -> grid.getAdapter().getCount() == 1));
        selecting.destroy();
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent boost = shadowOf(box).getNextStartedActivity();
        assertEquals(BoosterActivity.class.getName(), boost.getComponent().getClassName());
        assertEquals(SolteZoActivityTest.GAME, boost.getStringExtra("pkgName"));
        screen.destroy();
    }
}
