/*
 * Hosts the blocking history as a two-tab pager, calls first and SMS second, where each tab is a
 * BlockHistoryListFragment told its source through the "param1" argument. The pages list is filled
 * while the pager adapter is built. It lets the activity pass page-change checks, activity results
 * and key presses to the fragment on the current tab before handling them itself. The left header
 * image, which onPageSelected sets along with its localized label, opens BlockPreferenceActivity.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseTableActivity;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.settings.ui.BlockPreferenceActivity;

import java.util.ArrayList;
import java.util.List;

public class BlockActivity extends BaseTableActivity {

	/**
	 * Fragments in tab order, indexed by currentTab; createPagerAdapter must fill it before any
	 * call is forwarded.
	 */
	private List<BlockerBaseFragment> pages = new ArrayList<BlockerBaseFragment>();

	@Override
	protected Object getTitleData() {
		return getLocalizedString("anti_spam_str");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTabs(R.layout.Q3);
		tabStrip.setTabPaddingLeftRight(DeviceUtils.dpToPx(50.0F));
		// Sets the header image and label for the starting tab before the user switches tabs.
		onPageSelected(currentTab);// update views
	}

	@Override
	protected PagerAdapter createPagerAdapter() {
		// Titles and fragments are added in the same order, so tab i shows pages.get(i).
		String[] tabs = new String[]{
				getLocalizedString("block_tab_call"),
				getLocalizedString("block_tab_sms"),
		};
		BlockHistoryListFragment call = new BlockHistoryListFragment();
		Bundle args = new Bundle();
		args.putString("param1", "call_log");
		call.setArguments(args);
		pages.add(call);
		BlockHistoryListFragment sms = new BlockHistoryListFragment();
		Bundle smsArgs = new Bundle();
		smsArgs.putString("param1", "sms");
		sms.setArguments(smsArgs);
		pages.add(sms);
		return createTabAdapter(tabs, pages);
	}

	@Override
	public void onPageSelected(int position) {
		leftImage.setImageResource(R.mipmap.w4);
		((TextView) findViewById(R.id.fwui_left_word)).setText(getLocalizedString("tools_block_settings"));
		leftImage.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onPrePageChange(int newPosition) {
		// The current fragment decides whether leaving its tab is allowed.
		return pages.get(currentTab).onPrePageChange(newPosition);
	}

	@Override
	protected void onLeftImageClick() {
		Intent intent = new Intent();
		intent.setClass(this, BlockPreferenceActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The current fragment sees the result before the default handling.
		pages.get(currentTab).onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The current fragment gets the key first; the default handling runs only when the
		// fragment returns false.
		return pages.get(currentTab).onKeyDown(keyCode, event)
				|| super.onKeyDown(keyCode, event);// 处理手机的back键的
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public boolean onPermissionResult(int requestCode,
	                                  String[] optionalPermsList,
	                                  int optionalRes,
	                                  boolean[] grantedList) {
		// For optionalRes 4 with a non-empty result array, granting every permission refreshes the
		// header, and any denial closes the screen.
		if (grantedList != null && grantedList.length > 0) {
			switch (optionalRes) {
				case 4:
					boolean granted = true;
					for (boolean grant : grantedList) {
						if (!grant) {
							granted = false;
							break;
						}
					}
					if (granted) {
						onPageSelected(currentTab);
					} else {
						finish();
					}
					break;
			}
		}
		return super.onPermissionResult(requestCode, optionalPermsList, optionalRes, grantedList);
	}

}
