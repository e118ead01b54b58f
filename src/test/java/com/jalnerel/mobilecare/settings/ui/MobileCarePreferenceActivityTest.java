package com.jalnerel.mobilecare.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.jalnerel.mobilecare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileCarePreferenceActivityTest {

    @Test
    public void settingsRowsOpenTheirScreens() {
        MobileCarePreferenceActivity settings = Robolectric.buildActivity(MobileCarePreferenceActivity.class).setup().get();

        settings.onPreferenceClicked(settings.findPreference(settings.getString(R.string.we)));
        assertEquals(BlockPreferenceActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.onPreferenceClicked(settings.findPreference(settings.getString(R.string.Ie)));
        assertEquals(SettingIgnoreListActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
