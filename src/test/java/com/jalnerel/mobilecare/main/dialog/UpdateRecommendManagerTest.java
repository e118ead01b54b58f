package com.jalnerel.mobilecare.main.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UpdateRecommendManagerTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aServerRecommendationIsStoredAndShownOnce() {
        server.store().putFile("config/update_recommend", ("[{\"target_version\":\"\",\"status\":1,\"target_country\":\"\","
                + "\"min_sdk\":21,\"type\":\"feature\",\"link\":\"notification_clean\",\"title\":\"New: notification cleaner\","
                + "\"btn\":\"Try it\",\"pic\":\"\",\"content\":{\"is_array\":false,\"content\":\"Tidy your notification bar.\"}}]")
                .getBytes(StandardCharsets.UTF_8));
        AppPreferences.getInstance().setUpdateRecommendCheck(0);
        Application app = RuntimeEnvironment.getApplication();
        UpdateRecommendManager recommends = new UpdateRecommendManager(app);

        recommends.requestRecommend(false);
        Await.until("the stored recommendation", () -> !AppPreferences.getInstance().isUpdateRecommendDue());
        recommends.showRecommend(); // as MainActivity does when it opens
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateRecommendActivity.class.getName(), shown.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(UpdateRecommendActivity.class, shown).setup().get().isFinishing());

        recommends.showRecommend();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void fetch(UpdateRecommendManager recommends, String type, String country, String content) {
        server.store().putFile("config/update_recommend", ("[{\"target_version\":\"\",\"status\":1,\"target_country\":\"" + country
                + "\",\"min_sdk\":21,\"type\":\"" + type + "\",\"link\":\"notification_clean\",\"title\":\"New\","
                + "\"btn\":\"Try it\",\"pic\":\"\",\"content\":" + content + "}]").getBytes(StandardCharsets.UTF_8));
        AppPreferences.getInstance().setUpdateRecommendCheck(0);
        recommends.requestRecommend(false);
        Await.until("the stored recommendation", () -> !AppPreferences.getInstance().isUpdateRecommendDue());
    }

    @Test
    public void aStoredRecommendationForAnotherCountryDoesNotHideALaterOne() {
        Locale device = Locale.getDefault();
        Application app = RuntimeEnvironment.getApplication();
        UpdateRecommendManager recommends = new UpdateRecommendManager(app);
        try {
            Locale.setDefault(Locale.US);
            fetch(recommends, "tips", "US", "{\"is_array\":false,\"content\":\"Clean in one tap.\"}");
            Locale.setDefault(Locale.GERMANY); // the phone is taken to another country
            fetch(recommends, "feature", "", "{\"is_array\":false,\"content\":\"Tidy your notification bar.\"}");

            recommends.showRecommend();
        } finally {
            Locale.setDefault(device);
        }
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertNotNull(shown);
        assertEquals("feature", ((UpdateRecommandInfo) shown.getParcelableExtra(UpdateRecommendManager.KEY_CONFIG)).getType());
    }

    @Test
    public void aListRecommendationWhoseListCannotBeReadStillOpens() {
        Application app = RuntimeEnvironment.getApplication();
        UpdateRecommendManager recommends = new UpdateRecommendManager(app);
        fetch(recommends, "feature", "", "{\"is_array\":true,\"content\":\"Tidy your notification bar.\"}");

        recommends.showRecommend();
        Intent shown = shadowOf(app).getNextStartedActivity();
        UpdateRecommendActivity popup = Robolectric.buildActivity(UpdateRecommendActivity.class, shown).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // drawn
        assertFalse(popup.isFinishing());
    }
}
