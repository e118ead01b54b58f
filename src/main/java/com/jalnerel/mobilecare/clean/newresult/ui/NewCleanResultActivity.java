/*
 * Shows the result screen after a scan, deep scan, memory boost or battery boost, with an animated
 * number and then a promotion card, a native ad or an in-house promotion. The mode and a "cleared"
 * flag come from the launching intent, and the number is read from stored preferences. Steps are
 * chained through handler messages: the score animation sends 0, which loads a promotion on a
 * background thread, then 1 picks the promotion or ad path. A loaded ad arrives as 2, where its
 * image is blurred into the page background. Palette extraction then sends 3, which sets the text
 * colour from that background.
 */
package com.jalnerel.mobilecare.clean.newresult.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.palette.graphics.Palette;

import cleanresult.CleanResult;

import app.dao.AppInfoDao;

import app.taskkill.TaskConfigPrefs;

import clean.store.ScanPreferences;

import promotionprefs.InsPromotionPrefs;
import promotionprefs.PromotionIndexPrefs;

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
import com.jalnerel.mobilecare.clean.newresult.view.ModuleCardBuilder;
import com.jalnerel.mobilecare.clean.newresult.view.PromotionCardBuilder;
import com.jalnerel.mobilecare.clean.newresult.view.ResultCardCallback;
import com.jalnerel.mobilecare.framework.analytics.AnalyticsTracker;
import android.animation.ValueAnimator;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.pruductpromotion.dao.ProductPromotionDao;
import com.jalnerel.mobilecare.scoreguide.ScoreGuideManager;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 全新的扫描，加速，电池优化的结果页面
 * 广告中的文字会有一个颜色提取
 */
public class NewCleanResultActivity extends BaseActivity implements ResultIconAnimator.AnimationCallback, ResultCardCallback, OnAdListener {

    /**
     * Mode codes travel in the "param1" extra and in the static resultType; each one picks its
     * stored data source, its texts and its install-tracking code.
     */
    public static final int MODE_SCAN = 1;
    public static final int MODE_DEEP_SCAN = 2;
    public static final int MODE_BOOSTER = 3;    // 内存加速
    public static final int MODE_POWER_BOOST = 4;    // 电池加速
    /**
     * Declared key for a power boost time; nothing in this class reads it.
     */
    public static final String POWER_BOOST_TIME_KEY = "power_boost_time";
    private View adCardView;
    private ImageView topImage;
    private TextView scoreText;

    private final int firstSlot = 0;
    private final int secondSlot = 1;
    private final int thirdSlot = 2;
    private final int fourthSlot = 3;

    /**
     * Entry chosen on the background thread in loadPromotionData; when it is non-null, the page
     * shows its card and not the native ad.
     */
    private CleanResult promotion;
    private List<CleanResult> promotions = new ArrayList<>();

    // view holder
    private RelativeLayout rootLayout;
    private LinearLayout contentLayout;
    private LinearLayout cardContainer;
    private ScrollView scrollView;
    private ImageView adImage;
    private MediaView adMediaView;
    private ImageView adIcon;
    private TextView adTitle;
    private TextView adDescription;
    private Button adCallToAction;
    private FrameLayout decorLeft;
    private FrameLayout decorRight;
    private ImageView backIcon;
    private LinearLayout footerLayout;

    /**
     * Guards so inflateAdCard, showInsPromotionCard and the promotion card in onIconAnimationEnd
     * each run at most once per activity instance.
     */
    private boolean cardInflated = false;
    private boolean insCardShown = false;
    private boolean promotionShown = false;
    private int resultMode = MODE_SCAN;
    /**
     * Whole number shown on screen: the rounded size value for the scan and boost modes, or the
     * raw count for power boost.
     */
    private long cleanedValue = 0;
    private String resultDesc;
    private TextView valueText;
    private TextView unitText;
    private TextView subtitleText;
    private TextView statusText;
    /**
     * Static, so it keeps the mode from the last createIntent call across instances; it stays -1
     * if the activity was started without createIntent, and then no interstitial is loaded.
     */
    private static int resultType = -1;
    private boolean scanClear;//是否清理
    private SyretorAdView adView;
    private AdLoaderManager adLoader;
    /**
     * Result-page view counts at which an interstitial may be shown; filled in onCreate by
     * initShowTimes.
     */
    private ArrayList<Integer> showTimesList = new ArrayList<>();
    /**
     * Both flags are read once, when the instance is built. The first turns off the interstitial
     * and opens the full-screen promotion; the second replaces the native ad with the promotion
     * card.
     */
    boolean fullPromotionEnabled = ProductPromotionDao.getInstance().needsRefresh();
    boolean insPromotionEnabled = ProductPromotionDao.getInstance().isSubTypeNineEnabled();
    private ScoreGuideManager scoreGuide;
    /**
     * Set by onAdLoaded; onAdLoadEnd reads it to decide whether the empty ad card is removed.
     */
    private boolean adLoaded = false;
    private ResultIconAnimator iconAnimHelper;
    /**
     * Background colour taken from the blurred ad image. It stays black if the palette does not
     * return exactly one swatch, and applyTextColor then judges that black.
     */
    private int color = Color.BLACK;

    @Override
    protected void registerEvents() {
        super.registerEvents();
        // 获取传过来的参数
        Intent intent = getIntent();
        int mode = 0;
        if (intent != null) {
            // A missing extra falls back to MODE_SCAN. A null intent leaves the mode at 0, which
            // matches no case, so loadResultData sets nothing.
            mode = intent.getIntExtra("param1", MODE_SCAN);
        }
        this.resultMode = mode;
        // check if it's power booster
        if (this.resultMode == MODE_POWER_BOOST) {
            // Broadcasts an event whose action names the power booster finishing its activity.
            EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_power_booster_finish_activity");
        }
        this.scanClear = intent != null && intent.getBooleanExtra("param2", false);
        // Must run here so cleanedValue and resultDesc are filled before animateScore reads them;
        // if they are not, the score animates to 0.
        loadResultData();
    }

    private void loadResultData() {
        switch (resultMode) {
            case MODE_SCAN:
            case MODE_DEEP_SCAN:
                setResultValue(ScanPreferences.getInstance().getRepairCurrentSize(), false);
                break;
            case MODE_BOOSTER:
                long size = 0;
                try {
                    // Any exception from the preference read is swallowed and the result shows 0.
                    size = TaskConfigPrefs.getInstance().getBoosterSize();
                } catch (Exception e) {
                }
                setResultValue(size, false);
                break;
            case MODE_POWER_BOOST:
                long count = 0;
                try {
                    count = TaskConfigPrefs.getInstance().getBoosterCount();
                } catch (Exception e) {
                }
                // Power boost passes true, so the count is shown as is, with no size formatting.
                setResultValue(count, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);

        setContentView(R.layout.q);
        setThemeColor(0);

        // initialize views
        rootLayout = (RelativeLayout) findViewById(R.id.rc);
        contentLayout = (LinearLayout) findViewById(R.id.dc);
        cardContainer = (LinearLayout) findViewById(R.id.I9);
        footerLayout = (LinearLayout) findViewById(R.id.J9);
        scrollView = (ScrollView) findViewById(R.id.Ac);

        valueText = (TextView) findViewById(R.id.uh);
        unitText = (TextView) findViewById(R.id.wh);
        subtitleText = (TextView) findViewById(R.id.vh);
        topImage = (ImageView) findViewById(R.id.O7);

        scoreText = (TextView) findViewById(R.id.Hg);
        statusText = (TextView) findViewById(R.id.Ig);
        backIcon = (ImageView) findViewById(R.id.K7);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onAfterCreate() {
        // Created before animateScore because that call starts the message chain that ends in
        // inflateAdCard, which loads ads through this loader.
        adLoader = new AdLoaderManager(this);
        animateScore();
        switch (resultMode) {
            case MODE_SCAN:
                // Each mode reports its own result code and label: 85 scan, 86 deep scan, 87
                // booster, 88 power booster.
                InstallTracker.recordInstallResult(85, "scan_result");
                break;
            case MODE_DEEP_SCAN:
                InstallTracker.recordInstallResult(86, "deep_scan_result");
                break;
            case MODE_BOOSTER:
                InstallTracker.recordInstallResult(87, "booster_result");
                break;
            case MODE_POWER_BOOST:
                InstallTracker.recordInstallResult(88, "power_booster_result");
                break;
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        // What codes: 0 from animateScore, 1 from loadPromotionData, 2 from onAdLoaded with the Ad
        // in obj, 3 from extractPalette.
        switch (msg.what) {
            case 0:
                loadPromotionData();
                break;
            case 1:
                showResultAd();
                break;
            case 2:
                Ad ad = (Ad) msg.obj;
                showAd(ad);
                break;

            case 3:
                applyTextColor();
                break;
        }
    }

    @Override
    public void onIconAnimationStart() {
        // Callback from ResultIconAnimator when the top icon animation begins.
        footerLayout.setVisibility(View.GONE);
    }

    /**
     * Returns true unless the device reports both a Back and a Home key; inflateAdCard then adds
     * 48dp to the card height and to the ad view's bottom padding.
     */
    public boolean hasNoNavigationKeys (){
        boolean hasBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHome = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        return hasBack && hasHome ? false : true;
    }

    @Override
    public void onIconAnimationEnd() {
        // Swaps the animated top image for the content layout, then adds the chosen promotion as a
        // module or promotion card. Any other type adds nothing, though loadPromotionData already
        // nulls those.
        topImage.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        if (promotion != null && !promotionShown) {
            promotionShown = true;
            switch (promotion.getType()) {
                case "module":
                    new ModuleCardBuilder().build(NewCleanResultActivity.this, promotion, cardContainer, this);
                    break;
                case "promotion":
                    new PromotionCardBuilder().build(NewCleanResultActivity.this, promotion, cardContainer);
                    break;
            }
        }

        // 显示insfollow新增的全屏推广
        if (fullPromotionEnabled) {
            showInsFullPromotion();
        }
        // 显示卡片形式的 推广
        if (insPromotionEnabled) {
            showInsPromotionCard();
        }
    }

    // 在后台线程中选出要展示的推广
    private void loadPromotionData() {
        // Runs off the main thread, since it reads the app-info store and may load default
        // promotions, then sends message 1 back to the handler.
        new Thread() {
            @Override
            public void run() {
                super.run();
                AppInfoDao appInfoDao = new AppInfoDao(getApplicationContext());
                promotions = appInfoDao.getAll();

                if (promotions == null || promotions.isEmpty()) {
                    // 使用默认的推广数据
                    promotions = ResultConfigLoader.loadDefaultPromotions();
                }
                if (promotions != null && promotions.size() > 0) {
                    // Stored index rotates through the list. With size 3 and a stored 5, the index
                    // is reset to 0, that entry is used and 1 is saved, so the next result page
                    // shows the second entry.
                    int index = PromotionIndexPrefs.getInstance().getPromotionIndex();
                    if (index > promotions.size() - 1) {
                        index = 0;
                    }
                    promotion = promotions.get(index);
                    // An entry whose type is neither "module" nor "promotion" is dropped, but the
                    // index still advances past it.
                    if (!promotion.getType().equals("module") && !promotion.getType().equals("promotion")) {
                        promotion = null;
                    }
                    PromotionIndexPrefs.getInstance().setPromotionIndex(index + 1);
                }
                handler.sendEmptyMessage(1);
            }
        }.start();
    }

    /**
     * 显示Native Ad
     */
    private void showResultAd() {
        // With a promotion, only the icon animation runs and no ad card is built. Without one, the
        // native-ad card is inflated. Its icon animation starts here only when the promotion card
        // replaces the ad; otherwise it starts from showAd once an ad loads.
        if (promotion != null) {
            initIconAnimation();
        } else {
            if (insPromotionEnabled) {
                initIconAnimation();
            }

            inflateAdCard();
        }
    }

    public static Intent createIntent(Context context, int mode) {
        // Stores the mode in the static field too, because loadInterstitialAd and onCreate read
        // resultType and not the extra.
        resultType = mode;
        Intent i = new Intent(context, NewCleanResultActivity.class);
        // With CLEAR_TOP, an existing instance of this activity in the task has the activities
        // above it cleared instead of a second copy being stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("param1", mode);
        return i;
    }

    private void initShowTimes() {
        // 1,4,7,10,13,16,19,22
        showTimesList.add(1);
        showTimesList.add(4);
        showTimesList.add(7);
        showTimesList.add(10);
        showTimesList.add(13);
        showTimesList.add(16);
        showTimesList.add(19);
        showTimesList.add(22);
    }

    // 打开insfollow
    private void openInsFollow(View view) {
        InstallTracker.recordInstallResult(153, "ins_result_click");
        // 打开app
        PackageManager packageManager = getPackageManager();
        // Opens the promoted app if it is installed; otherwise opens the link stored as promotion
        // text 9.
        Intent intent = packageManager.getLaunchIntentForPackage("com.insfollow.getinsta");
        if (intent != null) {
            startActivity(intent);
        } else {
            IntentLauncher.openUrl(ProductPromotionDao.getInstance().getPromotionText(9));
        }
    }

    private void scrollToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    @SuppressLint("InflateParams")
    private void inflateAdCard() {
        if (cardInflated) {
            return;
        }
        cardInflated = true;
        adCardView = LayoutInflater.from(this).inflate(R.layout.L1, null, false);
        Point screenSize = DeviceUtils.getScreenSize(this);
        // Division runs before multiplication, so for a 1920-pixel screen height 1920/5*4 gives
        // 1536.
        int cardHeight = screenSize.y / 5 * 4;
        int screenWidth = screenSize.x;
        if (promotion != null) {
            // With a promotion card above it, the ad card takes three quarters of the height but
            // no less than half the width plus 260dp minus 40dp. On 1080x1920 with dpToPx(260)=780
            // and dpToPx(20)=60, the floor is 540+780-120=1200, so 1440 is kept.
            cardHeight = (screenSize.y / 4 * 3);

            int minCardHeight = (screenSize.x / 2 + DeviceUtils.dpToPx(260)) - DeviceUtils.dpToPx(20) * 2;
            if (cardHeight <= minCardHeight) {
                cardHeight = minCardHeight;
            }
        }

        int dp48 = DeviceUtils.dpToPx(48);
        boolean hasNoKey = hasNoNavigationKeys();

        // With no hardware Back and Home keys, 48dp are added to the height and given to the ad
        // view as bottom padding.
        if (hasNoKey) {
            cardHeight += dp48;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, cardHeight);

        if (promotion == null) {
            // The 40dp top gap is only used when no promotion card sits above the ad.
            params.setMargins(0, DeviceUtils.dpToPx(40), 0, 0);
        }
        adCardView.setLayoutParams(params);

        adView = (SyretorAdView) adCardView.findViewById(R.id.S);

        adView.setPadding(0, 0, 0, hasNoKey ? dp48 : 0);

        adImage = (ImageView) adCardView.findViewById(R.id.J);
        adMediaView = (MediaView) adCardView.findViewById(R.id.L);
        adIcon = (ImageView) adCardView.findViewById(R.id.F);
        adTitle = (TextView) adCardView.findViewById(R.id.Q);
        adDescription = (TextView) adCardView.findViewById(R.id.x);
        adCallToAction = (Button) adCardView.findViewById(R.id.s);
        decorLeft = (FrameLayout) adCardView.findViewById(R.id.E);
        decorRight = (FrameLayout) adCardView.findViewById(R.id.D);

        // The card is added invisible and only shown when animateDecorations starts the right
        // decoration. With the promotion card on, it is inflated but never added.
        if (!insPromotionEnabled) {
            cardContainer.addView(adCardView);
            adCardView.setVisibility(View.INVISIBLE);
        }

        adLoaded = false;

        // 根据推广开关决定是否加载原生广告和插屏广告
        loadInterstitialAd(!insPromotionEnabled, !fullPromotionEnabled);
    }

    /**
     * 加载交叉广告
     */
    private void loadInterstitialAd(final boolean loadNative, boolean showInterstitialAd) {
        // Count of result-page views stored per mode; the interstitial is tried only when it is
        // one of the listed counts.
        final int showTimes = AppPreferences.getInstance().getNewResultShowTimes(resultType);
        LogUtils.logErrorTagged("adu", "timesList = " + showTimesList.toString() + "show_times = " + showTimes + " mType=" + resultType);
        if (resultType != -1 && showTimesList.contains(showTimes) && showInterstitialAd) {
            // 加载/展示 交叉广告
            adLoader.loadAd(AdPosition.RESULT_INSET, new OnAdListener() {
                @Override
                public void onAdLoaded(List<Ad> ads) {
                    LogUtils.logErrorTagged("adu", "insert  onAdLoaded()");
                    // Only the first ad in the list is used, and it is shown only when it is one
                    // of the two interstitial ad types and the stored count is still on the list.
                    Ad ad = ads.get(0);
                    if ((ad instanceof AdMobIsAd || ad instanceof SmaatoIsAd)
                            && resultType != -1
                            && showTimesList.contains(AppPreferences.getInstance().getNewResultShowTimes(resultType))) {
                        ad.onShow();
                        // Records per mode that an interstitial was shown; onCreate checks this
                        // flag on the next launch.
                        AppPreferences.getInstance().setInsertAdSuccess(resultType, true);
                        AnalyticsTracker.getInstance().trackEvent("result_insert_ad_show");
                    }
                    // The native ad is requested only after the interstitial request ends, whether
                    // it loaded or failed, so the two loads never overlap.
                    if (loadNative) {
                        adLoader.loadAd(AdPosition.NEW_RESULT_NATIVE, NewCleanResultActivity.this);
                    }
                }

                @Override
                public void onAdLoadFail() {
                    LogUtils.logErrorTagged("adu", "insert  onAdLoadFail()");
                    if (loadNative) {
                        adLoader.loadAd(AdPosition.NEW_RESULT_NATIVE, NewCleanResultActivity.this);
                    }
                }

                @Override
                public void onAdLoadEnd() {
                    LogUtils.logErrorTagged("adu", "insert  onAdLoadEnd()");
                }

                @Override
                public void onAdClick(Ad ad) {

                }

                @Override
                public void onAdClose() {

                }
            });
        } else {
            // When no interstitial is due, the native ad is requested at once.
            if (loadNative) {
                adLoader.loadAd(AdPosition.NEW_RESULT_NATIVE, NewCleanResultActivity.this);
            }
        }
    }

    private void showAd(Ad ad) {

        // Waits for the first layout of the ad image so its drawing cache holds a bitmap. The
        // listener removes itself at the end, so this runs once.
        adImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adImage.setDrawingCacheEnabled(true);
                Bitmap bitmap = adImage.getDrawingCache();
                if (bitmap != null) {
                    BitmapBlurHelper helper = new BitmapBlurHelper();
                    // Blurs the ad image with radius 25 and uses it as the page background, which
                    // then fades from 40% to full opacity over 2 seconds.
                    Bitmap blurBitmap = helper.blurBitmap(NewCleanResultActivity.this, bitmap, 25f);
                    final Drawable background = new BitmapDrawable(blurBitmap);
                    rootLayout.setBackground(background);

                    ObjectAnimator ap =
                            ObjectAnimator
                                    .ofFloat(rootLayout, "alpha", 0.4f, 1f);
                    ap.setDuration(2000);
                    ap.addListener(new AnimatorListenerAdapter() {

                        private void scrollDown() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // 停几秒钟
                            handler.postDelayed(this::scrollDown, 2000);
                        }
                    });
                    ap.start();

                    // 提取颜色值
                    extractPalette(blurBitmap);

                }

                int imageWidth = adImage.getWidth();
                int imageHeight = adImage.getHeight();
                if (imageWidth > 0 && imageHeight > 0) {
                    // Makes the right decoration frame 10dp wider and 16dp taller than the
                    // laid-out image, so it shows around it; the size is skipped if layout gave
                    // zero.
                    decorRight.getLayoutParams().width = imageWidth + DeviceUtils.dpToPx(10);
                    decorRight.getLayoutParams().height = imageHeight + DeviceUtils.dpToPx(16);
                    decorRight.requestLayout();
                }

                adImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        if (ad instanceof FacebookAd) {
            // For this ad type the scroll is scheduled from the media view's first layout, 2
            // seconds later, apart from the image path above.
            adMediaView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 2000);
                    adMediaView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        // Binds the ad and tells the ad view which child ids hold the title, description, button,
        // icon, images and choices icon, then registers the view and records the show.
        adView.setAd(ad);
        adView.setImageWidth(DeviceUtils.getScreenSize(this).x - DeviceUtils.dpToPx(40));
        adView.displayTitle(R.id.Q);
        adView.displayDescription(R.id.x);
        adView.displayCallToAction(R.id.s);
        adView.displayIcon(R.id.F, R.id.B);
        adView.displayImage(R.id.I, R.id.K, 0);
        adView.displayImage(R.id.J, R.id.L, 0);
        adView.displayAdChoicesIcon(R.id.v);
        adView.registerView();
        adView.onShow();

        adView.findViewById(R.id.F).setVisibility(View.VISIBLE);

        // Starts the header icon animation and the decorations only once an ad is bound, so the ad
        // card stays hidden until then.
        initIconAnimation();

        animateDecorations();
    }

    private void initIconAnimation() {
        updateResultTexts();
        ImageView mTopBackImage = (ImageView) findViewById(R.id.S7);

        iconAnimHelper = new ResultIconAnimator(topImage, mTopBackImage);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                iconAnimHelper.startAnimation(NewCleanResultActivity.this);
            }
        }, 600);
    }

    /**
     * Gets the displayed number. Counts are stored as is; sizes go through SizeFormatter with base
     * 1000 and are rounded with "%.0f". For example, 12.6 becomes "13" and then 13.
     */
    private void setResultValue(long size, boolean isCount) {
        if (isCount) {
            cleanedValue = size;
            resultDesc = getLocalizedString("booster_o_result_desc");
        } else {
            SizeFormatter.FormattedSize formattedSize = SizeFormatter.format(size, 1000, SizeFormatter.UNITS);
            // Locale.US keeps the digits ASCII so Long.parseLong can read them on any device
            // locale.
            cleanedValue = Long.parseLong(String.format(Locale.US, "%.0f", formattedSize.value));
            resultDesc = formattedSize.unit;
            // For booster on Android O and later, the unit label is replaced by a description; the
            // power boost case here is not reached, because that mode passes isCount.
            switch (resultMode) {
                case MODE_POWER_BOOST:
                    resultDesc = getLocalizedString("booster_o_result_desc");
                    break;
                case MODE_BOOSTER: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        resultDesc = getLocalizedString("booster_o_result_normal_boost_desc");
                    }
                    break;
                }
                default:
                    break;
            }
            // Hides the score guide's title for the two boost modes; the guide gets the combined
            // number and unit string and the raw size.
            boolean hideTitle = resultMode != MODE_SCAN && resultMode != MODE_DEEP_SCAN;
            scoreGuide = new ScoreGuideManager();
            String score = cleanedValue + resultDesc;
            scoreGuide.maybeShow(score, size, hideTitle ? 1 : 0);
        }
    }


    /**
     * 提取模糊图片的主色，用于决定文字颜色
     *
     * @param blurBitmap
     */
    private void extractPalette(Bitmap blurBitmap) {
        Palette.Builder builder = new Palette.Builder(blurBitmap);
        final int colorCount = 1;
        // Asks for a single colour. It is accepted only if exactly one swatch comes back;
        // otherwise the previous colour stays.
        builder.maximumColorCount(colorCount);

        builder.generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(@NonNull Palette palette) {
                int availableCount = palette.getSwatches().size();
                if (availableCount == colorCount) {
                    Palette.Swatch s = palette.getSwatches().get(0);
                    if (s != null) {
                        color = s.getRgb();
                    }
                }
                // Sent whether or not a swatch was found, so the text colour is always re-applied.
                handler.sendEmptyMessage(3);
            }
        });
    }

    private void animateScore() {
        // When the cleared flag is set, no number animates and the chain goes straight to message
        // 0.
        if (scanClear) {
            statusText.setText(getLocalizedString("scan_clear"));
            handler.sendEmptyMessage(0);
        } else {
            // Counts up from 0 to the cleaned value, taking 500ms for values up to 10 and 2000ms
            // above that. The long is cast to int here.
            ValueAnimator scoreAnimator = ValueAnimator.ofInt(0, (int) cleanedValue);
            long delay = 500;
            if (cleanedValue > 10) {
                delay = 2000;
            }
            scoreAnimator.setDuration(delay);
            scoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scoreText.setText(String.valueOf(animation.getAnimatedValue()));
                }
            });
            scoreAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The promotion and ad chain starts only when the count-up ends.
                    handler.sendEmptyMessage(0);
                }
            });
            scoreAnimator.start();
            switch (resultMode) {
                case MODE_SCAN:
                case MODE_DEEP_SCAN:
                    // Scan modes and pre-O booster show the unit followed by the "released" text.
                    // Booster on O and later, and power boost, show just the description.
                    statusText.setText(String.valueOf(resultDesc + " " + getLocalizedString("released")));
                    break;
                case MODE_BOOSTER:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        statusText.setText(resultDesc);
                    } else {
                        statusText.setText(String.valueOf(resultDesc + " " + getLocalizedString("released")));
                    }
                    break;
                case MODE_POWER_BOOST:
                    statusText.setText(resultDesc);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the header shown after the icon animation. In the boost modes with a description, the
     * unit text is blanked and the description moves to the subtitle.
     */
    private void updateResultTexts() {
        if (scanClear) {
            unitText.setText(getLocalizedString("scan_clear"));
        } else {
            valueText.setText(String.valueOf(cleanedValue));
            unitText.setText(resultDesc);
            switch (resultMode) {
                case MODE_SCAN:
                case MODE_DEEP_SCAN:
                    subtitleText.setText(getLocalizedString("released"));
                    break;
                case MODE_BOOSTER:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        unitText.setText("");
                        subtitleText.setText(getLocalizedString("booster_o_result_normal_boost_desc"));
                    } else {
                        subtitleText.setText(getLocalizedString("released"));
                    }
                    break;
                case MODE_POWER_BOOST:
                    unitText.setText("");
                    subtitleText.setText(getLocalizedString("booster_o_result_desc"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 通过颜色值判断字体颜色的黑白
     */
    private void applyTextColor() {
        BitmapBlurHelper helper = new BitmapBlurHelper();
        LogUtils.logErrorTagged("zx", "color=" + color);
        // A light background gets the l0 text colour and the z3 back icon; anything else gets U1
        // and J. The ad title and description change too, so this needs inflateAdCard to have run,
        // which the message 3 path ensures.
        if (helper.isLightColor(color)) {
            LogUtils.logErrorTagged("zx", "is LightColor");
            backIcon.setImageResource(R.mipmap.z3);
            valueText.setTextColor(getThemeColor(R.color.l0));
            unitText.setTextColor(getThemeColor(R.color.l0));
            subtitleText.setTextColor(getThemeColor(R.color.l0));

            adTitle.setTextColor(getThemeColor(R.color.l0));
            adDescription.setTextColor(getThemeColor(R.color.l0));
        } else {
            LogUtils.logErrorTagged("zx", "is Not LightColor");
            backIcon.setImageResource(R.mipmap.J);
            valueText.setTextColor(getThemeColor(R.color.U1));
            unitText.setTextColor(getThemeColor(R.color.U1));
            subtitleText.setTextColor(getThemeColor(R.color.U1));

            adTitle.setTextColor(getThemeColor(R.color.U1));
            adDescription.setTextColor(getThemeColor(R.color.U1));
        }
        // 通知View 更新重绘
        valueText.requestLayout();
        unitText.requestLayout();
        subtitleText.requestLayout();

        adTitle.requestLayout();
        adDescription.requestLayout();
    }

    @Override
    public void closeResult() {
        finish();
    }

    private void animateDecorations() {
        decorLeft.setVisibility(View.VISIBLE);
        decorRight.setVisibility(View.VISIBLE);

        // After a 1.5-second delay, the left frame tilts to 6 degrees and the right frame to -2
        // degrees, both over one second.
        ObjectAnimator decorLeftAnim = ObjectAnimator.ofFloat(decorLeft, "rotation", 0, 6);
        decorLeftAnim.setDuration(1000);
        decorLeftAnim.setStartDelay(1500);

        ObjectAnimator decorRightAnim = ObjectAnimator.ofFloat(decorRight, "rotation", 0, -2);
        decorRightAnim.setDuration(1000);
        decorRightAnim.setStartDelay(1500);
        decorRightAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The ad card, invisible since inflateAdCard, appears as the right decoration
                // starts turning, 1.5 seconds after showAd.
                adCardView.setVisibility(View.VISIBLE);
            }
        });
        decorRightAnim.start();
        decorLeftAnim.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (scoreGuide != null) {
            scoreGuide.suppress();
        }
        // Reloads the result config in the background each time the page closes, and releases the
        // ad loader.
        ResultConfigLoader.reloadAsync();
        if (adLoader != null) {
            adLoader.destroy();
        }
    }

    @Override
    public void onAdLoaded(List<Ad> ads) {
        LogUtils.logInfoTagged("AdUtil", "onAdLoaded()-------------------------");
        final Ad ad = ads.get(0);
        // Only the first ad is used. It is handed to the main thread as message 2 and is ignored
        // if no ad card was inflated.
        if (adView != null && ad != null) {//背景有个透明度，结果页面滚动到底
            adLoaded = true;
            //提取颜色,滚动
            Message message = new Message();
            message.what = 2;
            message.obj = ad;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onAdLoadFail() {
    }

    @Override
    public void onAdLoadEnd() {
        LogUtils.logError("onAdLoadEnd");
        // When the load ends without an ad, the empty card is taken out of the container so no
        // blank space is left.
        if (!adLoaded) {
            cardContainer.removeView(adCardView);
        }
    }

    @Override
    public void onAdClick(Ad ad) {
    }

    @Override
    public void onAdClose() {

    }

    /**
     * 展示INS下载的全屏广告
     */
    private void showInsFullPromotion() {
        // 上报展示
        InstallTracker.recordInstallResult(150, "ins_full_show");
        // 记录展示时间
        InsPromotionPrefs.getInstance().setLastShowTime(System.currentTimeMillis());
        // 启动activity
        Intent intent = new Intent(NewCleanResultActivity.this, InsFullPromotionActivity.class);
        startActivity(intent);
    }

    // 展示ins新增的卡片
    private void showInsPromotionCard() {
        if (insCardShown) {
            return;
        }
        insCardShown = true;

        InstallTracker.recordInstallResult(152, "ins_result_show");

        // Replaces adCardView with the promotion card, so the native-ad card inflated earlier is
        // no longer referenced here.
        adCardView = LayoutInflater.from(this).inflate(R.layout.u1, null, false);

        // 设置文字
        TextView title1 = (TextView) adCardView.findViewById(R.id.r6);
        title1.setText(getLocalizedString("getinsta_promotion_title1"));

        TextView title2 = (TextView) adCardView.findViewById(R.id.s6);
        title2.setText(getLocalizedString("getinsta_promotion_title2"));

        TextView desc = (TextView) adCardView.findViewById(R.id.q6);
        desc.setText(getLocalizedString("getinsta_promotion_desc"));

        Button button = (Button) adCardView.findViewById(R.id.j6);
        button.setText(getLocalizedString("getinsta_promotion_button"));
        button.setOnClickListener(NewCleanResultActivity.this::openInsFollow);

        Point screenSize = DeviceUtils.getScreenSize(this);

        int cardHeight = screenSize.y;
        int screenWidth = screenSize.x;

        // Height floor is 320dp plus the G dimension. On a 1920-pixel screen at a 3x density with
        // no promotion card, the height is 1920-345=1575. With a card above, it is
        // 1920-345-312=1263.
        int minCardHeight = (int) (DeviceUtils.dpToPx(320) + getResources().getDimension(R.dimen.G));
        int bottomMargin = DeviceUtils.dpToPx(115);

        if (promotion != null) {
            cardHeight = cardHeight - DeviceUtils.dpToPx(115);
            bottomMargin = DeviceUtils.dpToPx(104);
        }

        int paddingHeight = cardHeight - bottomMargin;

        // The computed height is used only if it beats the floor; otherwise the card keeps its
        // layout's own size.
        if (paddingHeight > minCardHeight) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, paddingHeight);

            if (promotion == null) {
                params.setMargins(0, DeviceUtils.dpToPx(20), 0, 0);
            }
            adCardView.setLayoutParams(params);
        }

        cardContainer.addView(adCardView);

        // 滚动到底部
        handler.postDelayed(NewCleanResultActivity.this::scrollToBottom, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = this.getWindow();
        //更改状态栏的颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //布局延伸到屏幕边界之外
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        super.onCreate(savedInstanceState);
        if (AppPreferences.getInstance().isInsertAdSuccess(resultType)) {
            int showTimes = AppPreferences.getInstance().getNewResultShowTimes(resultType);
            AppPreferences.getInstance().setNewResultShowTimes(resultType, showTimes);
        }
        // Fills the allowed view counts before any ad load reads them.
        initShowTimes();
    }

}
