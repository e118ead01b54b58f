/*
 * Shows the result screen after notifications are cleaned: a cleaned count, then either a native
 * ad on a blurred background or a rotating recommendation card. Startup reads the count and fills
 * the header. A background thread then loads the recommendation configs and returns to the UI
 * thread to call loadAd. loadAd may first request an interstitial on certain show counts, and then
 * requests the native ad with this activity as listener. If the native ad loads, showAd binds it
 * and starts the icon and ad animations. If it fails, pickRecommendConfig chooses a card that the
 * icon animation's end callback builds into adContainer.
 */
package com.jalnerel.mobilecare.slidemenu.notification.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import androidx.annotation.NonNull;

import app.dao.AppInfoDao;

import cleanresult.CleanResult;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.SyretorAdView;
import com.syretor.android.ad.OnAdListener;
import com.syretor.android.ad.loader.admobis.AdMobIsAd;
import com.syretor.android.ad.loader.facebook.FacebookAd;
import com.syretor.android.ad.loader.smaatois.SmaatoIsAd;
import com.facebook.ads.MediaView;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ad.adload.AdLoaderManager;
import com.jalnerel.mobilecare.ad.adload.AdPosition;
import com.jalnerel.mobilecare.clean.newresult.helper.ResultIconAnimator;
import com.jalnerel.mobilecare.clean.newresult.utils.BitmapBlurHelper;
import com.jalnerel.mobilecare.clean.newresult.utils.ResultConfigLoader;
import com.jalnerel.mobilecare.clean.newresult.view.PromotionCardBuilder;
import com.jalnerel.mobilecare.clean.newresult.view.ResultCardCallback;
import com.jalnerel.mobilecare.clean.newresult.view.ModuleCardBuilder;
import com.jalnerel.mobilecare.framework.analytics.AnalyticsTracker;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import recommend.RecommendIndexManager;

import java.util.ArrayList;
import java.util.List;

public class NewNotificationResultActivity extends BaseActivity implements ResultIconAnimator.AnimationCallback, ResultCardCallback, OnAdListener {

    /**
     * Intent extra key for the cleaned-item count read in registerEvents.
     */
    public static String KEY_CLEAN_NUM = "key_clean_num";
    /**
     * Index passed to every AppPreferences show-count and insert-success call, so this screen's
     * counters are kept apart from those of other indexes.
     */
    private static int SHOW_TIMES_INDEX = 5;
    private View adLayout;
    private SyretorAdView adView;
    private LinearLayout progressLayout;
    private LinearLayout resultContainer;
    private ImageView resultIcon;
    private RelativeLayout rootLayout;
    private AdLoaderManager adLoaderManager;
    private TextView headerCountView;
    private TextView headerContentView;
    private TextView bodyCountView;
    private TextView bodyContentView;
    /**
     * Filled from AppInfoDao on a worker thread, or from the default promotions when the DAO
     * returns null or nothing. It is read on the UI thread once the ad callbacks fire.
     */
    private List<CleanResult> cleanResults = new ArrayList<>();
    /**
     * Assigned only by pickRecommendConfig, which runs only from onAdLoadFail. Until then loadAd
     * and onIconAnimationEnd see it as null.
     */
    private CleanResult cleanResult;
    /**
     * Set by pickRecommendConfig for "module" and "promotion" configs and cleared by
     * startIconAnimation. The two ad callbacks use it to decide whether to animate the icon.
     */
    private boolean needsAnimation = false;

    private LinearLayout adContainer;
    private ImageView adIconView;
    private TextView adTitleView;
    private TextView adDescriptionView;
    private Button adCallToAction;
    private MediaView adMediaView;

    private FrameLayout topIconFrame;
    private FrameLayout bottomIconFrame;
    private ImageView adBackgroundImage;
    private ResultIconAnimator iconAnimator;
    private int cleanedCount;
    /**
     * Makes loadAd run only once per activity instance, even if initRecommendView is reached
     * again.
     */
    private boolean adLoading = false;
    private boolean configShown = false;
    /**
     * Show counts on which an interstitial is requested: 1, 4, 7 … 22, filled in onCreate by
     * addInsertAdSlots.
     */
    private ArrayList<Integer> insertAdSlots = new ArrayList<>();
    public final BaseActivity.ActivityHandler handler = new BaseActivity.ActivityHandler(this);
    final private static int MSG_UPDATE_TEXT_COLOR = 0x03;
    /**
     * Index with a value of 3 that is not read anywhere in the class.
     */
    private final int defaultIndex = 3;
    /**
     * Set only when the native ad actually delivers, so onAdLoadEnd can remove the empty ad layout
     * otherwise.
     */
    private boolean adLoaded = false;
    /**
     * Text-color input for updateTextColor. It stays black unless the palette returns exactly one
     * swatch.
     */
    private int backgroundColor = Color.BLACK;

    private ScrollView scrollView;

    @Override
    public void closeResult() {
        // Called by the "module" card built in onIconAnimationEnd to close this screen.
        finish();

    }

    @Override
    protected void onHandleMessage(Message msg) {
        // Messages with MSG_UPDATE_TEXT_COLOR come from blurBackground's palette callback. They
        // route the color update back through the activity handler rather than touching views from
        // that callback.
        switch (msg.what) {
            case MSG_UPDATE_TEXT_COLOR:
                updateTextColor();
                break;
            default:
                break;
        }
    }

    @Override
    protected void registerEvents() {
        super.registerEvents();
        // Falls back to 0 when the launching intent has no KEY_CLEAN_NUM extra, which is the case
        // for intents made by createIntent.
        cleanedCount = getIntent().getIntExtra(KEY_CLEAN_NUM, 0);

    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // Every findViewById below depends on this layout being set first. The ad views are not in
        // it: they live in the layout that loadAd inflates.
        setContentView(R.layout.q);

        setThemeColor(0);
        rootLayout = findViewById(R.id.rc);
        resultContainer = findViewById(R.id.dc);
        adContainer = findViewById(R.id.I9);
        progressLayout = findViewById(R.id.J9);
        scrollView = findViewById(R.id.Ac);

        bodyCountView = findViewById(R.id.uh);
        bodyContentView = findViewById(R.id.wh);
        resultIcon = findViewById(R.id.O7);

        headerCountView = findViewById(R.id.Hg);
        headerContentView = findViewById(R.id.Ig);
        ImageView closeButton = findViewById(R.id.K7);
        closeButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button behaves exactly like the system back key.
                    onBackPressed();
                }
            });
    }

    @Override
    protected void onAfterCreate() {
        // The loader must exist before initTexts, because initTexts starts the chain that ends in
        // loadAd.
        adLoaderManager = new AdLoaderManager(this);
        initTexts();
    }

    @Override
    public void onIconAnimationStart() {
        // Hides the progress indicator once the icon animation begins.
        progressLayout.setVisibility(View.GONE);
    }

    public boolean hasNavigationKeys() {

        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        // Returns true unless the device reports both a hardware back key and a hardware home key.
        // loadAd then adds 48dp of height and bottom padding for the bar.
        return (!hasBackKey || !hasHomeKey);

    }

    @Override
    public void onIconAnimationEnd() {
        LogUtils.logInfo("onResultAnimationEnd");
        // Swaps the animated icon for the result container. The container is where the
        // recommendation card is added.
        resultIcon.setVisibility(View.GONE);
        resultContainer.setVisibility(View.VISIBLE);
        // configShown makes the recommended module or promotion appear only once, even if the
        // animation ends more than once. Only the "module" card gets this activity as its
        // ResultCardCallback (closeResult).
        if (!configShown) {
            configShown = true;
            if (cleanResult != null) {
                LogUtils.logInfo("config " + cleanResult.toString());
                String type = cleanResult.getType();
                switch (type) {
                    case "module":
                        ModuleCardBuilder activityResultGuideModule = new ModuleCardBuilder();
                        activityResultGuideModule.build(this, cleanResult, adContainer, this);
                        break;
                    case "promotion":
                        PromotionCardBuilder activityResultAppPromotion = new PromotionCardBuilder();
                        activityResultAppPromotion.build(this, cleanResult, adContainer);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Can be reached twice for one ad: once from onAdLoaded when needsAnimation is set, and again
     * from showAd. Each call builds a new animator.
     */
    private void startIconAnimation() {
        LogUtils.logInfo("animationUp");

        // Cleared right away, so onAdLoaded and onAdLoadFail do not start a second animation from
        // the same flag.
        needsAnimation = false;

        ImageView topIcon = findViewById(R.id.S7);
        iconAnimator = new ResultIconAnimator(resultIcon, topIcon);
        // Waits 600ms before starting the animation. The animator then calls back
        // onIconAnimationStart and onIconAnimationEnd on this activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                iconAnimator.startAnimation(NewNotificationResultActivity.this);
            }
        }, 600);
    }

    // Picks the dominant color of the blurred ad image to choose the text colors.
    private void blurBackground(Bitmap bitmap) {
        Palette.Builder builder =
            new Palette.Builder(bitmap);
        // With at most one color the palette yields zero or one swatch. Only the one-swatch case
        // changes backgroundColor.
        builder.maximumColorCount(1);
        builder.generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(@NonNull Palette palette) {

                if (palette.getSwatches().size() == 1) {
                    Palette.Swatch lightVibrantSwatch = palette.getSwatches().get(0);
                    if (lightVibrantSwatch != null) {
                        backgroundColor = lightVibrantSwatch.getRgb();
                    }

                }
                // The message is sent whether or not a swatch was found. Without a swatch, the
                // text is colored from the previous backgroundColor, black at first.
                handler.sendEmptyMessage(MSG_UPDATE_TEXT_COLOR);
            }
        });
    }

    /**
     * Builds the launch intent. CLEAR_TOP reuses an existing instance on the task stack. The type
     * goes under "param1", and no count extra is added.
     */
    public static Intent createIntent(Context context, int type) {
        Intent intent = new Intent(context, NewNotificationResultActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("param1", type);
        return intent;
    }

    private void initRecommendView() {
        LogUtils.logInfo("initRecommendView");
        loadAd();
    }

    private void addInsertAdSlots() {
        // Slots are three apart starting at 1: 1, 4, 7, 10, 13, 16, 19 and 22. Any other stored
        // show count skips the interstitial.
        insertAdSlots.add(1);
        insertAdSlots.add(4);
        insertAdSlots.add(7);
        insertAdSlots.add(10);
        insertAdSlots.add(13);
        insertAdSlots.add(16);
        insertAdSlots.add(19);
        insertAdSlots.add(22);
    }

    @SuppressLint("InflateParams")
    private void loadAd() {
        if (adLoading) return;
        adLoading = true;

        LogUtils.logInfo("loadAd ");
        // The ad layout is inflated without a parent. Its size comes only from the LayoutParams
        // set below.
        adLayout = LayoutInflater.from(this).inflate(R.layout.L1, null, false);

        Point point = DeviceUtils.getScreenSize(this);
        int mainHeight = point.y;
        int mainWidth = point.x;
        int height = 0;
        if (cleanResult != null) {
            // Integer math: on a 1080x1920 screen this gives 1920/4 = 480, times 3 = 1440px. It is
            // raised to minHeight if that is larger, where minHeight is 260dp + 540px − 40dp in
            // pixels.
            height = mainHeight / 4 * 3;

            int minHeight = DeviceUtils.dpToPx(180 + 80) + mainWidth / 2 - DeviceUtils.dpToPx(10 + 10) * 2;
            height = height > minHeight ? height : minHeight;

        } else {
            // Without a config, 1920/5 = 384, times 4 = 1536px. A 40dp top margin is added below.
            height = mainHeight / 5 * 4;
        }
        int margin = 0;
        if (hasNavigationKeys()) {
            margin = DeviceUtils.dpToPx(48);
            height += margin;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mainWidth, height);
        if (cleanResult == null) {
            layoutParams.setMargins(0, DeviceUtils.dpToPx(40), 0, 0);
        }
        adLayout.setLayoutParams(layoutParams);

        adView = adLayout.findViewById(R.id.S);
        // The extra navigation height becomes bottom padding, so the ad content stays above the
        // bar.
        adView.setPadding(0, 0, 0, margin);
        adBackgroundImage = adLayout.findViewById(R.id.J);
        adMediaView = adLayout.findViewById(R.id.L);
        adIconView = adLayout.findViewById(R.id.F);

        adTitleView = adLayout.findViewById(R.id.Q);
        adDescriptionView = adLayout.findViewById(R.id.x);
        adCallToAction = adLayout.findViewById(R.id.s);

        topIconFrame = adLayout.findViewById(R.id.E);
        bottomIconFrame = adLayout.findViewById(R.id.D);

        adContainer.addView(adLayout);
        // The layout is added but kept invisible. startAdAnimation reveals it, or onAdLoadEnd
        // removes it if no native ad arrives.
        adLayout.setVisibility(View.INVISIBLE);
        adLoaded = false;
        // The interstitial is requested only when the stored show count for index 5 is one of the
        // slots, for example count 4 yes and count 5 no.
        if (insertAdSlots.contains(AppPreferences.getInstance().getNewResultShowTimes(SHOW_TIMES_INDEX))) {
            adLoaderManager.loadAd(AdPosition.RESULT_INSET, new OnAdListener() {
                @Override
                public void onAdClose() {
                    LogUtils.logInfoTagged("adu notification result", "insert  onAdClose()");
                }

                @Override
                public void onAdLoaded(List<Ad> ads) {
                    // Only the first ad is used.
                    Ad ad = ads.get(0);
                    if (ad instanceof AdMobIsAd || ad instanceof SmaatoIsAd) {
                        // Re-checks the show count at load time. The interstitial is shown only
                        // for the two interstitial ad types, and then it is recorded and tracked.
                        if (insertAdSlots.contains(AppPreferences.getInstance().getNewResultShowTimes(SHOW_TIMES_INDEX))) {
                            ad.onShow();
                            AppPreferences.getInstance().setInsertAdSuccess(SHOW_TIMES_INDEX, true);
                            AnalyticsTracker.getInstance().trackEvent("result_insert_ad_show");
                        }
                    }
                    // The native ad is requested after the interstitial whether or not it was
                    // shown. This activity is the listener.
                    adLoaderManager.loadAd(AdPosition.NOTIFY_CLEAR, NewNotificationResultActivity.this);

                }

                @Override
                public void onAdLoadEnd() {
                    LogUtils.logInfoTagged("adu notification result", "insert  onAdLoadEnd()");

                }

                @Override
                public void onAdLoadFail() {
                    LogUtils.logInfoTagged("adu notification result", "insert  onAdLoadFail()");
                    // A failed interstitial still goes on to the native ad request.
                    adLoaderManager.loadAd(AdPosition.NOTIFY_CLEAR, NewNotificationResultActivity.this);
                }

                @Override
                public void onAdClick(Ad ad) {
                    LogUtils.logInfoTagged("adu notification result", "insert  onAdClick()");

                }
            });
        } else {
            adLoaderManager.loadAd(AdPosition.NOTIFY_CLEAR, this);
        }
    }

    private void showAd(final Ad ad) {
        // The blur needs the background image after layout, because its drawing cache is empty
        // before then.
        ViewTreeObserver vto = adBackgroundImage.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                adBackgroundImage.setDrawingCacheEnabled(true);
                // The drawing cache can be null if the view has no size yet. In that case the
                // blur, fade and palette steps are skipped, but the frame sizing below still runs.
                Bitmap bitmap = adBackgroundImage.getDrawingCache();
                if (bitmap == null) {
                    LogUtils.logInfoTagged("zx-ResultActivity", "bitmap == null");
                } else {
                    BitmapBlurHelper blurHelper = new BitmapBlurHelper();
                    // Blurs with radius 25 and uses the result as the whole screen's background.
                    bitmap = blurHelper.blurBitmap(NewNotificationResultActivity.this, bitmap, 25f);
                    rootLayout
                        .setBackground(new BitmapDrawable(bitmap));

                    // Fades the root in from 40% to full over 2s. It then scrolls to the bottom so
                    // the ad is in view.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(rootLayout, "alpha", 0.4f, 1.0f);
                    animator.setDuration(2000);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                    animator.start();
                    blurBackground(bitmap);
                }

                if (adBackgroundImage.getWidth() > 0 && adBackgroundImage.getHeight() > 0) {

                    // Makes the bottom frame 10dp wider and 16dp taller than the image. For
                    // example, a 1000x500px image at density 2 gives a 1020x532px frame.
                    bottomIconFrame.getLayoutParams().width = adBackgroundImage.getWidth() + DeviceUtils.dpToPx(5 + 5);
                    bottomIconFrame.getLayoutParams().height = adBackgroundImage.getHeight() + DeviceUtils.dpToPx(10 + 6);
                    bottomIconFrame.requestLayout();
                }
                // Removes the listener so this work runs only on the first layout pass.
                adBackgroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });

        // Facebook ads draw into a MediaView instead of the image. For them, a scroll to the
        // bottom is scheduled 2s after the media view's first layout.
        if (ad instanceof FacebookAd) {
            adMediaView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    LogUtils.logInfoTagged("ResultActivity", "bitmap in adMedia");

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 2000);
                    adMediaView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        adView.setAd(ad);
        // Sets the image width to the screen width minus 40dp of side space.
        adView.setImageWidth(DeviceUtils.getScreenSize(this).x - DeviceUtils.dpToPx(20 + 20));
        adView.displayTitle(R.id.Q);
        adView.displayDescription(R.id.x);

        adView.displayCallToAction(R.id.s);

        adView.displayIcon(R.id.F, R.id.B);
        // Binds both image/media pairs. The J/L pair is the background image that the layout
        // listener above blurs.
        adView.displayImage(R.id.I, R.id.K, 0);
        adView.displayImage(R.id.J, R.id.L, 0);
        adView.displayAdChoicesIcon(R.id.v);
        // The ad views are registered, and the show is reported, before the animations start.
        adView.registerView();
        adView.onShow();
        adView.findViewById(R.id.F).setVisibility(View.VISIBLE);
        startIconAnimation();
        startAdAnimation();
    }

    private void loadRecommendConfig() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                AppInfoDao appDao = new AppInfoDao(getApplicationContext());
                cleanResults = appDao.getAll();

                if (cleanResults == null || cleanResults.isEmpty()) {
                    cleanResults = ResultConfigLoader.loadDefaultPromotions();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initRecommendView();
                    }
                });
            }
        };
        thread.start();
    }

    // Shows the configs in turn, starting over after the last one.
    private void pickRecommendConfig() {
        // Configs are shown in turn: with 3 configs, stored indexes 0, 1, 2 pick items 0, 1, 2,
        // and an index of 3 or more wraps to 0.
        int configIndex = RecommendIndexManager.getInstance().getIndex();
        if (configIndex > cleanResults.size() - 1) {
            configIndex = 0;
        }
        // Assumes cleanResults is not empty. onAdLoadFail checks this before calling.
        cleanResult = cleanResults.get(configIndex);

        if (cleanResult.getType().equals("module") || cleanResult.getType().equals("promotion")) {
            needsAnimation = true;
        }
        // Stores the next index, which may be one past the end. The wrap above handles it on the
        // next visit.
        RecommendIndexManager.getInstance().setIndex(configIndex + 1);
    }

    private void initTexts() {
        String countText = cleanedCount + "";
        headerCountView.setText(String.valueOf(countText));

        // Header and body both use the same localized text with line breaks turned into spaces.
        headerContentView.setText(getLocalizedString("notification_clean_result_content").replace("\n", " "));

        // Loads the configs before any ad request. loadAd runs only after the loading thread hands
        // control back to the UI thread.
        loadRecommendConfig();
    }

    private void updateCountText() {
        // Fills the body copy of the count, which is shown in both the ad and the fallback paths.
        bodyCountView.setText(String.valueOf(cleanedCount));
        bodyContentView.setText(getLocalizedString("notification_clean_result_content").replace("\n", " "));
    }

    private void updateTextColor() {
        LogUtils.logDebugTagged("zx", "color=" + backgroundColor);
        // Light backgrounds get l0 text and all others U1. The ad views are touched too, so this
        // must only run after loadAd has looked them up.
        if (new BitmapBlurHelper().isLightColor(backgroundColor)) {
            LogUtils.logDebugTagged("zx", "is LightColor");
            bodyCountView.setTextColor(getThemeColor(R.color.l0));
            bodyContentView.setTextColor(getThemeColor(R.color.l0));

            adTitleView.setTextColor(getThemeColor(R.color.l0));
            adDescriptionView.setTextColor(getThemeColor(R.color.l0));
        } else {
            LogUtils.logDebugTagged("zx", "is Not LightColor");
            bodyCountView.setTextColor(getThemeColor(R.color.U1));
            bodyContentView.setTextColor(getThemeColor(R.color.U1));

            adTitleView.setTextColor(getThemeColor(R.color.U1));
            adDescriptionView.setTextColor(getThemeColor(R.color.U1));

        }
        // Requests a layout after the color change for both the count views and the ad text views.
        bodyCountView.requestLayout();
        bodyContentView.requestLayout();

        adTitleView.requestLayout();
        adDescriptionView.requestLayout();
    }

    private void startAdAnimation() {
        LogUtils.logInfo("startAdAnimation");
        topIconFrame.setVisibility(View.VISIBLE);
        bottomIconFrame.setVisibility(View.VISIBLE);
        // Both frames wait 1.5s and then turn over 1s: the top one to +6 degrees and the bottom
        // one to −2 degrees.
        ObjectAnimator animation1 = ObjectAnimator.ofFloat(topIconFrame, "rotation", 0, 6);
        animation1.setDuration(1000);
        animation1.setStartDelay(1500);

        ObjectAnimator animation2 = ObjectAnimator.ofFloat(bottomIconFrame, "rotation", 0, -2);
        animation2.setDuration(1000);
        animation2.setStartDelay(1500);
        animation2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The ad layout becomes visible only when the bottom animation actually starts,
                // 1.5s after showAd.
                adLayout.setVisibility(View.VISIBLE);
            }
        });
        animation2.start();
        animation1.start();


    }

    @Override
    public void onAdLoaded(List<Ad> ads) {
        LogUtils.logInfo("onAdLoaded");
        // A null or empty list is treated as no ad. adLoaded stays false, so onAdLoadEnd can
        // remove the layout.
        if (ads != null && ads.size() > 0) {
            final Ad ad = ads.get(0);
            adLoaded = true;
            // Posts the view work to the main looper. adView is null if loadAd has not run, and
            // nothing is then shown.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (adView != null && ad != null) {
                        updateCountText();

                        if (needsAnimation) {
                            startIconAnimation();
                        }

                        showAd(ad);
                    }
                }
            });
        }
    }

    @Override
    public void onAdLoadEnd() {
        // Removes the unused ad layout when no native ad was delivered, which leaves room for the
        // recommendation card.
        if (!adLoaded) {
            adContainer.removeView(adLayout);
        }
    }

    @Override
    public void onAdLoadFail() {
        LogUtils.logInfo("onAdLoadFail");
        // Without configs, no card is picked and needsAnimation keeps its earlier value.
        if (cleanResults.size() > 0) {
            updateCountText();
            LogUtils.logInfo("recommend config found");

            pickRecommendConfig();
        }
        // Starts the icon animation. Its end callback builds the picked card into adContainer.
        if (needsAnimation) {
            startIconAnimation();
        }
    }

    @Override
    public void onAdClick(Ad ad) {

    }

    @Override
    public void onAdClose() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the insert-success flag is set, the show count for index 5 is written back with the
        // value it already has.
        if (AppPreferences.getInstance().isInsertAdSuccess(SHOW_TIMES_INDEX)) {
            AppPreferences.getInstance().setNewResultShowTimes(SHOW_TIMES_INDEX, AppPreferences.getInstance().getNewResultShowTimes(SHOW_TIMES_INDEX));
        }

        // The slots must be filled before loadAd checks them. loadAd runs much later, after the
        // config thread finishes.
        addInsertAdSlots();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Starts a background reload of the result configs as the screen closes. The ad loader is
        // destroyed only if onAfterCreate created it.
        ResultConfigLoader.reloadAsync();
        if (adLoaderManager != null) {
            adLoaderManager.destroy();
        }
    }

}
