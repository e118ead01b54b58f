package com.jalnerel.mobilecare.clean.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.settings.ui.MobileCarePreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import clean.store.ScanPreferences;

@RunWith(RobolectricTestRunner.class)
public class ScanPreferenceActivityTest {

    @Test
    public void scheduledScanOfTheScanSettingsStaysOffWithoutPremium() {
        MobileCarePreferenceActivity appSettings = Robolectric.buildActivity(MobileCarePreferenceActivity.class).setup().get();
        Preference scanRow = appSettings.findPreference(appSettings.getString(R.string.Ae));
        scanRow.getOnPreferenceClickListener().onPreferenceClick(scanRow);
        Intent open = shadowOf(appSettings).getNextStartedActivity();
        assertEquals(ScanPreferenceActivity.class.getName(), open.getComponent().getClassName());
        ScanPreferenceActivity settings = Robolectric.buildActivity(ScanPreferenceActivity.class, open).setup().get();
        Preference schedule = settings.findPreference(settings.getString(R.string.Ue));

        assertFalse(schedule.getOnPreferenceChangeListener().onPreferenceChange(schedule, true));

        assertFalse(ScanPreferences.getInstance().isAutoScanEnabled());
        assertTrue(shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }
}
