/*
 * Shows scan results grouped by category and keeps a running count of the bytes the user has
 * ticked for cleaning. onCreateView binds the views through initViews and then calls loadScanData,
 * which sums the preselected items into selectedSize, builds the adapter and posts message 0 to
 * uiHandler. After 500 ms that message attaches the adapter, expands every group and reveals the
 * clean button. Item, group, ignore and confirm callbacks each change selectedSize and then call
 * updateSelectedText. hideItemsSequentially fades the visible rows and then the list, and the end
 * of the list's fade calls finishScan.
 */
package com.jalnerel.mobilecare.clean.scan.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.MobileCare;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.adapter.ScanResultAdapter;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.customview.FileInfoDialog;
import com.jalnerel.mobilecare.framework.customview.FreeRockPinnedHeaderExpandableListView;
import com.jalnerel.mobilecare.framework.customview.FreeRockStickyLayout;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.model.SimpleAnimationListener;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.weeklyreport.WeeklyReportManager;

import clean.store.ScanItemDao;
import clean.store.ScanPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanResultFragment extends BaseFragment implements
        FreeRockPinnedHeaderExpandableListView.HeaderUpdateListener,
        FreeRockStickyLayout.OnGiveUpTouchEventListener, ScanResultAdapter.ScanActionListener {

    /**
     * Total bytes found by the scan, shown large in the header; only the constructor sets it.
     */
    private long totalSize;
    /**
     * Bytes currently ticked, seeded by loadScanData and then raised or lowered by every check,
     * ignore or group toggle before updateSelectedText redraws it.
     */
    protected long selectedSize;
    protected TextView sizeText;
    protected TextView unitText;
    protected TextView selectedText;
    protected TextView scanToCleanText;
    private RippleButton cleanButton;
    protected FreeRockPinnedHeaderExpandableListView listView;
    protected ScanResultAdapter adapter;
    protected ScanItemDao dataStore;
    private LayoutInflater inflater;
    private FreeRockStickyLayout stickyLayout;
    /**
     * Starting height of the sticky header; when positive, initViews animates the header down from
     * it.
     */
    private int stickyHeight;
    private LinearLayout bottomBar;
    protected ScanPreferences statsStore = ScanPreferences.getInstance();
    private MessageDialog actionDialog;
    /**
     * Never null after construction, so loadScanData and the adapter can iterate it without a
     * check.
     */
    private ArrayList<ResultItem> results;

    /**
     * For the system, which re-creates the fragment without arguments: no size and no results.
     */
    public ScanResultFragment() {
        this(0, 0, 0, null);
    }

    public ScanResultFragment(int type, long size, int stickyHeight,
                              ArrayList<ResultItem> results) {
        totalSize = size;
        this.stickyHeight = stickyHeight;
        // A null list becomes an empty one, which yields no groups and a selectedSize of zero.
        if (results != null) {
            this.results = results;
        } else {
            this.results = new ArrayList<ResultItem>();
        }
    }

    /**
     * Returns the number and unit as two strings. If the whole-number form has a single digit, the
     * size is formatted again with two decimals so small values keep precision; two or more digits
     * stay whole.
     */
    private String[] formatSize(long size) {
        String[] result = SizeFormatter.formatSizeParts(size, 0);
        if (result[0].length() == 1) {
            // Show decimal places when there is only one integer place
            result = SizeFormatter.formatSizeParts(size, 2);
        }
        return result;
    }


    /**
     * getActivity is null once the fragment is detached, so nothing is opened then. Otherwise the
     * result page is opened before the scan activity finishes.
     */
    private void finishScan() {
        MainScanActivity scanActivity = (MainScanActivity) getActivity();
        if (scanActivity != null) {
            scanActivity.openResultPage();
            scanActivity.finish();
        }
    }

    /**
     * Every field set here must exist before updateSizeText and onExtraViewsInit run, which is why
     * those two calls come after the lookups.
     */
    private void initViews(View view) {
        listView = (FreeRockPinnedHeaderExpandableListView) ViewUtils
                .findViewAs(view, R.id.x9);
        stickyLayout = (FreeRockStickyLayout) ViewUtils.findViewAs(view,
                R.id.Ud);

        sizeText = (TextView) ViewUtils.findViewAs(view, R.id.hj);
        sizeText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        unitText = (TextView) ViewUtils.findViewAs(view, R.id.mf);
        unitText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        scanToCleanText = (TextView) ViewUtils.findViewAs(view, R.id.kj);
        scanToCleanText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        scanToCleanText.setText(getStringByKey("scan_to_clean_str"));

        selectedText = (TextView) ViewUtils.findViewAs(view, R.id.ij);
        selectedText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        cleanButton = (RippleButton) ViewUtils.findViewAs(view, R.id.y3);
        cleanButton.setText(getStringByKey("clean"));
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCleanClick();
            }
        });

        updateSizeText();

        bottomBar = (LinearLayout) findViewInView(view, R.id.a3);

        onExtraViewsInit(view);

        // For example, a height of 300 shrinks to 300 - 100 = 200 over 1000 ms; with integer
        // division, 301 goes to 201.
        if (stickyHeight > 0) {
            // Shrink the sticky header to two thirds of its height
            stickyLayout.smoothSetHeaderHeight(stickyHeight, stickyHeight - stickyHeight / 3, 1000);
        }
    }

    /**
     * Keeps finishScan from running twice if the list's hide animation ends more than once.
     */
    private boolean animationDone = false;

    /**
     * Fades a view with R.anim.r and sets it GONE when the fade ends. A null view, such as a row
     * index with no child, is ignored.
     */
    private void animateHide(final View view) {
        if (view == null) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(AppEnvironment.getContext(), R.anim.r);
        view.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the list itself leads to finishing the scan; row views are just hidden. A
                // repeat end for the list returns before the GONE step.
                if (view instanceof ExpandableListView) {
                    if (animationDone) {
                        return;
                    }
                    animationDone = true;
                    finishScan();
                }
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
    }

    /**
     * Bound to the main looper so the posted view work runs on the UI thread. Message 0 is the
     * only case handled: it schedules the list setup 500 ms later.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have lost its activity during the delay, and the
                            // view calls below would then have nothing to act on.
                            if (isActivityGone()) {
                                return;
                            }
                            listView.setAdapter(adapter);
                            int groupCount = adapter.getGroupCount();
                            if (groupCount > 0) {
                                for (int i = 0; i < groupCount; i++) {
                                    listView.expandGroupAnimated(i);
                                }
                            }
                            updateSelectedText();
                            listView.setOnHeaderUpdateListener(ScanResultFragment.this);
                            stickyLayout.setOnGiveUpTouchEventListener(ScanResultFragment.this);

                            // An invisible button is shown and the bar tinted at once; the
                            // animation below also makes it visible when it starts.
                            if (cleanButton.getVisibility() == View.INVISIBLE) {
                                cleanButton.setVisibility(View.VISIBLE);
                                bottomBar.setBackgroundColor(getColorById(R.color.x0));
                            }

                            // The activity is checked again because loading the animation needs a
                            // live context.
                            Activity activity = getActivity();
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.n);
                            animation.setAnimationListener(new SimpleAnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    bottomBar.setBackgroundColor(
                                            getColorById(R.color.x0));
                                }

                                @Override
                                public void onAnimationStart(Animation animation) {
                                    cleanButton.setVisibility(View.VISIBLE);
                                }
                            });
                            cleanButton.startAnimation(animation);
                        }
                    }, 500);
                    break;
            }
        }
    };

    /**
     * Draws totalSize into the number and unit views, using formatSize's one-digit rule.
     */
    private void updateSizeText() {
        String[] sizes = formatSize(totalSize);
        sizeText.setText(sizes[0]);
        unitText.setText(sizes[1]);
    }

    /**
     * Opens a bottom dialog with ignore and details rows for one child. The item is read before
     * the dialog is built so that both click handlers act on the same item.
     */
    protected void showItemMenu(final int groupPos, final int childPos,
                                ScanCategory category) {
        final ScanItem item = adapter.getChild(groupPos, childPos);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        actionDialog = new MessageDialog(getActivity(),
                R.layout.H3, layoutParams);
        ViewGroup actionView = (ViewGroup) actionDialog.getRootView();

        // If the dialog layout or its rows are missing, the method returns without showing
        // anything.
        if (actionView == null) {
            return;
        }
        actionDialog.setCanceledOnTouchOutside(true);

        Window window = actionDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView ignoreItem = (TextView) actionView.findViewById(R.id.R6);
        TextView detailItem = (TextView) actionView.findViewById(R.id.W4);
        RelativeLayout ignoreView = (RelativeLayout) actionView
                .findViewById(R.id.h3);

        if (ignoreItem == null || detailItem == null || ignoreView == null) {
            return;
        }

        ignoreItem.setText(getStringByKey("ignore"));
        detailItem.setText(getStringByKey("details"));

        // Thumbnail entries get no ignore row.
        if (ScanCategory.CATEGORY_THUM_FILES.equals(category)) {
            ignoreView.setVisibility(View.GONE);
        } else {
            ignoreView.setVisibility(View.VISIBLE);
        }
        // findViewById returns the view itself when its own id matches, so this listener lands on
        // ignoreView.
        ignoreView.findViewById(R.id.h3).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The hook receives the item before it is removed. The size returned by
                        // removeChild is then taken off the selected total.
                        onItemIgnored(item);
                        long size = adapter.removeChild(groupPos, childPos);
                        selectedSize -= size;
                        updateSelectedText();
                        actionDialog.dismiss();
                    }
                });

        RelativeLayout detailView = (RelativeLayout) actionView
                .findViewById(R.id.i3);
        // Process, junk, big-file and download entries get no details row; every other category
        // shows it.
        if (ScanCategory.CATEGORY_PROCESS.equals(category)
                || ScanCategory.CATEGORY_JUNK_FILES.equals(category)
                || ScanCategory.CATEGORY_BIG_FILES.equals(category)
                || ScanCategory.CATEGORY_DOWNLOAD_FILES.equals(category)) {
            detailView.setVisibility(View.GONE);
        } else {
            detailView.setVisibility(View.VISIBLE);
        }
        detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDetailsClick(item);
                actionDialog.dismiss();
            }
        });

        Animation anim = AnimationUtils.loadAnimation(AppEnvironment.getContext(), R.anim.h);
        actionView.setAnimation(anim);
        actionDialog.show();
    }

    /**
     * Returns true only when the list is scrolled fully to the top, meaning the first row sits at
     * or below the top edge, so the sticky layout can take the drag. An empty list, with no child,
     * returns false.
     */
    @Override
    public boolean shouldGiveUpTouchEvent(MotionEvent e) {
        if (listView.getFirstVisiblePosition() == 0) {
            View view = listView.getChildAt(0);
            if (view != null && view.getTop() >= 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.Q0, container, false);
        initViews(rootView);
        loadScanData();
        return rootView;
    }

    @Override
    public View createHeaderView() {
        // Inflated without a parent, so layout params are set explicitly. Otherwise the header
        // would have none.
        View headerView = inflater.inflate(R.layout.P3, null);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return headerView;
    }

    /**
     * Binds the pinned header through the adapter's own group binding so it matches the group row.
     * Its icon follows the group's expanded state.
     */
    @Override
    public void updateHeaderView(View groupView, int groupPosition) {
        ScanResultAdapter.GroupViewHolder holder = adapter.createGroupHolder(groupView);
        if (listView.isGroupExpanded(groupPosition)) {
            holder.icon.setImageResource(R.mipmap.x3);
        } else {
            holder.icon.setImageResource(R.mipmap.y3);
        }
        adapter.bindGroupView(groupView, groupPosition, holder);
    }

    /**
     * Skipped while the fragment is hidden. Taps on the list and the clean button are disabled so
     * the selection cannot change mid-animation.
     */
    protected void hideItemsSequentially() {
        if (isHidden()) {
            return;
        }
        listView.setEnabled(false);
        cleanButton.setEnabled(false);

        // The difference between the last and first visible positions. For example, with first 3
        // and last 8 this is 5, so child indices 5 down to 0 (six rows) fade from the bottom up.
        final int visibleCount = listView.getLastVisiblePosition()
                - listView.getFirstVisiblePosition();

        // Each run reposts itself 175 ms ahead and then fades the row at index. Once index drops
        // below 0, it fades the list itself and stops reposting, and the end of that fade calls
        // finishScan.
        final Runnable play = new Runnable() {
            int index = visibleCount;

            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                if (index < 0) {
                    animateHide(listView);
                    return;
                }
                // The next step is scheduled before the current row is hidden, so the chain
                // continues even when getChildAt returns null.
                uiHandler.postDelayed(this, 175);
                View view = listView.getChildAt(index);
                animateHide(view);
                index--;
            }
        };
        uiHandler.postDelayed(play, 175);
    }

    protected void onItemIgnored(ScanItem item) {
    }

    @Override
    public void onChildClicked(int groupPosition, int childPosition,
                               ScanCategory category) {
        LogUtils.logInfoTagged("eventLog", "onChildClick");
    }

    /**
     * positions holds the group and child indexes.
     */
    @Override
    public void onChildIconClicked(int[] positions, View itemView,
                                   ScanCategory category) {
        LogUtils.logInfoTagged("eventLog", "onChildCheck");

        ScanItem item = adapter.getChild(positions[0], positions[1]);
        // Unchecking a non-empty big file is routed to onBigFileUnchecked instead of being toggled
        // here, so that hook decides the outcome.
        if (!item.isNeedRepair() && item.getSize() > 0
                && category.equals(ScanCategory.CATEGORY_BIG_FILES)) {
            onBigFileUnchecked(positions, itemView, item);
        } else {
            adapter.toggleChildChecked(positions, itemView);

            // The item's flag is read after the toggle: true adds its size to the total and false
            // subtracts it.
            if (item.isNeedRepair()) {
                selectedSize += item.getSize();
            } else {
                selectedSize -= item.getSize();
            }
            updateSelectedText();
            onItemChecked(item);
        }
    }

    @Override
    public void onGroupClicked(int groupPosition) {
        LogUtils.logInfoTagged("eventLog", "onGroupExpand");
        if (listView.isGroupExpanded(groupPosition)) {
            listView.collapseGroupAnimated(groupPosition);
        } else {
            listView.expandGroupAnimated(groupPosition);
        }
    }

    @Override
    public void onGroupCheckClicked(final View itemView, final ResultItem group,
                                    final int groupPosition) {
        LogUtils.logInfoTagged("eventLog", "onGroupClick");
        // Flagged categories ask for confirmation before an unselected,
        // non-empty group is checked
        if (!adapter.isFileCategory(group.getCategory())) {
            // The value returned by toggleGroupChecked is added as is, so an unchecked group must
            // come back negative for the total to fall.
            long size = adapter.toggleGroupChecked(itemView, group,
                    groupPosition);
            selectedSize += size;
            updateSelectedText();
        } else {
            if (!group.isSelected() && group.getSize() > 0) {
                showDeepScanWarning(itemView, group, groupPosition);
            } else {
                long size = adapter.toggleGroupChecked(itemView, group,
                        groupPosition);
                selectedSize += size;
                updateSelectedText();
            }
        }
    }

    /**
     * The anonymous Runnable is run directly, on the calling thread. For each group with items, it
     * adds the sizes of flagged items to selectedSize and marks the group selected only if every
     * item is flagged. For example, items of 10, 20 and 5 MB with the first two flagged add 30 MB
     * and leave the group unselected. Groups with null or empty item lists keep their existing
     * state.
     */
    protected void loadScanData() {
        new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < results.size(); i++) {
                    ResultItem resultItem = results.get(i);
                    List<ScanItem> scanItems = resultItem.getItems();
                    if (scanItems != null && scanItems.size() > 0) {
                        boolean checked = true;
                        for (ScanItem item : scanItems) {
                            if (item.isNeedRepair()) {
                                selectedSize += item.getSize();
                            } else if (checked) {
                                checked = false;
                            }
                        }
                        resultItem.setSelected(checked);
                        results.set(i, resultItem);
                    }
                }
            }
        }.run();
        // The adapter is built on the same list once the loop above has finished.
        adapter = new ScanResultAdapter(MobileCare.getInstance(), results, this);
        // Hands the adapter to uiHandler, whose message 0 attaches it after a delay.
        uiHandler.sendEmptyMessage(0);
    }

    protected void onExtraViewsInit(View rootView) {
    }

    /**
     * With nothing selected, shows a toast with the total and selected sizes at zero decimals and
     * returns false.
     */
    protected boolean hasSelection() {
        if (selectedSize <= 0) {
            showShortToast(formatString("scan_result_msg",
                    SizeFormatter.formatSize(totalSize, 0),
                    SizeFormatter.formatSize(selectedSize, 0)));
            return false;
        }
        return true;
    }

    /**
     * Records the bytes cleaned in this round, which is the selected size plus cleanSize. Nothing
     * is stored and no event is sent when that sum is zero or less.
     */
    protected void saveCleanResult(long cleanSize) {

        long totalCleanSize = selectedSize + cleanSize;
        if (totalCleanSize > 0) {
            WeeklyReportManager.getInstance(getActivity().getApplicationContext()).recordValue(totalCleanSize);
            // The current-run value is stored before today's earlier amount is added below, so it
            // holds this round only.
            statsStore.setRepairCurrentSize(totalCleanSize);

            long oldTotal = statsStore.getRepairTotalSize();
            statsStore.setRepairTotalSize(oldTotal + totalCleanSize);

            // The stored pair is read as the start of a day and the bytes cleaned on it. For
            // example, a pair of today and 50 with 30 cleaned now stores 80, while a pair from an
            // earlier day stores 30.
            long[] repairTodaySize = statsStore.getRepairTodaySize();
            long today = DateHelper.truncateToDay(System
                    .currentTimeMillis());
            if (repairTodaySize != null) {
                if (repairTodaySize[0] == today) {
                    totalCleanSize += repairTodaySize[1];
                }
            }
            statsStore.setRepairTodaySize(today, totalCleanSize);

            // Sent after all stores are updated, so listeners read the new totals.
            EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.scan_clean_finished");
        }
    }

    protected void onItemChecked(ScanItem item) {
    }

    protected void onBigFileUnchecked(int[] positions, View itemView,
                                      ScanItem item) {
    }

    protected void onDetailsClick(ScanItem item) {
    }

    /**
     * Opens a file-info dialog for the item's path with a single negative button that has no
     * listener. Does nothing when detached.
     */
    protected void showFileDetail(ScanItem item) {
        if (getActivity() == null) {
            return;
        }
        MessageDialog alertDialog = new FileInfoDialog(getActivity(),
                new File(item.getPath()));
        alertDialog.setNegativeButton(R.string.Nb, null);
        alertDialog.show();
    }

    /**
     * Non-file categories return at once. Otherwise a confirmation is shown: the negative button
     * carries the "ok" label and performs the group toggle, while the positive one carries
     * "cancel" and only dismisses.
     */
    protected void showDeepScanWarning(final View itemView,
                                       final ResultItem group, final int groupPosition) {
        if (!adapter.isFileCategory(group.getCategory())) {
            return;
        }
        final MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(group.getTitle());
        dialog.setMessageText(getStringByKey("deep_scan_risk_tip"));
        dialog.setNegativeButton(getStringByKey("ok"),
                new MessageDialog.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(Button button) {
                        dialog.dismiss();
                        long size = adapter.toggleGroupChecked(itemView,
                                group, groupPosition);
                        selectedSize += size;
                        updateSelectedText();
                    }
                });
        dialog.setPositiveButton(getStringByKey("cancel"),
                new MessageDialog.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(Button button) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * isDoubleClick lets a repeated tap return before anything changes. Otherwise the activity's
     * buttons are disabled, the clean count is incremented and the background-scan flag is
     * cleared.
     */
    protected void onCleanClick() {
        MainScanActivity mainScanActivity = (MainScanActivity) getActivity();
        if (mainScanActivity == null || mainScanActivity.isDoubleClick()) {
            return;
        }
        mainScanActivity.setButtonsEnabled(false);
        statsStore.incrementCleanTimes();
        statsStore.clearBackgroundScanCompleted();
    }

    protected void onResultItemChanged(ResultItem group) {
    }

    /**
     * Shows the label, a space, then the number and unit joined without a space. The same text is
     * also logged.
     */
    public void updateSelectedText() {
        String[] sizes = formatSize(selectedSize);
        selectedText.setText(getStringByKey("selected_str") + " " + sizes[0]
                + sizes[1]);
        LogUtils.logInfoTagged("selectedSize", getStringByKey("selected_str") + " " + sizes[0]
                + sizes[1]);
    }

}
