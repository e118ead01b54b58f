package com.jalnerel.mobilecare.framework.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockHistoryDao;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlockHistoryEntity;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.BlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

  /** The call-log page subscribes to the block event and reloads its list when it comes. */
  @Test
  public void subscribedMessageReachesTheFragment() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlockActivity.class)
        .putExtra(BaseTableActivity.TAB_INDEX_KEY, 0);
    BlockActivity activity = Robolectric.buildActivity(BlockActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    View callPage = activity.viewPager.getChildAt(0);
    assertEquals(View.VISIBLE, callPage.findViewById(R.id.R8).getVisibility());

    BlockHistoryEntity blocked = new BlockHistoryEntity();
    blocked.setCategory(BlockHistoryEntity.CALL_LOG);
    blocked.setPhoneNumber("5550100");
    blocked.setDate(System.currentTimeMillis());
    new BlockHistoryDao(activity).addEntry(blocked);
    EventCenter.getInstance().sendEvent(EventCenter.BLOCK_NOTIFICATION);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, callPage.findViewById(R.id.R8).getVisibility());
  }
}
