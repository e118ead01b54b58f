package com.jalnerel.mobilecare.ad.adload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.main.ui.WelcomeActivity;
import com.syretor.android.ad.Ad;
import com.syretor.android.ad.OnAdListener;
import com.syretor.android.ad.SyretorAdLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.account.AccountConfig;

/**
 * The ad bootstrap from the app's start (the launcher screen's first run sets up AdInitHelper,
 * which fetches the ad config from its update URL) and the screens' ad requests through
 * AdLoaderManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalnerel.mobilecare.ad.adload.AdLoaderManager")
public class AdLoaderManagerTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** Records what a screen gets. */
    private static class Screen implements OnAdListener {
        final List<Ad> ads = new ArrayList<>();
        boolean failed;
        boolean ended;

        public void onAdLoaded(List<Ad> loaded) { ads.addAll(loaded); }
        public void onAdLoadFail() { failed = true; }
        public void onAdLoadEnd() { ended = true; }
        public void onAdClose() { }
        public void onAdClick(Ad ad) { }
    }

    /** One ad position served by the Pubnative web API (the replacement server answers it). */
    private static String webPosition(String position) {
        String any = "\"target_version\":{\"content\":\"\",\"state\":0},\"target_country\":{\"content\":\"\",\"state\":0}";
        return "{\"ad_position\":\"" + position + "\",\"ad_position_attribute\":{\"show_distance\":0},\"ad_content\":"
                + "{\"ad_source\":[{\"ad_source_id\":\"pubnative\",\"ad_id\":[{" + any + ",\"ad_source_token\":\"app\","
                + "\"ad_zone_id\":\"1\"}],\"ad_weight\":[{" + any + ",\"value\":1}]}]}}";
    }

    /**
     * The singletons (AdInitHelper, the loader's stores) live as long as the process, so the
     * bootstrap and the screens' loads are one run, as in the app.
     */
    @Test
    public void bootstrapUpdatesTheConfigAndScreensGetAdsThroughTheWaterfallAndTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.store().putFile("config/ad", ("{\"ad_list\":[" + webPosition("notify_clear") + ","
                + webPosition("desktop_widget") + "]}").getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(Await.until(() -> !SyretorAdLoader.hasAdSources(app, AdPosition.RESULT_INSET.getKey())));
        assertTrue(SyretorAdLoader.hasAdSources(app, AdPosition.DESKTOP_WIDGET.getKey()));

        AdLoaderManager manager = new AdLoaderManager(app);
        Screen notifyClear = new Screen();
        manager.loadAd(AdPosition.NOTIFY_CLEAR, notifyClear);
        assertTrue(Await.until(() -> notifyClear.ended));
        assertEquals("Battery Booster", notifyClear.ads.get(0).getTitle());

        manager.putCache(AdPosition.DESKTOP_WIDGET, notifyClear.ads);
        Screen widget = new Screen();
        manager.loadAd(AdPosition.DESKTOP_WIDGET, widget);
        assertSame(notifyClear.ads.get(0), widget.ads.get(0));
        Screen again = new Screen();
        manager.loadAd(AdPosition.DESKTOP_WIDGET, again);
        assertTrue(again.ads.isEmpty());

        // the manager's own clock reads follow the test clock (instrumentedPackages)
        manager.putCache(AdPosition.DESKTOP_WIDGET, notifyClear.ads);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        Screen late = new Screen();
        manager.loadAd(AdPosition.DESKTOP_WIDGET, late);
        assertFalse(late.ads.contains(notifyClear.ads.get(0)));
    }

    @Test
    public void proAccountsGetNoAds() {
        AccountConfig.getInstance().setAccountType(1);
        try {
            Screen screen = new Screen();
            new AdLoaderManager(RuntimeEnvironment.getApplication()).loadAd(AdPosition.NOTIFY_CLEAR, screen);
            assertTrue(screen.failed);
            assertTrue(screen.ads.isEmpty());
        } finally {
            AccountConfig.getInstance().setAccountType(0);
        }
    }
}
