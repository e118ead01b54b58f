/*
 * Hosts a tabbed pager of app-list pages and passes user input on to them. createPagerAdapter
 * builds the shared page list: three pages always, plus a fourth when the scanner reports the SD
 * card as mounted. onPrePageChange and onKeyDown index that list by currentTab. Search text,
 * search close and sort-button clicks go out as EventCenter events rather than direct calls on the
 * pages. onDestroy empties and releases the list.
 */
package com.jalnerel.mobilecare.slidemenu.appmanager.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.storage.SdCardMoveScanner;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.SearchView;
import com.jalnerel.mobilecare.framework.ui.BaseTableActivity;
import com.jalnerel.mobilecare.message.EventCenter;

import java.util.ArrayList;
import java.util.List;

public class AppManagerActivity extends BaseTableActivity implements View.OnClickListener {

	public static final int TAB_FIRST = 0;
	public static final int TAB_SECOND = 1;
	public static final int TAB_THIRD = 2;
	public static final int TAB_FOURTH = 3;
	public static final int TAB_FIFTH = 4;

	/**
	 * Holds the result of checkSdMounted from the last adapter build and decides whether the
	 * fourth page exists.
	 */
	private boolean hasMoveTab;
	/**
	 * Page fragments in the order they are added to the tab adapter, so currentTab selects the
	 * page shown.
	 */
	private List<AppListBaseFragment> pages = new ArrayList<>();
	private SdCardMoveScanner config;

	public AppManagerActivity() {
		// Created in the constructor so createPagerAdapter can query it whenever the base class
		// builds the adapter.
		config = new SdCardMoveScanner();
	}

	@Override
	protected Object getTitleData() {
		return getLocalizedString("app_manager");
	}


	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
	}


	@Override
	public boolean onPrePageChange(int position) {
		// The current page decides whether the switch to position may happen, and its answer is
		// returned unchanged.
		return pages.get(currentTab).onPrePageChange(position);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.kg) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTabs(R.layout.Q3);
		// search box and sort button: the pages listen for the app_manager_* events
		SearchView searchView = (SearchView) findViewById(R.id.Wc);
		searchView.setVisibility(View.VISIBLE);
		searchView.setActivityAndListener(this, new SearchView.SearchListener() {
			@Override
			public void onSearchTextChanged(String newText) {
				EventCenter.getInstance().sendStringEvent(EventCenter.APP_MANAGER_SEARCH, "param1", newText);
			}

			@Override
			public void onSearchSubmitted(String query) {
				EventCenter.getInstance().sendStringEvent(EventCenter.APP_MANAGER_SEARCH, "param1", query);
			}

			@Override
			public void onSearchClosed() {
				EventCenter.getInstance().sendEvent(EventCenter.APP_MANAGER_SEARCH_CLEAR);
			}

			@Override
			public void onSearchOpened() {
			}
		});
		rightImage.setImageResource(R.mipmap.tools_sort);
		((TextView) findViewById(R.id.fwui_right_word)).setText(getLocalizedString("tools_app_manager_sort"));
		rightImage.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onRightImageClick() {
		// Only broadcasts the click, so each listening page chooses how to re-sort its own list.
		EventCenter.getInstance().sendEvent(EventCenter.APP_MANAGER_SORT_CLICK);
	}


	@Override
	protected void onDestroy() {
		if (pages != null) {
			pages.clear();
			pages = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The current page gets the key first, and if it returns true the default activity
		// handling is skipped.
		if (pages.get(currentTab).onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected PagerAdapter createPagerAdapter() {

		hasMoveTab = config.checkSdMounted();

		String[] titles = new String[]{getLocalizedString("app_manager_categroy_appdelte"),
				getLocalizedString("app_manager_categroy_apk"),
				getLocalizedString("app_manager_preinstall"),
				getLocalizedString("app_manager_categroy_appmove")};

		// The adding order matches the order of the first three titles.
		pages.add(new UserAppUninstallFragment());
		pages.add(new ApkFilesFragment());
		pages.add(new AppUninstallFragment());
		// the move page is only added when moving apps is supported
		if (hasMoveTab) {
			pages.add(new AppListFragment());
		}
		return createTabAdapter(titles, pages);
	}

}
