package com.jalnerel.mobilecare.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.framework.analytics.AnalyticsTracker;
import com.jalnerel.mobilecare.main.ui.WelcomeActivity;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.statistic.TrackerConfig;
import com.jalnerel.mobilecare.system.receiver.AlarmReceiver;
import com.jalnerel.mobilecare.system.receiver.ApkReceiver;
import com.jalnerel.mobilecare.system.receiver.ChargingReceiver;
import com.jalnerel.mobilecare.system.receiver.NetStateReceiver;
import com.jalnerel.mobilecare.system.receiver.ScreenBroadcastReceiver;
import com.jalnerel.mobilecare.system.receiver.WifiReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobileCareServiceTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static final Class<?>[] RECEIVERS = {ApkReceiver.class, ScreenBroadcastReceiver.class,
            ChargingReceiver.class, AlarmReceiver.class, NetStateReceiver.class, WifiReceiver.class};

    private static List<Class<?>> registeredReceivers() {
        List<Class<?>> types = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            types.add(receiver.getClass());
            if (receiver instanceof AlarmReceiver) {
                // clock apps' broadcasts: Android 14 refuses this registration without the flag
                assertEquals(Context.RECEIVER_EXPORTED, wrapper.flags & Context.RECEIVER_EXPORTED);
            }
        }
        return types;
    }

    /** Waits for the action counts that ActionTrackerService uploads and returns the first type. */
    private String uploadedActionType() throws InterruptedException {
        for (int i = 0; i < 500 && server.store().list("stat/action").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return server.store().list("stat/action").get(0)
                .getAsJsonArray("action").get(0).getAsJsonObject().get("type").getAsString();
    }

    @Test
    public void theServiceHostsItsComponentsAndReceiversWhileItRuns() {
        // the launcher screen starts the service
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!MobileCareService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        ServiceController<MobileCareService> service =
                Robolectric.buildService(MobileCareService.class, start).create().startCommand(0, 1);
        List<Class<?>> running = registeredReceivers();

        // a hosted component (analytics statistics) drops the tracker when the language changes
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        EventCenter.getInstance().sendEvent(EventCenter.LANGUAGE_CHANGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(tracker, AnalyticsTracker.getInstance());

        service.destroy();
        List<Class<?>> stopped = registeredReceivers();
        for (Class<?> type : RECEIVERS) {
            // those declared in the manifest as well stay registered from it
            assertTrue(type.getSimpleName(),
                    Collections.frequency(running, type) > Collections.frequency(stopped, type));
        }
    }

    @Test
    public void theRestartActionRestartsTheComponentsThatUploadStatistics() throws Exception {
        TrackerConfig.getInstance().clear2();
        InstallTracker.recordInstallResult(7, null);
        Intent restart = new Intent(MobileCareService.ACTION_RESTART_SERVICE);
        ServiceController<MobileCareService> service =
                Robolectric.buildService(MobileCareService.class, restart).create().startCommand(0, 1);

        assertEquals("7", uploadedActionType());
        service.destroy();
    }

    @Test
    public void aNetworkChangeReachesTheComponentsThroughTheRuntimeReceiver() throws Exception {
        TrackerConfig.getInstance().clear2();
        InstallTracker.recordInstallResult(7, null);
        ServiceController<MobileCareService> service =
                Robolectric.buildService(MobileCareService.class).create().startCommand(0, 1);

        // NetStateReceiver turns it into "network_state_changed", on which the statistics upload
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("7", uploadedActionType());
        service.destroy();
    }
}
