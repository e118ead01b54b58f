/*
 * Shows a dialog of quick-setting tiles over an otherwise empty activity and keeps each tile's
 * icon and title colour in step with device state read through DeviceSettings. onCreate builds the
 * dialog and caches its views, onResume calls refreshState to paint every tile, and viewOnClick
 * routes taps to toggle methods that change a setting and repaint only that tile. Brightness and
 * rotation need permission to write system settings. The tapped action is remembered in
 * pendingRequestCode and repeated in onActivityResult when request code 6 returns with the
 * permission granted. Cancelling the dialog or leaving for another screen finishes the activity.
 */
package com.jalnerel.mobilecare.widget;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.main.ui.MainActivity;
import com.jalnerel.mobilecare.security.securityguard.SecurityAuditActivity;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.NotificationPermissionHelper;

import java.util.List;

import device.control.DeviceSettings;

public class ShortcutsWidgetActivity extends BaseActivity {

    /**
     * These tile titles and the icons below are assigned in setupDialog and read by refreshState
     * and the toggle methods, so they are null until onCreate has run.
     */
    private TextView wifiTitle;
    private TextView mobileDataTitle;
    private TextView lightTitle;
    private TextView soundTitle;
    private TextView autoRotationTitle;
    private TextView syncTitle;
    private DeviceSettings settingsHelper;
    private ImageView wifi;
    private ImageView mobileData;
    private NotificationPermissionHelper policyHelper;
    private NotificationManager notificationManager;
    private ImageView autoRotation;
    private ImageView sound;
    private ImageView light;
    private ImageView sync;
    private static final int STATE_ZERO = 0x00;
    private static final int STATE_ONE = 0x01;
    private static final int STATE_TWO = 0x02;
    /**
     * Holds 1 for a brightness tap or 2 for a rotation tap while write-settings permission is
     * pending. It is reset to 0 once onActivityResult has handled request 6.
     */
    private int pendingRequestCode;
    // Brightness steps; -1 stands for the lowest/automatic step.
    private final int[] brightnessLevels = {-1, 63, 128, 0xBF, 0xFF};
    /**
     * The dialog holding all tiles. It is dismissed before leaving for the main screen or the
     * calculator.
     */
    private MessageDialog widgetDialog;

    /**
     * Audible is checked first, so a device reported as both audible and vibrating shows the sound
     * tile. With neither state it shows silent.
     */
    private void updateSoundIcon() {
        boolean audible = settingsHelper.isMediaAudible();
        boolean vibrate = settingsHelper.isVibrateMode();
        if (audible) {
            sound.setImageResource(R.mipmap.F7);
            soundTitle.setText(getLocalizedString("shortcuts_sound_str"));
        } else {
            if (vibrate) {
                sound.setImageResource(R.mipmap.v7);
                soundTitle.setText(getLocalizedString("shortcuts_shock_str"));
            } else {
                sound.setImageResource(R.mipmap.N6);
                soundTitle.setText(getLocalizedString("shortcuts_silent_str"));
            }
        }
    }

    private void toggleWifi(boolean block0) {
        // From Q on, apps cannot switch Wi-Fi directly, so the tile closes this activity and opens
        // SecurityAuditActivity. That activity is started from the application context, which
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            finish();
            Context appContext = AppEnvironment.getContext();
            Intent intent = new Intent(appContext, SecurityAuditActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } else {
            // Below Q the tile flips the current state. The icon and title colour change only when
            // setWifiEnabled reports success.
            boolean state;
            if (settingsHelper.isWifiEnabled()) {
                state = settingsHelper.setWifiEnabled(false);
                LogUtils.logInfo("state:" + state);
                if (state) {
                    wifi.setImageResource(R.mipmap.w6);
                    wifiTitle.setTextColor(getThemeColor(R.color.B));
                }
            } else {
                state = settingsHelper.setWifiEnabled(true);
                LogUtils.logInfo("state1:" + state);
                if (state) {
                    wifiTitle.setTextColor(getThemeColor(R.color.P1));
                    wifi.setImageResource(R.mipmap.G7);
                }
            }
        }
    }

    private void setupDialog() {
        // Created first because refreshState and every toggle read device state through it.
        settingsHelper = new DeviceSettings();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        widgetDialog = new MessageDialog(this, lp, true);
        // The tile area is fixed at 312 by 221 dp, converted to pixels for the layout parameters.
        final int width = DeviceUtils.dpToPx(312.0F);
        final int height = DeviceUtils.dpToPx(221.0F);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        View view = widgetDialog.getCustomContainer(widgetDialog.variant);
        view.setLayoutParams(params);
        widgetDialog.setCanceledOnTouchOutside(true);
        // Tapping outside or pressing back cancels the dialog, and the activity finishes with it
        // so no blank screen remains.
        widgetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        widgetDialog.show();

        // The nine ids registered here are exactly the ones viewOnClick handles.
        findClickableViewIn(view, R.id.l7);
        findClickableViewIn(view, R.id.Cd);
        findClickableViewIn(view, R.id.qd);
        findClickableViewIn(view, R.id.kd);
        findClickableViewIn(view, R.id.td);
        findClickableViewIn(view, R.id.hd);
        findClickableViewIn(view, R.id.zd);
        findClickableViewIn(view, R.id.wd);
        findClickableViewIn(view, R.id.nd);

        TextView securityTitle = (TextView) view.findViewById(R.id.Dj);
        TextView settingsTitle = (TextView) view.findViewById(R.id.xd);
        TextView calculatorTitle = (TextView) view.findViewById(R.id.od);
        wifiTitle = (TextView) view.findViewById(R.id.Dd);
        mobileDataTitle = (TextView) view.findViewById(R.id.rd);
        lightTitle = (TextView) view.findViewById(R.id.ld);
        soundTitle = (TextView) view.findViewById(R.id.ud);
        autoRotationTitle = (TextView) view.findViewById(R.id.id);
        syncTitle = (TextView) view.findViewById(R.id.Ad);

        // The sound title is left unset here; updateSoundIcon fills it from the ringer state when
        // refreshState runs.
        securityTitle.setText(getLocalizedString("widget_security"));
        settingsTitle.setText(getLocalizedString("shortcuts_settins_str"));
        calculatorTitle.setText(getLocalizedString("shortcuts_calculator_str"));
        wifiTitle.setText(getLocalizedString("shortcuts_wifi_str"));
        mobileDataTitle.setText(getLocalizedString("shortcuts_mobiledata_str"));
        lightTitle.setText(getLocalizedString("shortcuts_brightness_str"));
        autoRotationTitle.setText(getLocalizedString("shortcuts_rotate_str"));
        syncTitle.setText(getLocalizedString("shortcuts_sync_str"));
        wifi = (ImageView) view.findViewById(R.id.Bd);
        mobileData = (ImageView) view.findViewById(R.id.pd);
        light = (ImageView) view.findViewById(R.id.jd);
        sound = (ImageView) view.findViewById(R.id.sd);
        autoRotation = (ImageView) view.findViewById(R.id.gd);
        sync = (ImageView) view.findViewById(R.id.yd);
    }

    private void toggleRotation() {
        // The icon and colour follow the new state without reading it back. Both callers have
        // already confirmed write-settings permission.
        if (settingsHelper.isAutoRotateEnabled()) {
            settingsHelper.setAutoRotate(false);
            autoRotation.setImageResource(R.mipmap.Z5);
            autoRotationTitle.setTextColor(getThemeColor(R.color.B));
        } else {
            settingsHelper.setAutoRotate(true);
            autoRotation.setImageResource(R.mipmap.a6);
            autoRotationTitle.setTextColor(getThemeColor(R.color.P1));
        }
    }

    /**
     * Moves to the first step above the current level, and wraps to brightnessLevels[0] at 255 or more. For
     * example, 100 goes to 128, 200 goes to 255, 255 goes to -1 and -1 goes to 63.
     */
    private void cycleBrightness() {
        int currentLevel = settingsHelper.getScreenBrightness();
        // The loop assigns a level for any reading, so this -1 is only a starting value.
        int nextLevel = -1;
        for (int level : brightnessLevels) {
            if (currentLevel < level) {
                nextLevel = level;
                break;
            } else if (currentLevel >= 255) {
                nextLevel = brightnessLevels[0];
                break;
            }
        }
        // The chosen level goes to setWindowBrightness for this activity and to applyBrightness,
        // and then the tile icon is matched to it.
        settingsHelper.setWindowBrightness(this, nextLevel);
        settingsHelper.applyBrightness(nextLevel);
        updateBrightnessIcon(nextLevel);
    }

    private void refreshState() {
        if (settingsHelper.isWifiEnabled()) {
            wifi.setImageResource(R.mipmap.G7);
            wifiTitle.setTextColor(getThemeColor(R.color.P1));
        } else {
            wifi.setImageResource(R.mipmap.w6);
            wifiTitle.setTextColor(getThemeColor(R.color.B));
        }

        // When the device cannot toggle mobile data, the tile is always drawn as off with its own
        // colour.
        if (DeviceUtils.isMobileDataToggleUnsupported()) {
            mobileData.setImageResource(R.mipmap.x4);
            mobileDataTitle.setTextColor(getThemeColor(R.color.s));
        } else {
            if (settingsHelper.isMobileDataEnabled()) {
                mobileData.setImageResource(R.mipmap.y4);
                mobileDataTitle.setTextColor(getThemeColor(R.color.P1));
            } else {
                mobileData.setImageResource(R.mipmap.x4);
                mobileDataTitle.setTextColor(getThemeColor(R.color.B));
            }
        }

        updateSoundIcon();
        // Brightness is read again so that a change made outside this screen shows on return.
        updateBrightnessIcon(settingsHelper.getScreenBrightness());

        if (settingsHelper.isAutoRotateEnabled()) {
            autoRotation.setImageResource(R.mipmap.a6);
            autoRotationTitle.setTextColor(getThemeColor(R.color.P1));
        } else {
            autoRotation.setImageResource(R.mipmap.Z5);
            autoRotationTitle.setTextColor(getThemeColor(R.color.B));
        }
        if (settingsHelper.isMasterSyncEnabled()) {
            sync.setImageResource(R.mipmap.h7);
            syncTitle.setTextColor(getThemeColor(R.color.P1));
        } else {
            sync.setImageResource(R.mipmap.g7);
            syncTitle.setTextColor(getThemeColor(R.color.B));
        }
    }

    @RequiresApi(api = 23)
    private void requestWriteSettingsPermission() {
        // Opens the system screen for this package's write-settings permission. Request code 6
        // brings the result back to onActivityResult.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 6);
    }

    private void toggleMobileData(boolean block0) {
        // Where toggling is unsupported, a tap only opens the roaming settings. Otherwise the
        // state flips, and the tile changes only if the call succeeds.
        if (DeviceUtils.isMobileDataToggleUnsupported()) {
            settingsHelper.openDataRoamingSettings();
        } else {
            if (settingsHelper.isMobileDataEnabled()) {
                if (settingsHelper.setMobileDataEnabled(false)) {
                    mobileData.setImageResource(R.mipmap.x4);
                    mobileDataTitle.setTextColor(getThemeColor(R.color.B));
                }
            } else {
                if (settingsHelper.setMobileDataEnabled(true)) {
                    mobileData.setImageResource(R.mipmap.y4);
                    mobileDataTitle.setTextColor(getThemeColor(R.color.P1));
                }
            }
        }
    }

    /**
     * Cycles sound to vibrate to silent and back to sound, checking the states in the same order
     * as updateSoundIcon.
     */
    private void cycleSoundMode() {
        final boolean audible = settingsHelper.isMediaAudible();
        final boolean vibrate = settingsHelper.isVibrateMode();
        if (audible) {
            sound.setImageResource(R.mipmap.v7);
            soundTitle.setText(getLocalizedString("shortcuts_shock_str"));
            settingsHelper.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } else {
            if (vibrate) {
                sound.setImageResource(R.mipmap.N6);
                settingsHelper.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                soundTitle.setText(getLocalizedString("shortcuts_silent_str"));
            } else {
                sound.setImageResource(R.mipmap.F7);
                soundTitle.setText(getLocalizedString("shortcuts_sound_str"));
                settingsHelper.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        }
    }

    /**
     * Flips the master sync setting and repaints the tile without checking whether the change took
     * effect.
     */
    private void toggleSync() {
        if (settingsHelper.isMasterSyncEnabled()) {
            settingsHelper.setMasterSync(false);
            sync.setImageResource(R.mipmap.g7);
            syncTitle.setTextColor(getThemeColor(R.color.B));
        } else {
            settingsHelper.setMasterSync(true);
            sync.setImageResource(R.mipmap.h7);
            syncTitle.setTextColor(getThemeColor(R.color.P1));
        }
    }

    /**
     * brightnessLevels[0] is tested first because -1 would also pass the "≤ 63" test. Values above 255 or
     * below -1 leave the icon unchanged.
     */
    private void updateBrightnessIcon(int brightness) {
        if (brightness == brightnessLevels[0]) {
            light.setImageResource(R.mipmap.d2);
        } else if (brightness <= brightnessLevels[1]) {
            light.setImageResource(R.mipmap.B3);
        } else if (brightness <= brightnessLevels[2]) {
            light.setImageResource(R.mipmap.e2);
        } else if (brightness <= brightnessLevels[3]) {
            light.setImageResource(R.mipmap.f2);
        } else if (brightness <= brightnessLevels[4]) {
            light.setImageResource(R.mipmap.c2);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 6 is handled. If write permission is now granted the remembered action
        // runs; otherwise the permission screen opens again. The rotation retry is limited to N
        // and later, and pendingRequestCode returns to 0 afterwards.
        if (requestCode == 6) {
            final int buildVersion = Build.VERSION.SDK_INT;
            if (pendingRequestCode == 1) {
                if (Settings.System.canWrite(this)) {
                    cycleBrightness();
                } else {
                    requestWriteSettingsPermission();
                }
            }

            if (buildVersion >= Build.VERSION_CODES.N) {
                if (pendingRequestCode == 2) {
                    if (Settings.System.canWrite(this)) {
                        toggleRotation();
                    } else {
                        requestWriteSettingsPermission();
                    }
                }
            }
            pendingRequestCode = STATE_ZERO;
        }
    }

    protected void onCreate(Bundle savedInstance) {
        // Requested before super.onCreate because a window feature must be set before any content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstance);
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        LogUtils.logDebugTagged("LQ:ShortcutsWidgetActivity------>", "init widget");
        setupDialog();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Repaints every tile on each resume, for example after returning from a settings screen.
        refreshState();
        super.onResume();
    }


    /**
     * Scans installed packages in the package manager's order and returns the first whose name
     * contains either string; for example, com.android.calculator2 matches through calculator.
     * contains is case-sensitive, so both spellings are passed separately. Returns null when
     * nothing matches.
     */
    public PackageInfo findInstalledPackage(Context context, String packageName, String key) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageList = packageManager.getInstalledPackages(0);
        for (int i = 0; i < packageList.size(); i++) {
            PackageInfo packageInfo = packageList.get(i);
            if (packageInfo.packageName.contains(packageName) || packageInfo.packageName.contains(key))
                return packageInfo;
        }
        return null;
    }

    @Override
    protected void viewOnClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.Cd) {
            toggleWifi(false);
        } else if (viewId == R.id.qd) {
            toggleMobileData(false);
        } else if (viewId == R.id.wd) {
            settingsHelper.openSettings();
            finish();
        } else if (viewId == R.id.kd) {
            // Set before the permission check so that onActivityResult knows which action to
            // repeat.
            pendingRequestCode = 1;
            if (Settings.System.canWrite(this)) {
                cycleBrightness();
            } else {
                // The helper is built with request code 6, the code onActivityResult waits for.
                new NotificationPermissionHelper(this, 6);
                NotificationPermissionHelper.checkNotificationPermissions();
            }
        } else if (viewId == R.id.hd) {
            pendingRequestCode = 2;
            if (Settings.System.canWrite(this)) {
                toggleRotation();
            } else {
                new NotificationPermissionHelper(this, 6);
                NotificationPermissionHelper.checkNotificationPermissions();
            }

        } else if (viewId == R.id.td) {
            // From N on, changing the ringer mode needs notification policy access. Without it a
            // dialog asks for that access and the mode is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    NotificationPermissionHelper.showNotificationAccessDialog(this);
                } else {
                    cycleSoundMode();
                }
            } else {
                cycleSoundMode();
            }
        } else if (viewId == R.id.zd) {
            toggleSync();
        } else if (viewId == R.id.l7) {
            // Dismissing first keeps the dialog from staying attached to the finished activity.
            if (widgetDialog != null) {
                widgetDialog.dismiss();
            }

            finish();
            // Started from the application context after finish(), which requires
            // FLAG_ACTIVITY_NEW_TASK.
            Context appContext = AppEnvironment.getContext();
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } else if (viewId == R.id.nd) {
            if (widgetDialog != null) {
                widgetDialog.dismiss();
            }
            // Looks up an installed calculator by package name. If launching it throws, the
            // com.android.calculator2 component is tried next, and a toast reports when neither
            // can be started.
            PackageInfo packageInfo = findInstalledPackage(this, "Calculator", "calculator");
            try {
                if (packageInfo != null) {
                    Intent intent = this.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "not found", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.android.calculator2", "com.android.calculator2.Calculator");
                    startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(this, "not found", Toast.LENGTH_SHORT).show();
                }
            }
            // The activity finishes whether or not a calculator was started.
            finish();
        }

    }
}
