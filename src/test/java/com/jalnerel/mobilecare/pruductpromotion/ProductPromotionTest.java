package com.jalnerel.mobilecare.pruductpromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.pruductpromotion.dao.NewProductPreferences;
import com.jalnerel.mobilecare.pruductpromotion.helper.ProductPromotionHelper;
import com.jalnerel.mobilecare.pruductpromotion.ui.AppLaunchADActivity;
import com.jalnerel.mobilecare.pruductpromotion.ui.NewAppADActivity;
import com.jalnerel.mobilecare.update.ProductPromotionUpdater;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import language.LanguageSettings;

@RunWith(RobolectricTestRunner.class)
public class ProductPromotionTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static String products(String buttons) {
        return "{\"applist\":[{\"visibility\":1,\"show_license\":\"\",\"version\":{\"show_type\":0,\"content\":\"\"},"
                + "\"country\":{\"show_type\":0,\"content\":\"\"},\"position\":\"3\",\"target\":[\"com.whatsapp\"],"
                + "\"title\":\"Keep your chats safe\",\"btn\":\"" + buttons + "\",\"name\":\"Guard\",\"pkg\":\"com.example.guard\","
                + "\"desc\":\"Scans the files you receive.\",\"icon\":\"\",\"url\":\"http://127.0.0.1/guard\",\"goto_type\":0}]}";
    }

    @Before
    public void noPromotionShownYet() {
        NewProductPreferences.getInstance().setLaunchAppShowTime(0);
    }

    @Test
    public void aTargetAppsStartShowsTheServersPromotionAtMostOnceAWeek() throws Exception {
        LanguageSettings.getInstance().setLanguageCode("values-en");
        server.store().putFile("config/new_product_en", products("Later|Install").getBytes(StandardCharsets.UTF_8));
        ServerRule.offMain(() -> {
            ProductPromotionUpdater.getInstance().update(true);
            return null;
        });
        Application app = RuntimeEnvironment.getApplication();

        ProductPromotionHelper.launchAdForPackage("com.whatsapp");
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLaunchADActivity.class.getName(), shown.getComponent().getClassName());
        AppLaunchADActivity ad = Robolectric.buildActivity(AppLaunchADActivity.class, shown).setup().get();
        assertEquals("Keep your chats safe", ((TextView) ad.findViewById(R.id.Hf)).getText().toString());

        ProductPromotionHelper.launchAdForPackage("com.whatsapp");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPromotionWithoutButtonTextsUsesTheAppGridPage() {
        NewProductPreferences.getInstance().saveInfo(products(""));
        ProductPromotionHelper.launchAdForPackage("com.whatsapp");
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewAppADActivity.class.getName(), shown.getComponent().getClassName());
    }

    @Test
    public void installWithoutADownloadLinkOpensTheStorePage() {
        NewProductPreferences.getInstance().saveInfo(products("Later|Install").replace("http://127.0.0.1/guard", ""));
        Application app = RuntimeEnvironment.getApplication();
        ProductPromotionHelper.launchAdForPackage("com.whatsapp");
        AppLaunchADActivity ad = Robolectric.buildActivity(AppLaunchADActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ad.findViewById(R.id.f3).performClick();
        assertEquals("market://details?id=com.example.guard", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
