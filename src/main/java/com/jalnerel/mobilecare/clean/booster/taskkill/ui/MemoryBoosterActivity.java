/*
 * Finds running apps whose memory can be freed, lets the user pick some, and stops the chosen
 * ones. onCreate builds the helpers, the adapter and a package receiver, then calls
 * startMemoryScan. That runs MemoryScanTask in the background and sends its list back through
 * handler as MSG_LIST_LOADED to onHandleMessage, which fills the RecyclerView and starts
 * AppListLoadTask. The kill button runs KillTask, whose result comes back as MSG_KILL_DONE. The
 * static scanItems list and lastScanTime outlive any single activity, and lock guards scanItems
 * wherever it is walked or changed. From API 26 on, totals count selected items instead of bytes.
 */
package com.jalnerel.mobilecare.clean.booster.taskkill.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.taskkill.TaskConfigPrefs;
import app.taskkill.TaskHideDao;
import clean.store.ScanItemDao;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.deepsleep.helper.DeepSleepHelper;
import com.jalnerel.mobilecare.clean.booster.deepsleep.model.AppInfo;
import com.jalnerel.mobilecare.clean.booster.soltezo.ui.SolteZoActivity;
import com.jalnerel.mobilecare.clean.booster.taskkill.adapter.TaskAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import com.jalnerel.mobilecare.clean.booster.taskkill.dao.TaskHideItem;
import com.jalnerel.mobilecare.clean.booster.taskkill.helper.TaskKillHelper;
import com.jalnerel.mobilecare.clean.scan.helper.ProcessScanHelper;
import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.framework.util.ProcessKillLog;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.main.dialog.PermissionDialog;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.system.dao.AppPreferences;
import com.jalnerel.mobilecare.weeklyreport.WeeklyReportManager;

import java.util.ArrayList;

public class MemoryBoosterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * What-codes for messages sent to handler; each one is dispatched by the matching case in
     * onHandleMessage.
     */
    public static final int MSG_LIST_LOADED = 1;
    public static final int MSG_GREEN_ZONE = 2;
    public static final int MSG_APP_COUNT = 3;
    public static final int MSG_REFRESH = 4;
    public static final int MSG_KILL_DONE = 5;
    public static final int MSG_RELOAD = 6;
    /**
     * Flipped by toggleSelectAll, and reset from isAllKillable each time a list loads, so the next
     * toggle starts from the list's real state.
     */
    private boolean allSelected = false;
    /**
     * When true, MemoryScanTask rescans and the summary shows the selectable size or count. When
     * false, the static list is reused and the summary shows the used-memory percent.
     */
    private boolean needRefresh = false;

    /**
     * 可杀进程项列表
     */
    private static ArrayList<ScanItem> scanItems = new ArrayList<>();
    /**
     * 是否存在电量优化任务
     */
    private boolean hasPendingAction = false;
    private TaskAdapter taskAdapter;
    /**
     * Cleared by jumpToPowerBooster and reset in onDestroy; AppListLoadTask posts its count only
     * while this is true.
     */
    private boolean shouldShowPromo = true;
    /**
     * Filled from KillTask's result on the first MSG_KILL_DONE. A later MSG_KILL_DONE that finds
     * it true sends the exit event and does nothing else.
     */
    private boolean exitPending = false;
    /**
     * Read by WrapContentLinearLayoutManager.canScrollVertically; cleared once the kill animation
     * starts so the rows it animates stay in place.
     */
    private boolean canScroll = true;
    /**
     * 可见项列表中的最后一个项索引值
     */
    private int lastItemPosition = 5;
    /**
     * 可见项列表中的第一个项索引值
     */
    private int firstItemPosition = 0;
    /**
     * Refreshed on API 26+ by MemoryScanTask, AppListLoadTask and onResume.
     * MemoryScanTask.onPostExecute reads it to choose between the permission prompt and the
     * green-zone state.
     */
    private boolean hasUsagePermission = false;
    private LoadingIndicator loadingHelper;
    /**
     * Set just before the usage-access settings screen opens, so onResume knows to rescan or
     * prompt again when the user returns.
     */
    private boolean waitingPermission = false;
    /**
     * True on API 26+. updateSummary, adjustTotalForItem and getSelectedSize then treat sizes as
     * item counts instead of byte counts.
     */
    private boolean usageStatsSupported = false;
    private ProcessScanHelper scanHelper;
    private TaskHideDao hideItemStore;
    private MemoryScanTask scanTask;
    private AppListLoadTask appListTask;
    private KillTask killTask;
    private PackageEventReceiver packageReceiver;
    /**
     * Snapshot of scanItems taken at each MSG_LIST_LOADED, so an item removed from the list can
     * still be found and put back when the delete-ignore broadcast names its package.
     */
    private ArrayList<ScanItem> scanItemsCopy = new ArrayList<ScanItem>();
    private TaskKillHelper taskKillHelper;
    private RiseNumTextVew riseNumText;
    private TextView summaryText;
    private TextView usedText;
    private RecyclerView recyclerView;
    private MessageDialog loadingDialog;
    private RippleButton killButton;
    private ImageView selectAllButton;
    private LinearLayout itemActionLayout;
    private RelativeLayout detailLayout;
    private LinearLayout ignoreLayout;
    private TextView emptyText;
    private TaskConfigPrefs memoryStore = TaskConfigPrefs.getInstance();
    /** 用于界面中显示数据使用 */
    private long totalSize;
    /**
     * Shared with TaskAdapter and passed to killSelected, so select-all, package removal and
     * killing never walk scanItems at the same time.
     */
    private final Object lock = new Object();
    public boolean isBoosting = false;

    /**
     * Registered in onCreate and removed in onDestroy; a kill-process event posts MSG_RELOAD,
     * which reruns startMemoryScan.
     */
    MessageListener killProcessListener = new MessageListener() {
        @Override
        public void onMessageReceived(Intent intent) {
            if ("com.jalnerel.mobilecare.event.kill_process".equals(intent.getAction())) {
                handler.sendEmptyMessage(MSG_RELOAD);
            }
        }
    };

    static {
        // Runs once when the class loads and is never removed, so it acts even when no activity
        // exists. Setting lastScanTime to 0 makes the next startMemoryScan see more than 60000 ms
        // elapsed and force a rescan.
        MessageListener behaviorListener = new MessageListener() {
            @Override
            public void onMessageReceived(Intent intent) {
                String action = intent.getAction();
                if ("com.jalnerel.mobilecare.event.action_app_start".equals(action)) {
                    MemoryBoosterActivity.setLastScanTime(0);
                }
            }
        };
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.action_app_start", behaviorListener);
    }

    /**
     * Static accessors over instance fields, used by the inner tasks and the receiver.
     */
    static AppListLoadTask getAppListTask(MemoryBoosterActivity activity) { return activity.appListTask; }
    static LoadingIndicator getLoadingHelper(MemoryBoosterActivity activity) { return activity.loadingHelper; }
    static TaskAdapter getTaskAdapter(MemoryBoosterActivity activity) { return activity.taskAdapter; }
    static ProcessScanHelper getScanHelper(MemoryBoosterActivity activity) { return activity.scanHelper; }
    static TaskHideDao getHideItemStore(MemoryBoosterActivity activity) { return activity.hideItemStore; }
    static TaskKillHelper getTaskKillHelper(MemoryBoosterActivity activity) { return activity.taskKillHelper; }
    static ArrayList getScanItemsCopy(MemoryBoosterActivity activity) { return activity.scanItemsCopy; }
    static Object getLock(MemoryBoosterActivity activity) { return activity.lock; }
    static void setFirstItemPosition(MemoryBoosterActivity activity, int pos) { activity.firstItemPosition = pos; }
    static void setUsagePermission(MemoryBoosterActivity activity, boolean val) { activity.hasUsagePermission = val; }
    static void setLastItemPosition(MemoryBoosterActivity activity, int pos) { activity.lastItemPosition = pos; }
    static void setNeedRefresh(MemoryBoosterActivity activity, boolean val) { activity.needRefresh = val; }
    static void setAppListTask(MemoryBoosterActivity activity, AppListLoadTask task) { activity.appListTask = task; }
    static void setHideItemStore(MemoryBoosterActivity activity, TaskHideDao dao) { activity.hideItemStore = dao; }
    static void setTotalSize(MemoryBoosterActivity activity, long size) { activity.totalSize = size; }
    static void killItemAt(MemoryBoosterActivity activity, int pos) { activity.removeItemAt(pos); }
    static void promptUsagePermission(MemoryBoosterActivity activity) { activity.showUsagePermissionDialog(); }
    /**
     * Returns the shared static list itself rather than a copy, so callers that clear or add to it
     * change what every instance sees.
     */
    static ArrayList getScanItems() { return scanItems; };
    static void setLastScanTime(long val) { lastScanTime = val; }
    /**
     * Epoch milliseconds of the last kill that stopped at least one app. It starts at zero, so the
     * first scan after class load always refreshes.
     */
    private static long lastScanTime;

    /**
     * The KillTask is created the first time the user kills and then kept for later presses in the
     * same activity.
     */
    private void startKillTask() {
        if (killTask == null) {
            killTask = new KillTask();
        }
        killTask.execute(null, null);
    }

    /**
     * Sets up the list view, replaces any running scan, and decides whether to rescan. The summary
     * is drawn at once with size 0; the real total arrives with MSG_LIST_LOADED or MSG_GREEN_ZONE.
     */
    private void startMemoryScan() {

        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Records the first and last visible rows whenever scrolling changes state. MSG_KILL_DONE
        // uses them to animate only visible rows; until the first scroll they keep their defaults,
        // 0 and 5.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof WrapContentLinearLayoutManager) {
                    WrapContentLinearLayoutManager linearLayoutManager = (WrapContentLinearLayoutManager) layoutManager;
                    setLastItemPosition(MemoryBoosterActivity.this, linearLayoutManager.findLastVisibleItemPosition());
                    setFirstItemPosition(MemoryBoosterActivity.this, linearLayoutManager.findFirstVisibleItemPosition());
                }
            }
        });

        // The old scan is stopped first so two scans never fill the static list at once.
        if (scanTask != null) {
            scanTask.stop();
            scanTask = null;
        }
        scanTask = new MemoryScanTask();

        /* 自动刷新 */
        needRefresh = System.currentTimeMillis() - lastScanTime > 60000;
        scanTask.execute(null, null);
        usedText.setText(taskKillHelper.getMemoryUsageText());
        updateSummary(needRefresh, 0, false);
    }

    /**
     * Lets the activity freeze vertical scrolling through canScroll. An IndexOutOfBoundsException
     * during a layout pass is printed and that pass is skipped, instead of the exception
     * propagating.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public boolean canScrollVertically() {
            return canScroll;
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wires the top bar and finds the views. The kill and select-all buttons start disabled, and
     * the list-loaded path and updateButtons enable them.
     */
    private void initViews() {
        leftImage.setImageResource(R.mipmap.w4);
        centerImage.setImageResource(R.mipmap.a3);
        rightImage.setImageResource(R.mipmap.N2);
        ((TextView) findViewById(R.id.fwui_left_word)).setText(getLocalizedString("clean_booster_settings"));
        ((TextView) findViewById(R.id.fwui_right_word)).setText(getLocalizedString("clean_booster_games"));
        leftImage.setVisibility(View.VISIBLE);
        centerImage.setVisibility(View.GONE);
        rightImage.setVisibility(View.VISIBLE);

        riseNumText = (RiseNumTextVew) findViewById(R.id.Ce);
        summaryText = (TextView) findViewById(R.id.De);
        usedText = (TextView) findViewById(R.id.Fe);
        recyclerView = (RecyclerView) findViewById(R.id.W2);
        emptyText = (TextView) findViewById(R.id.Ye);
        killButton = (RippleButton) findViewById(R.id.H3);
        killButton.setEnabled(false);
        killButton.setText(LanguageResourceLoader.getString("task_killer_kill_btn_str"));
        killButton.setOnClickListener(this);
        selectAllButton = (ImageView) findViewById(R.id.N3);
        selectAllButton.setEnabled(false);
        selectAllButton.setOnClickListener(this);
        itemActionLayout = (LinearLayout) findViewById(R.id.A9);
        ignoreLayout = (LinearLayout) findViewById(R.id.B9);
        detailLayout = (RelativeLayout) findViewById(R.id.n3);
        ignoreLayout.setVisibility(View.GONE);
    }

    /**
     * waitingPermission is set before the launch so onResume can react on return. It is reset if
     * no activity can open the usage-access screen.
     */
    private void openUsageSettings(View view) {
        Intent usageIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        usageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            waitingPermission = true;
            startActivity(usageIntent);
        } catch (Exception ex) {
            waitingPermission = false;
            ex.printStackTrace();
            LogUtils.logError("may not have activity to open this permission");
        }
    }

    /**
     * Closing the permission dialog ends the screen, since on API 26+ the scan returns nothing
     * without usage access.
     */
    private void onPermissionCancel(View view) {
        finish();
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("task_killer");
    }

    /**
     * Removes the row from the adapter, then MSG_REFRESH recomputes the summary from the remaining
     * selection.
     */
    private void removeItemAt(int pos) {
        recyclerView.setEnabled(false);
        taskAdapter.removeItem(pos);
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    /**
     * Under lock, flips allSelected and applies it to every item the cache does not match; matched
     * items keep their current state. The cache is cleared before the loop so matching starts
     * fresh, and again after so nothing stays cached. The icon and the summary total are then
     * redrawn.
     */
    private void toggleSelectAll() {
        synchronized (lock) {
            allSelected = !allSelected;
            TaskKillHelper.TaskListCache cache = taskKillHelper.cache;
            cache.clearCache();

            for (ScanItem item : scanItems) {
                if (!cache.matchesTaskList(item, true)) {
                    item.setNeedRepair(allSelected);
                }
            }

            cache.clearCache();
            if (allSelected) {
                selectAllButton.setImageResource(R.mipmap.w2);
            } else {
                selectAllButton.setImageResource(R.mipmap.v2);
            }

            taskAdapter.notifyDataSetChanged();
            updateSummary(needRefresh, taskKillHelper.getSelectedSize(scanItems, usageStatsSupported), true);
        }
    }

    /**
     * Both buttons react only to whether scanItems has entries. The select-all icon shows the
     * checked image when isAllKillable reports every item selectable.
     */
    private void updateButtons() {
        if (scanItems.size() > 0) {
            selectAllButton.setEnabled(true);
            killButton.setEnabled(true);
            selectAllButton.setVisibility(View.VISIBLE);
            if (taskKillHelper.isAllKillable(scanItems)) {
                selectAllButton.setImageResource(R.mipmap.w2);
            } else {
                selectAllButton.setImageResource(R.mipmap.v2);
            }
        } else {
            killButton.setEnabled(false);
            selectAllButton.setVisibility(View.INVISIBLE);
        }
        // the select-all word (x0.xml) shows and hides with its icon
        findViewById(R.id.clean_booster_select_all_word).setVisibility(selectAllButton.getVisibility());
    }

    /**
     * Stores size in totalSize and the prefs, then chooses among three displays. In count mode,
     * size 3 shows "3" with the plural string and size 1 shows the singular. In byte mode the
     * value goes through SizeFormatter with a step of 1000, and the unit picks the string.
     * Otherwise the used-memory percent is shown.
     */
    private void updateSummary(boolean bNeedRefresh, long size, boolean showEmptyText) {
        totalSize = size;
        memoryStore.setBoosterSize(size);
        if (bNeedRefresh) {
            if (usageStatsSupported) {
                riseNumText.setAllIntegerType(true);
                riseNumText.setRiseText(((int) size));
                if (size > 1)
                    //项需要优化
                    summaryText.setText(getLocalizedString("booster_o_count_multi"));
                else
                    //项需要优化
                    summaryText.setText(getLocalizedString("booster_o_count_single"));
            } else {
                // Units are tested from GB down because each of them contains "B"; testing "B"
                // first would match every unit.
                SizeFormatter.FormattedSize fmtSize = SizeFormatter.format(size, 1000, SizeFormatter.UNITS);
                if (fmtSize.value >= 0)
                    riseNumText.setRiseText(fmtSize.value);

                if(fmtSize.unit.contains("GB"))
                    summaryText.setText(getLocalizedString("phone_booster_top_gb"));
                else if (fmtSize.unit.contains("MB"))
                    summaryText.setText(getLocalizedString("phone_booster_top_mb"));//MB可加速
                else if (fmtSize.unit.contains("KB"))
                    summaryText.setText(getLocalizedString( "phone_booster_top_kb"));//KB可加速
                else if (fmtSize.unit.contains("B"))
                    summaryText.setText(getLocalizedString("phone_booster_top_b"));//B可加速
            }
        } else {
            // Not refreshing means no fresh selection total, so the current used-memory percent is
            // shown instead.
            float percent = taskKillHelper.getMemoryUsagePercent();
            riseNumText.setRiseText(percent);
            //已用
            summaryText.setText(getLocalizedString("phone_booster_top_used"));
        }
        riseNumText.requestLayout();
        summaryText.requestLayout();
        // The empty message appears only when the caller asks for it and the list is empty, so
        // startMemoryScan's early call never shows it.
        if (scanItems.size() <= 0 && showEmptyText) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.hb));
        } else {
            emptyText.setVisibility(View.GONE);
        }
        updateButtons();
    }

    /**
     * Called after an item's selection has already flipped, so the new state decides the
     * direction. In count mode a total of 3 becomes 2 when an item is cleared. In byte mode the
     * item's own size is added or subtracted.
     */
    public void adjustTotalForItem(ScanItem item) {
        if (usageStatsSupported) {
            if (item.isNeedRepair()) {
                totalSize++;
            } else {
                totalSize--;
            }
        } else {
            if (item.isNeedRepair()) {
                totalSize += item.getSize();
            } else {
                totalSize -= item.getSize();
            }
        }
        updateSummary(true, totalSize, true);
    }

    /**
     * Public entry point that opens the action panel for one row.
     */
    public void onItemMenuRequested(ScanItem item, int pos) {
        bindItemActions(item, pos);
    }

    /**
     * Rebinds the panel buttons on every open so each handler captures this item and its row
     * position. The result depends on which button is pressed.
     */
    private void bindItemActions(final ScanItem item, final int pos) {
        if (isFinishing()) {
            return;
        }
        // Stops the app, hides its package for a while, removes its row and logs a boost for the
        // weekly report.
        View fixBtn = findViewById(R.id.h3);
        fixBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemActionLayout.setVisibility(View.GONE);
                ProcessKillLog.killProcess(item.getPkgName());
                if (hideItemStore == null) {
                    hideItemStore = new TaskHideDao(getApplicationContext());
                }
                TaskHideItem hideItem = new TaskHideItem();
                hideItem.pkgName = item.getPkgName();
                // The hide entry expires 180000 ms, or three minutes, after now.
                hideItem.expireTime = System.currentTimeMillis() + 180000;
                hideItemStore.addItem(hideItem);
                removeItemAt(pos);
                needRefresh = true;
                WeeklyReportManager.getInstance(getApplicationContext()).recordPhoneBooster();
            }
        });
        // Saves the package as an ignored item of type task_enum and drops its row.
        View ignoreBtn = findViewById(R.id.i3);
        ignoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemActionLayout.setVisibility(View.GONE);
                ScanItemDao store = ScanItemDao.getInstance();
                BaseScanItem ignoreItem = new BaseScanItem();
                ignoreItem.setPackageName(item.getPkgName());
                ignoreItem.setItemName(item.getLabel());
                ignoreItem.setEnumType("task_enum");
                store.saveItem(ignoreItem);
                // Clearing the selection matters later: a delete-ignore broadcast puts an
                // unselected item back at the end of the list, not the top.
                item.setNeedRepair(false);
                removeItemAt(pos);
            }
        });
        // The detail option, which uninstalls the package, is only offered for items whose isThird
        // is false.
        if (!item.isThird()) {
            detailLayout.setVisibility(View.VISIBLE);
            detailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemActionLayout.setVisibility(View.GONE);
                    PackageUtils.uninstallPackage(item.getPkgName());
                }
            });
        } else {
            detailLayout.setVisibility(View.GONE);
        }
        taskKillHelper.showMask(itemActionLayout);
        taskKillHelper.slideInView(ignoreLayout);
        itemActionLayout.setOnClickListener(this);
    }

    /**
     * Handles three broadcasts: ignored packages to drop, an ignored package to restore from the
     * snapshot, and an uninstalled package.
     */
    class PackageEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("com.jalnerel.mobilecare.event.action_ignore_refresh_booster")) {
                // Drops the named packages from the static list and then redraws both the summary
                // and the rows.
                ArrayList<String> list = intent.getStringArrayListExtra("ignore");
                taskKillHelper.removeIgnoredItems(scanItems, list);
                handler.sendEmptyMessage(MSG_REFRESH);
                if (getTaskAdapter(MemoryBoosterActivity.this) != null && getScanItems() != null) {
                    getTaskAdapter(MemoryBoosterActivity.this).notifyDataSetChanged();
                }
            } else if (action.equals("com.jalnerel.mobilecare.event.action_delete_ignore_refresh_booster")) {
                // The row is found by package name in the snapshot. The position extra only guards
                // the lookup, and a missing extra defaults to -1, which returns at once.
                String deleteIgnore = intent.getStringExtra("deleteIgnore");
                int position = intent.getIntExtra("deletePosition", -1);
                if (position < 0)
                    return;
                if (scanItemsCopy != null && scanItemsCopy.size() > 0) {
                    if (position > scanItemsCopy.size()) {
                        return;
                    }
                    ScanItem item = null;
                    for (ScanItem scanItem : scanItemsCopy) {
                        if (scanItem.getPkgName().equals(deleteIgnore)) {
                            item = scanItem;
                            break;
                        }
                    }
                    if (item != null) {
                        if (item.isNeedRepair()) {
                            /* 选中的放在第一行 */
                            taskAdapter.insertItem(0, item);
                        } else {
                            /* 没选中的放在最后一行 */
                            taskAdapter.addItem(item);
                        }
                    }
                    handler.sendEmptyMessage(MSG_REFRESH);
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                synchronized (lock) {
                    ScanItem removeItem = null;
                    // data string is "package:<name>"
                    String pkgName = intent.getDataString().substring(8);
                    for (int i = 0, len = getScanItems().size(); i < len; i++) {
                        ScanItem item = (ScanItem) getScanItems().get(i);
                        if (pkgName.equals(item.getPkgName())) {
                            removeItem = item;
                            break;
                        }
                    }
                    if (removeItem == null)
                        return;
                    ProcessKillLog.killProcess(removeItem.getPkgName());
                    getScanItems().remove(removeItem);
                    if (getTaskAdapter(MemoryBoosterActivity.this) != null) {
                        getTaskAdapter(MemoryBoosterActivity.this).notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Runs the UI side of each background result.
     */
    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LIST_LOADED:
                // When the message comes from MemoryScanTask, obj is the static list itself, so
                // this assignment keeps the same object.
                scanItems = (ArrayList<ScanItem>) msg.obj;
                scanItemsCopy.clear();
                scanItemsCopy.addAll(scanItems);
                updateSummary(needRefresh, taskKillHelper.getSelectedSize(scanItems, usageStatsSupported), true);
                taskAdapter.setItems(scanItems);
				
				/* 加载列表 */
                recyclerView.setAdapter(taskAdapter);
                killButton.setEnabled(true);
                allSelected = taskKillHelper.isAllKillable(scanItems);
                break;

            // Nothing was found to free. MemoryScanTask has already cleared needRefresh, so the
            // summary shows the used-memory percent.
            case MSG_GREEN_ZONE:
                LogUtils.logError("BOOSTER_SET_GREEN_ZONE_TEXT");
                updateSummary(needRefresh, 0, true);
                break;

            case MSG_APP_COUNT:
                break;

            case MSG_REFRESH:
                updateSummary(needRefresh, taskKillHelper.getSelectedSize(scanItems, usageStatsSupported), true);
                break;

            // Re-enables the kill button and clears the total before anything else, including the
            // exit path.
            case MSG_KILL_DONE:
                killButton.setEnabled(true);
                totalSize = 0;
                if (exitPending) {
                    EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.exit");
                    return;
                }
                exitPending = (Boolean) msg.obj;
                // Killing nothing only shows an alert. Otherwise scrolling and buttons freeze and
                // the visible rows animate out.
                if (taskKillHelper.getKilledCount() == 0) {
                    taskKillHelper.showMessage(getLocalizedString("task_killer_alert_desc_str"));
                } else {
                    canScroll = false;
                    TaskAdapter.disableEnterAnimation();
                    killButton.setEnabled(false);
                    selectAllButton.setEnabled(false);
                    LogUtils.logError("lastItemPosition " + lastItemPosition);
                    LogUtils.logError("firstItemPosition " + firstItemPosition);
                    if (lastItemPosition > 0 && firstItemPosition <= lastItemPosition && recyclerView != null) {
                        // The last index is clamped to the item count; for example, a remembered 7
                        // becomes 4 once the list holds 4 rows.
                        if (lastItemPosition > taskAdapter.getItemCount()) {
                            lastItemPosition = taskAdapter.getItemCount();
                        }
                        taskKillHelper.animateItemsOut(lastItemPosition, firstItemPosition, recyclerView, MemoryBoosterActivity.this);
                    }
                    // Stamping the time makes a reload within 60000 ms reuse the list instead of
                    // rescanning.
                    lastScanTime = System.currentTimeMillis();
                }
                break;

            case MSG_RELOAD:
                startMemoryScan();
                break;

            default:
                break;
        }
    }

    /**
     * Builds the list off the main thread. The refresh path rescans into the static list, and the
     * other path reuses it and only recomputes totalSize.
     */
    private class MemoryScanTask extends BackgroundTask<Void, Integer, ArrayList<ScanItem>> {

        @Override
        protected ArrayList<ScanItem> doInBackground(Void... params) {
            ArrayList<ScanItem> list;
            if (needRefresh) {
                // On API 26+ an empty result without usage access sends onPostExecute to the
                // permission prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    hasUsagePermission = taskKillHelper.hasUsageStatsPermission();
                    if (!hasUsagePermission) {
                        return new ArrayList<ScanItem>(0);
                    }
                    list = scanHelper.collectScanItems(true, false, true, true);
                } else {
                    list = scanHelper.collectScanItems(true, false, true, true);
                }

                // A null or empty scan leaves the old static contents in place. Otherwise the list
                // is refilled without null items or items the cache matches, and the cache is
                // cleared around the loop.
                if (list != null && list.size() > 0) {
                    getScanItems().clear();

                    TaskKillHelper.TaskListCache cache = taskKillHelper.cache;
                    cache.clearCache();

                    for (ScanItem item : list) {
                        if (item != null && !cache.matchesTaskList(item, true)) {
                            getScanItems().add(item);
                        }
                    }
                    cache.clearCache();
                }
                taskKillHelper.sortItems(getScanItems());
                return getScanItems();
            } else {
                setTotalSize(MemoryBoosterActivity.this,
                        taskKillHelper.getSelectedSize(getScanItems(), usageStatsSupported));
                return getScanItems();
            }
        }

        /**
         * A non-empty result loads the list and restarts AppListLoadTask. An empty one either
         * prompts for usage access or settles into the green-zone state.
         */
        @Override
        protected void onPostExecute(ArrayList<ScanItem> result) {
            loadingHelper.hide();
            if (result.size() > 0) {
                Message msg = Message.obtain();
                msg.what = MSG_LIST_LOADED;
                msg.obj = result;
                handler.sendMessage(msg);
                if (getAppListTask(MemoryBoosterActivity.this) != null) {
                    getAppListTask(MemoryBoosterActivity.this).stop();
                    setAppListTask(MemoryBoosterActivity.this, null);
                }
                setAppListTask(MemoryBoosterActivity.this, new AppListLoadTask());
                getAppListTask(MemoryBoosterActivity.this).execute(null, null);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !hasUsagePermission) {
                    promptUsagePermission(MemoryBoosterActivity.this);
                } else {
                    setNeedRefresh(MemoryBoosterActivity.this, false);
                    handler.sendEmptyMessage(MSG_GREEN_ZONE);
                }
            }
        }
    }

    /**
     * Cancels the app's notification and stops the selected adapter items under the shared lock.
     * The Boolean result becomes MSG_KILL_DONE's obj, which later sets exitPending.
     */
    private class KillTask extends BackgroundTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            InstallTracker.recordInstallResult(6, "btn_booster_all");
            NotificationManager notificationManager = (NotificationManager) DeviceUtils.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1024);
            }
            return getTaskKillHelper(MemoryBoosterActivity.this).killSelected(getHideItemStore(MemoryBoosterActivity.this), getLock(MemoryBoosterActivity.this),
                    getTaskAdapter(MemoryBoosterActivity.this).getItems());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Message msg = Message.obtain();
            msg.what = MSG_KILL_DONE;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }

    /**
     * Gathers scan items with different flags from the main scan and passes them to
     * DeepSleepHelper. The result's size is posted as MSG_APP_COUNT.
     */
    private class AppListLoadTask extends BackgroundTask<Void, Integer, ArrayList<AppInfo>> {
        @Override
        protected void onError(Exception ex) {
            super.onError(ex);
            LogUtils.logError("doInBackgroundError " + ex.toString());
        }

        @Override
        protected ArrayList<AppInfo> doInBackground(Void... params) {
            LogUtils.logErrorTagged("PowerBoosterActivity", "start loading list");
            ArrayList<ScanItem> items = new ArrayList<>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setUsagePermission(MemoryBoosterActivity.this, getTaskKillHelper(MemoryBoosterActivity.this).hasUsageStatsPermission());
            }

            DeepSleepHelper deepSleepHelper = new DeepSleepHelper(MemoryBoosterActivity.this);
            ArrayList<ScanItem> apps = new ProcessScanHelper(getApplicationContext()).collectScanItems(false, true, false, true);
            for (ScanItem item : apps) {
                if (item != null) {
                    items.add(item);
                }
            }
            ArrayList<AppInfo> infos = new ArrayList<>();
            infos.addAll(deepSleepHelper.collectAutoStartApps(items));
            return infos;
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfo> result) {
            LogUtils.logError("PowerBoosterActivity onPostExecute");
            // Posts only when apps came back, no pending action exists, the promo is still allowed
            // and the booster list has entries.
            if (result != null && result.size() > 0 && !hasPendingAction && shouldShowPromo) {
                if (getScanItems().size() > 0) {
                    Message msg = Message.obtain();
                    msg.what = MSG_APP_COUNT;
                    msg.obj = result.size();
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Handles three views: the kill button, the select-all icon, and the action panel's background
     * mask.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.H3) {
            if (isDoubleClick()) {
                return;
            }

            // The boost count goes up on every accepted press, even when nothing is selected.
            AppPreferences.getInstance().incrementBoostCount();

            if (taskAdapter.getItems().size() > 0) {
				/* 判断是否有要杀掉的进程 */
                int len = 0;
                for (ScanItem item : taskAdapter.getItems()) {
                    if (item.isNeedRepair()) {
                        len++;
                    }
                }
                // Only a selection of one or more starts KillTask. The button and top images stay
                // disabled until MSG_KILL_DONE re-enables the button.
                if (len > 0) {
                    killButton.setEnabled(false);
                    leftImage.setEnabled(false);
                    centerImage.setEnabled(false);
                    rightImage.setEnabled(false);
                    startKillTask();
                } else {
                    taskKillHelper.showMessage(getLocalizedString("task_killer_alert_desc_str"));
                }
            }
        } else if (id == R.id.N3) {
            if (isDoubleClick()) {
                return;
            }
            // Forcing refresh mode makes toggleSelectAll show the selected size instead of the
            // used-memory percent.
            needRefresh = true;
            toggleSelectAll();
        } else if (id == R.id.A9) {
            itemActionLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onLeftImageClick() {
        startActivity(new Intent(this, TaskPreferenceActivity.class));
    }

    @Override
    protected void onCenterImageClick() {
        jumpToPowerBooster();
    }

    /**
     * Turns off the promo for this activity and lets the adapter decide the new pending-action
     * state while it hides its header.
     */
    public void jumpToPowerBooster() {
        shouldShowPromo = false;
        hasPendingAction = taskAdapter.dismissHeader(hasPendingAction);
        InstallTracker.recordInstallResult(7, "booster_to_power_booster");
    }

    @Override
    protected void onRightImageClick() {
        InstallTracker.recordInstallResult(8, "booster_to_game_booster");
        startActivity(new Intent(this, SolteZoActivity.class));
    }

    /**
     * The action button opens usage-access settings and the close button finishes the screen.
     */
    private void showUsagePermissionDialog() {
        String message = getLocalizedString("access_usage_permission_desc");
        Spanned msg = HtmlCompat.fromHtml(message, 63);
        new PermissionDialog.Builder(this)
                .setMessage(msg)
                .setActionListener(view -> openUsageSettings(view))
                .setCloseListener(view -> onPermissionCancel(view)).create()
                .show();
    }

    /**
     * Order matters: the helpers, the adapter and usageStatsSupported must be ready before
     * startMemoryScan, which uses taskKillHelper and the views found by initViews. One receiver is
     * registered twice, once for the app's own actions and once for package removal with the
     * package scheme. API 33+ passes the not-exported flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.x0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            usageStatsSupported = true;
        }
        packageReceiver = new PackageEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalnerel.mobilecare.event.action_ignore_refresh_booster");
        filter.addAction("com.jalnerel.mobilecare.event.action_delete_ignore_refresh_booster");
        IntentFilter removedFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        removedFilter.addDataScheme("package");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(packageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(packageReceiver, removedFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(packageReceiver, filter);
            registerReceiver(packageReceiver, removedFilter);
        }
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.kill_process", killProcessListener);

        taskKillHelper = new TaskKillHelper(this);
        scanHelper = new ProcessScanHelper(this);
        hideItemStore = new TaskHideDao(getApplicationContext());
        loadingHelper = new LoadingIndicator(this, false);
        loadingHelper.show();
        taskAdapter = new TaskAdapter(this, taskKillHelper, lock);
        taskAdapter.setListener(new TaskAdapter.TaskKillActionListener(this));

        initViews();
        startMemoryScan();
    }

    /**
     * A single unregisterReceiver removes both registrations of packageReceiver. The static
     * app-start listener is not removed and stays registered.
     */
    @Override
    protected void onDestroy() {
        shouldShowPromo = true;
        recyclerView.removeAllViews();
        hasPendingAction = false;
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.kill_process", killProcessListener);
        super.onDestroy();
    }

    /**
     * After the user comes back from usage-access settings, a granted permission restarts the scan
     * and a refusal shows the dialog again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String action = getIntent().getAction();
        if (!TextUtils.isEmpty(action)) {
            if (TextUtils.equals("action.from.shrotcut", action)) {
                InstallTracker.recordInstallResult(92, "booster_by_new_shortcut");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hasUsagePermission = taskKillHelper.hasUsageStatsPermission();
            LogUtils.logError("hasUsageStatePermission " + hasUsagePermission);
            if (waitingPermission) {
                if (hasUsagePermission) {
                    if (scanTask != null) {
                        scanTask.stop();
                        scanTask = null;
                    }
                    scanTask = new MemoryScanTask();
                    scanTask.execute(null, null);
                } else {
                    showUsagePermissionDialog();
                }
            }
        }
    }

}
