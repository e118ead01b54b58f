/*
 * Ties an activity to app-switch and screen-off events from EventCenter and, when either occurs,
 * closes the activity and opens PrivacyPasswordActivity so the password is asked for again. The
 * constructor registers both listeners, and showPasswordScreen and onDestroy remove them. The
 * owner must call onDestroy when the activity goes away, or EventCenter keeps a reference to this
 * helper and its activity. The save and restore pair forces the same lock when the activity is
 * recreated from saved state.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyPasswordActivity;

/**
 * 为了防止用户有安全问题 只要是程序从后台切换过来和睡眠唤醒都需要重新验证密码
 *
 */
public class PrivacyPasswordVerifyHelper implements MessageListener {

    /**
     * Key for a flag in the activity's saved state, made unique by the class name.
     */
    private static final String SAVE_STATE_KEY = PrivacyPasswordVerifyHelper.class.getName() + "_Save_key";

    private Activity activity;

    public PrivacyPasswordVerifyHelper(Activity activity) {
        this.activity = activity;
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.action_app_change_to_top", this);
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.action_screen_off", this);
        LogUtils.logInfo("--PrivacyPasswordVerifyHelper: init");
    }

    /**
     * Unregisters first, so later events cannot cause a second finish and launch. The reason
     * passed to createOpenIntent is 1 when another app comes on top and 2 when the screen turns
     * off, and overridePendingTransition(0, 0) removes the transition animation. Any Throwable is
     * swallowed, so a failed launch leaves no trace.
     */
    private void showPasswordScreen(int reason) {
        try {
            onDestroy();
            activity.finish();
            activity.startActivity(PrivacyPasswordActivity.createOpenIntent(activity, reason));
            activity.overridePendingTransition(0, 0);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onMessageReceived(Intent intent) {
        LogUtils.logInfo("--PrivacyPasswordVerifyHelper: onReceive " + intent.getAction());
        // Locks on the class object, so events reaching several helpers are handled one at a time.
        synchronized (PrivacyPasswordVerifyHelper.class) {
            String action = intent.getAction();
            if ("com.jalnerel.mobilecare.event.action_app_change_to_top".equals(action)) {
                Bundle b = intent.getBundleExtra("bundle_param");
                String packageName = b.getString("param1");
                // Only a different package coming to the top locks the screen; this app coming to
                // the front does nothing.
                if (!TextUtils.equals(activity.getPackageName(), packageName)) {
                    showPasswordScreen(1);
                }
            } else if ("com.jalnerel.mobilecare.event.action_screen_off".equals(action)) {
                showPasswordScreen(2);
            }
        }
    }

    public void onDestroy() {
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.action_app_change_to_top", this);
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.action_screen_off", this);
        LogUtils.logInfo("--PrivacyPasswordVerifyHelper: onDestroy");
    }

    /**
     * The flag is written on every save, so any restore from saved state runs the screen-off path
     * and locks the activity with reason 2.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(SAVE_STATE_KEY, false)) {
                onMessageReceived(new Intent("com.jalnerel.mobilecare.event.action_screen_off"));
            }
        }
        LogUtils.logInfo("--PrivacyPasswordVerifyHelper onRestoreInstanceState");
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putBoolean(SAVE_STATE_KEY, true);
        }
        LogUtils.logInfo("--PrivacyPasswordVerifyHelper onSaveInstanceState");
    }
}
