/*
 * Hosts the scan screens in a single container, R.id.A4, and switches them. registerEvents picks
 * the first fragment from the "param1" intent extra and creates the scan helper. onInitData places
 * that fragment, and onDestroy stops the helper. Fragments call the public show methods and read
 * or write the public fields (scanMode, totalSize, result lists). A switch between the standard
 * and deep eraser fragments is a two-half 3D turn. animateFragmentSwitch turns the container
 * edge-on, then AnimationEndListener posts SwapFragmentRunnable, which swaps the fragments and
 * subtitle and turns the container back to 0°.
 */
package com.jalnerel.mobilecare.clean.scan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ad.adload.AdLoaderManager;
import com.jalnerel.mobilecare.ad.adload.AdPosition;
import com.jalnerel.mobilecare.clean.newresult.ui.NewCleanResultActivity;
import com.jalnerel.mobilecare.clean.scan.helper.AmcScanHelper;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.framework.customview.Rotate3DAnimation;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.statusbar.BatteryNotifyController;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import java.util.ArrayList;

import scan.ScanCallback;
import clean.store.ScanPreferences;

/**
 * Activity hosting the scan fragments and switching between them.
 */
public class MainScanActivity extends BaseActivity {
    /**
     * openResultPage maps SCAN_MODE_ALL to MODE_SCAN and any other value to MODE_DEEP_SCAN.
     */
    public static final int SCAN_MODE_ALL = 0;
    public static final int SCAN_MODE_STANDARD = 1;
    public static final int SCAN_MODE_DEEP = 2;

    private BigFileScanFragment overviewFragment;
    private DeepScanFragment progressFragment;
    private JunkFileScanFragment standardFragment;
    private PrivacyScanFragment deepEraserFragment;
    public int scanMode;

    public boolean canAnimate = true;
    public boolean resultsReady;
    public AmcScanHelper scanExecutor;
    /**
     * Cached from the deep eraser adapter, either on a menu click or on the first collectResults
     * call. Once set, collectResults does not refresh it.
     */
    private ArrayList<ResultItem> deepResults;
    public ArrayList<ResultItem> selectedResults;
    public ArrayList<ResultItem> scanResults;
    public long totalSize;
    private long initialSize;
    private FrameLayout fragmentContainer;

    /**
     * Listener shared by all instances, set through {@link #setScanListener(ScanCallback)}.
     */
    private static ScanCallback scanListener;

    /**
     * Whether the standard fragment is visible while the deep eraser fragment is hidden.
     */
    private boolean isStandardShown() {
        return deepEraserFragment != null && deepEraserFragment.isHidden()
                && standardFragment != null && standardFragment.isVisible();
    }

    public void setButtonsEnabled(boolean enabled) {
        backView.setEnabled(enabled);
        menuView.setEnabled(enabled);
    }

    public void setBottomBarVisibility (int visibility) {
        menuView.setVisibility(visibility);
    }

    public void showStandardFragment(BaseFragment oldFragment, int model, long totalSelectedSize,
            int totalSelectedItemCount, ArrayList<ResultItem> items) {
        // The fragment is built only on the first call and reused afterwards, so later calls'
        // model, size, count and items are ignored. The same holds for the other two show methods.
        if(standardFragment == null){
            standardFragment = new JunkFileScanFragment(model, totalSelectedSize,
                    totalSelectedItemCount, items);
        }

        // A hidden fragment was added earlier, so it is shown again by rotation without adding
        // (isAdd false). Any other case except the progress fragment adds it by rotation and hides
        // the old one.
        if (standardFragment.isHidden()) {
            animateFragmentSwitch(true, false, oldFragment, standardFragment, 0, 90);
        } else if (oldFragment.equals(progressFragment)) {
            fragmentManager.beginTransaction()
                    .setTransition(0)
                    .remove(oldFragment)
                    .add(R.id.A4, standardFragment)
                    .commit();
            subtitleView.setText(getLocalizedString("standard_scan"));
        } else {
            animateFragmentSwitch(true, true, oldFragment, standardFragment, 0, 90);
        }
    }

    public void showProgressFragment(BaseFragment oldFragment, boolean isFirstAdd) {
        // The mode is set to SCAN_MODE_STANDARD and the menu hidden even when isFirstAdd is false,
        // in which case no transaction runs.
        scanMode = SCAN_MODE_STANDARD;
        menuView.setVisibility(View.GONE);
        if(progressFragment == null){
            progressFragment = new DeepScanFragment(initialSize);
        }
        if (isFirstAdd) {
            fragmentManager.beginTransaction()
                    .setTransition(0)
                    .add(R.id.A4, progressFragment)
                    .hide(oldFragment)
                    .commit();
        }
    }

    public void showDeepEraserFragment(BaseFragment oldFragment, long totalSelectedSize,
            int totalSelectedItemCount, ArrayList<ResultItem> items) {
        if(deepEraserFragment == null){
            deepEraserFragment = new PrivacyScanFragment(0, totalSelectedSize, totalSelectedItemCount,items);
        }
        // A hidden deep eraser fragment is brought back by turning toward -90°. The second half
        // then comes in from 90°, because nextIsLast is false.
        if (deepEraserFragment.isHidden()) {
            animateFragmentSwitch(false, false, oldFragment, deepEraserFragment, 0, -90);
        } else {
            // Otherwise the old fragment is removed, not hidden, and the deep eraser fragment is
            // added without animation.
            fragmentManager.beginTransaction()
                    .setTransition(0)
                    .remove(oldFragment)
                    .add(R.id.A4, deepEraserFragment)
                    .commit();
            subtitleView.setText(getLocalizedString("deep_eraser"));
        }
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("scan");
    }

    @Override
    protected void registerEvents() {
        super.registerEvents();
        // Opening this screen clears the scan notification flag that AutoScanService sets to 1.
        ScanPreferences.getInstance().setScanNotification(0);
        AppPreferences appPreferences = AppPreferences.getInstance();
        if (appPreferences.isAutoUpdateEnabled()) {
            BatteryNotifyController.getInstance().showMainNotify(this);
        }

        final Intent intent = getIntent();
        // Exactly one of progressFragment and overviewFragment is created here, with its matching
        // mode. onInitData depends on that to choose what to place.
        if (intent != null && intent.getBooleanExtra("param1", false)) {
            progressFragment = new DeepScanFragment(0);
            scanMode = SCAN_MODE_DEEP;
        } else {
            overviewFragment = new BigFileScanFragment();
            scanMode = SCAN_MODE_ALL;
        }

        AdLoaderManager adLoader = new AdLoaderManager(this);
        adLoader.preload(AdPosition.NEW_RESULT_NATIVE);
        // onDestroy calls stopScan on this helper, so it must exist before the activity is
        // destroyed.
        scanExecutor = new AmcScanHelper(AppEnvironment.getContext());
        LogUtils.logInfoTagged("scanLog","initVariables");
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        initViews(R.layout.Y1);
        menuView.setVisibility(View.GONE);
        fragmentContainer = (FrameLayout) findViewById(R.id.A4);
        // If registerEvents set neither fragment, the container stays empty.
        if (overviewFragment != null) {
            replaceFragmentDefaultAnim(R.id.A4, overviewFragment, false);
        } else if (progressFragment != null) {
            replaceFragmentDefaultAnim(R.id.A4, progressFragment, false);
        }
    }

    @Override
    protected void onMenuClick() {
        // Repeated fast taps are dropped before any fragment work.
        if (isDoubleClick()) return;
        // A tap on the deep eraser screen starts its privacy scan, caches its result items and
        // selected size, and sets SCAN_MODE_STANDARD. A tap on the standard screen sets
        // SCAN_MODE_ALL and refreshes its results.
        if (deepEraserFragment != null && deepEraserFragment.isVisible()) {
            scanMode = SCAN_MODE_STANDARD;
            deepEraserFragment.startPrivacyScan();
            deepResults = deepEraserFragment.adapter.getResultItems();
            totalSize = deepEraserFragment.selectedSize;
        } else if (standardFragment != null && standardFragment.isVisible()) {
            scanMode = SCAN_MODE_ALL;
            standardFragment.refreshResults();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the standard screen, while the deep eraser is hidden, turns back to the deep
        // eraser instead of leaving. Otherwise both first fragments are told there are no results
        // before the default back handling, and any exception from that handling is printed, not
        // thrown.
        if (isStandardShown()) {
            animateFragmentSwitch(false, false, standardFragment, deepEraserFragment,
                    0, -90);
        } else {
            if (overviewFragment != null) {
                overviewFragment.onNoResults();
            }
            if (progressFragment != null) {
                progressFragment.onNoResults();
            }
            try {
                super.onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.logInfoTagged("scanLog","onDestroy");
        // The scan is stopped before the base class tears the activity down.
        scanExecutor.stopScan();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent i = getIntent();
        if (i != null) {
            // The same intent is read on every resume, so a notification launch logs and resets
            // the stored flag and size (to "0") each time the activity resumes.
            if (i.getBooleanExtra("isNotify", false)) {
                InstallTracker.recordInstallResult(55, "notify_to_scan");
                ScanPreferences.getInstance().setScanNotification(0);
                ScanPreferences.getInstance().setScanSize("0");
            }
            String action = i.getAction();
            if (!TextUtils.isEmpty(action) && TextUtils.equals("action.from.shrotcut", action)) {
                InstallTracker.recordInstallResult(91, "scan_by_new_shortcut");
            }
        }
    }

    public void animateFragmentSwitch(final boolean nextIsLast, boolean isAdd, final BaseFragment oldFragment,
            final BaseFragment newFragment, float fromDegrees, float toDegrees) {
        // The pivot is the container's centre; a 1080 × 1920 container gives 540, 960.
        final float centerX = fragmentContainer.getWidth() / 2f;
        final float centerY = fragmentContainer.getHeight() / 2f;

        Animation animation = new Rotate3DAnimation(fromDegrees, toDegrees, centerX,
                centerY, 1f, true);
        animation.setDuration(200);
        // Fill-after keeps the container at the end angle (edge-on at ±90°) until
        // SwapFragmentRunnable starts the second half.
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        // For example, a switch to the standard fragment turns 0→90 here, then -90→0 after the
        // swap. A switch back to the deep eraser turns 0→-90, then 90→0.
        animation.setAnimationListener(new AnimationEndListener(nextIsLast, isAdd, oldFragment,
                newFragment));
        fragmentContainer.startAnimation(animation);
    }

    /**
     * Gathers the results of the deep eraser and standard scans.
     * @param standardOnly  when true, the standard scan results are left out
     */
    public ArrayList<ResultItem> collectResults(boolean standardOnly){
        ArrayList<ResultItem> allResults = new ArrayList<>();
        // Results are fetched from the deep eraser adapter only when no menu click has cached them
        // yet.
        if(deepResults == null && deepEraserFragment != null){
            deepResults = deepEraserFragment.adapter.getResultItems();
        }

        if(deepResults != null && deepResults.size() > 0){
            allResults.addAll(deepResults);
        }

        if(standardFragment != null && !standardOnly){
            ArrayList<ResultItem> standardResults = standardFragment.adapter.getResultItems();
            if(standardResults != null && standardResults.size() > 0){
                allResults.addAll(standardResults);
            }
        }

        // Always a new list; it is empty, never null, when no results were found.
        return allResults;
    }

    public void openResultPage() {
        // The activity finishes before the result page starts, and the page's mode is chosen from
        // scanMode at that moment.
        finish();
        Intent i = NewCleanResultActivity.createIntent(this, scanMode == SCAN_MODE_ALL ? NewCleanResultActivity.MODE_SCAN : NewCleanResultActivity.MODE_DEEP_SCAN);
        startActivity(i);
    }

    public void setScanListener(ScanCallback listener) {
        MainScanActivity.scanListener = listener;
    }

    /**
     * Holds the swap arguments until the first half-turn ends.
     */
    private final class AnimationEndListener implements Animation.AnimationListener {
        private final boolean nextIsLast;
        private final boolean isAdd;
        private final BaseFragment oldFragment;
        private final BaseFragment newFragment;

        @Override
        public void onAnimationStart(Animation animation) {

        }

        private AnimationEndListener(boolean nextIsLast, boolean isAdd, BaseFragment oldFragment,
                BaseFragment newFragment) {
            this.nextIsLast = nextIsLast;
            this.isAdd = isAdd;
            this.oldFragment = oldFragment;
            this.newFragment = newFragment;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Posting queues the swap on the UI thread, so it runs after this callback has
            // returned.
            fragmentContainer.post(new SwapFragmentRunnable(nextIsLast, isAdd, oldFragment, newFragment));
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    private final class SwapFragmentRunnable implements Runnable {
        private final boolean nextIsLast;
        private final boolean isAdd;
        private final BaseFragment oldFragment;
        private final BaseFragment newFragment;

        public SwapFragmentRunnable(boolean nextIsLast, boolean isAdd,
                BaseFragment oldFragment, BaseFragment newFragment) {
            this.nextIsLast = nextIsLast;

            this.oldFragment = oldFragment;
            this.newFragment = newFragment;
            this.isAdd = isAdd;
        }

        @Override
        public void run() {
            final float centerX = fragmentContainer.getWidth() / 2f;
            final float centerY = fragmentContainer.getHeight() / 2f;

            Animation animation;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // An add puts the new fragment into the container for the first time. Otherwise it is
            // already there and is only shown. In both cases the old fragment is hidden, not
            // removed.
            if (isAdd) {
                transaction.add(R.id.A4, newFragment).hide(oldFragment);
            } else {
                transaction.show(newFragment).hide(oldFragment);
            }

            // The subtitle follows the incoming fragment's type: the deep eraser title for
            // PrivacyScanFragment and the standard title for anything else.
            if (newFragment instanceof PrivacyScanFragment) {
                subtitleView.setText(getLocalizedString("deep_eraser"));
            } else {
                subtitleView.setText(getLocalizedString("standard_scan"));
            }

            // The second half starts from the side opposite to where the first half ended. After
            // turning to 90° it comes in from -90°, and after -90° it comes in from 90°.
            if (nextIsLast) {
                animation = new Rotate3DAnimation(-90, 0, centerX,
                        centerY, 1f, false);
            } else {
                animation = new Rotate3DAnimation(90, 0, centerX,
                        centerY, 1f, false);
            }

            // The transaction is committed before the return turn starts, so the new fragment is
            // the one rotating into view.
            transaction.commit();

            animation.setDuration(200);
            animation.setFillAfter(true);
            // The first half accelerates and this half decelerates, so the two 200 ms halves form
            // one smooth turn.
            animation.setInterpolator(new DecelerateInterpolator());
            fragmentContainer.startAnimation(animation);
        }
    }
}
