package com.jalnerel.mobilecare.statistic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtmSourceReceiverTest {

    @Test
    public void anInstallReferrerKeepsItsCampaignSource() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=partner&utm_medium=banner"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("partner", TrackerConfig.getInstance().getUtmSource());
    }
}
