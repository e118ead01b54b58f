/*
 * Shows a scan screen and turns scan events into UI updates. It builds one row per scan category,
 * marks each row done as its category finishes, and uses a background thread to count the
 * displayed size up toward the latest reported total. scanListener receives events from the scan
 * executor: onStarted starts the counting loop, and onSizeFound, onCancelled and reportResults
 * each release scanLock. reportResults also clears the scanning flag and posts onScanCompleted to
 * the activity's handler. onScanCompleted removes the rows one by one; once row 0 is gone,
 * handleResults either passes the results to onResultsReady or opens the result activity.
 */
package com.jalnerel.mobilecare.clean.scan.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.newresult.ui.NewCleanResultActivity;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.model.SimpleAnimationListener;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.framework.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Semaphore;

import clean.store.ScanPreferences;
import scan.ScanCallback;

/**
 * 
 * @ClassName: BaseScanFragment
 * @Description: 基类，负责执行扫描操作
 * 
 */
public class BaseScanFragment extends BaseFragment {
    /**
     * Maps each category to the string key for its row label; it is filled before rows are added
     * because addCategoryView reads it.
     */
    private HashMap<ScanCategory, String> categoryLabels;
    /**
     * Row holders keyed by category, used to mark a row done when that category finishes.
     */
    private Hashtable<ScanCategory, CategoryHolder> categoryViews;
    /**
     * Categories taken from reported results; its size sets how many rows onScanCompleted animates
     * out.
     */
    private List<ScanCategory> resultItems;
    protected MainScanActivity mainActivity;
    /**
     * Size currently shown; it starts from the subclass's value and the counting loop moves it
     * toward totalSize.
     */
    protected long displayedSize;
    /**
     * Latest total from onSizeFound, read by the loop thread as its target.
     */
    protected long totalSize;
    /**
     * Last path from onPath, written into the status line on each loop tick.
     */
    protected String currentPath;
    private LayoutInflater inflater;
    private ViewGroup categoryContainer;
    private ViewGroup resultContainer;
    protected TextView sizeText;
    protected TextView unitText;
    protected TextView statusText;
    private ProgressBar progressBar;
    private RippleButton scanButton;
    /**
     * True from onStarted until onCancelled, reportResults or onDestroy; the loop and the posted
     * UI updates all check it.
     */
    private boolean scanning;
    /**
     * Starts with one permit; onSizeFound, onCancelled and reportResults release permits, and the
     * counting loop takes one after its inner loop ends.
     */
    private Semaphore scanLock = new Semaphore(1);
    /**
     * Number text at index 0 and unit text at index 1, as written to sizeText and unitText; the
     * loop thread replaces it and the UI side reads it.
     */
    protected String[] sizeParts = null;

    /**
     * Makes handleResults run at most once, even if the row at index 0 finishes animating again.
     */
    private boolean resultAnimated = false;

    /**
     * Posted to the views to copy sizeParts into the two text views; it writes nothing once
     * scanning is false.
     */
    private Runnable sizeUpdateTask = new Runnable() {

	@Override
	public void run() {
	    if (scanning) {
		if (null != sizeText) {
		    sizeText.setText(sizeParts[0]);
		}
		if (null != unitText) {
		    unitText.setText(sizeParts[1]);
		}
	    }
	}
    };

    /**
     * Inflates one category row and appends it to categoryContainer, so rows get child indexes in
     * call order, starting at 0; animateItemOut depends on those indexes. Each row starts with its
     * spinner visible and its label taken from categoryLabels.
     */
    private void addCategoryView(ScanCategory category, int iconResId) {
	View categoryView = inflater.inflate(R.layout.e2, null);
	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	categoryContainer.addView(categoryView, layoutParams);
	CategoryHolder holder = new CategoryHolder();
	holder.rootView = categoryView;

	holder.contentView = ViewUtils.findViewAs(categoryView, R.id.c9);
	holder.progressView = (ProgressBar) ViewUtils.findViewAs(categoryView,
		R.id.nb);
	holder.sizeView = (TextView) ViewUtils.findViewAs(categoryView,
		R.id.Hc);
	holder.iconView = (ImageView) ViewUtils.findViewAs(categoryView,
		R.id.Gc);
	holder.doneIcon = (ImageView) ViewUtils.findViewAs(categoryView,
		R.id.k4);
	holder.iconView.setImageResource(iconResId);
	holder.progressView.setVisibility(View.VISIBLE);
	holder.category = category;
	holder.labelKey = categoryLabels.get(category);
	holder.sizeView.setText(getStringByKey(holder.labelKey));
	categoryViews.put(category, holder);
    }

    /**
     * Views of one category row, together with its category and label key.
     */
    private class CategoryHolder {
	public View rootView;
	View contentView;
	TextView sizeView;
	ProgressBar progressView;
	String labelKey;
	ImageView iconView;
	ImageView doneIcon;
	public ScanCategory category;
    }

    /**
     * Sums all result sizes. A positive total goes to onResultsReady with the container height. A
     * zero total, including from an empty list, calls onNoResults, records the scan time and
     * replaces the scan activity with the clean result activity. Example: sizes 0 and 0 sum to 0,
     * so the result screen opens.
     */
    private void handleResults(int height, final ArrayList<ResultItem> results) {
	long totalSize = 0;
	for (ResultItem resultItem : results) {
	    totalSize += resultItem.getSize();
	}
	if (totalSize > 0) {
	    onResultsReady(totalSize, height, results);
	} else {
	    onNoResults();
	    ScanPreferences.getInstance()
		    .setScanLastTime(System.currentTimeMillis());
	    MainScanActivity activity = (MainScanActivity) getActivity();
	    if (activity != null) {
		// SCAN_MODE_ALL opens the result page in MODE_SCAN; any other mode uses MODE_DEEP_SCAN.
		int fromPage = activity.scanMode == MainScanActivity.SCAN_MODE_ALL ? NewCleanResultActivity.MODE_SCAN : NewCleanResultActivity.MODE_DEEP_SCAN;
		Intent intent = NewCleanResultActivity.createIntent(activity, fromPage);
		intent.putExtra("param2", true);
		activity.startActivity(intent);
		activity.finish();
		// The transition is set after startActivity and finish, where Android applies it to this
		// switch.
		activity.overridePendingTransition(R.anim.n,
			R.anim.o);
	    }
	}
    }

    /**
     * Hook for subclasses when results total zero bytes; empty here.
     */
    protected void onNoResults() {

    }

    /**
     * Hook for subclasses when the total is positive; empty here.
     */
    protected void onResultsReady(long totalSize, int height,
	    ArrayList<ResultItem> results) {

    }

    /**
     * 0 selects the five-category set in initCategories and adds no extra row to onScanCompleted's
     * count.
     */
    protected int getScanType() {
	return 0;
    }

    /**
     * Looks up the header views and sets their fonts, shows the bar at 0 of 400 with a stop
     * button, and shows displayedSize formatted with second argument 0.
     */
    @SuppressLint("RtlHardcoded")
    private void initViews(View root) {
	categoryContainer = (ViewGroup) root.findViewById(R.id.a9);
	resultContainer = (ViewGroup) root.findViewById(R.id.e9);
	sizeText = (TextView) root.findViewById(R.id.Af);
	sizeText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	unitText = (TextView) root.findViewById(R.id.mf);
	unitText.setTypeface(Typeface
		.create("sans-serif-condensed", Typeface.NORMAL));
	progressBar = (ProgressBar) root.findViewById(R.id.sb);
	progressBar.setVisibility(View.VISIBLE);
	// onProgress writes the executor's values straight into the bar, so they are measured against
	// this maximum of 400.
	progressBar.setMax(400);
	progressBar.setProgress(0);
	statusText = (TextView) root.findViewById(R.id.zf);
	statusText.setGravity(Gravity.LEFT);
	statusText.setTypeface(Typeface.create("sans-serif-condensed",
		Typeface.NORMAL));
	statusText.setTextColor(getResources().getColor(R.color.B));
	statusText.setSingleLine();
	// A click on this view reaches onViewClick, which stops the scan.
	scanButton = this.findClickableInView(root, R.id.S3);
	scanButton.setText(getStringByKey("stop"));
	statusText.setVisibility(View.VISIBLE);
	statusText.setText(formatString("scanning", getStringByKey("init_scan")));
	sizeParts = SizeFormatter.formatSizeParts(displayedSize, 0);
	sizeText.setText(sizeParts[0]);
	unitText.setText(sizeParts[1]);
    }

    /**
     * Animates the row at child index position and then hides it. When the row at index 0
     * finishes, handleResults runs once with the result container's measured height. A missing row
     * or a failed animation load just returns.
     */
    private void animateItemOut(final int position,
	    final ArrayList<ResultItem> results) {
	final View view = categoryContainer.getChildAt(position);
	if (view == null) {
	    return;
	}

	Animation anim = AnimationUtils.loadAnimation(getActivity(),
		R.anim.e);
	if (anim == null) {
	    return;
	}
	anim.setAnimationListener(new SimpleAnimationListener() {
	    @Override
	    public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.GONE);
		if (position == 0) {
		    if (resultAnimated) {
			return;
		    }
		    resultAnimated = true;
		    handleResults(resultContainer.getMeasuredHeight(), results);
		}
	    }
	});
	view.startAnimation(anim);
    }

    /**
     * Starts a thread that, while scanning, moves displayedSize toward totalSize every 30 ms by a
     * hundredth of the remaining gap, then posts the size and status updates. Example: with a
     * total of 1000 and 0 shown, the steps are 10, then 9 (990/100), and so on. Once the gap is
     * below 100 the step is 0, so the shown value stops until the loop ends.
     */
    private void startProgressLoop() {
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		LogUtils.logInfoTagged("BaseScanFragment",
			"isScanning-->" + scanning + "  scanType-->"
				+ getScanType());
		while (scanning) {
		    while (scanning) {
			if (totalSize > 0
				&& displayedSize < totalSize) {
			    long toAdd = (totalSize - displayedSize) / 100;
			    displayedSize += toAdd;
			    if (displayedSize > totalSize) {
				displayedSize = totalSize;
			    }
			    sizeParts = SizeFormatter.formatSizeParts(displayedSize, 0);
			    final String sizeFront = sizeParts[0];
			    // A null number part skips this tick's status post and sleep, and the next pass
			    // starts at once.
			    if (null == sizeFront) {
				continue;
			    }
			    final int length = sizeFront.length();
			    // A one-character number is formatted again with second argument 2, a
			    // two-character one with 1; longer numbers keep 0.
			    if (length == 1) {
				sizeParts = SizeFormatter.formatSizeParts(displayedSize, 2);
			    } else if (length == 2) {
				sizeParts = SizeFormatter.formatSizeParts(displayedSize, 1);
			    }

			    if (null != sizeText) {
				sizeText.post(sizeUpdateTask);
			    }
			}

			// Posted every tick. While scanning it shows currentPath; if scanning has ended by the
			// time it runs, it fills the bar and shows the finished message.
			statusText.post(new Runnable() {
			    @Override
			    public void run() {
				if (scanning) {
				    statusText.setText(formatString("scanning",
					    " " + currentPath));
				} else {
				    progressBar.setProgress(progressBar.getMax());
				    statusText.setVisibility(View.VISIBLE);
				    statusText.getPaint().setTypeface(
					    Typeface.DEFAULT_BOLD);
				    statusText.setText(getStringByKey("notification_scan_finished"));
				    statusText.setTextSize(14f);
				    statusText.setGravity(Gravity.CENTER);
				}
			    }
			});
			try {
			    Thread.sleep(30);
			} catch (InterruptedException e) {
			    LogUtils.logInfoTagged("Exception", "onUnbind");
			    e.printStackTrace();
			}
		    }
		    // Once scanning ends, takes a scanLock permit before the outer check, which then also
		    // sees false and exits.
		    try {
			scanLock.acquire();
		    } catch (InterruptedException e) {
			LogUtils.logInfoTagged("Exception", "onUnbind");
			e.printStackTrace();
		    }
		}
		sizeParts = SizeFormatter.formatSizeParts(totalSize, 0);
		sizeText.post(sizeUpdateTask);
	    }
	}).start();
    }

    /**
     * Reached through the activity handler from reportResults. It records the result categories,
     * fills the bar and shows the finished text, then removes one row every 175 ms, counting down
     * to index 0. count is the number of results, plus 1 for a nonzero scan type. Example: with
     * count 3, runs 1 to 3 animate indexes 2, 1 and 0, and run 4 stops because shown is 4.
     */
    private synchronized void onScanCompleted(final ArrayList<ResultItem> results) {
	for (ResultItem resultItem : results) {
	    resultItems.add(resultItem.getCategory());
	}

	final int count = getScanType() == 0 ? resultItems
		.size() : resultItems.size() + 1;
	progressBar.setProgress(progressBar.getMax());
	statusText.setVisibility(View.VISIBLE);
	statusText.setText(getStringByKey("notification_scan_finished"));
	statusText.setTextSize(14f);
	statusText.setGravity(Gravity.CENTER);

	final BaseActivity activity = (BaseActivity) getActivity();
	// If the activity is gone or finishing, no row is animated and handleResults is not reached
	// from here.
	if (null == activity || activity.isFinishing()) {
	    return;
	}
	activity.postRunnableDelayed(new Runnable() {
	    int shown = 0;

	    @Override
	    public void run() {
		if (isActivityGone()) {
		    return;
		}
		shown++;
		LogUtils.logInfo("count: " + shown);
		if (shown > count) {
		    return;
		}
		// Reposts itself before animating, so the next row starts 175 ms later whatever the length
		// of the current animation.
		activity.postRunnableDelayed(this, 175);
		animateItemOut(count - shown, results);
	    }

	}, 175);
	Animation anim = AnimationUtils.loadAnimation(activity,
		R.anim.p);
	if (null == anim) {
	    return;
	}
	// The button animation runs for a fixed 500 ms.
	anim.setDuration(500);
	scanButton.startAnimation(anim);
    }

    /**
     * Swaps the row's spinner for its done icon; a category without a row is ignored.
     */
    private void showCategoryDone(ScanCategory category) {
	CategoryHolder holder = categoryViews.get(category);
	if (null != holder) {
	    holder.doneIcon.setVisibility(View.VISIBLE);
	    holder.progressView.setVisibility(View.GONE);
	}
    }

    /**
     * Receives executor events; callbacks that touch views post their work to
     * mainActivity.handler, while field updates happen directly.
     */
    ScanCallback scanListener = new ScanCallback() {

	@Override
	public void onPath(String packageName) {
	    LogUtils.logInfoTagged("BaseScanFragment", "scanPath" + packageName);
	    currentPath = packageName;
	}

	@Override
	public void onScanCompleted(final ScanCategory category, List<ScanItem> items,
		long curAllTotalSize) {
	    mainActivity.handler.post(new Runnable() {
		@Override
		public void run() {
		    showCategoryDone(category);
		    LogUtils.logInfoTagged("BaseScanFragment", "scanCompleted"
			    + category.toString());
		}
	    });
	}

	@Override
	public void onSizeFound(long allTotalSize) {
	    // Each size report also adds a permit to scanLock.
	    totalSize = allTotalSize;
	    scanLock.release();
	    LogUtils.logInfoTagged("BaseScanFragment", "scanSize" + allTotalSize);
	}

	@Override
	public void onProgress(final int progress) {
	    mainActivity.handler.post(new Runnable() {
		@Override
		public void run() {
		    // Progress that arrives after the scan has ended is dropped, so it cannot overwrite
		    // the full bar.
		    if (scanning) {
			progressBar.setProgress(progress);
		    }
		    LogUtils.logInfoTagged("BaseScanFragment", "scanProgress" + progress);
		}
	    });
	}

	@Override
	public void onStarted() {
	    // Starts the counting loop only when not already scanning, so repeated calls do not start
	    // a second thread.
	    if (!scanning) {
		LogUtils.logInfoTagged("BaseScanFragment", "startScan");
		scanning = true;
		startProgressLoop();
	    }
	}

	@Override
	public void onCancelled() {
	    scanning = false;
	    scanLock.release();
	}

	@Override
	public void reportResults(final ArrayList<ResultItem> results, final boolean isDeepScan) {
	    // Clearing scanning ends the loop within one tick. Deep-scan results go to scanResults
	    // with animation turned off; other results go to selectedResults. resultsReady mirrors the
	    // flag.
	    scanning = false;
	    scanLock.release();
	    mainActivity.resultsReady = isDeepScan;
	    if (isDeepScan) {
		mainActivity.scanResults = results;
		mainActivity.canAnimate = false;
	    } else {
		mainActivity.selectedResults = results;
	    }
	    mainActivity.handler.post(new Runnable() {
		@Override
		public void run() {
		    // Locks on the fragment, the same monitor as the synchronized onScanCompleted.
		    synchronized (BaseScanFragment.this) {
			LogUtils.logInfoTagged("BaseScanFragment", "scanEnd isDeepScan-->"
				+ isDeepScan);
			BaseScanFragment.this.onScanCompleted(results);
		    }
		}
	    });
	}

	@Override
	public void onResumed() {

	}

	@Override
	public void onPaused() {

	}

	@Override
	public void onCategoryStart(ScanCategory category) {

	}

	@Override
	public void onFinished() {

	}

	@Override
	public void onCategoryEnd(ScanCategory category) {

	}

    };

    /**
     * Requests gc, then rebuilds the labels and adds rows. Type 0 gives cache, process, privacy,
     * APK and residual rows at indexes 0 to 4. Any other type gives junk, big, download and
     * thumbnail rows at 0 to 3. Labels are stored before rows because addCategoryView reads them.
     */
    protected void initCategories() {
	Runtime.getRuntime().gc();
	categoryLabels.clear();
	if (getScanType() == 0) {
	    categoryLabels.put(ScanCategory.CATEGORY_CACHE,
		    "scan_type_cache_str");
	    categoryLabels.put(ScanCategory.CATEGORY_PROCESS,
		    "scan_type_memory_str");
	    categoryLabels.put(ScanCategory.CATEGORY_PRIVACY_RECOEDS,
		    "scan_type_privacy_record");
	    categoryLabels.put(ScanCategory.CATEGORY_APK_FILES,
		    "app_manager_categroy_apk");
	    categoryLabels.put(ScanCategory.CATEGORY_RESIDUAL_FILES,
		    "junkfile_type_app_residual_file_str");

	    addCategoryView(ScanCategory.CATEGORY_CACHE, R.mipmap.q2);
	    addCategoryView(ScanCategory.CATEGORY_PROCESS, R.mipmap.b6);
	    addCategoryView(ScanCategory.CATEGORY_PRIVACY_RECOEDS, R.mipmap.I5);
	    addCategoryView(ScanCategory.CATEGORY_APK_FILES, R.mipmap.u7);
	    addCategoryView(ScanCategory.CATEGORY_RESIDUAL_FILES, R.mipmap.W5);
	} else {
	    categoryLabels.put(ScanCategory.CATEGORY_JUNK_FILES,
		    "scan_type_junkfiles_str");
	    categoryLabels.put(ScanCategory.CATEGORY_BIG_FILES,
		    "junkfile_type_app_big_file_desc_str");
	    categoryLabels.put(ScanCategory.CATEGORY_DOWNLOAD_FILES,
		    "junkfile_type_download_file_str");
	    categoryLabels.put(ScanCategory.CATEGORY_THUM_FILES,
		    "junkfile_type_thumbnail_file_str");
	    addCategoryView(ScanCategory.CATEGORY_JUNK_FILES, R.mipmap.n4);
	    addCategoryView(ScanCategory.CATEGORY_BIG_FILES, R.mipmap.W1);
	    addCategoryView(ScanCategory.CATEGORY_DOWNLOAD_FILES, R.mipmap.E3);
	    addCategoryView(ScanCategory.CATEGORY_THUM_FILES, R.mipmap.i6);
	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	// Resets the stored repair size to 0 and creates the collections before initViews and
	// initCategories use them; the inflater is kept for addCategoryView.
	ScanPreferences.getInstance().setRepairCurrentSize(0L);
	categoryLabels = new HashMap<ScanCategory, String>();
	categoryViews = new Hashtable<ScanCategory, CategoryHolder>();
	resultItems = new ArrayList<ScanCategory>();
	mainActivity = (MainScanActivity) getActivity();
	this.inflater = inflater;
	View root = inflater.inflate(R.layout.b2, null);
	initViews(root);
	initCategories();
	return root;
    }

    /**
     * Falls back to getActivity when mainActivity is unset, stops the executor's scan, then
     * navigates back.
     */
    protected void stopScan() {
	if (null == mainActivity) {
	    mainActivity = (MainScanActivity) getActivity();
	}
	mainActivity.scanExecutor.stopScan();
	getActivity().onBackPressed();
    }

    @Override
    protected void onViewClick(View ele) {
	if (ele.getId() == R.id.S3) {
	    stopScan();
	}
	// The click still goes on to the base handler.
	super.onViewClick(ele);
    }

    @Override
    public void onDestroy() {
	// Stops the counting loop thread at its next check.
	scanning = false;
	super.onDestroy();
    }
}
