package com.jalnerel.mobilecare.framework.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.taskkill.ui.TaskPreferenceActivity;
import com.jalnerel.mobilecare.framework.customview.ToggleButton;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;

import app.taskkill.TaskConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasePreferenceActivityTest {

  @Test
  public void toggleRowReadsAndWritesItsKey() {
    Context context = RuntimeEnvironment.getApplication();
    String key = context.getString(R.string.Ke);
    SharedPreferences prefs = context.getSharedPreferences("task_config", Context.MODE_PRIVATE);
    prefs.edit().putBoolean(key, true).commit();

    TaskPreferenceActivity activity = Robolectric.buildActivity(TaskPreferenceActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(LanguageResourceLoader.getString("task_killer"),
        ((TextView) activity.findViewById(R.id.sg)).getText().toString());
    ListView list = activity.getListView();
    int row = 0;
    while (!key.equals(((Preference) list.getAdapter().getItem(row)).getKey())) {
      row++;
    }
    assertTrue(((ToggleButton) list.getChildAt(row).findViewById(android.R.id.toggle)).isChecked());

    // A tap on the row asks onPreferenceChanged, which copies the new value into TaskConfigPrefs.
    list.performItemClick(list.getChildAt(row), row, row);
    assertFalse(prefs.getBoolean(key, true));
    assertFalse(TaskConfigPrefs.getInstance().isShowKillResultTip());
    list.performItemClick(list.getChildAt(row), row, row);
    assertTrue(prefs.getBoolean(key, false));
    assertTrue(TaskConfigPrefs.getInstance().isShowKillResultTip());
  }
}
