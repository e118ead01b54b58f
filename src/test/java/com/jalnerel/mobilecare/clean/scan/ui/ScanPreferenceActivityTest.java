package com.jalnerel.mobilecare.clean.scan.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.Preference;

import com.jalnerel.mobilecare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import clean.store.ScanPreferences;

@RunWith(RobolectricTestRunner.class)
public class ScanPreferenceActivityTest {

    @Test
    public void scheduledScanStaysOffWithoutPremium() {
        ScanPreferenceActivity settings = Robolectric.buildActivity(ScanPreferenceActivity.class).setup().get();
        Preference schedule = settings.findPreference(settings.getString(R.string.Ue));

        assertFalse(schedule.getOnPreferenceChangeListener().onPreferenceChange(schedule, true));

        assertFalse(ScanPreferences.getInstance().isAutoScanEnabled());
        assertTrue(shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }
}
