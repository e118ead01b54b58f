package com.jalnerel.mobilecare.statistic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.message.EventCenter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ActionTrackerServiceTest {
    private static final String START = "com.jalnerel.mobilecare.event.action_tracker_start";

    @Rule
    public ServerRule server = new ServerRule();

    private int sentCount(String type) {
        int count = 0;
        for (JsonObject report : server.store().list("stat/action")) {
            for (JsonElement counter : report.getAsJsonArray("action")) {
                if (type.equals(counter.getAsJsonObject().get("type").getAsString())) {
                    count += counter.getAsJsonObject().get("counter").getAsInt();
                }
            }
        }
        return count;
    }

    @Test
    public void usedFeaturesAreCountedAndSent() throws Exception {
        TrackerConfig.getInstance().setLastActionSendTime(0);
        InstallTracker.recordInstallResult(19, "app_manager");
        InstallTracker.recordInstallResult(19, "app_manager");
        ServiceController<MobileCareService> service = Robolectric.buildService(MobileCareService.class).create().startCommand(0, 1);

        EventCenter.getInstance().sendEvent(START);
        // the counters are process-wide, so earlier tests' counts may come along (or first)
        Await.until("the app manager's count", () -> sentCount("19") >= 2);
        service.destroy();
    }
}
