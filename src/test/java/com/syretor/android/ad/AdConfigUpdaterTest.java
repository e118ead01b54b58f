package com.syretor.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.jalnerel.mobilecare.ServerRule;
import com.syretor.android.ad.store.AdIdStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import server.ReplacementServer;

/**
 * The ad config is fetched from its update URL again only once the check interval has passed
 * since the check time the loader stored.
 */
@RunWith(RobolectricTestRunner.class)
public class AdConfigUpdaterTest {
    private static final long HOUR = 60 * 60 * 1000L;

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void updateWaitsItsIntervalSinceTheStoredCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String any = "\"target_version\":{\"content\":\"\",\"state\":0},\"target_country\":{\"content\":\"\",\"state\":0}";
        server.store().putFile("config/ad", ("{\"ad_list\":[{\"ad_position\":\"p_new\",\"ad_position_attribute\":"
                + "{\"show_distance\":0},\"ad_content\":{\"ad_source\":[{\"ad_source_id\":\"admob\",\"ad_id\":[{" + any
                + ",\"ad_zone_id\":\"z\"}],\"ad_weight\":[{" + any + ",\"value\":1}]}]}}]}").getBytes(StandardCharsets.UTF_8));
        AdLoaderConfig config = new AdLoaderConfig.Builder(app)
                .setAdConfigUpdateUrl(ReplacementServer.appSetting("ad.config.url"))
                .setAdConfigUpdateCheckIntervalTime(12 * HOUR).build();
        SharedPreferences stored = app.getSharedPreferences("syretor_ad_store", Context.MODE_PRIVATE);

        long hourAgo = System.currentTimeMillis() - HOUR;
        stored.edit().putLong("last_check_time", hourAgo).commit();
        SyretorAdLoader.init(app, config, "{\"ad_list\":[]}", true);
        assertEquals(hourAgo, AdIdStore.getInstance().getLastCheckTime());

        stored.edit().putLong("last_check_time", System.currentTimeMillis() - 13 * HOUR).commit();
        SyretorAdLoader.init(app, config, "{\"ad_list\":[]}", true);
        for (int i = 0; i < 500 && !SyretorAdLoader.hasAdSources(app, "p_new"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(SyretorAdLoader.hasAdSources(app, "p_new"));
    }
}
