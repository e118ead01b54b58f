package com.jalnerel.mobilecare.system.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.system.services.StartServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemReceiversTest {

    @Test
    public void aConnectivityChangeStartsTheServiceAndTellsTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> events = new ArrayList<>();
        MessageListener listener = events::add;
        EventCenter.getInstance().addListener(EventCenter.NETWORK_STATE_CHANGED, listener);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        EventCenter.getInstance().removeListener(EventCenter.NETWORK_STATE_CHANGED, listener);

        // from API 26 a service is started from the background through StartServiceActivity
        Intent trampoline = shadowOf(app).getNextStartedActivity();
        assertEquals(StartServiceActivity.class.getName(), trampoline.getComponent().getClassName());
        Intent service = trampoline.getParcelableExtra("intent");
        assertEquals(MobileCareService.class.getName(), service.getComponent().getClassName());
        assertFalse(events.isEmpty());
    }
}
