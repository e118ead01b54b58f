/*
 * Runs a one-tap memory boost as a translucent overlay that ends on a result panel, with an
 * optional ad in it. After the first layout it either slides an icon frame in and starts the
 * boost, or, if the previous open was under a minute ago, shows the result panel directly. The
 * boost path is chained through AnimationActionListener step codes. Step one starts
 * BitmapLoadTask, which streams app icons that fly up the screen, and a background autoBoost
 * thread; the last icon's animation triggers step two, which slides the frame away; step four then
 * calls showResult. onCreate requests an ad, and showResult shows it only if onAdLoaded has
 * already stored one. lastCleanTime is static, so it is shared by every instance and cleared by
 * the app-start event.
 */
package com.jalnerel.mobilecare.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.SyretorAdView;
import com.syretor.android.ad.OnAdListener;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ad.adload.AdLoaderManager;
import com.jalnerel.mobilecare.ad.adload.AdPosition;
import com.jalnerel.mobilecare.clean.newresult.ui.NewCleanResultActivity;
import com.jalnerel.mobilecare.clean.scan.helper.ProcessScanHelper;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.clean.scan.ui.MainScanActivity;
import com.jalnerel.mobilecare.framework.helper.ShortcutHelper;
import com.jalnerel.mobilecare.framework.model.SimpleAnimationListener;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.BitmapUtils;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.weeklyreport.WeeklyReportManager;
import clean.store.ScanPreferences;
import app.taskkill.TaskConfigPrefs;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class TaskOneKeyCleanActivity extends BaseActivity implements OnAdListener {

    /**
     * resultShownWithoutAd tells onAdLoaded to cache late ads instead of keeping them; resultShown
     * lets onDestroy count sessions that closed before the panel appeared.
     */
    private boolean resultShownWithoutAd, fromNotify, resultShown;
    private RelativeLayout resultPanel, rootLayout;
    private FrameLayout resultContainer, animFrame;
    private ImageView centerIcon, leftIcon, rightIcon;
    private Ad ad;
    /**
     * Compared in initViews to choose between the full animation and the direct result; the
     * app-start listener resets it to 0, which makes the next open animate.
     */
    private static long lastCleanTime;
    // true when more than a minute has passed since the last clean
    boolean cleanDue;
    private ProcessScanHelper scanHelper;
    private TextView statusText;
    private int screenHeight, screenWidth;
    private AdLoaderManager adLoader;
    /**
     * Step codes for AnimationActionListener; they are used as switch case labels, so they must
     * remain constant-initialized finals.
     */
    private final int animStepOne = 0x01;
    private final int animStepTwo = 0x02;
    private final int animStepFour = 0x04;
    /**
     * Written by doInBackground on the worker thread and read on the UI thread in onPostExecute
     * and onProgressUpdate.
     */
    private boolean noJunkFound = false;

    static {
        // The static block registers this listener once per class load, not once per activity, so
        // it stays registered for the life of the process.
        MessageListener listener = new MessageListener() {

            @Override
            public void onMessageReceived(Intent intent) {
                if ("com.jalnerel.mobilecare.event.action_app_start".equals(intent.getAction())) {
                    lastCleanTime = 0;
                }
            }
        };
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.action_app_start", listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so that the overlay appears with no enter transition.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        startService(new Intent(TaskOneKeyCleanActivity.this, MobileCareService.class));
        InstallTracker.recordInstallResult(1, "booster_shortcut");
        WeeklyReportManager.getInstance(TaskOneKeyCleanActivity.this).recordPhoneBooster();
        setContentView(R.layout.p4);
        setThemeColor(Color.TRANSPARENT);
        // This may call finish(), but onCreate still goes on to load the ad and set up the views
        // for the finishing instance.
        handleShortcutIntent();
        Intent intent = getIntent();
        if (intent != null) {
            // The isNotify extra decides which ad position is requested below, and later which
            // cache key onAdLoaded uses.
            if (intent.getBooleanExtra("isNotify", false)) {
                fromNotify = true;
                InstallTracker.recordInstallResult(56, "notify_to_desktop_booster");
            }
        }
        adLoader = new AdLoaderManager(TaskOneKeyCleanActivity.this);
        // The load is asynchronous; the panel shows the ad only if onAdLoaded stores it before
        // showResult runs.
        adLoader.loadAd(fromNotify ? AdPosition.NOTIFY_BOOSTER : AdPosition.DESKTOP_BOOSTER, this);
        initViews();
    }

    private void handleShortcutIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // For a shortcut-creation request the activity only records the time, installs a launcher
        // shortcut pointing back to this class, and closes.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
            TaskConfigPrefs prefs = TaskConfigPrefs.getInstance();
            prefs.markOneKeyShortcutCreated();
            prefs.setCreateShortcutTime(System.currentTimeMillis());
            ShortcutHelper.addTaskKillerShortcut(getLocalizedString("task_killer"),
                    TaskOneKeyCleanActivity.this,
                    TaskOneKeyCleanActivity.class,
                    R.mipmap.B7);
            finish();
        }
    }

    private void startBackgroundScan() {
        // Runs autoBoost alongside BitmapLoadTask, which also creates scanHelper lazily, so either
        // thread may be the one that creates it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (scanHelper == null)
                    scanHelper = new ProcessScanHelper(TaskOneKeyCleanActivity.this.getApplicationContext());
                try {
                    scanHelper.autoBoost();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Turns scan items into 50 dp icon thumbnails on a worker thread and publishes one every 200
     * ms; the UI thread makes each one a flying ImageView. The final publish carries a second,
     * empty reference, so values.length == 2 marks the last frame.
     */
    private class BitmapLoadTask extends BackgroundTask<Void, SoftReference<Bitmap>, Void> {

        private int frameWidth;
        private int frameHeight;
        private boolean lastFrame;
        private ImageView iconView;
        private AnimationSet flyAnimation;

        BitmapLoadTask() {
            lastFrame = false;
            frameWidth = BitmapUtils.dipToPx(50);
            frameHeight = frameWidth;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (scanHelper == null)
                scanHelper = new ProcessScanHelper(getApplicationContext());

            // An empty result sets noJunkFound; nothing is published then, and onPostExecute
            // slides the frame away directly.
            ArrayList<ScanItem> items = scanHelper.collectScanItems(true, false, true, false);

            if (items.size() == 0) {
                noJunkFound = true;
            }

            Bitmap frameBmp;
            Bitmap contentBmp;
            int totalItems = items.size();
            for (int i = 0; i < totalItems; i++) {
                try {
                    // The cast throws if the icon is not a BitmapDrawable, which sends that item
                    // into the catch below.
                    contentBmp = ((BitmapDrawable) items.get(i).getIconDrawable()).getBitmap();
                    frameBmp = MediaHelper.createThumbnailFromBitmap(contentBmp, frameHeight, frameWidth);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed item is skipped unless it is the last one; the last one falls back
                    // to a resource bitmap, so the last-frame marker is still published.
                    if (i < items.size() - 1) {
                        continue;
                    } else {
                        frameBmp = ((BitmapDrawable) getResources().getDrawable(R.mipmap.A)).getBitmap();
                    }
                }
                if (frameBmp != null) {
                    // The SoftReference lets the bitmap be reclaimed before the UI thread reads
                    // it; onProgressUpdate treats a cleared reference as a frame with nothing to
                    // show.
                    SoftReference<Bitmap> reference = new SoftReference<>(frameBmp);
                    if (i == totalItems - 1) {
                        // The second reference is only a marker; its content is never read.
                        publishProgress(reference, new SoftReference<Bitmap>(null));
                    } else
                        publishProgress(reference);
                    // With 5 items the icons start about 200 ms apart, roughly 1 s in total, and
                    // each flies for 2 s.
                    SystemClock.sleep(200);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skips UI work once the activity is finishing, for example after onPause has closed
            // it.
            if (isFinishing()) {
                return;
            }
            String statusTxt = getLocalizedString("widget_after_scan_best_tip");
            if (noJunkFound) {
                animateIcons(0, -300, false);
            } else {
                // If the stored size is positive, the formatter's number part and unit part are
                // joined into the result text; otherwise the default tip stays.
                long lastSize = TaskConfigPrefs.getInstance().getLastScreenoffSize();
                if (lastSize > 0) {
                    String[] sizes = SizeFormatter.formatSizeParts(lastSize);
                    statusTxt = getFormattedString("task_killed_result_desc_str", sizes[0] + sizes[1]);
                }
            }
            statusText.setText(statusTxt);
        }

        @SafeVarargs
        @Override
        protected final void onProgressUpdate(SoftReference<Bitmap>... values) {
            // lastFrame is never reset once set.
            if (values.length == 2) {
                lastFrame = true;
            }
            Bitmap bitmap = values[0].get();
            if (bitmap == null) {
                // A cleared reference on the last frame has no animation to chain from, so the
                // result is shown here directly.
                if (lastFrame)
                    showResult();
            } else {
                iconView = new ImageView(TaskOneKeyCleanActivity.this);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                iconView.setLayoutParams(params);
                iconView.setImageBitmap(bitmap);
                resultContainer.addView(iconView);
                // Each icon gets its own set with a fresh random path. Only the last icon's set
                // carries the step-two listener, so the frame leaves after the final icon
                // finishes, 2 s after it starts.
                flyAnimation = buildFlyAnimation();
                if (lastFrame) {
                    flyAnimation.setAnimationListener(new AnimationActionListener(animStepTwo));
                }
                if (!noJunkFound)
                    iconView.startAnimation(flyAnimation);
            }
        }

    }

    /**
     * X moves from a random point in [0.2w, 0.8w) to one in [0.4w, 0.6w); for w = 1080 that is
     * [216, 864) to [432, 648). Y goes from 60 px below the bottom to 160 px above the top,
     * accelerating over 2000 ms. The icon spins 540° about its center and fades out in the last
     * 500 ms. setFillAfter keeps it invisible in resultContainer at the end. AnimationSet(false)
     * lets each child keep its own interpolator.
     */
    private AnimationSet buildFlyAnimation() {
        AnimationSet flyAnimation = new AnimationSet(false);
        flyAnimation.setFillAfter(true);

        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(500);
        fadeOut.setStartOffset(1500);

        double leftOffset = screenWidth * 0.2;
        float randomXOffset = (float) (leftOffset + Math.random() * (screenWidth * 0.6));
        float randomXOffsetStop = (float) (screenWidth * 0.4 + Math.random() * (screenWidth * 0.2));
        Animation rise = new TranslateAnimation(randomXOffset, randomXOffsetStop, screenHeight + 60, -160);
        rise.setDuration(2000);
        rise.setInterpolator(new AccelerateInterpolator());

        Animation spin = new RotateAnimation(0, 540, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(2000);
        spin.setInterpolator(new LinearInterpolator());
        spin.setRepeatMode(RotateAnimation.REVERSE);

        flyAnimation.addAnimation(spin);
        flyAnimation.addAnimation(rise);
        flyAnimation.addAnimation(fadeOut);
        return flyAnimation;
    }

    private void initViews() {
        resultShownWithoutAd = false;
        rootLayout = (RelativeLayout) findViewById(R.id.xc);
        animFrame = (FrameLayout) findViewById(R.id.Lh);
        resultContainer = (FrameLayout) findViewById(R.id.P6);
        centerIcon = (ImageView) findViewById(R.id.r9);
        leftIcon = (ImageView) findViewById(R.id.Mh);
        rightIcon = (ImageView) findViewById(R.id.Kh);
        findClickableView(R.id.S);
        findClickableView(R.id.u4);
        statusText = (TextView) findClickableView(R.id.Gf);
        TextView scanMoreText = (TextView) findClickableView(R.id.ih);
        scanMoreText.setText(getLocalizedString("taskonekeycleanactivity_scan_more_junks"));
        resultPanel = (RelativeLayout) findClickableView(R.id.ec);
        // cleanDue must be computed before lastCleanTime is overwritten. Every open restarts the
        // window: opens at 0 s, 40 s and 80 s make the one at 80 s not due, because only 40 s have
        // passed since the previous open.
        cleanDue = System.currentTimeMillis() - lastCleanTime > 60 * 1000;
        lastCleanTime = System.currentTimeMillis();
        Point point = DeviceUtils.getScreenSize(TaskOneKeyCleanActivity.this);
        screenWidth = point.x;
        screenHeight = point.y;
        // Deferred until rootLayout has been laid out once, so the animations start on measured
        // views.
        ViewUtils.runOnceOnLayout(rootLayout, new Runnable() {
            @Override
            public void run() {
                rootLayout.setBackgroundColor(0x78000000);
                if (cleanDue) {
                    // Slides the frame down from 300 px above its place over 800 ms; step one then
                    // starts the load task and the boost.
                    animateIcons(-300, 0, true);
                    animFrame.setVisibility(View.VISIBLE);
                } else {
                    showResult();
                    statusText.setText(getLocalizedString("widget_after_scan_best_tip"));
                }
            }
        });
        TaskConfigPrefs prefs = TaskConfigPrefs.getInstance();
        // The counter goes up on every open, including the ones that are not due.
        prefs.setClickNumber(prefs.getClickNumber() + 1);
    }

    /**
     * Reached from step four, from a cleared last frame, or straight from initViews. Without an ad
     * it hides the ad view, clears the dim background and closes the overlay 5 s later. With an ad
     * it binds the ad's fields into the ad view's child ids and registers it.
     */
    private void showResult() {
        LogUtils.logError("setResultInfo");
        resultShown = true;
        SyretorAdView AdView = (SyretorAdView) findViewById(R.id.S);

        if (ad == null) {
            AdView.setVisibility(View.GONE);
            resultShownWithoutAd = true;
            InstallTracker.recordInstallResult(39, "desktop_booster_hidden_ad");
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
            resultPanel.postDelayed(new Runnable() {

                @Override
                public void run() {
                    TaskOneKeyCleanActivity.this.finish();
                }
            }, 5000);
        } else {
            InstallTracker.recordInstallResult(38, "desktop_booster_show_ad");
            rootLayout.setBackgroundColor(0x50000000);
            //渲染广告
            AdView.setImageWidth(DeviceUtils.dpToPx(312.0f));
            AdView.setVisibility(View.VISIBLE);
            AdView.setAd(ad);
            AdView.displayTitle(R.id.Q);
            AdView.displayDescription(R.id.x);
            AdView.displayCallToAction(R.id.s);
            AdView.displayIcon(R.id.F, R.id.B);
            AdView.displayImage(R.id.I, R.id.K, 0);
            AdView.displayAdChoicesIcon(R.id.v);
            AdView.registerView();
            AdView.onShow();
        }

        // AnimationSet(true) shares the linear interpolator and the 300 ms duration with both
        // children; the fade starts 150 ms after the slide.
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation slideUp = new TranslateAnimation(0, 0, 200, 0);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setStartOffset(150);
        animationSet.addAnimation(fadeIn);
        animationSet.addAnimation(slideUp);
        animationSet.setDuration(300);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.setFillAfter(true);
        resultPanel.startAnimation(animationSet);
        // The panel slides in from 200 px below its final place.
        resultPanel.setVisibility(View.VISIBLE);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Example: a 900×600 panel with a slop of 16 treats a touch at x = 920 as outside,
            // because 920 > 916, and closes.
            if (isTouchOutside(this, event)) {
                finish();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any exit closes the overlay, so a return always builds a fresh instance, and a pending
        // onPostExecute returns early through isFinishing.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logError("最后清理时间：" + lastCleanTime);
    }

    @Override
    protected void onDestroy() {
        LogUtils.logInfoTagged("fbAd", "onDestory");
        // A session that closes before the panel appeared is logged with the same hidden-ad event
        // as one shown without an ad.
        if (!resultShown) {
            InstallTracker.recordInstallResult(39, "desktop_booster_hidden_ad");
        }
        if (this.adLoader != null) {
            adLoader.destroy();
        }
        if (this.ad != null) {
            ad.onDestroy();
            ad = null;
        }
        super.onDestroy();
    }

    /**
     * 判断触摸点是否在目标View之外。
     *
     * @return 如果触摸点在目标View之外，返回true; 否则返回false.
     */
    private boolean isTouchOutside(Context context, MotionEvent event) {
        final int evX = (int) event.getX();
        final int evY = (int) event.getY();
        final View decorView = resultPanel;
        final int threshold = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        // The panel's bounds are widened by the window touch slop on every side, and the event
        // coordinates are compared against a box that starts at (0,0).
        return (evX < -threshold) || (evY < -threshold)
                || (evX > (decorView.getWidth() + threshold))
                || (evY > (decorView.getHeight() + threshold));
    }

    @Override
    public void finish() {
        // Disables the exit transition; viewOnClick sets its own transition after calling this.
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * With atCenter true, it loads the three icons, shows the center one and slides in over 800 ms
     * toward step one. Otherwise it hides the center icon and moves the frame over 500 ms toward
     * step four; (0, -300) lifts it 300 px.
     */
    private void animateIcons(int startY, int stopY, boolean atCenter) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, startY, stopY);
        animation.setInterpolator(new LinearInterpolator());
        animation.setFillAfter(true);
        if (atCenter) {
            leftIcon.setImageResource(R.mipmap.F2);
            rightIcon.setImageResource(R.mipmap.G2);
            centerIcon.setImageResource(R.mipmap.E2);
            centerIcon.setVisibility(View.VISIBLE);
            animation.setDuration(800);
            animation.setAnimationListener(new AnimationActionListener(animStepOne));

        } else {
            centerIcon.setVisibility(View.GONE);
            animation.setDuration(500);
            animation.setAnimationListener(new AnimationActionListener(animStepFour));
        }
        animFrame.startAnimation(animation);
    }

    @Override
    protected void viewOnClick(View view) {
        // R.id.u4 only closes the overlay; the other three ids open the next screen and then close
        // it.
        switch (view.getId()) {
            case R.id.u4:
                finish();
                overridePendingTransition(R.anim.q, R.anim.K);
                break;
            case R.id.Gf:
            case R.id.S:
            case R.id.ih:
                // isScanDue chooses between the full scan activity and the result screen in
                // booster mode, which gets the "param2" flag.
                if (ScanPreferences.getInstance().isScanDue()) {
                    Intent intent = new Intent(this, MainScanActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Intent intent = NewCleanResultActivity.createIntent(TaskOneKeyCleanActivity.this, NewCleanResultActivity.MODE_BOOSTER);
                    intent.putExtra("param2", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
                overridePendingTransition(R.anim.q, R.anim.K);
                break;
        }
    }

    @Override
    public void onAdLoadFail() {
        LogUtils.logInfoTagged("adLoader", "onAdLoadFail");
    }

    @Override
    public void onAdLoadEnd() {
        LogUtils.logInfoTagged("adLoader", "onAdLoadEnd");
    }

    @Override
    public void onAdLoaded(List<Ad> adList) {
        // The first ad is kept only while the panel has not already been shown without one; later
        // arrivals go into the loader cache under the same position.
        if (!resultShownWithoutAd) {
            this.ad = adList.get(0);
        } else {
            adLoader.putCache(fromNotify ? AdPosition.NOTIFY_BOOSTER : AdPosition.DESKTOP_BOOSTER, adList);
        }
    }

    @Override
    public void onAdClick(Ad ad) {
        LogUtils.logInfoTagged("adLoader", "onAdClick");
    }

    @Override
    public void onAdClose() {

    }

    /**
     * Maps each step code to the next stage of the sequence when its animation ends.
     */
    private class AnimationActionListener extends SimpleAnimationListener {

        private int stepCode;

        AnimationActionListener(int stepCode) {
            this.stepCode = stepCode;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            switch (stepCode) {
                case animStepOne:
                    // Step one: the frame is in place, so icon loading and the background boost
                    // start together.
                    new BitmapLoadTask().execute();
                    startBackgroundScan();
                    break;
                case animStepTwo:
                    // Step two: the last icon's flight has ended, so the frame slides 350 px up,
                    // and step four follows.
                    animateIcons(0, -350, false);
                    break;
                case animStepFour:
                    showResult();
                    break;
                default:
                    break;
            }
        }

    }

}
