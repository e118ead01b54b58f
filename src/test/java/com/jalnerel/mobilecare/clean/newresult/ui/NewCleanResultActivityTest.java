package com.jalnerel.mobilecare.clean.newresult.ui;

import static com.jalnerel.mobilecare.Words.assertOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.pruductpromotion.dao.ProductPromotionDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import app.dao.AppInfoDao;
import app.taskkill.TaskConfigPrefs;
import clean.store.ScanPreferences;
import cleanresult.CleanResult;

@RunWith(RobolectricTestRunner.class)
public class NewCleanResultActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    private NewCleanResultActivity open(Intent intent) {
        NewCleanResultActivity page = Robolectric.buildActivity(NewCleanResultActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return page;
    }

    private static String text(NewCleanResultActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void eachModeShowsWhatItsJobFreed() {
        ScanPreferences.getInstance().setRepairCurrentSize(5_000_000L);
        NewCleanResultActivity scan = open(NewCleanResultActivity.createIntent(app, NewCleanResultActivity.MODE_SCAN));
        assertEquals("5", text(scan, R.id.Hg));
        assertTrue(text(scan, R.id.Ig), text(scan, R.id.Ig).startsWith("MB"));
        assertEquals("Close", text(scan, R.id.clean_result_close_word));
        assertTrue(scan.findViewById(R.id.clean_result_close_word).getWidth() > 0);

        TaskConfigPrefs.getInstance().setBoosterSize(300_000_000L);
        NewCleanResultActivity booster = open(NewCleanResultActivity.createIntent(app, NewCleanResultActivity.MODE_BOOSTER));
        assertEquals("300", text(booster, R.id.Hg));

        Intent nothingCleaned = NewCleanResultActivity.createIntent(app, NewCleanResultActivity.MODE_DEEP_SCAN).putExtra("param2", true);
        NewCleanResultActivity clean = open(nothingCleaned);
        assertEquals(app.getString(R.string.scan_clear), text(clean, R.id.Ig));
    }

    @Test
    public void leavingThePageFetchesThePromotionsFromTheServerThatTheNextPageShows() throws Exception {
        String config = "{\"weekly_report\":1,\"data\":[{\"target_country\":{\"state\":2,\"country_list\":\"\"},"
                + "\"target_version\":\"\",\"license\":\"\",\"type\":\"promotion\",\"child_type\":\"web\","
                + "\"icon_url\":\"\",\"title\":\"Try our game\",\"desc\":\"A new game\",\"url\":\"http://127.0.0.1/game\"}]}";
        server.store().putFile("config/result", config.getBytes(StandardCharsets.UTF_8));

        Robolectric.buildActivity(NewCleanResultActivity.class,
                NewCleanResultActivity.createIntent(app, NewCleanResultActivity.MODE_SCAN)).setup().destroy();

        AppInfoDao stored = new AppInfoDao(app);
        assertTrue(Await.until(() -> {
            List<CleanResult> all = stored.getAll();
            return all != null && all.size() == 1 && "Try our game".equals(all.get(0).getTitle());
        }));

        // the next page, with that promotion card, opens the full-screen getinsta offer of the product promotions
        String url = "http://127.0.0.1/getinsta";
        String promotions = "[{\"type\":8,\"version\":\"\",\"content\":{\"show_license\":\"all\","
                + "\"country\":{\"show_type\":0,\"content\":\"\"},\"url\":\"" + url + "\",\"visibility\":1}}]";
        server.store().putFile("config/product_promotion", promotions.getBytes(StandardCharsets.UTF_8));
        ServiceController<MobileCareService> service = Robolectric.buildService(MobileCareService.class).create();
        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.product_promotion_check");
        assertTrue(Await.until(() -> url.equals(ProductPromotionDao.getInstance().getPromotionText(8))));
        service.destroy();

        NewCleanResultActivity page = open(NewCleanResultActivity.createIntent(app, NewCleanResultActivity.MODE_SCAN));
        assertTrue(Await.until(() -> shadowOf(page).peekNextStartedActivity() != null));
        Intent full = shadowOf(page).getNextStartedActivity();
        assertEquals(InsFullPromotionActivity.class.getName(), full.getComponent().getClassName());
        InsFullPromotionActivity promotion = Robolectric.buildActivity(InsFullPromotionActivity.class, full).setup().get();
        assertOn("Close", promotion.getWindow().getDecorView(), R.id.clean_promotion_close_word, R.id.k6);
        promotion.findViewById(R.id.j6).performClick();
        assertEquals(Uri.parse(url), shadowOf(app).getNextStartedActivity().getData());
    }
}
