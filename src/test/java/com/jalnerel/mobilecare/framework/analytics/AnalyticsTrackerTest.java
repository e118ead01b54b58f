package com.jalnerel.mobilecare.framework.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    @Test
    public void eventsReachAnalyticsWithNamesCutTo32Characters() {
        AnalyticsTracker.reset();
        AnalyticsTracker.getInstance().trackEvent("weekly_report_share_to_facebook_clicked");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        String last = logs.get(logs.size() - 1).msg;
        assertTrue(last, last.startsWith("event weekly_report_share_to_facebook_ "));
        assertTrue(last, last.contains("category=conventional"));
        assertEquals(1, logs.stream().filter(l -> l.msg.startsWith("property app_version=")).count());
    }
}
