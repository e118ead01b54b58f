package com.jalnerel.mobilecare.scoreguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import app.account.AccountConfig;

@RunWith(RobolectricTestRunner.class)
public class ScoreGuideManagerTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aFreeUserWhoCleanedEnoughIsAskedToRate() throws Exception {
        AccountConfig.getInstance().setFreeProfile();
        AppPreferences prefs = AppPreferences.getInstance();
        // first used two days ago (the prompt waits a day); written where the settings object reads
        Field stored = BasePreferences.class.getDeclaredField("preferences");
        stored.setAccessible(true);
        ((SharedPreferences) stored.get(prefs)).edit()
                .putLong("use_amc_time", System.currentTimeMillis() - 2 * 86400000L).commit();
        prefs.setScoreGuideChecked(false);
        prefs.setScoreGuideShowTime(0);
        for (int i = 0; i < 5; i++) {
            prefs.incrementBoostCount();
        }
        server.store().putFile("config/score",
                "{\"target_country\":\"\",\"target_version\":\"\",\"content\":\"Enjoying the app?\"}".getBytes(StandardCharsets.UTF_8));
        Application app = RuntimeEnvironment.getApplication();

        new ScoreGuideManager().maybeShow("150 MB", 150L << 20, 1); // under 200 MB: not yet
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        new ScoreGuideManager().maybeShow("250 MB", 250L << 20, 1);
        Await.until("the rate prompt", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(ScoreGuideActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("Enjoying the app?", prompt.getStringExtra(ScoreGuideActivity.KEY_CONTENT));

        // closed with Back, without rating: not asked again for a week, though the clock started
        // at a check a month ago
        prefs.setScoreGuideShowTime(System.currentTimeMillis() - 30 * 86400000L);
        ActivityController<ScoreGuideActivity> shown = Robolectric.buildActivity(ScoreGuideActivity.class, prompt).setup();
        shown.get().onBackPressed();
        shown.pause().stop().destroy();
        assertTrue(prefs.getScoreGuideShowTime() > System.currentTimeMillis() + 6 * 86400000L);
    }
}
