/*
 * Shows the user's games in a grid inside a panel that scales in over a fading overlay and shrinks
 * away before the activity finishes. A create-shortcut intent is handled first; then
 * AsyncGridLoader is given gridCallback, whose loadData scans games through GameManager and
 * publishes them into gameList on the UI thread. gameList is shared by the loader, GameAdapter and
 * the callbacks, and onDestroy nulls it, so later runnables and messages check for null.
 * EventCenter add events build entries on a worker thread that come back as message 1; remove
 * events drop one entry by package name.
 */
package com.jalnerel.mobilecare.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.common.BoosterScanCache;
import com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameManager;
import com.jalnerel.mobilecare.clean.booster.soltezo.ui.AppSelectorSingleInstanceModeActivity;
import com.jalnerel.mobilecare.clean.booster.soltezo.ui.BoosterActivity;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.helper.ShortcutHelper;
import com.jalnerel.mobilecare.framework.model.SimpleAnimationListener;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AsyncGridLoader;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.pruductpromotion.helper.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import app.listcache.StringListCache;
import soltezo.storage.GameAppSettings;

public class GameBoxActivity extends BaseActivity implements MessageListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private final int mode = 1;
	private MessageDialog customDialog;
	private ImageView addButton;;
	private ViewGroup gameListContainer;
	private View overlayView;
	/**
	 * Shared by reference with gridHelper and adapter; changes in publishGames and message 1 are
	 * followed by notifyDataSetChanged, and removeGame's by gridHelper.refresh.
	 */
	private ArrayList<GameEntry> gameList = new ArrayList<GameEntry>();
	private GameManager boosterEngine;
	protected AsyncGridLoader gridHelper;
	GameAdapter adapter = null;
	private TextView emptyText;
	private LoadingIndicator emptyViewHelper;
	/**
	 * Cell height in pixels, a third of the panel's inner width; it stays 0 until refreshView
	 * first runs updateLayoutHeight, and GameAdapter applies it only when positive.
	 */
	private int itemWidth;
	private GameAppSettings settings = new GameAppSettings();
	/**
	 * Shown by addGames and dismissed when message 1 arrives with the built entries.
	 */
	private LoadingDialog loadingDialog;

	private Semaphore loadSemaphore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before initView; finish() inside it does not end onCreate, so initView still runs
		// for a shortcut request.
		handleShortcutIntent();
		initView();
	}

	@Override
	protected void onDestroy() {
		// Removes the same four event listeners initView registers, then releases the dialog, the
		// engine and the grid loader.
		EventCenter.getInstance().removeListener(
				"com.jalnerel.mobilecare.event.game_booster_add", this);// 游戏加速，管理app
		EventCenter.getInstance().removeListener(
				"com.jalnerel.mobilecare.event.game_remove", this);
		EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.app_remove",
				this);// 应用管理，删除app
		EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.game_box_add",
				this);// 游戏盒子，新增app
		// Nulling gameList and adapter makes pending publishGames runnables, message 1 and
		// loadInstalledGames return early instead of touching a destroyed screen.
		if (gameList != null) {
			gameList.clear();
			gameList = null;
		}
		if (customDialog != null) {
			customDialog.dismiss();
			customDialog = null;
		}
		if (boosterEngine != null) {
			boosterEngine.cancel();
			boosterEngine = null;
		}
		if (gridHelper != null) {
			gridHelper.destroy();
			gridHelper = null;
		}

		adapter = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back always plays the exit animation, which finishes the
		// activity when it ends.
		playExitAnimation();
	}

	@Override
	protected void onHandleMessage(Message message) {

		switch (message.what) {

		// Message 1 is posted by addGames with the entries it built; they go to the front of the
		// list, so [X] added to [A, B] gives [X, A, B].
		case 1: {
			// The dialog is dismissed before the null check, so it closes even if onDestroy
			// already ran.
			if (loadingDialog != null)
				loadingDialog.dismiss();
			ArrayList<GameEntry> addedGames = (ArrayList<GameEntry>) message.obj;
			if (gameList == null || adapter == null)
				break;
			gameList.addAll(0, addedGames);
			adapter.notifyDataSetChanged();
			notifyGamesChanged();
			break;
		}

		}

	}

	private void handleShortcutIntent() {
		Intent i = getIntent();
		if (i == null) {
			return;
		}

		String action = i.getAction();
		// Only a create-shortcut request is handled here; any other action opens the game box
		// normally.
		if (! Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			return;
		}

		// Records when, and that, the shortcut was made by hand, then adds a shortcut that reopens
		// this activity under the localized game booster label.
		settings.setCreateShortcutTime(System.currentTimeMillis());
		settings.setManualCreateShortcut();
		ShortcutHelper.addGameShortcut(
				getLocalizedString("game_booster"),
				this,
				GameBoxActivity.class, R.mipmap.A7);
		finish();
		return;
	}

	private void initView() {
		// The four listeners registered here are the ones onDestroy removes; add and remove events
		// arrive in onMessageReceived.
		EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.game_box_add", this);
		EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.game_booster_add",
				this);// 游戏加速，管理app
		EventCenter.getInstance().addListener(
				"com.jalnerel.mobilecare.event.game_remove", this);
		EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.app_remove", this);// 应用管理，删除app
		setContentView(R.layout.t1);
		setThemeColor(Color.TRANSPARENT);
		gameListContainer = (LinearLayout) findViewById(R.id.A4);
		overlayView = findViewById(R.id.c6);
		GridView grid = (GridView) findViewById(R.id.wi);

		loadSemaphore = new Semaphore(1);
		// The enter animation waits for the overlay's first layout so both views have real sizes
		// when they scale from their centre.
		ViewUtils.runOnceOnLayout(overlayView, new Runnable() {
			public void run() {
				loadSemaphore.release();
				playEnterAnimation();
			}
		});

		// Tapping the overlay outside the panel behaves like back.
		overlayView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
			}
		});

		addButton = (ImageView) findViewById(R.id.Gi);

		addButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				addButton.setEnabled(true);
				startAppSelector();
			}
		});

		emptyText = (TextView) findViewById(R.id.b6);
		emptyViewHelper = new LoadingIndicator(this, false);


		TextView plusIcon = (TextView) findViewById(R.id.Fj);
		TextView plusText = (TextView) findViewById(R.id.Ej);
		plusIcon.setText(getLocalizedString("widget_gb_title"));
		plusText.setText(getLocalizedString("widget_gb_sub_title"));

		// Unless settings report a load in progress, the indicator gets the fixed string resource
		// message.
		if (!settings.isLoading()) {
			emptyViewHelper.setMessage(getString(R.string.E7));
		}

		// The engine must exist before gridHelper starts loading, because loadData calls scanGames
		// on it.
		boosterEngine = new GameManager(this);

		// gridHelper and adapter wrap the same gameList; the grid ends up with GameAdapter, set
		// afterwards, and with this activity as its click and long-click listener.
		gridHelper = new AsyncGridLoader(this, grid, gameList,
				R.layout.s1, gridCallback);
		gridHelper.loadAsync(this);

		adapter = new GameAdapter(this, gameList);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);

	}

	/**
	 * Callbacks through which AsyncGridLoader fetches and binds data: loadData fills gameList, and
	 * onLoadStart and onLoadEnd show and hide the loading indicator.
	 */
	AsyncGridLoader.GridCallbacks gridCallback = new AsyncGridLoader.GridCallbacks() {

		@Override
		public void loadData(Context context) {
			loadInstalledGames();
		}

		@Override
		public void onViewCreated(View gridItem) {
			// Fixes the icon at 50 dp square and lets the cell fill its grid slot.
			View imgView = gridItem.findViewById(R.id.yi);

			ViewGroup.LayoutParams iconParams = imgView.getLayoutParams();
			iconParams.width = DeviceUtils.dpToPx(50);
			iconParams.height = DeviceUtils.dpToPx(50);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			gridItem.setLayoutParams(params);
		}

		@Override
		public void bindView(int position, View gridItem) {

			ImageView icon = (ImageView) gridItem.findViewById(R.id.yi);
			TextView name = (TextView) gridItem.findViewById(R.id.Qi);

			GameEntry item = gameList.get(position);

			Drawable drawable = item.icon;
			// With a null icon the background is left untouched, so a reused cell keeps the
			// previous game's icon.
			if (drawable != null) {
				ViewUtils.setBackgroundDrawable(icon, drawable);
			}

			name.setText(item.name);
		}

		@Override
		public Object getItemAt(int position) {
			return null;
		}

		@Override
		public void onGridItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Records the launch, rebinds the tapped cell and opens BoosterActivity with only the
			// package name, unlike onItemClick, which also passes the game name and launch count.
			final String pkg = gameList.get(position).appItem.getPackageName();
			boosterEngine.recordLaunch(pkg);
			bindView(position, view);
			Intent intent = new Intent();
			intent.setClass(GameBoxActivity.this, BoosterActivity.class);
			intent.putExtra("pkgName", pkg);
			startActivity(intent);

		}

		@Override
		public void onLoadStart() {
			emptyViewHelper.show();
		}

		@Override
		public void onLoadEnd() {
			emptyViewHelper.hide();
			// notifyGamesChanged posts refreshView to the UI thread, which resizes the panel and
			// shows or hides the empty text.
			notifyGamesChanged();
		}

		@Override
		public void onItemLoaded(Object item) {

		}

	};

	/**
	 * Touches views, so it must run on the UI thread; the panel is resized first so itemWidth is
	 * current before the empty state is chosen from gameList.
	 */
	private void refreshView() {
		updateLayoutHeight();

		if (gameList != null && !gameList.isEmpty()) {
			emptyText.setVisibility(View.GONE);
		} else {
			// A null or empty list hides the loading indicator and sets both no-data messages.
			emptyViewHelper.setVisibility(View.INVISIBLE);
			emptyViewHelper.setMessage(getLocalizedString("gb_no_data_text"));
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(getLocalizedString("gb_widget_no_data_text"));
		}
		addButton.setEnabled(true);
	}

	private void playEnterAnimation() {
		// The overlay fades in while the panel grows from zero to full size around its centre,
		// both over 300 ms.
		Animation alphaAnim = new AlphaAnimation(0, 1);
		alphaAnim.setDuration(300);
		alphaAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		overlayView.startAnimation(alphaAnim);
		Animation animation = new ScaleAnimation(0, 1, 0, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(300);

		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		gameListContainer.startAnimation(animation);

	}

	private void playExitAnimation() {

		Animation alphaAnim = new AlphaAnimation(1, 0);
		alphaAnim.setDuration(300);
		// fillAfter keeps the faded, shrunken state until finish() runs, so the views do not jump
		// back to full size at the end.
		alphaAnim.setFillAfter(true);
		alphaAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		overlayView.startAnimation(alphaAnim);
		Animation animation = new ScaleAnimation(1, 0, 1, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(300);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		// finish is tied to the end of the panel animation, so the activity stays until it has
		// shrunk away.
		animation.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				GameBoxActivity.this.finish();
			}
		});
		gameListContainer.startAnimation(animation);
	}

	private void startAppSelector() {
		// The shared scan cache is reset, then filled with the selector titles, its filter flags
		// and every game already in the box, before the selector starts for request code 202.
		BoosterScanCache.getInstance().clear();
		BoosterScanCache.getInstance().setPageName(
				getLocalizedString("app_selector_title"));
		BoosterScanCache.getInstance().setPageTitle(
				getLocalizedString("gb_select_add_game"));
		BoosterScanCache.getInstance().setExcludeSelf(true);
		BoosterScanCache.getInstance().setRequireLaunchable(true);
		for (GameEntry g : gameList) {
			BoosterScanCache.getInstance().addItem(g.appItem);
		}
		Intent intent = new Intent(this, AppSelectorSingleInstanceModeActivity.class);
		intent.putExtra("param1", "gamebox");
		startActivityForResult(intent, 202);
		
	}

	/**
	 * A null or empty list does nothing. Otherwise a loading dialog is shown and a worker thread
	 * registers each package with the engine, builds an entry for it, empties listData and posts
	 * the entries as message 1 for the UI thread to insert.
	 */
	public void addGames(final List<String> listData) {

		if (listData == null || listData.size() == 0) {
			return;
		}
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();

		new Thread() {

			@Override
			public void run() {
				ArrayList<GameEntry> addList = new ArrayList<GameEntry>();
				for (String pakage : listData) {
					GameEntry item = new GameEntry();
					com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameItem appItem = new com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameItem(
							ModelItem.instance(pakage));
					boosterEngine.addPackage(pakage);
					// Saving inside the loop writes the database once per package, so three
					// packages give three saves.
					boosterEngine.saveLocalDb();

					item.name = appItem.extractItemName();
					item.icon = appItem.extractDrawableIcon();
					item.packageName = appItem.getPackageName();
					item.appItem = appItem;
					item.launchable = true;
					addList.add(item);
				}

				// The caller's list is emptied here, on the worker thread, after every entry is
				// built.
				listData.clear();
				Message msg = handler.obtainMessage(1, addList);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * scanGames runs first and getItems then reads its result. Each entry is inserted at index 0,
	 * which reverses the order: items [A, B, C] become [C, B, A]. Nothing is published if the
	 * activity is finishing or gameList has been nulled at any check.
	 */
	protected void loadInstalledGames() {

		boosterEngine.scanGames();
		if (isFinishing()) {
			return;
		}

		if (gameList == null) {
			return;
		}

		final ArrayList<GameEntry> loaded = new ArrayList<GameEntry>();

		List<com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameItem> itemList = boosterEngine
				.getItems();
		// When there are no items, gameList is cleared.
		if (itemList == null || itemList.size() <= 0) {
			publishGames(loaded);
			return;
		}

		for (com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameItem i : itemList) {
			if (isFinishing() || gameList == null) {
				return;
			}
			GameEntry item = new GameEntry();
			item.name = i.extractItemName();
			item.icon = i.extractDrawableIcon();
			item.packageName = i.getPackageName();
			item.appItem = i;
			item.launchable = true;
			loaded.add(0, item);
		}
		publishGames(loaded);
	}

	/**
	 * Replaces the whole list on the UI thread rather than appending, so a reload never duplicates
	 * entries; skipped once gameList is nulled.
	 */
	private void publishGames(final ArrayList<GameEntry> loaded) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (gameList == null)
					return;
				gameList.clear();
				gameList.addAll(loaded);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Wraps refreshView in runOnUiThread so loader callbacks and the message handler can call it
	 * alike.
	 */
	protected void notifyGamesChanged() {
		runOnUiThread(new Runnable() {

			public void run() {
				refreshView();
			}
		});
	}

	@Override
	public void onMessageReceived(Intent intent) {

		// Both add events read the pending package names from StringListCache's primary list;
		// game_remove also clears the add-empty flag and refreshes the view, while app_remove only
		// removes the entry.
		String act = intent.getAction();
		if ("com.jalnerel.mobilecare.event.game_box_add".equals(act)
				|| "com.jalnerel.mobilecare.event.game_booster_add".equals(act)) {
			LogUtils.logError("game box add");
			List<String> listData = StringListCache.getInstance().getPrimary();
			LogUtils.logError("game box add listData " + listData.toString());
			addGames(listData);
		} else if ("com.jalnerel.mobilecare.event.game_remove".equals(act)) {
			removeGame(intent.getStringExtra("param1"));
			settings.setAddEmpty(false);
			refreshView();
		}

		if ("com.jalnerel.mobilecare.event.app_remove".equals(act)) {
			removeGame(intent.getStringExtra("param1"));
		}
	}

	/**
	 * Removes only the first entry whose package name equals pkgName, then refreshes the grid;
	 * null entries are skipped, a null pkgName matches nothing, and an empty or null list returns
	 * without a refresh.
	 */
	private void removeGame(String pkgName) {
		if (gameList == null || gameList.size() == 0) {
			return;
		}

		Iterator<GameEntry> iter = gameList.iterator();
		while (iter.hasNext()) {
			GameEntry item = iter.next();

			if (item == null) {
				continue;
			}

			if (item.packageName != null && item.packageName.equals(pkgName)) {
				iter.remove();
				break;
			}
		}

		gridHelper.refresh();
	}

	/**
	 * Binds entries to q1 cells; items is the same list object the activity passes in, so changes
	 * to gameList show after notifyDataSetChanged.
	 */
	protected class GameAdapter extends BaseAdapter implements
			ImageLoader.ImageLoadCallback {
		LayoutInflater inflater = null;
		ArrayList<GameEntry> items = new ArrayList<GameEntry>();

		GameAdapter(Context context, ArrayList<GameEntry> games) {
			inflater = LayoutInflater.from(context);
			items = games;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public GameEntry getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, so click handling goes by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GameEntry game = items.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.q1, parent, false);
				// Only new cells get the itemWidth height, and only once updateLayoutHeight has
				// made it positive; reused cells keep the height they were built with.
				if (itemWidth > 0) {

					AbsListView.LayoutParams params = new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, itemWidth);
					convertView.setLayoutParams(params);
				}

				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			LogUtils.logError("加载了app : " + game.name);
			holder.nameView.setText(game.name);
			holder.iconView.setImageDrawable(game.icon);
			holder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// The badge is hidden for every cell.
			holder.badgeView.setVisibility(View.GONE);

			return convertView;
		}

		@Override
		public void onImageLoaded(Drawable drawable, String imageUrl) {
		}

		class ViewHolder {

			private TextView nameView;
			private ImageView iconView;
			private ImageView badgeView;

			public ViewHolder(View v) {
				iconView = (ImageView) v.findViewById(R.id.yi);
				nameView = (TextView) v.findViewById(R.id.Qi);
				badgeView = (ImageView) v.findViewById(R.id.gi);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// An entry whose name equals the localized play-now string is opened from its url, and any
		// failure to start the viewer is only printed. Other entries open BoosterActivity when
		// launchable, after the launch is recorded and the new launch count is copied into the
		// entry's GameItem.
		final GameEntry i = adapter.getItem(position);
		if (i.getName().equals(
				LanguageResourceLoader.getString("booster_game_play_now"))) {
			try {
				Intent it = new Intent(Intent.ACTION_VIEW,
						Uri.parse(i.getUrl()));
				startActivity(it);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			if (i.launchable) {
				final String pkg = i.packageName;
				boosterEngine.recordLaunch(pkg);
				// items is the same entry as i, fetched again by position.
				GameEntry items = adapter.getItem(position);
				items.appItem.assignCount(boosterEngine
						.getLaunchCount(pkg));
				Intent intent = new Intent();
				intent.setClass(GameBoxActivity.this, BoosterActivity.class);
				intent.putExtra("pkgName", pkg);
				intent.putExtra("param1", items.name);
				startActivity(intent);
			}
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// Returning true marks the long press as handled, with no further action.
		return true;
	}

	/**
	 * 游戏对象
	 */
	private class GameEntry
	{
		/**
		 * Both places in this activity that build entries set launchable to true; url and selected
		 * change only through their setters.
		 */
		public String name;
		public String packageName;
		public Drawable icon;
		public com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameItem appItem;
		boolean launchable;
		/**
		 * 游戏推荐游戏链接
		 */
		public String url;

		public boolean selected = false;

		public GameEntry() {

		}

		public String getName() {
			return name;
		}

		public Drawable getIcon() {
			return icon;
		}

		public com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameItem getAppItem() {
			return appItem;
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

		public void setName(String name) {
			this.name = name;
		}

		public void setIcon(Drawable icon) {
			this.icon = icon;
		}

		public void setAppItem(
				com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameItem appItem) {
			this.appItem = appItem;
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

	/**
	 * 按容器宽度计算格子尺寸，并设置游戏视图高度
	 * 
	 */
	private void updateLayoutHeight() {
		// The extra side padding is 0 dp, so it adds nothing to the sums below.
		int paddingLR = DeviceUtils.dpToPx(0);
		int contentWidth = gameListContainer.getWidth()
				- gameListContainer.getPaddingLeft()
				- gameListContainer.getPaddingRight() - paddingLR * 2;

		// Integer division: a 900 px panel with 30 px side padding gives 840 / 3 = 280 px per
		// cell.
		this.itemWidth = contentWidth / 3;

		int verticalPadding = gameListContainer.getPaddingTop()
				+ gameListContainer.getPaddingBottom();

		View header = findViewById(R.id.Kf);
		LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) header
				.getLayoutParams();
		int headerHeight = header.getHeight() + headerParams.topMargin
				+ headerParams.bottomMargin;

		// The height fits three rows of cells plus padding and header: with 280 px cells, 40 px
		// vertical padding and a 100 px header with 10 px margins each, scrollH = 840 + 0 + 40 +
		// 120 = 1000.
		int scrollH = itemWidth * 3/* 行数 */+ paddingLR * 2 + verticalPadding
				+ headerHeight;

		// A non-positive height, as when the panel reports zero width and nothing else adds
		// height, falls back to the stored height, or to 1200 px when none was stored (-1), which
		// is then saved; positive heights are saved for later fallbacks.
		if (scrollH <= 0) {
			if (settings.getDefaultHeight() == -1) {
				scrollH = 1200;
				settings.setDefaultHeight(scrollH);
			} else {
				scrollH = settings.getDefaultHeight();
			}
		} else {
			settings.setDefaultHeight(scrollH);
		}

		// The panel's parent must be a RelativeLayout, or this cast fails.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gameListContainer
				.getLayoutParams();
		layoutParams.height = scrollH;

		gameListContainer.setLayoutParams(layoutParams);
	}
	
}
