package com.jalnerel.mobilecare.framework.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.ui.ScanPreferenceActivity;
import com.jalnerel.mobilecare.settings.ui.MobileCarePreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomTogglePreferenceTest {

  @Test
  public void onlyTheLockedPremiumRowShowsPro() {
    MobileCarePreferenceActivity settings = Robolectric.buildActivity(MobileCarePreferenceActivity.class).setup().get();
    ListView list = settings.getListView();
    int realtime = 4, scan = 9; // rows of res/xml/h.xml, categories included
    assertEquals(settings.getString(R.string.se), ((Preference) list.getItemAtPosition(realtime)).getKey());
    assertEquals(View.GONE, list.getChildAt(realtime).findViewById(R.id.pro_mark).getVisibility());

    list.setSelection(scan); // scrolled down to the Scan row
    shadowOf(Looper.getMainLooper()).idle();
    list.performItemClick(list.getChildAt(scan - list.getFirstVisiblePosition()), scan, scan);
    ScanPreferenceActivity scanSettings = Robolectric.buildActivity(ScanPreferenceActivity.class,
        shadowOf(settings).getNextStartedActivity()).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // the scheduled scan is premium, locked for a free user
    assertEquals(View.VISIBLE, scanSettings.getListView().getChildAt(0).findViewById(R.id.pro_mark).getVisibility());
  }
}
