package com.syretor.android.ad.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.AdConfig;
import com.syretor.android.ad.AdLoaderConfig;
import com.syretor.android.ad.OnAdListener;
import com.syretor.android.ad.SyretorAdLoader;
import com.syretor.android.ad.loader.admob.AdMobAd;
import com.syretor.android.ad.loader.admob.AdmobConfigImpl;
import com.syretor.android.ad.loader.adt.AdtConfigImpl;
import com.syretor.android.ad.loader.facebook.FacebookAd;
import com.syretor.android.ad.loader.facebook.FacebookConfigImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The waterfall's rules, on configs given to SyretorAdLoader.init and the ad SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MagicAdLoaderTest {

    private static String source(String id, int quota, int weight) {
        String any = "\"target_version\":{\"content\":\"\",\"state\":0},\"target_country\":{\"content\":\"\",\"state\":0}";
        return "{\"ad_source_id\":\"" + id + "\",\"ad_id\":[{" + any + ",\"ad_source_token\":\"t\",\"ad_zone_id\":\"z_" + id + "\"}],"
                + "\"ad_quota\":[{" + any + ",\"value\":" + quota + "}],\"ad_weight\":[{" + any + ",\"value\":" + weight + "}]}";
    }

    private static Context init(String position, long distance, String hours, String... sources) {
        Context context = RuntimeEnvironment.getApplication();
        String json = "{\"ad_list\":[{\"ad_position\":\"" + position + "\",\"ad_position_attribute\":{\"show_distance\":"
                + distance + ",\"show_times\":\"" + hours + "\"},\"ad_content\":{\"ad_source\":[" + String.join(",", sources) + "]}}]}";
        SyretorAdLoader.init(context, new AdLoaderConfig.Builder(context).build(), json, true);
        return context;
    }

    /** Loads one ad for the position; the ads, or an empty list when the run failed. */
    private static List<Ad> load(Context context, String position) throws InterruptedException {
        return load(context, position, new FacebookConfigImpl(), new AdmobConfigImpl());
    }

    private static List<Ad> load(Context context, String position, AdConfig... configs) throws InterruptedException {
        final List<Ad> ads = new ArrayList<>();
        final boolean[] ended = {false};
        SyretorAdLoader.loadNativeAd(context, position, 1, Arrays.asList(configs), false, new OnAdListener() {
            public void onAdLoaded(List<Ad> loaded) { ads.addAll(loaded); }
            public void onAdLoadFail() { }
            public void onAdLoadEnd() { ended[0] = true; }
            public void onAdClose() { }
            public void onAdClick(Ad ad) { }
        });
        for (int i = 0; i < 500 && !ended[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the load ends", ended[0]);
        return ads;
    }

    @Test
    public void quotaSourcesComeFirstUntilTheirQuotaIsShown() throws Exception {
        Context context = init("p_order", 0, "", source("facebook", 1, 0), source("admob", 0, 1));
        List<Ad> first = load(context, "p_order");
        assertTrue(first.get(0) instanceof FacebookAd);
        first.get(0).onShow();
        assertTrue(load(context, "p_order").get(0) instanceof AdMobAd);
    }

    @Test
    public void showDistanceSkipsTheLoadsBetweenTwoShows() throws Exception {
        Context context = init("p_distance", 1, "", source("admob", 0, 1));
        List<Ad> first = load(context, "p_distance");
        assertEquals(1, first.size());
        first.get(0).onShow();
        assertEquals(0, load(context, "p_distance").size());
        assertEquals(1, load(context, "p_distance").size());
    }

    @Test
    public void showTimesAllowOnlyTheListedHours() throws Exception {
        int hour = Integer.parseInt(new SimpleDateFormat("HH", Locale.getDefault()).format(new Date()));
        Context context = init("p_hours", 0, ((hour + 1) % 24) + "," + ((hour + 2) % 24), source("admob", 0, 1));
        assertEquals(0, load(context, "p_hours").size());
        init("p_hours", 0, "x, " + hour, source("admob", 0, 1));
        assertEquals(1, load(context, "p_hours").size());
    }

    @Test
    public void aSourceWithNoLoaderGivesWayToTheNext() throws Exception {
        Context context = init("p_noloader", 0, "", source("adt", 1, 0), source("admob", 0, 1));
        assertTrue(load(context, "p_noloader", new AdtConfigImpl(), new AdmobConfigImpl()).get(0) instanceof AdMobAd);
    }
}
