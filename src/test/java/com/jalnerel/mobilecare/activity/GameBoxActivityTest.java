package com.jalnerel.mobilecare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.Settle;
import com.jalnerel.mobilecare.clean.booster.soltezo.ui.AppSelectorSingleInstanceModeActivity;
import com.jalnerel.mobilecare.clean.booster.soltezo.ui.BoosterActivity;
import com.jalnerel.mobilecare.clean.booster.soltezo.ui.SolteZoActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameBoxActivityTest {

    @Test
    public void gameBoxAddsTheChosenGameAndATapBoostsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SolteZoActivityTest.installGame(app);
        GameBoxActivity box = Robolectric.buildActivity(GameBoxActivity.class, new Intent(app, GameBoxActivity.class)).setup().get();

        box.findViewById(R.id.Gi).performClick();
        Intent select = shadowOf(box).getNextStartedActivity();
        assertEquals(AppSelectorSingleInstanceModeActivity.class.getName(), select.getComponent().getClassName());
        AppSelectorSingleInstanceModeActivity selector = Robolectric.buildActivity(AppSelectorSingleInstanceModeActivity.class, select).setup().get();
        ListView apps = selector.findViewById(R.id.Oi);
        assertTrue(Settle.until(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 1));
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        selector.findViewById(R.id.H3).performClick();

        GridView grid = box.findViewById(R.id.wi);
        assertTrue(Settle.until(() -> grid.getAdapter().getCount() == 1));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent boost = shadowOf(box).getNextStartedActivity();
        assertEquals(BoosterActivity.class.getName(), boost.getComponent().getClassName());
        assertEquals(SolteZoActivityTest.GAME, boost.getStringExtra("pkgName"));
    }
}
