/*
 * Hosts a tabbed screen: a ViewPager filled by the subclass's createPagerAdapter, paired with a
 * styled PagerSlidingTabStrip. The starting tab comes from the tab_index intent extra read in
 * onCreate, or from initTabsAtIndex, and is applied when initTabs builds the pager. The strip
 * forwards page changes to this class, which keeps currentTab in step with the selected page.
 */
package com.jalnerel.mobilecare.framework.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.FreeRockViewPager;
import com.jalnerel.mobilecare.framework.customview.lollipop.PagerSlidingTabStrip;
import com.jalnerel.mobilecare.framework.module.FragmentTabsAdapter;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import java.util.List;

public abstract class BaseTableActivity extends BaseActivity implements ViewPager.OnPageChangeListener, FreeRockViewPager.PageChangeCallback {

  public static final String TAB_INDEX_KEY = "tab_index";

  protected ViewPager viewPager;
  protected PagerSlidingTabStrip tabStrip;
  protected int currentTab;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // A missing intent or extra gives tab 0. This runs after super.onCreate has already called
    // onInitData, so initTabs must be called later for the extra to take effect.
    currentTab = intent == null ? 0 : intent.getIntExtra(TAB_INDEX_KEY, 0);
  }


  protected abstract PagerAdapter createPagerAdapter();

  protected FragmentPagerAdapter createTabAdapter(String[] tabNames, List<? extends BaseFragment> tabFrgs) {
    return new FragmentTabsAdapter(getSupportFragmentManager(), tabFrgs, tabNames);
  }

  protected void initTabs(int layoutId) {
    initViews(layoutId);

    viewPager = (ViewPager) findViewById(R.id.Da);
    viewPager.setAdapter(createPagerAdapter());
    // Keeps up to five pages on each side of the current one alive instead of recreating them.
    viewPager.setOffscreenPageLimit(5);
    viewPager.setCurrentItem(currentTab);
    viewPager.setBackgroundColor(this.getResources().getColor(R.color.x0));

    tabStrip = (PagerSlidingTabStrip) findViewById(R.id.Ld);
    tabStrip.setTextSize(16);
    tabStrip.setTextColorResource(R.color.o0);
    tabStrip.setSelectTextColorResource(R.color.B);
    tabStrip.setUnderlineHeight(0);
    tabStrip.setTabPaddingLeftRight(DeviceUtils.dpToPx(20));

    tabStrip.setIndicatorHeight(DeviceUtils.dpToPx(4));
    tabStrip.setIndicatorColorResource(R.color.U1);

    tabStrip.setAllCaps(false);
    // The strip is set as both the page-change and pre-change listener, and setViewPager comes
    // last, after all styling is applied.
    tabStrip.setOnPageChangeListener(this);
    tabStrip.setOnPrePageChangeListener(this);
    tabStrip.setViewPager(viewPager);
  }

  protected void initTabsAtIndex(int layoutId, int index) {
    // An index of 0 keeps the existing currentTab. For example, with the extra set to 2,
    // initTabsAtIndex(id, 0) still opens tab 2.
    if (index != 0) {
      currentTab = index;
    }
    initTabs(layoutId);
  }

  @Override
  public void onPageScrollStateChanged(int arg0) {

  }

  @Override
  public void onPageScrolled(int arg0, float arg1, int arg2) {

  }

  @Override
  public void onPageSelected(int position) {
    currentTab = position;
    // Selecting the page at index 2 records an install-tracker event.
    if(position == 2) {
      InstallTracker.recordInstallResult(21, "app_manager_preInstall");
    }
  }
  @Override
  public boolean onPrePageChange(int index) {
    // Always returns true; subclasses override this to decide per index.
    return true;
  }
}
