/*
 * Hosts one IgnoreItemFragment page per ignore type in tabs, and lets the user add apps to the
 * "task_enum" list through AppSelectorActivity. onPageSelected tracks the current page and shows
 * the add button only for that type. onLeftImageClick fills the BoosterScanCache singleton with
 * the current entries and labels before starting the picker, and onActivityResult reads the result
 * tag back from the same cache. Picked package names are saved on a worker thread, after which
 * refreshHandler dismisses the loading dialog and refreshes the pager on the main thread.
 */
package com.jalnerel.mobilecare.settings.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.common.AppSelectorActivity;
import com.jalnerel.mobilecare.clean.booster.common.BoosterScanCache;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.ui.BaseTableActivity;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.util.ArrayList;

import clean.store.ScanItemDao;

public class SettingIgnoreListActivity extends BaseTableActivity {
	/**
	 * Built at most once, by whichever of onCreate or createPagerAdapter finds it null first. Its
	 * order is task_enum, junkfile_enum, privacy_record_enum, big_file_enum, download_file.
	 */
	protected ArrayList<IgnoreItemFragment> pages;
	
	protected IgnoreItemFragment selectedItem;
	
	/**
	 * Compared in onActivityResult against the request code that onLeftImageClick passes to
	 * startActivityForResult as the literal 1.
	 */
	private final int requestPick = 1;
	
	private final int messageRefresh = 2;
	
	private LoadingDialog progressDialog;
	
	/**
	 * Saves each picked package name as a ModelItem of the given type off the main thread. The
	 * dialog shown here is dismissed by refreshHandler once all items are saved.
	 */
	private void addIgnoreItems(final String type, final ArrayList<String> selected) {
		progressDialog = new LoadingDialog(this);
		progressDialog.show();
		new Thread() {
			
			@Override
			public void run() {
				ScanItemDao dao = ScanItemDao.getInstance();
				// Each picked package costs one store write. An empty selection saves nothing but
				// still sends the refresh message, which dismisses the dialog.
				for (String pName : selected) {
					ModelItem ignoreItem = ModelItem.instance(pName);
					ignoreItem.extractItemName();
					ignoreItem.setEnumType(type);
					dao.saveItem(ignoreItem);
				}
				
				// The dialog and pager are touched only from refreshHandler, never from this worker
				// thread.
				refreshHandler.sendEmptyMessage(messageRefresh);
			};
		}.start();
	}
	
	private IgnoreItemFragment createPage(String type, String title) {
		return new IgnoreItemFragment(type, title);
	}
	
	@Override
	protected Object getTitleData() {
		return getLocalizedString("setting_general_ignorelist");
	}
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		LogUtils.logErrorTagged("SettingIgnoreListActivity", "onPageSelected");
		// position indexes pages directly, because createPagerAdapter hands this same list to
		// createTabAdapter in tab order.
		selectedItem = pages.get(position);
		if ("task_enum".equals(selectedItem.getEnumType())) {
			leftImage.setVisibility(View.VISIBLE);
			leftImage.setEnabled(true);
		} else {
			leftImage.setVisibility(View.GONE);
			leftImage.setEnabled(false);
		}
	}
	
	@Override
	protected void onBackClick() {
		finish();
	}
	
	@Override
	protected void onLeftImageClick() {
		// selectedItem stays null until onCreate starts on page 0 or a page is selected, so a
		// click before either does nothing.
		if (selectedItem != null) {
			// The cache is cleared first so values from an earlier pick do not carry over. The
			// entries loadItems returns for the current page are then added, and the result tag
			// records which type the pick belongs to.
			BoosterScanCache.getInstance().clear();
			BoosterScanCache.getInstance().addItems(selectedItem.loadItems());
			BoosterScanCache.getInstance().setRequireLaunchable(false);
			BoosterScanCache.getInstance().setPageTitle(
					getLocalizedString("setting_add_ignore_no_choice_tip"));
			BoosterScanCache.getInstance().setPageName(
					getLocalizedString("setting_add_ignore_title"));
			BoosterScanCache.getInstance().setResultTag(selectedItem.getEnumType());
			Intent intent = new Intent();
			intent.setClass(this, AppSelectorActivity.class);
			startActivityForResult(intent, 1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == requestPick) {
			if (selectedItem == null) {
				return;
			}
			// The picker's tag takes precedence over the current page. A null or blank tag falls
			// back to the selected page's type. A different tag moves the pager to the page with
			// that type; for example, the tag "task_enum" while on page 2 sets page 0.
			String resultTag = BoosterScanCache.getInstance().getResultTag();
			if (resultTag == null || resultTag.trim().length() == 0) {
				resultTag = this.selectedItem.getEnumType();
			} else {
				if (!resultTag.equals(selectedItem.getEnumType())) {
					for (int i = 0, size = pages.size(); i < size; i++) {
						if (resultTag.equals(pages.get(i).getEnumType())) {
							viewPager.setCurrentItem(i);
						}
					}
				}
			}
			
			// Only RESULT_OK saves anything, though a canceled pick may still have switched the
			// page above.
			if (resultCode == RESULT_OK) {
				ArrayList<String> selected = data.getStringArrayListExtra("pagename");
				addIgnoreItems(resultTag, selected);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		this.onBackClick();
	}
	
	@Override
	protected PagerAdapter createPagerAdapter() {
		// titles and pages use the same five positions, so title i labels page i.
		String[] titles = new String[]{getLocalizedString("scan_type_memory_str"),
				getLocalizedString("scan_type_junkfiles_str"),
				getLocalizedString("scan_type_privacy_record"),
				getLocalizedString("junkfile_type_app_big_file_desc_str"),
				getLocalizedString("junkfile_type_download_file_str"),};
		// Reuses the list if onCreate already built it, so both paths end with a single set of
		// fragments.
		if (pages == null) {
			pages = new ArrayList<IgnoreItemFragment>();
			pages.add(createPage("task_enum",
					getLocalizedString("scan_type_memory_str")));
			pages.add(createPage("junkfile_enum",
					getLocalizedString("scan_type_junkfiles_str")));
			pages.add(createPage("privacy_record_enum",
					getLocalizedString("scan_type_privacy_record")));
			pages.add(createPage("big_file_enum",
					getLocalizedString("junkfile_type_app_big_file_desc_str")));
			pages.add(createPage("download_file",
					getLocalizedString("junkfile_type_download_file_str")));
		}
		return createTabAdapter(titles, pages);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.logErrorTagged("SettingIgnoreListActivity", "onCreate");
		
		// The index defaults to 1, so without the extra the activity opens on the junk-files tab
		// with the add button hidden. Only index 0 shows the button.
		int pageIndex = getIntent().getIntExtra("param1", 1);
		initTabsAtIndex(R.layout.Z3, pageIndex);
		leftImage.setImageResource(R.drawable.P1);
		((TextView) findViewById(R.id.fwui_left_word)).setText(getLocalizedString("shell_ignore_list_add"));
		// For starting page 0, selectedItem and the add button are set directly here.
		if (pageIndex == 0) {
			if (pages == null) {
			pages = new ArrayList<IgnoreItemFragment>();
			pages.add(createPage("task_enum",
					getLocalizedString("scan_type_memory_str")));
			pages.add(createPage("junkfile_enum",
					getLocalizedString("scan_type_junkfiles_str")));
			pages.add(createPage("privacy_record_enum",
					getLocalizedString("scan_type_privacy_record")));
			pages.add(createPage("big_file_enum",
					getLocalizedString("junkfile_type_app_big_file_desc_str")));
			pages.add(createPage("download_file",
					getLocalizedString("junkfile_type_download_file_str")));
			}
			selectedItem = pages.get(0);
			leftImage.setVisibility(View.VISIBLE);
			leftImage.setEnabled(true);
		} else {
			
			leftImage.setVisibility(View.GONE);
			leftImage.setEnabled(false);
		}
	}
	
	/**
	 * The field is initialized while the activity is constructed on the main thread, so the
	 * no-argument Handler binds to that looper and handleMessage runs there. The null check covers
	 * a refresh arriving when no dialog was created.
	 */
	@SuppressLint("HandlerLeak")
	Handler refreshHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == messageRefresh) {
				LogUtils.logErrorTagged("SettingIgnoreListActivity",
						"mPager.getAdapter().notifyDataSetChanged();");
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				viewPager.getAdapter().notifyDataSetChanged();
			}
		}
	};
	
	public PagerAdapter getPagerAdapter() {
		return viewPager.getAdapter();
	}
	
}
