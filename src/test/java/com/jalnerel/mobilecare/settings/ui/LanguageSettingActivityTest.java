package com.jalnerel.mobilecare.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageSettingActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void pickingRussianShowsRussianTextsAndEnglishBringsThemBack() {
        MobileCarePreferenceActivity settings = Robolectric.buildActivity(MobileCarePreferenceActivity.class).setup().get();
        TextView title = settings.findViewById(R.id.sg);

        pickLanguage(settings, "Русский");
        assertEquals("Настройки", title.getText().toString());
        assertEquals("Язык", settings.findPreference(settings.getString(R.string.Le)).getTitle().toString());
        assertEquals("Держите телефон чистым, быстрым и защищённым", settings.getLocalizedString("app_start_text1"));

        pickLanguage(settings, "English");
        assertEquals("Settings", title.getText().toString());
        assertEquals("Language", settings.findPreference(settings.getString(R.string.Le)).getTitle().toString());
        assertEquals("Keep your phone clean, fast and safe", settings.getLocalizedString("app_start_text1"));
    }

    /** Taps the settings' language row, then the language's row on the screen it opens. */
    private static void pickLanguage(MobileCarePreferenceActivity settings, String name) {
        ListView rows = settings.getListView();
        int row = 0;
        while (!settings.getString(R.string.Le).equals(((Preference) rows.getAdapter().getItem(row)).getKey())) {
            row++;
        }
        rows.performItemClick(rows.getChildAt(row), row, row);
        Intent opened = shadowOf(settings).getNextStartedActivity();

        LanguageSettingActivity languages = Robolectric.buildActivity(LanguageSettingActivity.class, opened).setup().get();
        ListView list = languages.findViewById(R.id.y9);
        int pick = 0;
        while (!name.equals(list.getAdapter().getItem(pick))) {
            pick++;
        }
        list.performItemClick(list.getChildAt(pick), pick, pick);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(languages.isFinishing());
    }
}
