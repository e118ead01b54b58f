/*
 * Shows a charging page with a clock and date, an animated charging icon, the battery percentage
 * on a progress bar, the plug type, an estimate of time to full or of remaining use, and one ad
 * slot. onCreateView inflates the layout, binds views, registers one BatteryReceiver, starts the
 * icon animation, requests the ad and wires the settings button. Each battery broadcast writes the
 * shared fields batteryLevel, batteryStatus and levelText and then calls updateBattery. While
 * charging, updateBattery redraws the bar along with a marker line and a sliding glow at the
 * level's position. onDestroyView stops the animations and unregisters the receiver, and onResume
 * restarts the animations only after such a pause.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.chargingscreen.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.annotation.Nullable;

import com.syretor.android.ad.SyretorAdView;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ad.adload.AdLoaderManager;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.settings.ui.BatteryPreferenceActivity;
import com.jalnerel.mobilecare.slidemenu.batterysaver.chargingscreen.ui.TouchView;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.BatteryModeController;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import phonestate.CallStateManager;
import battery.saver.BatterySaverPrefs;

/**
 * 充电屏幕Fragment
 */

public class ChargingFragment extends Fragment {
    private ImageView settingsButton, chargingIcon;
    private TextView hintText, timeText, titleText, dateText;
    private Context context;
    private BatteryReceiver batteryReceiver;
    private String levelText;
    /**
     * Package-private so ChargingAdListener and AdShowTask can show or hide the ad slot; set in
     * bindViews.
     */
    FrameLayout adContainer;
    /**
     * Hidden by AdShowTask once an ad is shown.
     */
    TouchView touchView;
    private RelativeLayout lineContainer;
    private ProgressBar batteryProgress;
    private TextView plugText, percentText, expectedText;
    private TranslateAnimation lightAnimation;
    /**
     * batteryLevel is the charge as a percentage of the scale, written by readBatteryLevel;
     * batteryStatus is read from every broadcast the receiver gets, -1 when the intent has no
     * status extra, and onResume reads it.
     */
    private int  batteryLevel, batteryStatus;
    private BatterySaverPrefs batteryModel = new BatterySaverPrefs();
    private BatteryModeController batteryHelper;
    private RelativeLayout.LayoutParams lineParams, glowParams;
    /**
     * Level the marker line was last drawn for; updateLightAnimation skips rebuilding while it
     * matches, and the full and not-charging branches reset it to 0 so the next charging update
     * rebuilds.
     */
    private int lastLevel = 0;
    private ViewGroup panelContainer;
    /**
     * Ad image width taken from the "ad_width" argument, 0 when the key is absent; AdShowTask
     * passes it to the ad view.
     */
    int adWidth;
    /**
     * Measured height of the progress bar, 0 before the first layout pass; the glow's height is
     * derived from it.
     */
    private int barHeight;
    private View rootView;
    private AdLoaderManager adLoader;
    private BatteryInfo batteryInfo;
    /**
     * True between onDestroyView and the next onResume, telling onResume to restart animations.
     */
    private boolean paused = false;
    private AnimationDrawable chargingAnimation;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.K0, null);

        // The fragment must be created with an arguments Bundle; only the key inside it is
        // optional.
        adWidth = getArguments().getInt("ad_width", 0);
        // Falls back to the host activity when onAttach has not stored a context.
        if(context == null){
            context = getActivity();
        }

        // Views must be bound first, because setupContent registers the receiver and writes to
        // chargingIcon, hintText, titleText and the clock views.
        bindViews(rootView);

        setupContent();

        setupSettingsClick();

        return rootView;
    }

    private void bindViews(View rootView) {
        settingsButton = rootView.findViewById(R.id.P7);
        chargingIcon = rootView.findViewById(R.id.J7);
        hintText = rootView.findViewById(R.id.Bh);
        timeText = rootView.findViewById(R.id.Eh);
        titleText = rootView.findViewById(R.id.Gh);
        dateText = rootView.findViewById(R.id.Og);
        batteryProgress = rootView.findViewById(R.id.J1);
        lineContainer = rootView.findViewById(R.id.p1);
        percentText = rootView.findViewById(R.id.o1);
        plugText = rootView.findViewById(R.id.n1);
        panelContainer = rootView.findViewById(R.id.m1);
        // The info panel starts hidden; updateBattery shows it only while charging below 100%.
        panelContainer.setVisibility(View.GONE);
        expectedText = rootView.findViewById(R.id.Wh);
        adContainer = rootView.findViewById(R.id.u);
        touchView = rootView.findViewById(R.id.R);

        // The bar's height is known only after layout, so it is read in the first global layout
        // callback, and the listener removes itself so later layouts do not re-run it.
        batteryProgress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                batteryProgress.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                barHeight = batteryProgress.getMeasuredHeight();
            }
        });
    }

    private void setupContent() {
        // The sticky battery broadcast is delivered to a newly registered receiver, so the bar
        // gets its first values without waiting for a change.
        registerBatteryReceiver();
        chargingIcon.setImageResource(R.drawable.H);
        //动画效果
        chargingAnimation = (AnimationDrawable) chargingIcon.getDrawable();
        if (chargingAnimation != null && !chargingAnimation.isRunning()){
            chargingAnimation.start();
        }
        hintText.setText(LanguageResourceLoader.getString("charging_mask_swap_right"));
        loadAd();

        titleText.setText(LanguageResourceLoader.getString("app_name"));
        updateClock();
    }

    private void loadAd() {
        // The loader is created once and kept so onDestroy can destroy it.
        if (adLoader == null)
            adLoader = new AdLoaderManager(getActivity());
        SyretorAdView adView = rootView.findViewById(R.id.S);
        // Without an ad view in the layout, no request is made.
        if (adView != null)
            adLoader.loadAd(com.jalnerel.mobilecare.ad.adload.AdPosition.CHARGE_PAGE, new ChargingAdListener(this, adView));
    }

    private void registerBatteryReceiver() {
        batteryReceiver = new BatteryReceiver();
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_POWER_CONNECTED);
        f.addAction(Intent.ACTION_BATTERY_CHANGED);
        f.addAction(Intent.ACTION_SCREEN_OFF);//监听手机锁屏
        f.addAction(Intent.ACTION_TIME_TICK);
        f.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Paired with unregisterBatteryReceiver in onDestroyView.
        context.registerReceiver(batteryReceiver, f);
    }

    private void setupSettingsClick() {
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InstallTracker.recordInstallResult(89, "charge_page_setting_click");

                    Intent intent = new Intent(context, BatteryPreferenceActivity.class);
                    // NEW_TASK lets the start work even when context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_lock_ad_click");
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 取消锁屏监听广播
     */
    private void unregisterBatteryReceiver() {
        context.unregisterReceiver(batteryReceiver);
        // The glow animation is stopped together with the receiver, so it does not keep running
        // without updates.
        if (lightAnimation != null) {
            lightAnimation.cancel();
            lightAnimation.reset();
        }
    }

    // Stores the charge percentage and returns it as text, e.g. "57%"
    private String readBatteryLevel(Intent intent){
        // Integer arithmetic truncates. Level 57 of scale 100 gives 57, level 3 of scale 5 gives
        // 60, and 199 of 200 gives 99.
        batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return String.valueOf(batteryLevel) + "%";
    }

    /**
     * Reads the status extra from every intent before looking at the action, then handles each
     * registered action in its own independent check.
     */
    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

                    // readBatteryLevel must run first, because it sets batteryLevel and the text
                    // that updateBattery puts in percentText.
                    levelText = readBatteryLevel(intent);
                    // One BatteryInfo is reused; its level is the raw EXTRA_LEVEL, not the
                    // percentage.
                    if (batteryInfo == null)
                        batteryInfo = new BatteryInfo();
                    batteryInfo.status = batteryStatus;
                    batteryInfo.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    batteryInfo.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    updateBattery(batteryInfo);
                }
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // Turning the screen off finishes the hosting activity, which closes this
                    // page.
                    getActivity().finish();
                }
                if (Intent.ACTION_TIME_TICK.equals(action)){
                    updateClock();
                }
                if (action != null && action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(REASON_KEY);
                    // Home, recent apps, lock and assist reasons all send the same event; any
                    // other reason sends nothing.
                    if (REASON_HOME_KEY.equals(reason)) {
                        //点击home键
                        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_lock_ad_click");
                    } else if (REASON_RECENT_APPS.equals(reason)) {
                        //点击多任务键
                        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_lock_ad_click");
                    } else if (REASON_LOCK.equals(reason)) {
                        //正常锁屏
                        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_lock_ad_click");
                    } else if (REASON_ASSIST.equals(reason)) {
                        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_lock_ad_click");
                    }

                }
            }
        }
        /**
         * Key and values of the reason extra matched in onReceive for ACTION_CLOSE_SYSTEM_DIALOGS.
         */
        private static final String REASON_KEY = "reason";
        private static final String REASON_RECENT_APPS = "recentapps";
        private static final String REASON_HOME_KEY = "homekey";
        private static final String REASON_LOCK = "lock";
        private static final String REASON_ASSIST = "assist";
    }

    private void updateBattery(BatteryInfo info) {
        // Above 20 the level goes to the primary progress; at 20 or below it goes to the secondary
        // progress with the primary cleared. For example, 57 gives progress 57 and secondary 0,
        // and 15 gives secondary 15 and progress 0.
        if(batteryLevel > 20){
            batteryProgress.setSecondaryProgress(0);
            batteryProgress.setProgress(batteryLevel);
        }
        else {
            batteryProgress.setSecondaryProgress(batteryLevel);
            batteryProgress.setProgress(0);
        }
        percentText.setText(levelText);
        if (batteryHelper == null){
            batteryHelper = new BatteryModeController();
        }
        // parseLevel gets the text form from levelText, such as "57%".
        batteryHelper.parseLevel(levelText);
        // The bar and percent text are already updated when info is null; only the
        // status-dependent part is skipped.
        if(info == null)
            return;
        if (info.status == BatteryManager.BATTERY_STATUS_CHARGING) {
            lineContainer.setVisibility(View.VISIBLE);
            updateLightAnimation();
            panelContainer.setVisibility(View.VISIBLE);
            String plugType = "";
            // Plug types other than AC and USB leave the label empty.
            switch (info.plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    plugType = LanguageResourceLoader.getString("battery_info_plugged_ac");
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    plugType = LanguageResourceLoader.getString("battery_info_plugged_usb");
                    break;
            }
            plugText.setText(plugType);

            // At 100% while still reported as charging, the full text replaces the estimate and
            // the line and panel are hidden, as in the FULL branch.
            if(batteryLevel < 100){
                String rest = LanguageResourceLoader.getString("battery_doctor_to_full") + batteryHelper.estimateRemainingTime();
                expectedText.setText(rest);
            }else {
                expectedText.setText(LanguageResourceLoader.getString("battery_power_full"));
                lineContainer.setVisibility(View.GONE);
                panelContainer.setVisibility(View.GONE);
            }
        } else if (info.status == BatteryManager.BATTERY_STATUS_FULL) {
            lineContainer.setVisibility(View.GONE);
            panelContainer.setVisibility(View.GONE);
            // Resetting lastLevel makes updateLightAnimation rebuild on the next charging update
            // even if the level has not changed.
            lastLevel = 0;
            expectedText.setText(LanguageResourceLoader.getString("battery_power_full"));
        } else if (info.status == BatteryManager.BATTERY_STATUS_NOT_CHARGING || info.status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            lineContainer.setVisibility(View.GONE);
            panelContainer.setVisibility(View.GONE);
            lastLevel = 0;
            batteryHelper.setLevel(batteryLevel);
            // The saved add-time setting goes to adjustedDrain, and formatDuration turns its
            // result into the expected-use text.
            int hour = batteryHelper.adjustedDrain(batteryModel.getAddTime());
            String expected = LanguageResourceLoader.getString("battery_doctor_expected") + batteryHelper.formatDuration(hour);
            expectedText.setText(expected);
            // The glow is cancelled because its container is now hidden.
            if (lightAnimation != null){
                lightAnimation.cancel();
            }
        }
    }

    /**
     * Rebuilds the line container's children: a 1dp by 110dp marker line placed at the level's
     * share of a 150dp track, and a 30dp-wide glow whose right edge meets the line. For example,
     * at level 40 the line sits 60dp from the left and the glow starts at 30dp. Nothing is drawn
     * at 0 or 100.
     */
    private void updateLightAnimation(){
        if(lastLevel == batteryLevel)
            return;

        lineContainer.removeAllViews();
        ImageView lineView = new ImageView(context);
        if (lineParams == null){
            lineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        lineView.setImageResource(R.mipmap.u2);
        lineView.setScaleType(ImageView.ScaleType.FIT_XY);

        int marginLeft = (int)((batteryLevel / 100.0f) * DeviceUtils.dpToPx(150));
        lineParams.width = DeviceUtils.dpToPx(1);
        lineParams.height = DeviceUtils.dpToPx(110);
        lineParams.setMargins(marginLeft, 0, 0, 0);
        lineParams.addRule(RelativeLayout.CENTER_VERTICAL);
        lineView.setLayoutParams(lineParams);

        if(batteryLevel > 0 && batteryLevel < 100)
            lineContainer.addView(lineView);


        ImageView glowView = new ImageView(context);
        glowView.clearAnimation();

        if (glowParams == null){
            glowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        glowView.setImageResource(R.mipmap.P1);
        glowView.setAlpha(0.7f);
        glowView.setScaleType(ImageView.ScaleType.FIT_XY);

        marginLeft = marginLeft - DeviceUtils.dpToPx(30);
        glowParams.width = DeviceUtils.dpToPx(30);
        // 1dp shorter than the measured progress bar.
        glowParams.height = barHeight - DeviceUtils.dpToPx(1);
        glowParams.setMargins(marginLeft, 0, 0, 0);
        glowParams.addRule(RelativeLayout.CENTER_VERTICAL);
        glowView.setLayoutParams(glowParams);

        // At level 20 or below, 20% of 150dp minus 30dp is about zero or less, so only the line is
        // added, without the glow.
        if(batteryLevel > 0 && batteryLevel < 100 && marginLeft > 0){
            if (lightAnimation != null){
                lightAnimation.cancel();
            }
            // The glow sweeps from 1.5 times its offset plus its width left of its position to 1.5
            // widths right of it. With a 180px offset and a 90px width, it moves from -405px to
            // 135px.
            lightAnimation = new TranslateAnimation(-1.5f * (marginLeft + glowParams.width), 1.5f * glowParams.width, 0, 0);
            lightAnimation.setDuration(2000);
            lightAnimation.setStartTime(0);
            // A repeat count of MAX_VALUE with RESTART loops each 2-second sweep; startNow starts
            // it once the view has been added.
            lightAnimation.setRepeatCount(Integer.MAX_VALUE);
            lightAnimation.setRepeatMode(Animation.RESTART);
            glowView.setAnimation(lightAnimation);
            lineContainer.addView(glowView);
            lightAnimation.startNow();
        }

        // Stored only at the end, so the early return at the top skips a level that was already
        // drawn.
        lastLevel = batteryLevel;
    }

    private void updateClock(){
        // Time and date text are set only when the formatted value differs from what is shown, so
        // an unchanged minute or day is not set again on every tick.
        if (!DateHelper.formatMillis(System.currentTimeMillis(), "HH:mm").equals(timeText.getText().toString()))
            timeText.setText(DateHelper.formatMillis(System.currentTimeMillis(), "HH:mm"));
        if (!DateHelper.formatMillis(System.currentTimeMillis(), "MMM dd E").equals(dateText.getText().toString())){
            dateText.setText(DateHelper.formatMillis(System.currentTimeMillis(), "MMM dd E"));
        }
    }

    @Override
    public void onDestroy() {
        paused = false;
        // Tears down the ad loader, releases the call-state manager and clears the ad views, then
        // sends the lock-ad-click event before the fragment is destroyed.
        if (adLoader != null)
            adLoader.destroy();
        CallStateManager.getInstance().release();
        adContainer.removeAllViews();
        System.gc();
        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_lock_ad_click");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The icon animation stops with the view; setting paused lets onResume start it again if
        // the fragment resumes.
        if (chargingAnimation != null && chargingAnimation.isRunning()){
            chargingAnimation.stop();
        }
        paused = true;
        unregisterBatteryReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(paused){
            paused = false;
            if (chargingAnimation != null && !chargingAnimation.isRunning()){
                chargingAnimation.start();
            }
            if (lightAnimation != null) {
                // The glow restarts unless the last status was discharging, not charging or full;
                // any other value, including charging or -1, restarts it.
                if (batteryStatus != BatteryManager.BATTERY_STATUS_DISCHARGING
                        && batteryStatus != BatteryManager.BATTERY_STATUS_NOT_CHARGING
                        && batteryStatus != BatteryManager.BATTERY_STATUS_FULL) {
                    lightAnimation.startNow();
                }else{
                    lightAnimation.cancel();
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding only logs; animations and the receiver are left running.
        if (hidden)
            LogUtils.logError("hidden");
    }

    /**
     * Last battery snapshot: status and plug type from the broadcast extras, -1 when missing, and
     * level as the raw EXTRA_LEVEL.
     */
    private class BatteryInfo{
        int status;
        int level;
        int plugged;
    }
}
