package com.jalnerel.mobilecare.framework.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiParamsRequestTest {
    @Rule
    public ServerRule server = new ServerRule();

    static class MailEntity extends BaseApiParamEntity {
        String email = "user@example.com";

        MailEntity(String type) {
            setType(type);
        }
    }

    @Test
    public void theEntityIsPostedAsItsJsonAndAnUnknownTypeIsRefused() throws Exception {
        BaseEntity answer = ServerRule.offMain(() ->
                new ApiParamsRequest().getPostResult(new MailEntity("no_such_type"), BaseEntity.class));

        assertEquals(1, answer.result);
        assertFalse(answer.isSuccess());
        JsonObject posted = server.store().list("api/no_such_type").get(0);
        assertEquals("user@example.com", posted.get("email").getAsString());
    }

    @Test
    public void anExpiredTokenAnnouncesTheLogoutAndOfflineNothingIsSent() throws Exception {
        List<Intent> events = new ArrayList<>();
        MessageListener listener = events::add;
        EventCenter.getInstance().addListener(EventCenter.ACCOUNT_DOWNLINE, listener);
        BaseEntity answer = ServerRule.offMain(() ->
                new ApiParamsRequest().getPostResult(new MailEntity("test_expired_token"), BaseEntity.class));
        shadowOf(Looper.getMainLooper()).idle();
        EventCenter.getInstance().removeListener(EventCenter.ACCOUNT_DOWNLINE, listener);
        assertEquals(5, answer.result);
        assertEquals(1, events.size());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(new ApiParamsRequest().getPostResult(new MailEntity("no_such_type"), BaseEntity.class));
        assertTrue(server.store().list("api/no_such_type").isEmpty());
    }
}
