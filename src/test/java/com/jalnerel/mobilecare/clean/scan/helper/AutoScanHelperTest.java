package com.jalnerel.mobilecare.clean.scan.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.jalnerel.mobilecare.clean.scan.receiver.AutoScanReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The scheduled scan's alarms: one weekly alarm per chosen day (clamped to 1..7), all cancellable. */
@RunWith(RobolectricTestRunner.class)
public class AutoScanHelperTest {

    @Test
    public void oneWeeklyAlarmPerChosenDayUntilCancelled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));

        AutoScanHelper.scheduleAutoScan("2, 5,9", "12:00");

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        Set<Integer> days = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            assertEquals(7L * 24 * 60 * 60 * 1000, alarm.interval);
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AutoScanReceiver.class.getName(), fired.getComponent().getClassName());
            assertEquals("param2", fired.getStringExtra("param1"));
            days.add(shadowOf(alarm.operation).getRequestCode());
        }
        assertEquals(Set.of(2, 5, 7), days);

        AutoScanHelper.cancelAutoScan();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
