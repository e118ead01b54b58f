/*
 * Lists installed apps, system apps included, with their size and version so the user can remove
 * them. When root is available, rows are checkable and the bottom button removes every checked app
 * through a root command; without root, tapping a row opens the system app-details screen.
 * onCreateView binds the views and registers a package-removal receiver. setUserVisibleHint then
 * reaches onVisibleToUser, which creates the PagedAppListController; the controller calls back
 * into scanApps, and the scan feeds AppItems to it through a handler. appList is the single
 * section inside sectionList, and the stopped flag lets the destroy callbacks end a scan that is
 * still running.
 */
package com.jalnerel.mobilecare.slidemenu.appmanager.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.engnie.SystemAppFilter;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.customview.FreeRockMorePagesListView;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.MarqueeTextView;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.root.helper.RootCommandRunner;
import com.jalnerel.mobilecare.root.helper.RootEnvironment;
import com.jalnerel.mobilecare.root.helper.RootOperation;
import com.jalnerel.mobilecare.slidemenu.appmanager.helper.AppListManager;
import com.jalnerel.mobilecare.slidemenu.appmanager.helper.PagedAppListController;
import appstate.ViewStateHelper;
import appmodel.AppItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fields such as loadingDialog, pageStateHelper and emptyView, and getStringByKey, are not
 * declared here, so they come from AppListBaseFragment.
 */
public class AppUninstallFragment extends AppListBaseFragment {

	private View bottomBar;
	/**
	 * Created anew by every scan and stopped in both destroy callbacks.
	 */
	private SystemAppFilter appScanner;

	/**
	 * MSG_ROOT_CHECKED is handled by messageHandler below. MSG_SCAN_DONE and MSG_ITEM_FOUND are
	 * sent to the handler that the controller passes to attachHandler.
	 */
	private final int MSG_ROOT_CHECKED = 10;
	protected final int MSG_SCAN_DONE = 3;
	protected final int MSG_ITEM_FOUND = 6;

	private IntentFilter intentFilter;
	/**
	 * The scan loop checks this on every item; the destroy callbacks set it so the loop ends, and
	 * the load callbacks clear it again.
	 */
	private boolean stopped = false;
	private PagedAppListController appAdapter;
	/**
	 * The scan adds appList as the only section, so position lookups and the checked-size total
	 * walk this list of lists.
	 */
	private ArrayList<List<AppItem>> sectionList = new ArrayList<List<AppItem>>();
	private ArrayList<AppItem> appList = new ArrayList<AppItem>();
	private AppRemovedReceiver removeReceiver = new AppRemovedReceiver();
	/**
	 * Chooses between checking a row for root removal and opening the settings page.
	 */
	private boolean rootMode;
	private RippleButton uninstallButton;
	private FreeRockMorePagesListView appListView;
	private MarqueeTextView tipView;
	ViewStateHelper viewState = new ViewStateHelper();

	private boolean resumed;
	private AppListManager appListHelper;
	private boolean initialized;
	private boolean visibleToUser;
	View rootView;
	Activity activity;
	/**
	 * Returning false from the callback also lets Handler.handleMessage run, which does nothing by
	 * default.
	 */
	private final Handler messageHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == MSG_ROOT_CHECKED) {
				// The Boolean boxed by scanApps.
				rootMode = (Boolean)msg.obj;
				// With root, the bottom bar appears with the button disabled until
				// updateUninstallButton finds a checked row.
				if(rootMode) {
					bottomBar.setVisibility(View.VISIBLE);
					uninstallButton.setText(LanguageResourceLoader.getString("uninstall"));
					uninstallButton.setEnabled(false);
					tipView.setVisibility( viewState.isTipEnabled() ? View.VISIBLE : View.GONE);
					tipView.setFocusable(true);
					viewState.setTipShown(true);
				} else {
					uninstallButton.setVisibility(View.GONE);
					tipView.setVisibility( viewState.isTipEnabled() ? View.VISIBLE : View.GONE);
					uninstallButton.setVisibility(View.GONE);
					bottomBar.setVisibility(View.GONE);
					viewState.setTipShown(true);
				}

			}
			return false;
		}

	});

	/**
	 * Synchronized, so the list is never edited by two of these calls at once. The search runs
	 * from the end and removes only the first match it meets; if no package matches, the button
	 * and the list are still refreshed.
	 */
	private synchronized void removeAppByPackage(String pkg) {
		// first dismiss uninstall dialog if any
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

		for (int i = appList.size() - 1; i >= 0; i--) {
			AppItem appItem = appList.get(i);
			if (appItem.packageName.equals(pkg)) {
				appList.remove(i);
				break;
			}
		}
		updateUninstallButton();
		syncAdapters();
		LogUtils.logDebug("--app remove success!" + pkg);

	}

	/**
	 * Sorts before refreshing, so the redrawn rows follow the new size order.
	 */
	private void syncAdapters() {
		if (sectionList == null) {
			return;
		}
		appListHelper.sortBySizeDescending(appList);
		appAdapter.refresh();
	}

	/**
	 * Sums the sizes of checked items across all sections, rewriting the button text after each
	 * one so that the last text shows the full total. For example, checked items of 3 MB and 5 MB
	 * leave the label showing 8 MB. With nothing checked, the plain disabled label is restored.
	 */
	private void updateUninstallButton() {
		final int sectionCount = sectionList.size();
		boolean hasChecked = false;
		long checksize = 0;
		for (int i = 0; i < sectionCount; ++i) {
			List<AppItem> appList = sectionList.get(i);
			Iterator<AppItem> it = appList.iterator();

			while(it.hasNext()) {
				AppItem appItem = it.next();
				if(appItem.checked) {
					checksize += appItem.modelItem.getSize();
					hasChecked = true;
					uninstallButton.setEnabled(true);
					uninstallButton.setText(LanguageResourceLoader.getString("uninstall")+"("+Formatter.formatFileSize(getActivity(), checksize)+")");
				}
			}
		}
		if(!hasChecked){
			uninstallButton.setEnabled(false);
			uninstallButton.setText(LanguageResourceLoader.getString("uninstall"));
		}
	}

	/**
	 * The root check runs first, and its result is delivered to messageHandler to set up the
	 * views. The scanner is told not to skip system apps. If start fails, or the scan is stopped
	 * mid-loop, no MSG_SCAN_DONE is sent. The loop ends when get returns null.
	 */
	private void scanApps(Handler callerHandler) {
		rootMode = RootEnvironment.ensureRootAccess();
		messageHandler.sendMessage(callerHandler.obtainMessage(MSG_ROOT_CHECKED, rootMode));
		appScanner = new SystemAppFilter();
		appScanner.setSkipSystemApps(false);
		if (!appScanner.start()) {
			return;
		}

		sectionList.add(appList);
		while (!stopped) {
			ModelItem item = appScanner.get();
			if (item == null) {
				break;
			}
			// Items the scanner rejects, and items without a package name, never reach the list.
			if (!appScanner.accept(item)) {
				continue;
			}
			final String packageName = item.getPackageName();

			// invalid applications
			if (packageName == null || packageName.trim().length() == 0) {
				continue;
			}

			if (stopped) {
				return;
			}

			AppItem appItem = buildAppItem(item);
			// Each item is handed to the controller's handler instead of being added here; it
			// joins appList through onItemUpdated.
			callerHandler.sendMessage(callerHandler.obtainMessage(MSG_ITEM_FOUND, appItem));

		}

		callerHandler.sendEmptyMessage(MSG_SCAN_DONE);
	}

	/**
	 * The size is the length of the package's source file, which File.length reports as 0 when the
	 * file is missing. That size is stored back on the model item so that the checked-size total
	 * can use it.
	 */
	private AppItem buildAppItem(ModelItem item) {
		AppItem appItem = new AppItem();
		final String packageName = item.getPackageName();
		appItem.packageName = packageName;
		appItem.modelItem = item;
		appItem.icon = item.extractDrawableIcon();

		appItem.label = item.extractItemName();
		long fileSize = new File(appItem.modelItem.getSourceDir()).length();
		appItem.modelItem.setSize(fileSize);
		String[] transedSize = SizeFormatter.formatSizeParts(fileSize, 0);
		// pick the precision by how many digits the integer part has
		int unitLen = transedSize[0].length();
		// A first pass with 0 picks the precision: one integer digit reformats with 2, two digits
		// with 1, and longer numbers keep 0. This keeps the shown number at about three digits.
		if(unitLen == 1){
			transedSize = SizeFormatter.formatSizeParts(fileSize, 2);
		}else if(unitLen == 2){
			transedSize = SizeFormatter.formatSizeParts(fileSize, 1);
		}
		// Joins the number part and the unit part.
		appItem.sizeText = transedSize[0]+ transedSize[1];
		appItem.versionName = PackageUtils.getVersionName(appItem.packageName);

		return appItem;
	}

	/**
	 * Receives the controller's loading, binding and click events for the list.
	 */
	PagedAppListController.ListEventListener adapterCallback = new PagedAppListController.ListEventListener() {

		@Override
		public void onLoadStarted() {
			pageStateHelper.show();
		}

		// Runs the whole scan from within this callback, sending results to the handler supplied.
		@Override
		public void attachHandler(Handler h) {
			scanApps(h);
		}

		@Override
		public void onLoadFinished() {
			tipView.setEnabled(true);
			stopped=false;
		}

		@Override
		public void bindItemView(View v, AppItem o) {
			bindAppItem(v, o);
		}

		@Override
		public void onSectionsReady() {
			stopped = false;
			tipView.setEnabled(true);
			tipView.setFocusable(true);
			appListHelper.sortBySizeDescending(appList);
		}

		@Override
		public void onAppItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			handleItemClick(parent, view, position, id);
		}

		@Override
		public void onDataReady() {
			pageStateHelper.hide();
			tipView.setEnabled(true);
		}

		@Override
		public void onHeaderBound(View v, int position) {
		}

		@Override
		public void onItemUpdated(AppItem appItem) {
			// Appending here grows section 0, since appList is that section.
			appList.add(appItem);
		}

		@Override
		public void onItemChecked(View v, int position, boolean checked) {
		}


		@Override
		public void onPageReady() {
			stopped = false;
		}

		private void bindAppItem(View v, AppItem appItem) {
			ImageView imgView = (ImageView) v.findViewById(R.id.yi);
			TextView labelTextView = (TextView) v.findViewById(R.id.Qi);
			TextView sizeTextView = (TextView) v.findViewById(R.id.O0);
			TextView versionTextView = (TextView) v.findViewById(R.id.N0);
			Drawable icon = appItem.icon;
			if (icon != null) {
				imgView.setImageDrawable(icon);
			} else {
				// Falls back to a bundled icon when the app has none.
				imgView.setImageResource(R.mipmap.A);
			}
			labelTextView.setText(appItem.label);
			String infos = LanguageResourceLoader.getString("app_version_code") + ":" + appItem.versionName;

			versionTextView.setText(infos);
			sizeTextView.setText(appItem.sizeText);
			updateCheckIcon(v,appItem);
		}

		@Override
		public String[] getSections() {
			// One slot per section; the entries stay null.
			return new String[sectionList.size()];
		}

		// Walks the sections with running start offsets. With sections of 4 and 3 rows, position 5
		// fails the range 0 to 4, moves the offset to 4, and falls in the range 4 to 7, giving
		// section 1. Positions past the end return -1.
		@Override
		public int getSectionForPosition(int position) {
			final int secs = sectionList.size();
			int index = 0;
			for (int i = 0; i < secs; i++) {
				if (position >= index && position < index + sectionList.get(i).size()) {
					return i;
				} else {
					index += sectionList.get(i).size();
				}
			}
			return -1;
		}

		private void handleItemClick(AdapterView<?> parent, View v,
				int position, long id) {
			// The position is used as an index straight into section 0, the only section.
			List<AppItem> list = sectionList.get(0);
			AppItem appItem = list.get(position);

			// With root, a tap toggles the check mark and updates the button total. Without root,
			// the tap opens the app's details page in the system settings; any exception from
			// starting it is printed.
			if(rootMode){
				appItem.checked = !appItem.checked;
				updateCheckIcon(v, appItem);
				updateUninstallButton();
			} else {
				Uri packageURI = Uri.parse("package:" + appItem.packageName);
				Intent uninstallIntent;
				try {
					uninstallIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
					startActivity(uninstallIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};


	@Override
	protected void onVisibleToUser() {
		// Sets up only once, and only after the fragment is both visible and attached to an
		// activity. onDestroyView clears initialized, so a recreated view loads again.
		if (!initialized && visibleToUser && activity != null) {
			if(pageStateHelper == null) {
				pageStateHelper = new LoadingIndicator(activity);
			}
			if(appListHelper == null) {
				appListHelper = new AppListManager();
			}
			if(appAdapter == null) {
				// Creating the controller starts the load, which in turn calls attachHandler and
				// so runs scanApps.
				stopped = false;
				appAdapter = new PagedAppListController(activity, sectionList, R.layout.L2,
						R.layout.U, appListView, adapterCallback);
				appAdapter.startLoading();
					
			}
			tipView.setEnabled(true);
			tipView.setFocusable(true);
			initialized = true;
		} else {
			if(tipView!=null) {
				tipView.setEnabled(true);
				tipView.setFocusable(true);
			}
			
		}
	}

	/**
	 * Registered in onCreateView for removal and external-app broadcasts with the package scheme;
	 * only removals are acted on.
	 */
	class AppRemovedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				if(appAdapter == null){
					return;
				}
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				// strip the "package:" prefix of the data URI
				String pkg = intent.getDataString().substring(8);
				if (pkg == null || "".equals(pkg)) {
					return;
				}


				// Removes only the first entry with that package name.
				Iterator<AppItem> it = appList.iterator();
				while(it.hasNext()) {
					AppItem ai = it.next();
					if(ai.packageName.equals(pkg)) {
						it.remove();
						break;
					}
				}
				updateUninstallButton();
				syncAdapters();
				appAdapter.refresh();
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int vid = v.getId();
		// Only the uninstall button opens the confirmation.
		if(vid == R.id.H3) {
			showUninstallConfirm();
		}
	}

	/**
	 * The "ok" label sits on the negative button, which runs the removal. Each checked item gets
	 * its own RM_SYSTEM root command with its package name and source path. A single loading
	 * dialog is shared by all of them; it is dismissed when a removal reaches the receiver or
	 * removeAppByPackage.
	 */
	private void showUninstallConfirm() {
		final MessageDialog dialog = new MessageDialog(getActivity());
		dialog.applyThemeColor();
		dialog.setTitle(getStringByKey("uninstall"));
		dialog.setCanceledOnTouchOutside(true);
		dialog.setMessageText(getStringByKey("app_uninstall_root_des"));
		dialog.setNegativeButton(getStringByKey("ok"), new MessageDialog.OnButtonClickListener() {

			@Override
			public void onButtonClick(Button button) {
				dialog.dismiss();
				Iterator<AppItem> it = appList.iterator();
				while(it.hasNext()) {
					AppItem appItem = it.next();
					if(appItem.checked){
						if(loadingDialog==null){
							loadingDialog = new LoadingDialog(getActivity(), getStringByKey("loading"), false);
						}
						loadingDialog.setCancelable(true);
						if (!loadingDialog.isShowing()) {
							loadingDialog.show();
						}
						RootCommandRunner.getInstance().executeWithArgument(RootOperation.RM_SYSTEM, 
								appItem.packageName,appItem.modelItem.getSourceDir());
					}
				}
			}
		});
		dialog.setPositiveButton(getStringByKey("cancel"), new MessageDialog.OnButtonClickListener() {

			@Override
			public void onButtonClick(Button button) {
				dialog.dismiss();

			}
		});
		dialog.show();
	}

	/**
	 * With root, the row shows the checked or unchecked image. Without root, it shows a fixed
	 * image and the bottom bar stays hidden.
	 */
	private void updateCheckIcon(View v,AppItem appItem){
		ImageView cirImgView = (ImageView) v.findViewById(R.id.U0);
		if(rootMode){
			bottomBar.setVisibility(View.VISIBLE);
			cirImgView.setVisibility(View.VISIBLE);
			if(appItem.checked)
				cirImgView.setImageResource(R.mipmap.w2);
			else
				cirImgView.setImageResource(R.mipmap.v2);
		}else{
			cirImgView.setVisibility(View.VISIBLE);
			uninstallButton.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			cirImgView.setImageResource(R.mipmap.E);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.M2, container, false);
		// Without an activity, the bare layout is returned and no views are bound.
		if(getActivity()==null) return rootView;
		appListView = (FreeRockMorePagesListView) rootView.findViewById(R.id.Ta);
		uninstallButton = (RippleButton) rootView.findViewById(R.id.H3);
		uninstallButton.setText(LanguageResourceLoader.getString("uninstall"));
		uninstallButton.setEnabled(false);
		uninstallButton.setOnClickListener(this);
		emptyView = (TextView) rootView.findViewById(R.id.hj);
		activity = this.getActivity();
		emptyView = (TextView) rootView.findViewById(R.id.hj);

		pageStateHelper = new LoadingIndicator(rootView);
		tipView =(MarqueeTextView) rootView.findViewById(R.id.oj);
		bottomBar = rootView.findViewById(R.id.t8);
		tipView.setText(LanguageResourceLoader.getString("preinstall_no_root_view_top_tip"));
		// intentFilter is never cleared, so the receiver is registered once per fragment instance
		// and unregistered in onDestroy.
		if(intentFilter==null) {
			intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			intentFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
			intentFilter.addDataScheme("package");
			activity.registerReceiver(removeReceiver, intentFilter);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Setting stopped ends a running scan loop before the lists it fills are cleared.
		stopped = true;
		initialized = false;
		activity.unregisterReceiver(removeReceiver);
		if(appScanner != null) {
			appScanner.stop();
		}

		if (appList != null) {
			appList.clear();
		}

		if (sectionList != null) {
			sectionList.clear();
		}
		if(appAdapter !=null) {
			appAdapter = null;
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Releases the controller and empties the lists. Together with clearing initialized, this
		// makes the next visible view build a fresh controller and rescan.
		stopped = true;
		if (appAdapter != null) {
			appAdapter.release();
			appAdapter = null;
		}
		if(appScanner != null) {
			appScanner.stop();
		}
		appList.clear();
		sectionList.clear();
		initialized = false;
		super.onDestroyView();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Records visibility before onVisibleToUser reads it.
		visibleToUser = isVisibleToUser;
		onVisibleToUser();
	}

	@Override
	protected void onPackageRemoved(String packageName) {
		LogUtils.logInfo("remove app");
		// Does nothing unless resumed is set; otherwise removal goes through the same path as a
		// confirmed root removal.
		if(sectionList == null || !resumed){
			return;
		}
		removeAppByPackage(packageName);


	}
}
