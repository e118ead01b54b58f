package com.syretor.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syretor.android.ad.loader.api.pubnative.PubnativeConfigImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.jalnerel.mobilecare.ServerRule;

/**
 * A web API ad (Pubnative, answered by the replacement server) through the waterfall into the
 * native card: bound views, the impression beacon and the click.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyretorAdViewTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void webAdIsBoundShownAndClicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String any = "\"target_version\":{\"content\":\"\",\"state\":0},\"target_country\":{\"content\":\"\",\"state\":0}";
        SyretorAdLoader.init(app, new AdLoaderConfig.Builder(app).build(), "{\"ad_list\":[{\"ad_position\":\"p_web\","
                + "\"ad_position_attribute\":{\"show_distance\":0,\"show_times\":\"\"},\"ad_content\":{\"ad_source\":[{"
                + "\"ad_source_id\":\"pubnative\",\"ad_id\":[{" + any + ",\"ad_source_token\":\"app\",\"ad_zone_id\":\"1\"}],"
                + "\"ad_weight\":[{" + any + ",\"value\":1}]}]}}]}", true);

        final List<Ad> ads = new ArrayList<>();
        SyretorAdLoader.loadNativeAd(app, "p_web", 1, Collections.<AdConfig>singletonList(new PubnativeConfigImpl()),
                false, new OnAdListener() {
                    public void onAdLoaded(List<Ad> loaded) { ads.addAll(loaded); }
                    public void onAdLoadFail() { }
                    public void onAdLoadEnd() { }
                    public void onAdClose() { }
                    public void onAdClick(Ad ad) { }
                });
        await(() -> !ads.isEmpty());

        Context context = app;
        SyretorAdView card = new SyretorAdView(context);
        TextView title = new TextView(context);
        title.setId(View.generateViewId());
        ImageView icon = new ImageView(context);
        icon.setId(View.generateViewId());
        FrameLayout choices = new FrameLayout(context);
        choices.setId(View.generateViewId());
        card.addView(title);
        card.addView(icon);
        card.addView(choices);
        card.setAd(ads.get(0));
        card.displayTitle(title.getId());
        card.displayIcon(icon.getId(), 0);
        card.displayAdChoicesIcon(choices.getId());
        card.registerView();
        assertEquals("Battery Booster", title.getText().toString());
        assertEquals(View.VISIBLE, icon.getVisibility());

        card.onShow();
        await(() -> server.store().list("ad/impression").size() == 1);
        title.performClick();
        await(() -> server.store().list("ad/click").size() == 1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertTrue(opened.getDataString().endsWith("/adserver/click?ad=booster"));
    }
}
