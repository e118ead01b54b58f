package com.jalnerel.mobilecare.framework.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalnerel.mobilecare.slidemenu.blocker.ui.BlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseTableActivityTest {

  /** The block notification opens the SMS tab with "tab_index" 1. */
  @Test
  public void tabIndexExtraOpensThatTabAndTabTapsTurnThePager() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlockActivity.class)
        .putExtra(BaseTableActivity.TAB_INDEX_KEY, 1);
    BlockActivity activity = Robolectric.buildActivity(BlockActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, activity.viewPager.getCurrentItem());

    // A tap on the first tab asks onPrePageChange, turns the pager, and the pager's listener
    // reaches the screen's onPageSelected, which shows the left image again.
    activity.leftImage.setVisibility(View.GONE);
    ((ViewGroup) activity.tabStrip.getChildAt(0)).getChildAt(0).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, activity.viewPager.getCurrentItem());
    assertEquals(View.VISIBLE, activity.leftImage.getVisibility());
  }
}
