package com.jalnerel.mobilecare.clean.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.helper.ScanLogger;
import com.jalnerel.mobilecare.framework.helper.ConfigHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScanLogActivityTest {

    private static File writeLog(int prefix, String line) {
        ScanLogger logger = new ScanLogger();
        logger.open(prefix);
        logger.writeLine(line);
        logger.writeLine("Deleted: /sdcard/app/debug.log");
        logger.writeLine("param1");
        logger.close();
        return logger.findLatestLog(prefix);
    }

    @Test
    public void scanLogRowListsLogsDeletesTheSelectedOneAndShowsDetailsAndTheirItems() throws Exception {
        File scanLog = writeLog(1, "Junkfiles:8 KB");
        File autoLog = writeLog(3, "Cache:2 MB");

        ScanPreferenceActivity settings = Robolectric.buildActivity(ScanPreferenceActivity.class).setup().get();
        Preference logRow = settings.findPreference(settings.getString(R.string.Se));
        logRow.getOnPreferenceClickListener().onPreferenceClick(logRow);
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(ScanLogActivity.class.getName(), open.getComponent().getClassName());

        ScanLogActivity logs = Robolectric.buildActivity(ScanLogActivity.class, open).setup().get();
        ListView list = logs.findViewById(R.id.Oi);
        assertTrue(Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.dj)).getText().toString().equals(logs.getString(R.string.scan_log_type_auto))) {
                row.findViewById(R.id.m4).performClick();
            }
        }
        assertTrue(logs.findViewById(R.id.H3).isEnabled());
        logs.findViewById(R.id.H3).performClick();
        assertTrue(Await.until(() -> !autoLog.exists()));
        assertTrue(scanLog.exists());

        assertTrue(Await.until(() -> list.getAdapter().getCount() == 1));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(logs).getNextStartedActivity();
        assertEquals(scanLog.getPath(), detail.getStringExtra("param1"));
        ScanLogDetailActivity page = Robolectric.buildActivity(ScanLogDetailActivity.class, detail).setup().get();
        ListView entries = page.findViewById(R.id.x9);
        assertTrue(Await.until(() -> entries.getAdapter() != null && entries.getAdapter().getCount() == 1));

        entries.getAdapter().getView(0, null, entries).findViewById(R.id.jj).performClick();
        Intent more = shadowOf(page).getNextStartedActivity();
        assertEquals(ScanLogItemDetailsActivity.class.getName(), more.getComponent().getClassName());
        TextView deleted = Robolectric.buildActivity(ScanLogItemDetailsActivity.class, more).setup().get().findViewById(R.id.ij);
        assertTrue(Await.until(() -> deleted.getText().toString().contains("/sdcard/app/debug.log")));
    }

    /** Re-opened after the log screen is gone (which clears the entry text), the details screen stops loading. */
    @Test
    public void detailsScreenWithoutItsTextStopsLoading() {
        ConfigHolder.getInstance().setValue(null);
        ScanLogItemDetailsActivity details = Robolectric.buildActivity(ScanLogItemDetailsActivity.class).setup().get();
        assertEquals(View.VISIBLE, details.findViewById(R.id.M9).getVisibility());
        assertTrue(Await.until(() -> details.findViewById(R.id.M9).getVisibility() == View.GONE));
    }
}
