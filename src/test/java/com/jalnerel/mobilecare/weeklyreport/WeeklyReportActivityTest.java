package com.jalnerel.mobilecare.weeklyreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WeeklyReportActivityTest {

    private static int[] shownCounts() {
        WeeklyReportActivity report = Robolectric.buildActivity(WeeklyReportActivity.class).setup().get();
        return new int[]{
                Integer.parseInt(((TextView) report.findViewById(R.id.Ne)).getText().toString()), // boosts
                Integer.parseInt(((TextView) report.findViewById(R.id.Pe)).getText().toString())}; // types 0, 1, 4
    }

    @Test
    public void theReportSumsTheWeeksUseAndIsNotDueAgainForAWeek() {
        int[] before = shownCounts();
        WeeklyReportManager week = WeeklyReportManager.getInstance(RuntimeEnvironment.getApplication());
        week.recordPhoneBooster();
        week.recordPhoneBooster();
        week.recordWifiSecurity();
        week.recordMemoryUsage(3);
        ReportPrefs prefs = new ReportPrefs();
        prefs.setLastReportTime(0);
        assertTrue(prefs.isReportDue());

        int[] after = shownCounts();
        assertEquals(before[0] + 2, after[0]);
        assertEquals(before[1] + 4, after[1]);
        assertFalse(prefs.isReportDue());
    }

    @Test
    public void theReportIsSharedAsAnImageThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter images = new IntentFilter(Intent.ACTION_SEND);
        images.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, images);

        WeeklyReportActivity report = Robolectric.buildActivity(WeeklyReportActivity.class).setup().get();
        report.findViewById(R.id.h3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the ripple runs first
        ShareTextActivity targets = Robolectric.buildActivity(ShareTextActivity.class,
                shadowOf(report).getNextStartedActivity()).setup().get();
        ListView list = targets.findViewById(R.id.ed);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.example.chat", send.getPackage());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalnerel.mobilecare.fileprovider", image.getAuthority());
        assertEquals("mobilecare", image.getPathSegments().get(0)); // external-path "mobilecare/"
        // the captured report is still there to send
        assertTrue(new ShareHelper().getShareFile(image.getLastPathSegment(), false).length() > 0);
    }
}
