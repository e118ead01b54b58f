/*
 * Runs the boost screen for one game. It kills selected processes off the main thread, plays the
 * ring and flash animations, then launches the game and shows a result toast. readIntentExtras
 * must run before initViews, because the header icon, the name and the result dialog come from it.
 * The worker thread sends MSG_START to the handler, and the end of the flash animation launches
 * the game. A delayed MSG_FINISH then shows the text from buildStatusText and finishes the screen;
 * if the game has no launch intent, the activity finishes with no toast.
 */
package com.jalnerel.mobilecare.clean.booster.soltezo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.helper.ProcessScanHelper;
import com.jalnerel.mobilecare.framework.customview.CustomToast;
import com.jalnerel.mobilecare.framework.customview.FreeRockCircleProgress;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import soltezo.storage.GameAppSettings;

import java.util.Random;

public class BoosterActivity extends Activity {

    // ui
    private TextView statusText;
    private FreeRockCircleProgress mainProgress;
    private FreeRockCircleProgress sideProgress;
    private ImageView rotateView;
    private ImageView flashView;

    private String packageName;
    private String gameName;
    private CustomToast resultDialog;
    private Bitmap icon;
    /**
     * Timestamps taken on the worker thread around the process kill; they are only logged.
     */
    private long startTime,endTime;

    /**
     * Handler message codes: MSG_START is sent after the process kill, and MSG_FINISH one second
     * after the game is launched.
     */
    private final int MSG_START = 0;
    private final int MSG_FINISH = 3;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(LanguageResourceLoader.getString("soltezo_booster_game"));
                    startFlashAnimation();
                    startRotateAnimation();
                    // Animates the side ring to 75, the value setupProgressColors already gives
                    // the main ring.
                    sideProgress.startAnimation(75);
                    break;
                case MSG_FINISH:
                    resultDialog.setMessageText(buildStatusText());
                    resultDialog.show();
                    finish();
                    break;
            }
        }
    };

    private void startRotateAnimation() {

        // Animation.RESTART has the same value as RELATIVE_TO_SELF, so the pivot is the view's
        // center. The view turns from 50 to 318 degrees over 2.2 s, and setFillAfter keeps it at
        // 318.
        Animation rotateAnimation = new RotateAnimation(50, 318, (Animation.RESTART),
                0.5f, (Animation.RESTART), 0.5f);

        rotateAnimation.setDuration(2200);
        rotateAnimation.setFillAfter(true);
        Interpolator linearInterpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(linearInterpolator);
        rotateView.startAnimation(rotateAnimation);
    }

    /**
     * Chooses ring dash spacing from the screen size in pixels. For example, 1080x1920 falls in
     * the band of x 1024 to 1199 and y 1600 to 1920 and gets interval 8, 720x1280 gets 6, and
     * 1440x2560 gets 10. A size that matches no band, such as 1080x2340, falls to the final branch
     * and gets the same values as the 480-wide band.
     */
    private void applyProgressStyle() {
        Point size = DeviceUtils.getScreenSize(this);
        int x = size.x, y = size.y;
        LogUtils.logDebug("x: " + x + ",y: " + y);
        if (x <= 320 && y <= 480) {

            mainProgress.setSidePaintInterval(2);
            sideProgress.setSidePaintInterval(2);
            mainProgress.setDashEffect(0, 0, 25, 5, 30);
            sideProgress.setDashEffect(0, 0, 25, 5, 30);

        } else if (x >= 480 && x < 720 && y >= 800 && y < 1280) {

            mainProgress.setSidePaintInterval(4);
            sideProgress.setSidePaintInterval(4);
            mainProgress.setDashEffect(0, 0, 30, 10, 40);
            sideProgress.setDashEffect(0, 0, 30, 10, 40);

        } else if (x >= 720 && x < 1024 && y >= 1280 && y < 1600) {

            mainProgress.setSidePaintInterval(6);
            sideProgress.setSidePaintInterval(6);
            mainProgress.setDashEffect(0, 0, 30, 10, 40);
            sideProgress.setDashEffect(0, 0, 30, 10, 40);

        } else if (x >= 1024 && x < 1200 && y >= 1600 && y <= 1920) {

            mainProgress.setSidePaintInterval(8);
            sideProgress.setSidePaintInterval(8);
            mainProgress.setDashEffect(0, 0, 30, 15, 40);
            sideProgress.setDashEffect(0, 0, 30, 15, 40);

        } else if (x >= 1200 && y > 1920) {

            mainProgress.setSidePaintInterval(10);
            sideProgress.setSidePaintInterval(10);
            mainProgress.setDashEffect(0, 0, 30, 15, 40);
            sideProgress.setDashEffect(0, 0, 30, 15, 40);

        } else {

            mainProgress.setSidePaintInterval(4);
            sideProgress.setSidePaintInterval(4);
            mainProgress.setDashEffect(0, 0, 30, 10, 40);
            sideProgress.setDashEffect(0, 0, 30, 10, 40);
        }

    }

    private void startFlashAnimation() {

        Animation alphaAnimation = new AlphaAnimation(0.5f, 1f);
        alphaAnimation.setDuration(1000);

        Animation fadeAnimation = new AlphaAnimation(1f, 0.1f);
        fadeAnimation.setDuration(2500);

        Animation rotateAnimation = new RotateAnimation(0, 360, (Animation.RESTART), 0.5f,
                (Animation.RESTART), 0.5f);

        rotateAnimation.setDuration(2500);

        // false lets each child keep its own interpolator. All three children start together, so
        // the 1 s brighten, the 2.5 s fade and the full turn overlap, and the set lasts 2.5 s, the
        // length of its longest child.
        AnimationSet set = new AnimationSet(false);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                flashView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                flashView.setVisibility(View.INVISIBLE);
                GameAppSettings gameAppSettings = new GameAppSettings();
                // Vibrates for 500 ms only when the stored booster flag is set.
                if (gameAppSettings.isGameBoosterFlag()){
                    DeviceUtils.vibrate(500);
                }
                launchGame();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        set.addAnimation(alphaAnimation);
        set.addAnimation(rotateAnimation);
        set.addAnimation(fadeAnimation);
        flashView.startAnimation(set);
    }

    /**
     * The process kill runs on a plain worker thread; the UI is touched only through the handler
     * message sent when it completes.
     */
    private void runBoosterTask() {
        Thread thread = new Thread() {
            public void run() {
                ProcessScanHelper processScanHelper = new ProcessScanHelper(getApplicationContext());
                startTime=DeviceUtils.getCurrentTime();
                processScanHelper.killSelected(processScanHelper.collectScanItems(false, false,
                        false, true));
                endTime = DeviceUtils.getCurrentTime();
                handler.sendEmptyMessage(MSG_START);
                LogUtils.logInfoTagged("mobile care", startTime+","+ endTime);
            }
        };
        thread.start();
    }

    private String buildStatusText() {

        Random random = new Random();
        // nextInt(30) gives 0 to 29, and % 21 folds 21 to 29 back onto 0 to 8, so the shown
        // percent runs from 10 to 30 and 10 to 18 are twice as likely; for example, 25 % 21 = 4
        // gives 14%.
        int result = random.nextInt(30) % 21 + 10;

        StringBuilder builder = new StringBuilder();
        // The text is the name, a space, the localized phrase, a space, then the number and a
        // percent sign. A missing gameName extra appends the text null.
        builder.append(gameName).append(" ")
                .append(LanguageResourceLoader.getString("gb_booster_percentence")).append(" ")
                .append(result).append("%");

        return builder.toString();
    }

    private void readIntentExtras() {

        Intent intent = getIntent();

        packageName = intent.getStringExtra("pkgName");
        // Needs packageName from the line above; initViews shows this bitmap in the header.
        icon = PackageUtils.getIconBitmapByPackage(packageName);
        gameName = intent.getStringExtra("param1");
        // Created here so that MSG_FINISH can fill it in and show it later.
        resultDialog = new CustomToast(this);

    }

    private void setupProgressColors() {
        mainProgress.setReverse(true);
        // The main ring is drawn at 75 of 100 at once, while the side ring waits for MSG_START to
        // animate to 75.
        mainProgress.setMainProgress(75);
        mainProgress.setMaxProgress(100);

        mainProgress.ringStyle.setRoundCap(false);
        mainProgress.ringStyle.setStrokeWidth(15);
        mainProgress.ringStyle.setAlphaValue(140);
        mainProgress.ringStyle.setColors(getResources().getColor(R.color.K),
                getResources().getColor(R.color.B));

        sideProgress.setReverse(true);
        sideProgress.setMaxProgress(100);
        sideProgress.ringStyle.setRoundCap(false);
        sideProgress.ringStyle.setStrokeWidth(15);
        sideProgress.ringStyle.setAlphaValue(140);
        sideProgress.ringStyle.setColors(getResources().getColor(R.color.L),
                getResources().getColor(R.color.B));
    }

    private void initViews() {
        // ui
        ImageView imageView = (ImageView) findViewById(R.id.zi);
        TextView textView = (TextView) findViewById(R.id.ij);
        statusText = (TextView) findViewById(R.id.jj);

        mainProgress = (FreeRockCircleProgress) findViewById(R.id.Yi);
        sideProgress = (FreeRockCircleProgress) findViewById(R.id.Xi);

        rotateView = (ImageView) findViewById(R.id.U2);
        flashView = (ImageView) findViewById(R.id.Ca);
        // Stays hidden until the flash set starts and makes it visible; the set's end hides it
        // again.
        flashView.setVisibility(View.INVISIBLE);

        imageView.setImageBitmap(icon);

        textView.setText(gameName);

        applyProgressStyle();
        setupProgressColors();
        // Starts the worker last, after the header and both rings are set up.
        runBoosterTask();
    }

    private void launchGame() {

        // With no launch intent the game cannot be opened, and the screen closes without the
        // result toast.
        Intent runApp = getPackageManager().getLaunchIntentForPackage(packageName);

        if (runApp != null) {
            startActivity(runApp);
            overridePendingTransition(R.anim.q, R.anim.r);

            // The result toast is shown, and this screen finished, one second after the game is
            // started.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(MSG_FINISH);
                }
            }, 1000);

        } else {
            finish();
        }

    }

    /**
     * Because back is swallowed, this screen closes only through launchGame or MSG_FINISH.
     */
    @Override
    public void onBackPressed() {
        // back is ignored while boosting
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.t0);
        readIntentExtras();
        initViews();

    }

}
