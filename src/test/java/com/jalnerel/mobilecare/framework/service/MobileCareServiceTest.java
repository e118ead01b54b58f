package com.jalnerel.mobilecare.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.framework.analytics.AnalyticsTracker;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.statistic.TrackerConfig;
import com.jalnerel.mobilecare.system.receiver.AlarmReceiver;
import com.jalnerel.mobilecare.system.receiver.ApkReceiver;
import com.jalnerel.mobilecare.system.receiver.ChargingReceiver;
import com.jalnerel.mobilecare.system.receiver.ScreenBroadcastReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MobileCareServiceTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static Set<Class<?>> registeredReceivers() {
        Set<Class<?>> types = new HashSet<>();
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            types.add(receiver.getClass());
        }
        return types;
    }

    @Test
    public void theServiceHostsItsComponentsAndReceiversWhileItRuns() {
        ServiceController<MobileCareService> service =
                Robolectric.buildService(MobileCareService.class).create().startCommand(0, 1);
        Set<Class<?>> receivers = registeredReceivers();
        for (Class<?> type : new Class<?>[]{ApkReceiver.class, ScreenBroadcastReceiver.class,
                ChargingReceiver.class, AlarmReceiver.class}) {
            assertTrue(type.getSimpleName(), receivers.contains(type));
        }

        // a hosted component (analytics statistics) drops the tracker when the language changes
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        EventCenter.getInstance().sendEvent(EventCenter.LANGUAGE_CHANGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(tracker, AnalyticsTracker.getInstance());

        service.destroy();
        receivers = registeredReceivers();
        for (Class<?> type : new Class<?>[]{ApkReceiver.class, ScreenBroadcastReceiver.class,
                ChargingReceiver.class, AlarmReceiver.class}) {
            assertTrue(type.getSimpleName(), !receivers.contains(type));
        }
    }

    @Test
    public void theRestartActionRestartsTheComponentsThatUploadStatistics() throws Exception {
        TrackerConfig.getInstance().clear2();
        InstallTracker.recordInstallResult(7, null);
        Intent restart = new Intent(MobileCareService.ACTION_RESTART_SERVICE);
        ServiceController<MobileCareService> service =
                Robolectric.buildService(MobileCareService.class, restart).create().startCommand(0, 1);

        for (int i = 0; i < 500 && server.store().list("stat/action").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("7", server.store().list("stat/action").get(0)
                .getAsJsonArray("action").get(0).getAsJsonObject().get("type").getAsString());
        service.destroy();
    }
}
