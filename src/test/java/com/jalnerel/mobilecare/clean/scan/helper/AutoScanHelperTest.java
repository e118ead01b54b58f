package com.jalnerel.mobilecare.clean.scan.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;


import com.jalnerel.mobilecare.clean.scan.receiver.AutoScanReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The scheduled scan's alarms: one weekly alarm per chosen day (clamped to 1..7), all cancellable. */
@RunWith(RobolectricTestRunner.class)
public class AutoScanHelperTest {

    @Test
    public void oneWeeklyAlarmPerChosenDayUntilCancelled() throws Exception {
        // AutoScanHelper keeps the context of the first test of the process: its alarms go there
        Field appContext = AutoScanHelper.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ((Context) appContext.get(null))
                .getSystemService(Context.ALARM_SERVICE));
        AutoScanHelper.cancelAutoScan();

        AutoScanHelper.scheduleAutoScan("2, 5,9", "12:00");

        Set<Integer> days = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : weeklyScanAlarms(alarms)) {
            assertEquals(7L * 24 * 60 * 60 * 1000, alarm.interval);
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AutoScanReceiver.class.getName(), fired.getComponent().getClassName());
            assertEquals("param2", fired.getStringExtra("param1"));
            days.add(shadowOf(alarm.operation).getRequestCode());
        }
        assertEquals(Set.of(2, 5, 7), days);

        AutoScanHelper.cancelAutoScan();
        assertTrue(weeklyScanAlarms(alarms).isEmpty());
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> weeklyScanAlarms(ShadowAlarmManager alarms) {
        List<ShadowAlarmManager.ScheduledAlarm> weekly = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent fired = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (fired != null && fired.getComponent() != null
                    && AutoScanReceiver.class.getName().equals(fired.getComponent().getClassName())
                    && "param2".equals(fired.getStringExtra("param1"))) {
                weekly.add(alarm);
            }
        }
        return weekly;
    }
}
