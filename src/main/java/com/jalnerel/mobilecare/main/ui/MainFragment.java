/*
 * Drives the home screen's four entry points: a junk scan tile, a memory booster tile, a security
 * tile and a slide-out promoted product card, plus a line with today's and total repaired sizes.
 * onCreateView binds the views. Each onResume refreshes the repair line, flips at most one tile to
 * a warning face based on the last background scan, memory use or unprotected items, and loads or
 * redraws the promotion. Clicks record a tracking tag and start the matching activity. On Android
 * R and later, scan launches first wait for all-files access through a dialog, a settings screen
 * and onActivityResult.
 */
package com.jalnerel.mobilecare.main.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ad.adload.AdLoaderManager;
import com.jalnerel.mobilecare.ad.adload.AdPosition;
import com.jalnerel.mobilecare.clean.booster.taskkill.ui.MemoryBoosterActivity;
import com.jalnerel.mobilecare.clean.newresult.ui.NewCleanResultActivity;
import com.jalnerel.mobilecare.clean.scan.ui.MainScanActivity;
import com.jalnerel.mobilecare.framework.customview.Rotate3DAnimation;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleFrameLayout;
import com.jalnerel.mobilecare.framework.model.SimpleAnimationListener;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;
import com.jalnerel.mobilecare.framework.util.BackgroundTasks;
import com.jalnerel.mobilecare.framework.util.BitmapUtils;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.main.dialog.PermissionDialog;
import com.jalnerel.mobilecare.pruductpromotion.dao.NewProductPreferences;
import com.jalnerel.mobilecare.pruductpromotion.helper.ProductPromotionHelper;
import com.jalnerel.mobilecare.pruductpromotion.model.NewProductInfo;
import com.jalnerel.mobilecare.security.main.SecurityConfigDao;
import com.jalnerel.mobilecare.security.main.SecurityZoneActivity;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import java.util.ArrayList;

import clean.store.ScanPreferences;

public class MainFragment extends BaseFragment {

    /**
     * Broadcast action subscribed in onCreate; when it arrives the promotion is reloaded with
     * refresh set, which collapses the card.
     */
    private static final String MESSAGE_PRODUCT_UPDATED = "com.jalnerel.mobilecare.event.new_product_updated";
    /**
     * Tags passed to InstallTracker.recordInstallResult on clicks; the warning variants replace
     * the plain ones while the matching tile shows its warning face.
     */
    private static final int CLICK_TAG_MAIN_BOOSTER = 4;
    private static final int CLICK_TAG_MAIN_SECURITY = 5;
    private static final int CLICK_TAG_WARNING_SCAN = 31;
    private static final int CLICK_TAG_WARNING_BOOSTER = 32;
    private static final int CLICK_TAG_WARNING_SECURITY = 33;
    private static final int CLICK_TAG_MAIN_SCAN = 2;
    private static final int CLICK_TAG_MAIN_DEEP_SCAN = 36;
    private static final int CLICK_TAG_APP_PROMOTE = 41;
    private static final String CLICK_INDEX_APP_PROMOTE = "main_click_app_promote";

    /**
     * Request code for the all-files-access settings screen; onActivityResult resumes the stored
     * launch only for this code.
     */
    private static final int REQUEST_CODE_MANAGE_FILE = 201;

    // Junk file size (in bytes) to trigger scan warning
    private static final long JUNK_SIZE_THRESHOLD = 300 * 1000 * 1000;
    /**
     * Used memory percentage at or above which the booster tile shows its warning; for example 85
     * percent used triggers it, 79 does not.
     */
    private static final int MEMORY_USAGE_THRESHOLD = 80;
    /**
     * Unprotected item count from SecurityConfigDao at or above which the security tile shows its
     * warning.
     */
    private static final int THREAT_COUNT_THRESHOLD = 4;

    private TextView scanLabel;
    private TextView repairResultText;

    private View promoteCard;
    private ImageView promoteIcon;
    private ImageView expandButton;
    private View promoteBar;
    private TextView promoteName;
    private TextView promoteDescription;
    private View promoteContainer;

    private LinearLayout boosterNormalLayout;
    private LinearLayout boosterWarningLayout;
    private TextView boosterWarningValue;

    private TextView boosterTitle;
    private TextView boosterWarningText;
    private LinearLayout securityWarningLayout;
    private TextView securityWarningText;
    private LinearLayout securityNormalLayout;
    private LinearLayout scanWarningLayout;
    private ImageView scanIcon;
    private TextView scanSubLabel;
    private TextView securityTitle;
    private TextView securityWarningValue;

    /**
     * Set in onCreate from ScanPreferences.getInstance(), the same call updateWarnings uses; read
     * for repair sizes and the scan-due checks.
     */
    private ScanPreferences cleanManager;
    // Junk size found by the background scan; -1 = not loaded yet, 0 = skip warnings
    private long junkSize = -1;
    /**
     * Set when the matching tile is flipped to its warning face and cleared by resetWarningViews;
     * onViewClick reads them to pick the tracking tag.
     */
    private boolean scanWarningShown;
    private boolean memoryWarningShown;
    private boolean securityWarningShown;

    // id of the last clicked view
    private int lastClickedId = -1;

    private TextView deepEraserLabel;

    /**
     * True once the promote bar has grown to promoteMaxWidth; animatePromoteToggle flips it only
     * when a run reaches an end width.
     */
    private boolean promoteExpanded;
    /**
     * Screen width minus the expand button width, measured after the button's first layout in
     * showPromoteCard; the bar's growth is clamped to it.
     */
    private int promoteMaxWidth;
    /**
     * Product shown in the card; set to null when the preference hides promotions or its icon
     * cannot be loaded.
     */
    private NewProductInfo promoteProduct;
    /**
     * Pixel width of "SCAN" drawn at 60sp in the scan label's paint, used as the width the
     * localized scan label must fit; stays 0 until the scan icon's first layout.
     */
    private int scanTextWidth;
    /**
     * Launch intent held while the user is sent to grant all-files access; started from
     * onActivityResult once access is granted.
     */
    private Intent pendingIntent = null;

    // ////////////////////////////////////////////////////
    // public methods
    // ////////////////////////////////////////////////////
    public void refreshLabels() {
        // Without an attached activity the strings and resources cannot be resolved, so the
        // refresh is skipped. deepEraserLabel is null when onCreateView found no storage paths,
        // hence its check. updateWarnings resets every tile to its normal face before deciding on
        // a warning again.
        if (getActivity() == null) {
            return;
        }
        boosterTitle.setText(getStringByKey("task_killer"));
        securityTitle.setText(getStringByKey("security_zone_str"));
        if (deepEraserLabel != null) {
            deepEraserLabel.setText(getStringByKey("deep_eraser"));
        }
        updateScanLabel();
        updateRepairResult();
        updateWarnings();
    }

    /**
     * Shrinks the scan label from 60sp toward 14sp until the localized text fits scanTextWidth,
     * then applies the result as pixels, because fitTextSizeToWidth returns pixels. While
     * scanTextWidth is still 0, no size fits non-empty text, so the label ends at about the
     * minimum.
     */
    private void updateScanLabel() {
        String textToShow = getStringByKey("scan");
        float textSize = fitTextSizeToWidth(scanLabel.getPaint(), textToShow,
                60, 14, scanTextWidth);
        scanLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        scanLabel.setText(textToShow);
    }

    // ////////////////////////////////////////////////////
    // private methods
    // ////////////////////////////////////////////////////
    private void handlePromoteClick() {
        // The first click on a collapsed card only slides the bar open; a click while expanded
        // records the promotion tag and opens the product link.
        if (promoteExpanded) {
            InstallTracker.recordInstallResult(CLICK_TAG_APP_PROMOTE,
                    CLICK_INDEX_APP_PROMOTE);
            ProductPromotionHelper.openProductLink(promoteProduct);
        } else {
            animatePromoteToggle();
        }
    }

    /**
     * With refresh false an already loaded product is kept, so repeated onResume calls do not
     * reload it; refresh true reloads and collapses. The icon is fetched on a background thread.
     * If it loads and the activity is still present, onResume runs again on the UI thread, where
     * loadPromoteProduct(false) now returns early and showPromoteCard draws the card. A failed
     * icon load or a detached fragment clears promoteProduct, so the card stays hidden.
     */
    private void loadPromoteProduct(boolean refresh) {
        if (!NewProductPreferences.getInstance().isShow()) {
            promoteExpanded = false;
            promoteProduct = null;
            return;
        } else if (refresh) {
            promoteExpanded = false;
        } else if (promoteProduct != null) {
            return;
        }
        promoteProduct = ProductPromotionHelper.getProductForPosition(0);
        if (promoteProduct != null) {
            BackgroundTasks.execute(new Runnable() {

                @Override
                public void run() {
                    // Checked again because promoteProduct can be cleared on the UI thread between
                    // scheduling and running this task.
                    if (promoteProduct != null) {
                        promoteProduct.mIcon = ProductPromotionHelper
                                .loadProductIcon(promoteProduct.mAppIconUrl);
                    }
                    Activity activity = getActivity();
                    if (promoteProduct == null || promoteProduct.mIcon == null
                            || activity == null) {
                        promoteProduct = null;
                    } else {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (!isActivityGone()) {
                                    onResume();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Converts both sp sizes to pixels, then lowers the size one pixel at a time until the
     * single-line width fits maxWidth or the size is no longer above the minimum. At a scaled
     * density of 2, 60sp and 14sp become 120 and 28 px; text that first fits at 100 px returns
     * 100, and text that never fits stops at 28. The paint keeps the last size tried, and the
     * caller must apply the returned pixel size.
     */
    private float fitTextSizeToWidth(TextPaint paint, CharSequence text,
                                     int textSizeSp, int minTextSizeSp, int maxWidth) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textSizeSp, metrics);
        float minTextSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, minTextSizeSp, metrics);
        while (textSize > minTextSize) {
            paint.setTextSize(textSize);
            float textWidth = Layout.getDesiredWidth(text, paint);
            // Truncating the width means less than one pixel of overflow still counts as fitting,
            // e.g. 100.7 against 100.
            if (((int) textWidth) <= maxWidth) {
                break;
            }
            textSize--;
        }
        LogUtils.logInfo("setRealText: " + textSize);
        return textSize;
    }

    /**
     * Creates a Rotate3DAnimation animation.
     *
     * @return Rotate3DAnimation animation
     */
    private Rotate3DAnimation createRotation3dAnimation(final View view,
                                                          float start, float end, float centerX, float centerY) {
        Rotate3DAnimation animation = new Rotate3DAnimation(
                start,
                end,
                centerX,
                centerY,
                0f,
                true
        );
        animation.setDuration(700L);

        return animation;
    }

    /**
     * Opens the per-app all-files-access screen for this package, and falls back to the general
     * list of apps when no activity handles the per-app action. Any exception is swallowed, so the
     * dialog action then simply does nothing.
     */
    private void openAllFilesAccessSettings(FragmentActivity activity, View v) {
        try {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            if (activity.getPackageManager().queryIntentActivities(intent, 0)
                    .isEmpty()) {
                intent = new Intent(
                        Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            }
            // Started for a result so onActivityResult can check the permission and launch
            // pendingIntent.
            startActivityForResult(intent, REQUEST_CODE_MANAGE_FILE);
        } catch (Exception ignored) {

        }
    }


    /**
     * Returns all three tiles to their normal faces and clears the warning flags, so each
     * updateWarnings pass decides from scratch and a flip from an earlier pass never lingers.
     */
    private void resetWarningViews() {
        scanLabel.setVisibility(View.VISIBLE);
        scanSubLabel.setVisibility(View.GONE);
        boosterNormalLayout.setVisibility(View.VISIBLE);
        boosterWarningLayout.setVisibility(View.GONE);
        securityNormalLayout.setVisibility(View.VISIBLE);
        securityWarningLayout.setVisibility(View.GONE);
        scanWarningShown = false;
        memoryWarningShown = false;
        securityWarningShown = false;
    }

    /**
     * A two-step card flip. front rotates 0 to 90 degrees until it is edge-on, then it is hidden and back
     * rotates in from -90 to 0. Each half takes 700 ms.
     */
    private void flipViews(final View front, final View back) {
        // Integer division happens before the float conversion, so a 301 px wide view pivots at
        // 150, not 150.5.
        float centerX = front.getWidth() / 2;
        float centerY = front.getHeight() / 2;
        Rotate3DAnimation animation = createRotation3dAnimation(front, 0, 90,
                centerX, centerY);
        // The back view is shown and rotated in only after the first half ends, so the two faces
        // never animate at the same time.
        animation.setAnimationListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                front.setVisibility(View.GONE);

                back.setVisibility(View.VISIBLE);
                back.startAnimation(createRotation3dAnimation(back, -90, 0, centerX,
                        centerY));
            }
        });
        front.startAnimation(animation);
    }

    /**
     * On Android R and later without all-files access, the launch is postponed: the intent is
     * stored and a permission dialog is shown whose action opens the settings screen. Below R, or
     * with access already granted, the activity starts at once.
     */
    private void startWithStoragePermission(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                pendingIntent = intent;
                new PermissionDialog.Builder(activity)
                        .setMessage(getStringByKey("scan_file_manage_permission_desc"))
                        .setActionListener(v -> openAllFilesAccessSettings(activity, v))
                        .create().show();
                return;
            }
        }
        startActivity(intent);
    }

    /**
     * Slides the promote bar by 50 px every 16 ms: while expanded it shrinks toward 0, otherwise
     * it grows toward promoteMaxWidth. The container behind it is shown before collapsing and
     * hidden before expanding. The expanded flag and the arrow image change only when the width
     * reaches 0 or the maximum; with a 960 px maximum the bar opens in 20 steps, roughly 320 ms.
     */
    private void animatePromoteToggle() {
        promoteContainer.setVisibility(promoteExpanded ? View.VISIBLE
                : View.GONE);
        promoteBar.postDelayed(new Runnable() {
            // Captured once when the Runnable is built, so every repeated run edits the same
            // params object.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ViewUtils
                    .getLayoutParamsOf(promoteBar);

            @Override
            public void run() {
                if (promoteExpanded) {
                    layoutParams.width -= 50;
                    // Clamping keeps the end check exact: the loop stops only at exactly 0 or
                    // exactly promoteMaxWidth.
                    if (layoutParams.width < 0) {
                        layoutParams.width = 0;
                    }
                } else {
                    layoutParams.width += 50;
                    if (layoutParams.width > promoteMaxWidth) {
                        layoutParams.width = promoteMaxWidth;
                    }
                }
                promoteBar.requestLayout();
                if (layoutParams.width > 0 && layoutParams.width < promoteMaxWidth) {
                    promoteBar.postDelayed(this, 16);
                } else {
                    promoteExpanded = !promoteExpanded;
                    // When expanded, the arrow is drawn from the same image rotated 180 degrees.
                    if (promoteExpanded) {
                        Bitmap icon = BitmapUtils.loadRotatedResource(
                                R.mipmap.q7, 180);
                        expandButton.setImageBitmap(icon);
                    } else {
                        expandButton.setImageResource(R.mipmap.q7);
                    }
                }
            }
        }, 16);
    }

    /**
     * Hides the card when there is no product or icon yet. Otherwise it fills in the text and icon
     * and starts collapsed; the sizing block runs only when the card was hidden, so a card already
     * on screen keeps its sizes. The bar, container and button all get the icon height plus the
     * icon's top and bottom margins, e.g. a 96 px icon with 12 px margins gives 120 px.
     */
    private void showPromoteCard() {
        if (promoteProduct == null || promoteProduct.mIcon == null) {
            promoteCard.setVisibility(View.GONE);
            return;
        }

        // Update UI
        promoteIcon.setImageBitmap(promoteProduct.mIcon);
        promoteName.setText(promoteProduct.mAppName);
        promoteDescription.setText(promoteProduct.mAppDesc);
        expandButton.setImageResource(R.mipmap.q7);
        promoteExpanded = false;

        if (promoteCard.getVisibility() == View.GONE) {
            promoteCard.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams innerLayoutParams = (LinearLayout.LayoutParams) ViewUtils
                    .getLayoutParamsOf(promoteIcon);
            int height = promoteProduct.mIcon.getHeight()
                    + innerLayoutParams.topMargin
                    + innerLayoutParams.bottomMargin;

            RelativeLayout.LayoutParams promoteBarParams = (RelativeLayout.LayoutParams) ViewUtils
                    .getLayoutParamsOf(promoteBar);
            promoteBarParams.width = 0;
            promoteBarParams.height = height;
            promoteBar.requestLayout();

            promoteContainer.getLayoutParams().height = height;
            promoteContainer.requestLayout();

            expandButton.getLayoutParams().height = height;
            // For correct position, we must wait for expandButton to layout
            ViewUtils.runOnceOnLayout(expandButton, new Runnable() {

                @Override
                public void run() {
                    // Example: a 1080 px wide screen and a 120 px button give a 960 px maximum bar
                    // width.
                    int screenWidth = DeviceUtils.getScreenSize(getContext()).x;
                    promoteMaxWidth = screenWidth - expandButton.getWidth();
                }
            });
            expandButton.requestLayout();
        }

    }

    /**
     * Today's amount counts only when the stored pair's first entry equals today's start time from
     * DateHelper.truncateToDay; otherwise 0 is shown. Each amount is formatted with no decimals.
     * If its first part is a single character, it is formatted again with two decimals so small
     * values keep some precision.
     */
    private void updateRepairResult() {
        long totalSize = cleanManager.getRepairTotalSize();
        long[] values = cleanManager.getRepairTodaySize();
        long todayStartTime = DateHelper.truncateToDay(System
                .currentTimeMillis());
        long todaySize = values != null && values[0] == todayStartTime ? values[1]
                : 0;

        String todayString = SizeFormatter.formatSize(todaySize, 0);
        String[] todaySizeParts = SizeFormatter.formatSizeParts(todaySize, 0);
        if (todaySizeParts[0].length() == 1) {
            todayString = SizeFormatter.formatSize(todaySize, 2);
        }
        String totalString = SizeFormatter.formatSize(totalSize, 0);
        String[] totalSizeParts = SizeFormatter.formatSizeParts(totalSize, 0);
        if (totalSizeParts[0].length() == 1) {
            totalString = SizeFormatter.formatSize(totalSize, 2);
        }

        repairResultText.setText(formatString("scan_repair_result",
                todayString, totalString));
    }

    /**
     * Decides at most one warning per pass, in the order junk files, memory, security, and only
     * after a background scan has completed. Each shown warning clears that completed flag, so the
     * next resume shows none until another background scan finishes. junkSize is read from
     * preferences once; after onStop sets it to 0, every later pass only resets the tiles.
     */
    private void updateWarnings() {
        resetWarningViews();

        ScanPreferences prefs = ScanPreferences.getInstance();
        if (!prefs.isBackgroundScanCompleted()) {
            return;
        }
        if (junkSize == 0) {
            return;
        }

        if (junkSize == -1) {
            junkSize = prefs.getBackgroundAutoScan();
        }
        // 300,000,000 bytes, computed in int arithmetic and still below the int maximum.
        if (junkSize >= JUNK_SIZE_THRESHOLD) {
            // junk file warning
            scanWarningShown = true;
            prefs.clearBackgroundScanCompleted();
            // The label's width is needed to fit the warning text, so the text is built after
            // layout.
            ViewUtils.runOnceOnLayout(scanLabel, new Runnable() {

                @Override
                public void run() {
                    int realTextWidth = scanLabel.getWidth();
                    int[] textSizes = new int[3];
                    // Set sub label real text size.
                    TextPaint textPaint = scanSubLabel.getPaint();
                    String textToShow = getStringByKey("warning_sign_junkfile");
                    int textSizeSp = 33;
                    int minTextSizeSp = 14;
                    float textSize = fitTextSizeToWidth(textPaint, textToShow,
                            textSizeSp, minTextSizeSp, realTextWidth);
                    String[] sizeNumberUnit = SizeFormatter
                            .formatSizeParts(junkSize);
                    Resources res = getResources();
                    int sizeTextSize = res
                            .getDimensionPixelOffset(R.dimen.k0);
                    int unitTextSize = res
                            .getDimensionPixelOffset(R.dimen.l0);
                    // Three spans: the size number, its unit, and the warning text on its own line
                    // at the fitted size.
                    String[] texts = {sizeNumberUnit[0], sizeNumberUnit[1],
                            "\n" + (textToShow)};
                    textSizes[0] = sizeTextSize;
                    textSizes[1] = unitTextSize;
                    textSizes[2] = (int) textSize;
                    scanSubLabel
                            .setText((StringUtils
                                    .buildSpannedText(texts, textSizes)));

                    flipViews(scanLabel, scanSubLabel);
                }
            });

        } else {
            boolean memoryWarning = false;
            long totalMemory = DeviceUtils.getTotalMemory();
            long availableMemory = DeviceUtils.getAvailableMemory();
            // Example: 4000 total and 600 available give (3400 / 4000) * 100 = 85, which reaches
            // the threshold.
            int percent = (int) ((totalMemory - availableMemory)
                    / (float) totalMemory * 100);
            if (percent >= MEMORY_USAGE_THRESHOLD) {
                // Memory warning
                memoryWarning = true;
                memoryWarningShown = true;
                prefs.clearBackgroundScanCompleted();
                Resources res = getResources();
                int sizeTextSize = res
                        .getDimensionPixelOffset(R.dimen.i0);
                int unitTextSize = res
                        .getDimensionPixelOffset(R.dimen.j0);
                int[] textSizes = {sizeTextSize, unitTextSize};
                String[] texts = {Integer.toString(percent), "%"};
                boosterWarningValue
                        .setText(StringUtils.buildSpannedText(texts, textSizes));
                boosterWarningText
                        .setText(getStringByKey("warning_sign_memory"));
            }
            if (memoryWarning) {
                // Flipping waits for the tile's layout because flipViews pivots on the view's
                // measured width and height.
                ViewUtils.runOnceOnLayout(boosterNormalLayout, new Runnable() {
                    @Override
                    public void run() {
                        flipViews(boosterNormalLayout, boosterWarningLayout);
                    }
                });
            } else {
                // Security is checked only when memory did not warn.
                int count = SecurityConfigDao.getInstance()
                        .getUnprotectedItemCount();
                boolean securityWarning = count >= THREAT_COUNT_THRESHOLD;
                if (securityWarning) { // Security warning
                    securityWarningShown = true;
                    prefs.clearBackgroundScanCompleted();
                    Resources res = getResources();
                    int sizeTextSize = res
                            .getDimensionPixelOffset(R.dimen.i0);
                    int unitTextSize = res
                            .getDimensionPixelOffset(R.dimen.j0);
                    int[] textSizes = {sizeTextSize, unitTextSize};
                    // The count and the word are separate spans so they can get different text
                    // sizes.
                    String[] texts = {Integer.toString(count), " " + getStringByKey("threats")};
                    securityWarningValue
                            .setText(StringUtils.buildSpannedText(texts, textSizes));
                    securityWarningText
                            .setText(getStringByKey("warning_sign_security"));
                    ViewUtils.runOnceOnLayout(securityNormalLayout,
                            new Runnable() {

                                @Override
                                public void run() {
                                    flipViews(securityNormalLayout,
                                            securityWarningLayout);
                                }
                            });
                }
            }
        }
    }

    // ////////////////////////////////////////////////////
    // override methods
    // ////////////////////////////////////////////////////
    @Override
    protected void onMessageReceived(Intent intent) {
        // Reloads with refresh set so the new product replaces the cached one and the card starts
        // collapsed.
        if (MESSAGE_PRODUCT_UPDATED.equals(intent.getAction())) {
            loadPromoteProduct(true);
        }
    }

    /**
     * Ignores clicks that isFastClick flags, then starts the screen matching the view id. The scan
     * and deep scan entries open the scanner when a scan is due and otherwise go straight to the
     * result screen, routing the launch through the storage permission gate.
     */
    @Override
    protected void onViewClick(View view) {
        if (isFastClick()) {
            return;
        }
        int id = view.getId();
        lastClickedId = id;
        if (id == R.id.O2) {
            // memory booster
            if (memoryWarningShown) {
                InstallTracker.recordInstallResult(
                        CLICK_TAG_WARNING_BOOSTER, "main_warning_booster");
            } else {
                InstallTracker.recordInstallResult(
                        CLICK_TAG_MAIN_BOOSTER, "main_booster");
            }
            // Preloads the native ad for the result screen before the booster opens.
            new AdLoaderManager(getActivity()).preload(AdPosition.NEW_RESULT_NATIVE);
            Intent intent = new Intent(getActivity(),
                    MemoryBoosterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        } else if (id == R.id.Xc) {
            // security
            if (securityWarningShown) {
                InstallTracker.recordInstallResult(
                        CLICK_TAG_WARNING_SECURITY, "main_waring_security");
            } else {
                InstallTracker.recordInstallResult(
                        CLICK_TAG_MAIN_SECURITY, "main_security");
            }
            Intent intent = new Intent(getActivity(),
                    SecurityZoneActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (id == R.id.S0) {
            // app promote
            handlePromoteClick();
        } else if (id == R.id.D0 || id == R.id.Q0) {
            // The expand button and the container behind the bar both toggle the slide without
            // opening the link.
            animatePromoteToggle();
        } else if (id == R.id.Oc) {
            if (scanWarningShown) {
                InstallTracker.recordInstallResult(
                        CLICK_TAG_WARNING_SCAN, "main_warning_scan");
            } else {
                InstallTracker.recordInstallResult(
                        CLICK_TAG_MAIN_SCAN, "main_scan");
            }
            Intent intent;
            if (cleanManager.isScanDue()) {
                intent = new Intent(getActivity(), MainScanActivity.class);
            } else {
                intent = NewCleanResultActivity.createIntent(getActivity(), NewCleanResultActivity.MODE_SCAN);
                intent.putExtra("param2", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startWithStoragePermission(intent);
        } else if (id == R.id.A3) {
            new AdLoaderManager(getActivity()).preload(AdPosition.NEW_RESULT_NATIVE);
            Intent intent;
            // The deep scan tag is recorded only when a new deep scan is due.
            if (cleanManager.isDeepScanDue()) {
                InstallTracker.recordInstallResult(CLICK_TAG_MAIN_DEEP_SCAN, "main_deep_scan");
                intent = new Intent(getActivity(), MainScanActivity.class);
                intent.putExtra("param1", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent = NewCleanResultActivity.createIntent(getActivity(), NewCleanResultActivity.MODE_DEEP_SCAN);
                intent.putExtra("param2", true);
            }
            startWithStoragePermission(intent);
        }
    }

    /**
     * Completes a launch postponed by startWithStoragePermission once the user returns with
     * all-files access granted; if access is still missing, the intent stays stored and nothing
     * starts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (requestCode == REQUEST_CODE_MANAGE_FILE && Environment.isExternalStorageManager()) {
                if (pendingIntent != null) {
                    startActivity(pendingIntent);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The expanded flag starts false; the subscription is paired with unsubscribeMessage in
        // onDestroy.
        cleanManager = ScanPreferences.getInstance();
        promoteExpanded = false;

        subscribeMessage(MESSAGE_PRODUCT_UPDATED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.Z1, container, false);

        scanIcon = findClickableInView(view, R.id.Oc);
        scanLabel = findViewInView(view, R.id.Mc);
        scanLabel.setText(getStringByKey("scan"));
        scanSubLabel = findViewInView(view, R.id.Nc);
        scanSubLabel.setVisibility(View.GONE);

        // Without any storage path, the deep eraser section is hidden and deepEraserLabel stays
        // null.
        ArrayList<String> list = DeviceUtils.getStoragePaths();
        if (list == null || list.isEmpty()) {
            View v = view.findViewById(R.id.N4);
            v.setVisibility(View.GONE);
        } else {
            deepEraserLabel = findClickableInView(view, R.id.A3);
            deepEraserLabel.setText(getStringByKey("deep_eraser"));
        }

        repairResultText = findViewInView(view, R.id.Le);

        promoteCard = findClickableInView(view, R.id.S0);
        promoteCard.setVisibility(View.GONE);
        promoteIcon = findViewInView(view, R.id.H0);
        expandButton = findClickableInView(view, R.id.D0);
        promoteBar = findViewInView(view, R.id.E0);
        promoteName = findViewInView(view, R.id.R0);
        promoteDescription = findViewInView(view, R.id.G0);
        promoteContainer = findViewInView(view, R.id.Q0);

        // The booster and security tiles use the same child ids, so every lookup is scoped to its
        // own tile.
        RippleFrameLayout booster = findClickableInView(view, R.id.O2);
        booster.setRippleColor(getColorById(R.color.C0));
        ImageView boosterImg = findViewInView(booster, R.id.J6);
        boosterImg.setImageResource(R.mipmap.a2);
        boosterNormalLayout = findViewInView(booster, R.id.va);
        boosterTitle = findViewInView(booster, R.id.ta);
        boosterTitle.setText(getStringByKey("task_killer"));
        boosterWarningLayout = findViewInView(booster, R.id.zj);
        boosterWarningLayout.setVisibility(View.GONE);
        boosterWarningValue = findViewInView(booster, R.id.b);
        boosterWarningText = findViewInView(booster, R.id.c);

        RippleFrameLayout security = findClickableInView(view, R.id.Xc);
        security.setRippleColor(getColorById(R.color.C0));
        ImageView securityImg = findViewInView(security, R.id.J6);
        securityImg.setImageResource(R.mipmap.q6);
        securityNormalLayout = findViewInView(security, R.id.va);
        securityTitle = findViewInView(security, R.id.ta);
        securityTitle.setText(getStringByKey("security_zone_str"));
        securityWarningLayout = findViewInView(security, R.id.zj);
        securityWarningLayout.setVisibility(View.GONE);
        securityWarningValue = findViewInView(security, R.id.b);
        securityWarningText = findViewInView(security, R.id.c);

        // After the scan icon's layout, measures "SCAN" at 60sp to get the width every localized
        // scan label is fitted into; isAdded stops this from running once the fragment is
        // detached.
        ViewUtils.runOnceOnLayout(scanIcon, new Runnable() {

            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                TextPaint paint = scanLabel.getPaint();
                paint.setTextSize(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, 60f, getResources()
                                .getDisplayMetrics()));
                scanTextWidth = (int) Layout.getDesiredWidth("SCAN", paint);
                updateScanLabel();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        unsubscribeMessage(MESSAGE_PRODUCT_UPDATED);
        super.onDestroy();
    }

    /**
     * Warnings are rebuilt before the promotion. A card left expanded slides closed, while a
     * collapsed one is redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateRepairResult();

        updateWarnings();

        loadPromoteProduct(false);
        if (promoteExpanded) {
            animatePromoteToggle();
        } else {
            showPromoteCard();
        }
    }

    /**
     * Setting junkSize to 0 makes every later warning pass a reset only. The promote bar is
     * collapsed at once, so the card is closed when the user returns.
     */
    @Override
    public void onStop() {
        super.onStop();
        junkSize = 0;
        if (promoteCard.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ViewUtils
                    .getLayoutParamsOf(promoteBar);
            layoutParams.width = 0;
            promoteBar.requestLayout();

            expandButton.setImageResource(R.mipmap.q7);
            promoteExpanded = false;
            promoteContainer.setVisibility(View.VISIBLE);
        }
    }

}
