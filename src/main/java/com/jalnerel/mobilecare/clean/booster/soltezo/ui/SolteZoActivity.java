/*
 * Shows the user's chosen games in a grid, lets them add more through an app selector, launch one
 * into the booster screen, or long-press to remove it. On create, setupGrid starts an
 * AsyncGridLoader whose loadData hands off to loadGames; loadGames scans with a fresh GameManager
 * and posts each game through the activity's handler, so gameItems only grows inside
 * onHandleMessage. That one gameItems list is shared by the loader and AppListAdapter. Selector
 * results come back as package names, which loadAddedApps turns into items on a worker thread.
 * Edit mode, the empty state and the one-time shortcut offer all hang off editMode and
 * updateEmptyState.
 */
package com.jalnerel.mobilecare.clean.booster.soltezo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.activity.GameBoxActivity;
import com.jalnerel.mobilecare.clean.booster.common.AppSelectorActivity;
import com.jalnerel.mobilecare.clean.booster.common.BoosterScanCache;
import com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameItem;
import com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameManager;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.ReboundImageView;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.ShortcutHelper;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AsyncGridLoader;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.pruductpromotion.helper.ImageLoader;
import com.jalnerel.mobilecare.settings.ui.GamePreferenceActivity;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import app.account.AccountConfig;
import soltezo.storage.GameAppSettings;

import java.util.ArrayList;
import java.util.Iterator;

public class SolteZoActivity extends BaseActivity implements MessageListener, View.OnClickListener,
		ImageLoader.ImageLoadCallback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Request code for the app selector; onActivityResult only acts on results carrying this code.
	 */
	private final int requestCodeAppSelect = 202;
	/**
	 * Holds the persisted flags for whether the shortcut offer was shown and whether the add list
	 * is empty.
	 */
	private GameAppSettings gameHelper = new GameAppSettings();

	private LoadingDialog loadingDialog;
	private GridView gameGrid;
	private TextView emptyView;
	private ReboundImageView addButton;

	/**
	 * The same list instance is passed to AsyncGridLoader and AppListAdapter, so one change shows
	 * in both; onDestroy clears it and sets it to null.
	 */
	protected ArrayList<AppItem> gameItems = new ArrayList();
	protected LoadingIndicator stateView;
	protected AsyncGridLoader gridHelper;

	private GameManager engine;

	/**
	 * While true, leftImage is hidden; flipped only by toggleEditMode, except for the direct
	 * resets in updateEmptyState and onHandleMessage.
	 */
	private boolean editMode = false;

	private int columnCount = 4;
	AppListAdapter appAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: the layout must be set before bindViews looks up views, and setupGrid
		// uses the grid and add button that bindViews found.
		initViews(R.layout.r1);
		bindViews();
		setupGrid();
	}

	private void bindViews() {
		// Shown at once and stays visible until updateEmptyState hides it when loading ends.
		this.stateView = new LoadingIndicator(this, false);
		this.stateView.show();
		LayoutInflater inflater = LayoutInflater.from(this);
		this.gameGrid = (GridView) findViewById(R.id.wi);

		this.addButton = (ReboundImageView) findViewById(R.id.a6);
		this.addButton.setOnClickListener(this);

		if (DeviceUtils.isPad()) {
			columnCount = 4;
		}

		this.gameGrid.setNumColumns(columnCount);
		this.emptyView = (TextView) findViewById(R.id.b6);
	}

	@Override
	protected Object getTitleData() {
		return getLocalizedString("game_booster");
	}

	/**
	 * Callbacks for the grid loader: loadData fills gameItems through loadGames, and onLoadEnd
	 * re-enables the add button and settles the empty view.
	 */
	AsyncGridLoader.GridCallbacks gridCallback = new AsyncGridLoader.GridCallbacks() {

		@Override
		public void onViewCreated(View view) {
		}

		@Override
		public void onLoadStart() {
			stateView.show();

		}

		@Override
		public void loadData(Context context) {
			loadGames(context);
		}

		@Override
		public void onItemLoaded(Object msgItem) {
		}

		@Override
		public void bindView(int position, View itemView) {

			ImageView iconView = (ImageView) itemView.findViewById(R.id.yi);
			TextView titleView = (TextView) itemView.findViewById(R.id.Qi);
			TextView subView = (TextView) itemView.findViewById(R.id.hi);
			AppItem modelItem = gameItems.get(position);

			Drawable icon = modelItem.icon;

			if (icon != null) {
				ViewUtils.setBackgroundDrawable(iconView, icon);
			}

			titleView.setText(modelItem.label);
			// 描述信息
			if (modelItem.model.getLaunchCount() > 1) {
				subView.setText(formatLocalizedString("gb_used_times", modelItem.model.getLaunchCount()));
			} else {
				subView.setText(formatLocalizedString("gb_used_time", modelItem.model.getLaunchCount()));
			}

		}

		@Override
		public void onLoadEnd() {
			addButton.setEnabled(true);
			updateEmptyState();
		}

		@Override
		public Object getItemAt(int index) {
			return null;
		}

		@Override
		public void onGridItemClick(AdapterView<?> parent, View view, int position, long id) {
		}

	};

	/**
	 * Replaces engine with a new GameManager on each load, so later calls such as recordLaunch and
	 * removePackage use this instance. isFinishing is checked before clearing and before each
	 * item, so a closing activity stops early. A null entry ends the loop and skips every item
	 * after it. Items are posted as messages rather than added here, so the shared list is only
	 * changed in onHandleMessage.
	 */
	protected void loadGames(Context context) {
		engine = new GameManager(context);
		engine.scanGames();
		if (isFinishing()) {
			return;
		}

		// Clearing first keeps a reload from duplicating the items already shown.
		if (gameItems != null) {
			gameItems.clear();
		}
		for (GameItem game : engine.getItems()) {
			if (this.isFinishing()) {
				return;
			} else if (game != null) {
				AppItem modelItem = new AppItem();
				modelItem.label = game.extractItemName();
				modelItem.icon = game.extractDrawableIcon();
				modelItem.packageName = game.getPackageName();
				modelItem.model = game;
				modelItem.installed = true;
				handler.sendMessage(handler.obtainMessage(MSG_LOADING_ITEM_LOADED, modelItem));
			} else
				break;
		}
	}

	/**
	 * An empty or null list hides stateView, leaves edit mode and shows the "no data" text; any
	 * other list hides both stateView and the empty text.
	 */
	protected void updateEmptyState() {
		leftImage.setEnabled(true);
		if (gameItems == null || gameItems.isEmpty()) {
			stateView.setVisibility(View.INVISIBLE);
			stateView.setMessage(getString(R.string.F7));
			if (editMode) {
				// Leaving edit mode here also resets selection flags and refreshes the grid.
				toggleEditMode();
			}
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setText(getLocalizedString("gb_no_data_text"));
		} else {
			stateView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		}

		if (editMode) {
			if (gameItems == null || gameItems.isEmpty()) {
				editMode = false;
				leftImage.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * MSG_LOADING_ITEM_LOADED comes from loadGames; MSG_LOADING_HIS_DONE comes from loadAddedApps
	 * once per added package, so the loading dialog is dismissed on the first and dismissed again
	 * on each later one.
	 */
	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case MSG_LOADING_ITEM_LOADED:
			leftImage.setEnabled(true);
			addButton.setEnabled(true);
			AppItem modelItem = (AppItem) msg.obj;
			gameItems.add(modelItem);
			appAdapter.notifyDataSetChanged();
			break;
		case MSG_LOADING_HIS_DONE:
			if (loadingDialog != null)
				loadingDialog.dismiss();
			leftImage.setClickable(true);
			editMode = false;
			AppItem solteZo = (AppItem) msg.obj;
			gameItems.add(solteZo);
			appAdapter.notifyDataSetChanged();
			updateEmptyState();
			break;
		default:
			break;
		}
	}

	/**
	 * The two codes must differ, because onHandleMessage tells the two loading paths apart only by
	 * msg.what.
	 */
	private final int MSG_LOADING_ITEM_LOADED = 2;
	private final int MSG_LOADING_HIS_DONE = 1;

	@Override
	protected void viewOnClick(View v) {
		switch (v.getId()) {
		// In edit mode this click only leaves edit mode; otherwise it opens the selector.
		case R.id.J3:
			if (editMode) {
				toggleEditMode();
			} else {
				openAppSelector();
			}
			break;
		case R.id.L3:
			toggleEditMode();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onBackClick() {
		this.onBackPressed();
	}

	/**
	 * The left image button opens the game preference screen.
	 */
	@Override
	protected void onLeftImageClick() {
		Intent intent = new Intent(this, GamePreferenceActivity.class);
		startActivity(intent);
	}

	/**
	 * Removes only the first item whose package matches the "param1" extra, then refreshes the
	 * grid.
	 */
	@Override
	public void onMessageReceived(Intent event) {
		if ("com.jalnerel.mobilecare.event.app_remove".equals(event.getAction())) {
			Iterator<AppItem> it = this.gameItems.iterator();
			while (it.hasNext()) {
				AppItem item = it.next();
				if (item.packageName.equals(event.getStringExtra("param1"))) {
					it.remove();
					break;
				}
			}
			gridHelper.refresh();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK the intent is expected to carry the chosen package names under "pagename";
		// updateEmptyState runs right away, before the worker thread posts any new item.
		if (requestCode == requestCodeAppSelect && resultCode == Activity.RESULT_OK) {
			ArrayList<String> arrayList = data.getStringArrayListExtra("pagename");
			loadAddedApps(arrayList);
			updateEmptyState();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves edit mode; otherwise the first-ever back press shows the shortcut
		// dialog instead of closing, and that dialog's buttons call finish.
		if (editMode) {
			toggleEditMode();
		} else if (!tryShowShortcutDialog()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == this.addButton) {
			openAppSelector();
		}
	}

	@Override
	protected void onDestroy() {
		// Teardown order: stop listening for removals, cancel the scan, destroy the loader, then
		// detach grid listeners and drop the shared list.
		EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.app_remove", this);
		if (engine != null) {
			engine.cancel();
			engine = null;
		}
		if (gridHelper != null) {
			gridHelper.destroy();
			gridHelper = null;
		}

		if (this.gameGrid != null) {
			this.gameGrid.setOnItemClickListener(null);
			this.gameGrid.setOnItemLongClickListener(null);
			this.gameGrid = null;
		}
		if (this.gameItems != null) {
			gameItems.clear();
			gameItems = null;
		}
		appAdapter = null;
		addButton.release();
		super.onDestroy();

	}

	@Override
	public void onImageLoaded(Drawable d, String url) {
	}

	/**
	 * An item labelled with the localized "booster_game_play_now" opens its url in a browser,
	 * showing a toast if nothing can handle it. An installed item records a launch, copies the new
	 * count into its model so the subtitle can show it, and opens BoosterActivity with the package
	 * under "pkgName" and the label under "param1". Items built in this file are all installed and
	 * have no url.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppItem item = appAdapter.getItem(position);
		if (item.getLabel().equals(LanguageResourceLoader.getString("booster_game_play_now"))) {

			InstallTracker.recordInstallResult(9, "game_booster_play_now");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				showToast(getLocalizedString("play_now_browser_not_found_tips"));
			}
		} else if (item.installed) {
			// Record first, so the count read back on the next line includes this launch.
			engine.recordLaunch(item.packageName);
			item.model.assignCount(engine.getLaunchCount(item.packageName));
			Intent intent = new Intent();
			intent.setClass(SolteZoActivity.this, BoosterActivity.class);
			intent.putExtra("pkgName", item.packageName);
			intent.putExtra("param1", item.label);
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		AppItem item = appAdapter.getItem(position);
		if (item.installed) {
			showDeleteDialog(item.model.getPackageName(), position);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key is swallowed and never reaches the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the add button after returning from another screen.
		addButton.reset();
	}

	/**
	 * Also clears every item's selected flag and refreshes the grid, so each switch starts with
	 * nothing selected.
	 */
	private void toggleEditMode() {
		editMode = !editMode;
		if (editMode) {
			leftImage.setVisibility(View.GONE);
		} else {
			leftImage.setVisibility(View.VISIBLE);
		}
		for (AppItem item : gameItems) {
			item.selected = false;
		}
		gridHelper.refresh();
	}

	/**
	 * Resets the shared BoosterScanCache singleton before configuring it, then adds the current
	 * games so the selector knows what is already chosen; the result returns through
	 * onActivityResult with requestCodeAppSelect.
	 */
	private void openAppSelector() {
		BoosterScanCache.getInstance().clear();
		BoosterScanCache.getInstance().setPageName(getLocalizedString("app_selector_title"));
		BoosterScanCache.getInstance().setPageTitle(getLocalizedString("gb_select_add_game"));
		BoosterScanCache.getInstance().setExcludeSelf(true);
		BoosterScanCache.getInstance().setRequireLaunchable(true);
		for (AppItem item : gameItems) {
			BoosterScanCache.getInstance().addItem(item.model);
		}
		Intent intent = new Intent(this, AppSelectorActivity.class);
		intent.putExtra("param1", "soltezo");
		startActivityForResult(intent, requestCodeAppSelect);
	}

	/**
	 * leftImage and addButton start disabled; the first loaded item or onLoadEnd enables them
	 * again. The removal listener registered here is removed in onDestroy.
	 */
	private void setupGrid() {
		leftImage.setVisibility(View.VISIBLE);
		leftImage.setImageResource(R.mipmap.w4);
		((TextView) findViewById(R.id.fwui_left_word)).setText(getLocalizedString("clean_game_settings"));
		leftImage.setEnabled(false);
		addButton.setEnabled(false);

		gridHelper = new AsyncGridLoader(this, gameGrid, gameItems, R.layout.p1, gridCallback);
		gridHelper.loadAsync(this);
		appAdapter = new AppListAdapter(this, gameItems);
		gameGrid.setAdapter(appAdapter);
		gameGrid.setOnItemClickListener(this);
		gameGrid.setOnItemLongClickListener(this);
		addButton.attachToScrollView(gameGrid);
		addButton.carryWord(findViewById(R.id.clean_game_add_word));
		EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.app_remove", this);

	}

	/**
	 * True when no one is signed in or the account type is 3.
	 */
	private boolean isAccountRestricted() {
		AccountTypeHelper accountHelper = AccountTypeHelper.getInstance();
		AccountConfig accountConfig = AccountConfig.getInstance();
		return !accountHelper.isSignedIn() || accountConfig.getAccountType() == 3;
	}

	/**
	 * The persisted flag is set before the dialog shows, so only the first call ever returns true.
	 */
	@SuppressLint("SimpleDateFormat")
	private boolean tryShowShortcutDialog() {
		boolean isfirst = false;
		if (!gameHelper.isManualCreateShortcut()) {
			gameHelper.setManualCreateShortcut();
			isfirst = true;
			showShortcutDialog();
		}
		return isfirst;
	}

	/**
	 * Both buttons dismiss and then finish the activity; only the "ok" button, placed in the
	 * negative slot, adds the GameBoxActivity shortcut first.
	 */
	private void showShortcutDialog() {

		final MessageDialog dialog = new MessageDialog(this) {
			@Override
			protected boolean isUseSlideAnimation() {
				return false;
			}
		};

		dialog.setTitle(getLocalizedString("game_booster"));
		dialog.setCanceledOnTouchOutside(true);
		dialog.setMessageText(getLocalizedString("gb_create_short_cut"));
		// set button action
		dialog.setNegativeButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
			@Override
			public void onButtonClick(Button btn) {
				ShortcutHelper.addGameShortcut(getLocalizedString("game_booster"), SolteZoActivity.this,
						GameBoxActivity.class, R.mipmap.A7);
				dialog.dismiss();
				finish();
			}
		});
		dialog.setPositiveButton(getLocalizedString("cancel"), new MessageDialog.OnButtonClickListener() {
			@Override
			public void onButtonClick(Button btn) {
				dialog.dismiss();
				finish();
			}
		});

		dialog.show();
	}

	/**
	 * On confirm, broadcasts the removal, then drops the item from the adapter and from engine
	 * before redrawing and updating the empty state.
	 */
	private void showDeleteDialog(final String packageName, final int position) {
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setMessageText(getLocalizedString("gb_delete_content"));
		dialog.setNegativeButton(getLocalizedString("clear_privacy"), new MessageDialog.OnButtonClickListener() {
			@Override
			public void onButtonClick(Button btn) {
				EventCenter.getInstance().sendStringEvent("com.jalnerel.mobilecare.event.game_remove", "param1",
						packageName);
				// position was captured at long-press time, so the list must not change while the
				// dialog is open.
				appAdapter.removeItemAt(position);
				engine.removePackage(packageName);
				appAdapter.notifyDataSetChanged();
				gameHelper.setAddEmpty(false);
				updateEmptyState();
			}
		});
		dialog.setPositiveButton(getLocalizedString("cancel"), null);
		dialog.show();
	}

	/**
	 * A null or empty list returns before any dialog is shown. Otherwise a loading dialog appears
	 * and leftImage stays unclickable until the first MSG_LOADING_HIS_DONE. The worker adds and
	 * saves each package in turn, posts one message per package, and finally clears the caller's
	 * list.
	 */
	public void loadAddedApps(final ArrayList<String> packageNames) {
		if (packageNames == null || packageNames.size() == 0)
			return;
		loadingDialog = new LoadingDialog(this, getLocalizedString("loading"), false);
		loadingDialog.show();
		leftImage.setClickable(false);
		new Thread() {
			@Override
			public void run() {

				for (String packageName : packageNames) {
					GameItem game = new GameItem(ModelItem.instance(packageName));
					// Skipped while engine is null, which holds until loadGames has created it.
					if (packageName != null && engine != null) {
						engine.addPackage(packageName);
						engine.saveLocalDb();
						AppItem modelItem = new AppItem();
						modelItem.label = game.extractItemName();
						modelItem.icon = game.extractDrawableIcon();
						modelItem.packageName = game.getPackageName();
						modelItem.model = game;
						modelItem.installed = true;
						handler.sendMessage(handler.obtainMessage(MSG_LOADING_HIS_DONE, modelItem));
					}
				}
				packageNames.clear();
			}

		}.start();
	}

	/**
	 * Positions cover pinnedItems first, then items; with two pinned items, position 3 maps to
	 * items[1]. Nothing in this file adds to pinnedItems, so positions map straight onto
	 * gameItems.
	 */
	protected class AppListAdapter extends BaseAdapter implements ImageLoader.ImageLoadCallback {

		LayoutInflater inflater = null;

		ArrayList<AppItem> pinnedItems = new ArrayList();
		ArrayList<AppItem> items = new ArrayList();

		AppListAdapter(Context context, ArrayList<AppItem> gameItems) {
			inflater = LayoutInflater.from(context);
			// Keeps the activity's list itself, not a copy, so notifyDataSetChanged sees changes
			// made to gameItems.
			items = gameItems;
		}

		@Override
		public AppItem getItem(int pos) {
			if (pos < pinnedItems.size())
				return pinnedItems.get(pos);
			return items.get(pos - pinnedItems.size());
		}

		public AppItem removeItemAt(int pos) {
			if (pos < pinnedItems.size())
				return pinnedItems.remove(pos);
			return items.remove(pos - pinnedItems.size());
		}

		@Override
		public int getCount() {
			return pinnedItems.size() + items.size();
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			AppItem item = getItem(pos);

			// Reuses a recycled row when the grid offers one.
			if (v == null)
				v = inflater.inflate(R.layout.p1, parent, false);
			ImageView iconView = (ImageView) v.findViewById(R.id.yi);
			TextView titleView = (TextView) v.findViewById(R.id.Qi);
			ImageView xView = (ImageView) v.findViewById(R.id.gi);
			// 标题
			titleView.setText(item.label);
			iconView.setImageDrawable(item.icon);
			iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// The badge view is always hidden in this adapter.
			xView.setVisibility(View.GONE);
			return v;
		}

		@Override
		public void onImageLoaded(Drawable d, String url) {

		}

	}

	/**
	 * One grid cell's data: the display label and icon, plus the GameItem and package used for
	 * launching and removal.
	 */
	private class AppItem {
		public String label;
		public Drawable icon;
		public GameItem model;
		public String packageName;
		public String url;
		/**
		 * Both item-building paths set this to true.
		 */
		boolean installed;
		public boolean selected = false;

		public AppItem() {
		}

		public String getLabel() {
			return label;
		}

		public Drawable getIcon() {
			return icon;
		}

		public GameItem getModel() {
			return model;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getUrl() {
			return url;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public void setIcon(Drawable icon) {
			this.icon = icon;
		}

		public void setModel(GameItem model) {
			this.model = model;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

}
