/*
 * Lets the user switch a status-bar battery notification on or off with a toggle and pick one of
 * three display modes with checkboxes or their rows. The chosen mode is kept as the promo state in
 * AppPreferences and the on/off choice as its auto-update flag, with matching flags written to
 * BatterySaverPrefs. Clicks, permission results and resumes post MSG_UPDATE_STATE to uiHandler,
 * which starts or stops BatteryNotifyController and slides the mode panel in or out.
 * MSG_PANEL_MEASURED is posted once, after the first layout has given panelHeight a value, and
 * restores the saved state. On API 33 and later the notification permission gates the toggle.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.annotation.NonNull;

import battery.saver.BatterySaverPrefs;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.ToggleButton;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.statusbar.BatteryNotifyController;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class BatteryTipActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Checkboxes for stored modes 0, 1 and 2; refreshModeCheckBoxes and the handler also keep
     * exactly one of them checked.
     */
    private CheckBox checkBoxMode0;
    private CheckBox checkBoxMode1;
    private CheckBox checkBoxMode2;
    /**
     * Its checked state is the on/off request that MSG_UPDATE_STATE reads. The user's click, the
     * permission result or the stored flag sets it before that message is handled.
     */
    private ToggleButton toggleButton;
    /**
     * Persists the selected mode as the promo state, expected to be 0 to 2, and the auto-update
     * flag that records whether the notification is on.
     */
    private AppPreferences settingsDao = AppPreferences.getInstance();
    /**
     * Receives the notify-style and show-notification flags that are written alongside the stored
     * mode.
     */
    private BatterySaverPrefs batteryModeManager = new BatterySaverPrefs();
    private LinearLayout panel;
    /**
     * Panel height in pixels, used as the slide distance by both animations; it stays 0 until the
     * first global layout measures it.
     */
    private int panelHeight = 0;
    /**
     * Assigned in onCreate from the singleton; MSG_UPDATE_STATE either registers it or stops it.
     */
    private BatteryNotifyController statusBarManager;

    // Messages
    private final int MSG_PANEL_MEASURED = 0x100;
    /**
     * Handler message codes: MSG_PANEL_MEASURED restores state after the first layout, and
     * MSG_UPDATE_STATE applies the toggle.
     */
    private final int MSG_UPDATE_STATE = 0x101;
    /**
     * Runtime permission name, checked only on API 33 (TIRAMISU) and later.
     */
    public static final String POST_NOTIFICATIONS_PERMISSION = "android.permission.POST_NOTIFICATIONS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews(R.layout.j0);
        statusBarManager = BatteryNotifyController.getInstance();

        ((TextView) findViewById(R.id.Le)).setText(getLocalizedString("setting_notification_switch_icon"));
        ((TextView) findViewById(R.id.Me)).setText(getLocalizedString("setting_notification_icon"));
        ((TextView) findViewById(R.id.Ne)).setText(getLocalizedString("setting_notification_battery_icon"));
        ((TextView) findViewById(R.id.Oe)).setText(getLocalizedString("setting_notification_amc_icon"));

        toggleButton = ((ToggleButton) findViewById(R.id.u1));
        toggleButton.setOnClickListener(this);
        checkBoxMode0 = ((CheckBox) findViewById(R.id.bi));
        checkBoxMode0.setOnClickListener(this);
        checkBoxMode1 = ((CheckBox) findViewById(R.id.ci));
        checkBoxMode1.setOnClickListener(this);
        checkBoxMode2 = ((CheckBox) findViewById(R.id.di));
        checkBoxMode2.setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.Zi)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.aj)).setOnClickListener(this);
        // Kept in a local because this is the only mode row that may be hidden.
        RelativeLayout modeTwoRow = (RelativeLayout) findViewById(R.id.bj);
        modeTwoRow.setOnClickListener(this);

        //先把中间三项模式设置好
        if(DeviceUtils.shouldHideModeTwo()) {
            // Hiding removes the row from the screen only; a stored mode 2 is still reflected in
            // the checkbox and applied by the handler.
            modeTwoRow.setVisibility(View.GONE);
        }
        // Shows the stored mode right away, before the panel has been measured.
        refreshModeCheckBoxes();

        panel = (LinearLayout) findViewById(R.id.V1);
        ViewTreeObserver vto = panel.getViewTreeObserver();
        // Global layout fires on every layout pass; the measured flag limits the work to the first
        // pass, and the listener is never removed.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean measured = false;
            @Override
            public void onGlobalLayout() {
                if(measured) return;
                measured = true;
                panelHeight = panel.getMeasuredHeight();
                // Posting rather than acting inline defers state restoration until the current
                // layout pass has finished.
                uiHandler.sendEmptyMessage(MSG_PANEL_MEASURED);
            }
        });
        // Asks for the notification permission on each create; the answer arrives in
        // onRequestPermissionsResult.
        requestNotificationPermission(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bi || id == R.id.Zi) {
            selectModeZero();
        } else if (id == R.id.ci || id == R.id.aj) {
            selectModeOne();
        } else if (id == R.id.di || id == R.id.bj) {
            selectModeTwo();
        } else if (id == R.id.u1) {
            // A toggle click can cause two updates. One runs now with the toggle's new state. A
            // second comes from onRequestPermissionsResult if the system dialog is shown, and it
            // overwrites the toggle with the grant result.
            requestNotificationPermission(this);
            uiHandler.sendEmptyMessage(MSG_UPDATE_STATE);
        }
    }

    /**
     * Each select method checks exactly one box, stores the mode and sends notification_start.
     * Only mode one sets the notify-style flag to true.
     */
    private void selectModeZero() {
        checkBoxMode0.setChecked(true);
        checkBoxMode1.setChecked(false);
        checkBoxMode2.setChecked(false);
        settingsDao.setPromoState(0);
        batteryModeManager.setBatteryNotifyStyle(false);
        // The event is sent whether or not the notification is currently switched on.
        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.notification_start");
    }

    private void selectModeOne() {
        checkBoxMode0.setChecked(false);
        checkBoxMode1.setChecked(true);
        checkBoxMode2.setChecked(false);
        settingsDao.setPromoState(1);
        batteryModeManager.setBatteryNotifyStyle(true);
        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.notification_start");
    }

    private void selectModeTwo() {
        checkBoxMode0.setChecked(false);
        checkBoxMode1.setChecked(false);
        checkBoxMode2.setChecked(true);
        settingsDao.setPromoState(2);
        batteryModeManager.setBatteryNotifyStyle(false);
        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.notification_start");
    }



    /**
     * Mirrors the stored mode into the checkboxes only, writing no preference and sending no
     * event. Any value outside 0 to 2 shows mode 0; for example, 5 checks checkBoxMode0.
     */
    private void refreshModeCheckBoxes() {
        switch (settingsDao.getPromoState()) {
            case 0:
                checkBoxMode0.setChecked(true);
                checkBoxMode1.setChecked(false);
                checkBoxMode2.setChecked(false);
                break;
            case 1:
                checkBoxMode0.setChecked(false);
                checkBoxMode1.setChecked(true);
                checkBoxMode2.setChecked(false);
                break;
            case 2:
                checkBoxMode0.setChecked(false);
                checkBoxMode1.setChecked(false);
                checkBoxMode2.setChecked(true);
                break;
            default:
                checkBoxMode0.setChecked(true);
                checkBoxMode1.setChecked(false);
                checkBoxMode2.setChecked(false);
        }
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("setting_notification_bar");
    }

    @Override
    protected void onBackClick() {
        super.onBackClick();
        // Applies the two animation resources as the transition for leaving this screen.
        overridePendingTransition(R.anim.s, R.anim.t);
    }

    /**
     * Created during construction on the main thread, so it binds to the main looper. Returning
     * false from the callback lets Handler's own empty handleMessage run as well.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PANEL_MEASURED:
                    // When the notification is stored as on, the panel is shown, the toggle is
                    // checked and the stored mode is rewritten together with its notify style.
                    // Unlike the select methods, this sends no event. An out-of-range mode such as
                    // 4 is normalised to 0 with style false.
                    if(settingsDao.isAutoUpdateEnabled()) {
                        panel.setVisibility(View.VISIBLE);
                        toggleButton.setChecked(true);
                        switch (settingsDao.getPromoState()) {
                            case 0:
                                checkBoxMode0.setChecked(true);
                                checkBoxMode1.setChecked(false);
                                checkBoxMode2.setChecked(false);
                                settingsDao.setPromoState(0);
                                batteryModeManager.setBatteryNotifyStyle(false);
                                break;
                            case 1:
                                checkBoxMode0.setChecked(false);
                                checkBoxMode1.setChecked(true);
                                checkBoxMode2.setChecked(false);
                                settingsDao.setPromoState(1);
                                batteryModeManager.setBatteryNotifyStyle(true);
                                break;
                            case 2:
                                checkBoxMode0.setChecked(false);
                                checkBoxMode1.setChecked(false);
                                checkBoxMode2.setChecked(true);
                                settingsDao.setPromoState(2);
                                batteryModeManager.setBatteryNotifyStyle(false);
                                break;
                            default:
                                checkBoxMode0.setChecked(true);
                                checkBoxMode1.setChecked(false);
                                checkBoxMode2.setChecked(false);
                                settingsDao.setPromoState(0);
                                batteryModeManager.setBatteryNotifyStyle(false);
                        }
                        slideInPanel();
                    } else {
                        // The notification is off, so the panel is hidden without any animation.
                        panel.setVisibility(View.GONE);
                        toggleButton.setChecked(false);
                    }
                    break;
                case MSG_UPDATE_STATE:
                    // Turning on registers the controller's receivers and persists the flags. It
                    // then re-runs the select method for the stored mode, which sends
                    // notification_start again. A stored mode outside 0 to 2 matches no case, so
                    // no mode is re-applied.
                    if(toggleButton.isChecked()){
                        statusBarManager.registerReceivers();
                        settingsDao.setAutoUpdateEnabled(true);
                        batteryModeManager.setShowNotification(true);
                        switch(settingsDao.getPromoState()) {
                            case 0:
                                selectModeZero();
                                break;
                            case 1:
                                selectModeOne();
                                break;
                            case 2:
                                selectModeTwo();
                                break;
                        }
                        // Slides in on every on-update, including each resume on API 33 and later,
                        // even if the panel is already showing.
                        slideInPanel();
                    }else{
                        // Turning off clears both flags, persists the off state, stops the
                        // controller and then calls registerListeners on it, in that order.
                        batteryModeManager.setShowNotification(false);
                        batteryModeManager.setBatteryNotifyStyle(false);
                        settingsDao.setAutoUpdateEnabled(false);
                        statusBarManager.stop();
                        statusBarManager.registerListeners();
                        slideOutPanel();
                    }
                    break;
            }
            return false;
        }
    });
    private void slideOutPanel() {
        // Moves the panel up from its place by panelHeight over 300 ms; for example, a 240 px
        // panel ends 240 px above its start.
        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -this.panelHeight);
        anim.setFillEnabled(true);
        anim.setDuration(300L);

        // Made visible first so the slide can be seen even if the panel was gone; the end listener
        // then clears the animation and hides the panel.
        this.panel.setVisibility(View.VISIBLE);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                panel.clearAnimation();
                panel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
        });
        this.panel.startAnimation(anim);
    }
    private void slideInPanel() {
        // Starts panelHeight above the rest position and slides down to it in 300 ms; the panel
        // stays visible afterwards.
        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, -1.0f * this.panelHeight, 0.0f);
        anim.setFillEnabled(true);
        anim.setDuration(300L);
        this.panel.setVisibility(View.VISIBLE);
        this.panel.startAnimation(anim);
    }
    /**
     * Does nothing below API 33 or when the permission is already granted. If the platform says a
     * rationale should be shown, the app notification settings are opened instead of the system
     * dialog. Otherwise the dialog is requested with code 100, which onRequestPermissionsResult
     * matches.
     */
    public static void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, POST_NOTIFICATIONS_PERMISSION);
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, POST_NOTIFICATIONS_PERMISSION)) {
                    openNotificationSettings(activity);
                } else {
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{POST_NOTIFICATIONS_PERMISSION},
                            100);
                }
            }
        }
    }
    /**
     * On API 26 and later, opens the app's notification settings and passes the package and uid
     * both under Settings extras and under the keys app_package and app_uid. Earlier versions open
     * the app details screen from a package URI. Any exception from building or starting the
     * intent is printed and swallowed, so the caller carries on.
     */
    public static void openNotificationSettings(Context context) {
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.getApplicationInfo().uid);
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100, from requestNotificationPermission, is handled. An empty result
        // array, as when the request is cancelled, counts as denied: the toggle is unchecked and
        // the update turns the notification off.
        if (requestCode == 100) {
            toggleButton.setChecked(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            uiHandler.sendEmptyMessage(MSG_UPDATE_STATE);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Below API 33 nothing is reconciled here. On 33 and later the toggle is checked only when
        // the stored flag is on and the permission is granted. For example, if the flag is stored
        // as on but the permission was revoked in settings, the toggle is unchecked and the update
        // turns the notification off and persists that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, POST_NOTIFICATIONS_PERMISSION);
            toggleButton.setChecked(settingsDao.isAutoUpdateEnabled() && permissionCheck != PackageManager.PERMISSION_DENIED);
            uiHandler.sendEmptyMessage(MSG_UPDATE_STATE);
        }
    }
}
