package com.jalnerel.mobilecare.weeklyreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.jalnerel.mobilecare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        week.recordTypeFive();
        week.recordTypeFive();
        week.recordTypeOne();
        week.recordMemoryUsage(3);
        ReportPrefs prefs = new ReportPrefs();
        prefs.setLastReportTime(0);
        assertTrue(prefs.isReportDue());

        int[] after = shownCounts();
        assertEquals(before[0] + 2, after[0]);
        assertEquals(before[1] + 4, after[1]);
        assertFalse(prefs.isReportDue());
    }
}
