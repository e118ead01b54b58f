package com.jalnerel.mobilecare.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.jalnerel.mobilecare.account.model.AccountInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.AccountConfig;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    /** A push as it arrives: the receiver hands it to GcmIntentService, which acts on its type. */
    private static Notification push(String type, String value) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("value", value));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1022);
    }

    @Test
    public void aPushedOfferIsShownToFreeUsersOnly() {
        AccountConfig.getInstance().setFreeProfile();
        assertNotNull(push(GcmIntentService.TYPE_CUSTOM_AD, "Spring offer|Half price this week|https://example.com/offer"));

        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        AccountInfo premium = new AccountInfo();
        premium.type = 2;
        premium.expiretime = System.currentTimeMillis() + 86400000L;
        AccountConfig.getInstance().updateServerInfo(premium);
        assertNull(push(GcmIntentService.TYPE_CUSTOM_AD, "Spring offer|Half price this week|https://example.com/offer"));
        AccountConfig.getInstance().setFreeProfile();
    }

    @Test
    public void aTrialPushSetsTheTrialButtonState() {
        push(GcmIntentService.TYPE_FREE_TRIAL, "01");
        assertEquals(0, new GcmSettings().getFreeTrial());
    }
}
