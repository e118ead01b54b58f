/*
 * Runs the anti-theft screen: three feature tiles (alarm, location, wipe) and a protection toggle.
 * While protection is on, each tile opens the command screen with index 0, 1 or 2. While it is
 * off, each tile runs a local trial instead. The alarm trial needs overlay and location permission
 * and then offers a dialog that fires a device-alarm event. The location trial reads the device
 * position on a worker thread and opens a map URL through locationHandler. The toggle needs
 * overlay permission first, then opens the password screen in set or change mode. Each resume
 * re-requests location permission, redraws the enabled state and may show the helper dialog once.
 */
package com.jalnerel.mobilecare.security.antitheft.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import antitheft.AntiTheftPassDao;
import antitheft.AntiTheftSettings;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.customview.ToggleButton;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleRelativeLayout;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LocationHelper;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NotificationUtils;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.security.antitheft.helperdialog.AntiTheftHelperDialog;
import com.jalnerel.mobilecare.security.antitheft.model.AntiTheftPass;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AntiTheftActivity extends BaseActivity {

    /**
     * 防盗指令的三个功能类型
     */
    public static final int TYPE_ALARM = 1;
    /**
     * onFuncSelected numbers the tiles 1 to 3, while openCommandActivity numbers the same tiles 0
     * to 2.
     */
    public static final int TYPE_LOCATION = 2;
    public static final int TYPE_DELETE = 3;


    /**
     * The "try" labels are shown only while protection is off, marking the tiles that run local
     * trials.
     */
    private TextView alarmTryText, locationTryText, deleteTryText;

    private RippleRelativeLayout deleteLayout;
    private TextView deleteTitle, protectTitle, introText, statusText;
    private ImageView deleteIcon;

    private ToggleButton protectToggle;
    private AntiTheftSettings settings = new AntiTheftSettings();
    private LoadingDialog loadingDialog; // 加载提示框

    /**
     * Reread from the "user" preferences on each resume; helperShown then limits the dialog to one
     * showing per activity instance.
     */
    private boolean showHelper; // 是否显示帮助提示弹窗
    private boolean helperShown;    // 是否已经显示.如果显示过不需要再次显示
    /**
     * Message codes handled by locationHandler; the worker thread in requestLocation sends them.
     */
    private final int MSG_SHOW_LOADING = 1;
    private final int MSG_SHOW_LOCATION = 2;
    private final int MSG_LOCATION_ERROR = 3;
    private LocationHelper locator = new LocationHelper();
    /**
     * Set only by onPermissionResult and starts false, so the alarm trial does nothing until a
     * permission result has arrived.
     */
    private boolean permissionsGranted = false;
    /**
     * Starts true and is set false whenever an overlay check fails. onFuncSelected and
     * onActivityResult re-read it, but the toggle branch of viewOnClick only ever sets it false.
     */
    private boolean canDrawOverlay = true;
    long lastTimestamp = 0l;
    /**
     * Request code sent with the overlay settings intent and matched in onActivityResult.
     */
    public static int REQUEST_OVERLAY_PERMISSION = 16;

    /**
     * onActivityResult continues to the alarm dialog for 0 and to the password screen for 1.
     */
    private int overlayRequestType = 0;//是哪个功能 点击的打开浮窗dialog 0:警笛，1:总开关

    /**
     * Each tile layout reuses the same child ids (title, try label, icon), so most lookups are
     * scoped to that tile's layout to reach its own copy.
     */
    private void initViews() {

        // This view has no other setup; its id shares the toggle's branch in viewOnClick.
        findClickableView(R.id.Qf);

        RippleRelativeLayout contentLayout = (RippleRelativeLayout) findClickableView(R.id.W5);
        contentLayout.setRippleColor(getThemeColor(R.color.e));
        TextView textView = (TextView) contentLayout.findViewById(R.id.y7);
        textView.setText(getLocalizedString("anti_theft_func_alerm"));
        alarmTryText = (TextView) findViewById(R.id.F7);
        alarmTryText.setText(getLocalizedString("anti_theft_try"));
        ImageView imageView = (ImageView) contentLayout.findViewById(R.id.J6);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.mipmap.m);


        RippleRelativeLayout contentLayout2 = (RippleRelativeLayout) findClickableView(R.id.Y5);
        contentLayout2.setRippleColor(getThemeColor(R.color.e));
        TextView textView2 = (TextView) contentLayout2.findViewById(R.id.y7);
        textView2.setText(getLocalizedString("anti_theft_func_location"));
        locationTryText = (TextView) contentLayout2.findViewById(R.id.F7);
        locationTryText.setText(getLocalizedString("anti_theft_try"));
        ImageView imageView2 = (ImageView) contentLayout2.findViewById(R.id.J6);
        imageView2.setScaleType(ImageView.ScaleType.CENTER);
        imageView2.setImageResource(R.mipmap.U2);

        deleteLayout = (RippleRelativeLayout) findClickableView(R.id.Z5);
        deleteLayout.setRippleColor(getThemeColor(R.color.e));
        deleteTitle = (TextView) deleteLayout.findViewById(R.id.y7);
        deleteTitle.setText(getLocalizedString("anti_theft_func_delete"));

        // No text is set here because refreshStatus hides this label in both states.
        deleteTryText = (TextView) deleteLayout.findViewById(R.id.F7);

        ImageView imageView3 = (ImageView) deleteLayout.findViewById(R.id.J6);
        imageView3.setScaleType(ImageView.ScaleType.CENTER);
        imageView3.setImageResource(R.mipmap.H7);

        deleteIcon =  (ImageView) deleteLayout.findViewById(R.id.V0);


        protectTitle = (TextView) findViewById(R.id.B7);
        protectTitle.setText(getLocalizedString("phone_protect"));
        statusText = (TextView) findViewById(R.id.Rf);
        protectToggle = (ToggleButton) findViewById(R.id.Of);
        protectToggle.setOnClickListener(clickListener);

        introText = (TextView) findViewById(R.id.s0);
        introText.setText(getLocalizedString("anti_theft_func_introduce"));
    }

    /**
     * Local trial for a tile, used only while protection is off.
     */
    private void onFuncSelected(int funcType) {

        switch (funcType) {
            case TYPE_ALARM:
                // Rechecked on every tap, so permission granted in system settings is seen without
                // reopening the screen.
                canDrawOverlay = NotificationUtils.canDrawOverlays(getApplicationContext());
                LogUtils.logDebugTagged(AntiTheftActivity.class.getSimpleName(), "flag: " + NotificationUtils.canDrawOverlays(getApplicationContext()));
                // Records that the alarm tile asked (type 0) so onActivityResult resumes the alarm
                // path, and unchecks the toggle. Confirming the dialog opens the system overlay
                // screen for this package.
                if (!canDrawOverlay) {

                    canDrawOverlay = false;
                    overlayRequestType = 0;
                    protectToggle.setChecked(false);
                    // 需要先开启悬浮窗权限，确定后跳转到系统设置页
                    LollipopDialog permissionDialog = new LollipopDialog(this);
                    permissionDialog.setCancelable(true);
                    permissionDialog.setMessage(getLocalizedString("permission_overlay_context"));

                    permissionDialog.setPositiveButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(Button button) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                        }
                    });
                    permissionDialog.showDialog();
                }

                LogUtils.logDebugTagged(AntiTheftActivity.class.getSimpleName() , "isGranted: " + permissionsGranted + "  isCanDrow: " + canDrawOverlay);

                // When the overlay dialog was just shown, this is false and the alarm dialog waits
                // for onActivityResult instead.
                if (permissionsGranted && canDrawOverlay) {
                    showSoundHelpDialog();
                }
                break;
            case TYPE_LOCATION:
                requestLocation();
                break;

            case TYPE_DELETE:
                showToast(getLocalizedString("open_anti_theft_tips"));
                break;


        }
    }

    /**
     * A new dialog is created on every call and replaces the stored reference, which
     * dismissLoadingDialog later uses.
     */
    private void showLoadingDialog() {
        loadingDialog = new LoadingDialog(this, getLocalizedString("loading"), true);
        loadingDialog.show();
    }

    /**
     * Skips when the stored flag is false or the dialog was already shown by this instance; a
     * failure in show is logged and not retried, because helperShown is already set.
     */
    private void showHelperDialog() {
        SharedPreferences sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
        showHelper = sharedPreferences.getBoolean("showHelper", true);
        if (!showHelper || helperShown) {
            return;  // 如果不是首次进入防盗页面，不显示帮助提示
        }
        helperShown = true;
        AntiTheftHelperDialog helperDia = new AntiTheftHelperDialog(this, showHelper);
        try {
            helperDia.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("phone_protect");
    }

    @Override
    protected void onLeftImageClick() {
        super.onLeftImageClick();
        isDoubleClick();
    }

    @Override
    protected void onCenterImageClick() {
        super.onCenterImageClick();
        if (isDoubleClick()) {
            return;
        }
        startActivity(new Intent(this, AntiTheftHelpActivity.class));
    }

    /**
     * Reads the static Context.APP_OPS_SERVICE by reflection, obtains that system service, and
     * invokes its setMode for this package and the calling uid. Returns true only if every
     * reflective step succeeds; any exception gives false.
     */
    public static boolean grantOverlayAppOp(Context context) {
        try {
            Field field = Context.class.getDeclaredField("APP_OPS_SERVICE");
            field.setAccessible(true);
            Object object = field.get(Context.class);
            if (!(object instanceof String)) {
                return false;
            }
            String opsServiceValue = (String) object;
            //noinspection ResourceType
            Object appOps = Context.class.getMethod("getSystemService", String.class)
                    .invoke(context, opsServiceValue);
            Method setMode = appOps.getClass().getDeclaredMethod("setMode", int.class, int.class, String.class, int.class);
            int op = 24; // AppOpsManager.OP_SYSTEM_ALERT_WINDOW
            setMode.invoke(appOps, op, Binder.getCallingUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            // Re-read because the user may leave the settings screen without granting; nothing
            // continues in that case.
            canDrawOverlay = NotificationUtils.canDrawOverlays(getApplicationContext());
            // Continues only when overlay is now allowed: the alarm tile shows the alarm dialog
            // (location permission also needed), the toggle opens the password screen.
            if (canDrawOverlay) {
                if (overlayRequestType == 0) {
                    if (permissionsGranted) {
                        showSoundHelpDialog();
                    }
                } else {
                    //授权成功
                    openPasswordActivity();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base-class initViews with a layout must run first so the no-argument initViews below
        // can find its views.
        super.onCreate(savedInstanceState);
        initViews(R.layout.L);
        leftImage.setVisibility(View.VISIBLE);
        centerImage.setVisibility(View.VISIBLE);
        centerImage.setImageResource(R.mipmap.Y2);
        ((TextView) findViewById(R.id.fwui_center_word)).setText(getLocalizedString("security_anti_theft_help"));
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; its outcome arrives in onPermissionResult with request type 2 and
        // updates permissionsGranted.
        onPermissionsCheck(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        // Refreshing here also picks up changes made on the password or command screens after
        // returning.
        refreshStatus();
        showHelperDialog();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean onPermissionResult(int requestCode, String[] permissions, int requestType, boolean[] grantResults) {
        if (grantResults != null && grantResults.length > 0) {
            if (requestType == 2 || requestType == 1 || requestType == 3) {
                //获取权限返回
                for (boolean isGranted : grantResults) {
                    if (isGranted == false) {
                        permissionsGranted = false;
                    } else {
                        permissionsGranted = true;
                    }

                }
            }
        }
        return super.onPermissionResult(requestCode, permissions, requestType, grantResults);
    }

    @Override
    protected void viewOnClick(View view) {

        // Each tile first drops repeated taps via isDoubleClick, then branches on protection
        // state: open sends a command, closed runs the trial.
        if (view.getId() == R.id.W5) {
            if (isDoubleClick()) {
                return;
            }
            if (settings.isOpen()) {
                openCommandActivity(0);
            } else {

                onFuncSelected(TYPE_ALARM);
            }
        } else if (view.getId() == R.id.Y5) {
            if (isDoubleClick()) {
                return;
            }
            if (settings.isOpen()) {
                openCommandActivity(1);
            } else {

                onFuncSelected(TYPE_LOCATION);

            }

        } else if (view.getId() == R.id.Z5) {
            if (isDoubleClick()) {
                return;
            }
            if (settings.isOpen()) {
                openCommandActivity(2);
            } else {
                onFuncSelected(TYPE_DELETE);
            }
        } else if (view.getId() == R.id.Of || view.getId() == R.id.Qf) {
            // Same overlay flow as the alarm tile, but type 1 makes onActivityResult open the
            // password screen once permission is granted.
            if (!NotificationUtils.canDrawOverlays(getApplicationContext())) {

                canDrawOverlay = false;
                overlayRequestType = 1;
                protectToggle.setChecked(false);
                // 需要先开启悬浮窗权限，确定后跳转到系统设置页
                LollipopDialog permissionDialog = new LollipopDialog(this);
                permissionDialog.setCancelable(true);
                permissionDialog.setMessage(getLocalizedString("permission_overlay_context"));

                permissionDialog.setPositiveButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(Button button) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                    }
                });
                permissionDialog.showDialog();
            }
            // After a failed check this is false, so the password screen opens only later from
            // onActivityResult.
            if (canDrawOverlay) {
                openPasswordActivity();
            }
        }
    }

    /**
     * Mirrors settings.isOpen into the toggle, status text and colour, and the try labels; the
     * delete try label is hidden in both states.
     */
    private void refreshStatus() {
        if (settings.isOpen()) {
            alarmTryText.setVisibility(View.GONE);
            locationTryText.setVisibility(View.GONE);
            deleteTryText.setVisibility(View.GONE);
            protectToggle.setChecked(true);
            statusText.setText(getLocalizedString("enabled"));
            statusText.setTextColor(getThemeColor( R.color.q0));
        } else {
            alarmTryText.setVisibility(View.VISIBLE);
            locationTryText.setVisibility(View.VISIBLE);
            deleteTryText.setVisibility(View.GONE);
            protectToggle.setChecked(false);
            statusText.setText(getLocalizedString("disabled"));
            statusText.setTextColor(getThemeColor( R.color.q1));
        }

    }

    private void dismissLoadingDialog() {
        // Skipped while finishing; loadingDialog is null if no loading dialog has been shown yet.
        if (isFinishing()) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Built during field initialisation without a Looper argument, so it uses the thread that
     * creates the activity, and the callback runs there. That lets the location worker thread
     * change dialogs safely.
     */
    Handler locationHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Messages arriving after the activity starts finishing are consumed and ignored.
            if (isFinishing()) {
                return true;
            }

            switch (msg.what) {
                case MSG_SHOW_LOADING:
                    showLoadingDialog();
                    break;
                case MSG_SHOW_LOCATION:
                    dismissLoadingDialog();
                    // obj is the map URL string built in requestLocation.
                    String url = msg.obj.toString();
                    IntentLauncher.openUrl(url);
                    break;
                case MSG_LOCATION_ERROR:
                    dismissLoadingDialog();
                    // With both providers off, a dialog leads to location settings; otherwise the
                    // failure is reported with a toast.
                    if (!locator.isNetworkEnabled() && !locator.isGpsEnabled()) {
                        MessageDialog errorDia = new MessageDialog(AntiTheftActivity.this);
                        errorDia.setCancelable(false);
                        errorDia.setMessageText(getLocalizedString("location_service_disabled"));
                        errorDia.setNegativeButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {

                            @Override
                            public void onButtonClick(Button button) {
                                IntentLauncher.openLocationSettings();
                            }
                        });
                        errorDia.show();
                    } else {
                        showToast(getLocalizedString("get_location_error"));
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * 执行定位请求
     */
    private void requestLocation() {
        // getLocation blocks, so it runs on its own thread. Every UI change goes through locationHandler.
        new Thread() {
            // Sends the loading message before the blocking call so the dialog appears while the
            // worker waits; exactly one result message follows.
            public void run() {
                locationHandler.sendEmptyMessage(MSG_SHOW_LOADING);
                Location location = locator.getLocation(10 * 1000);
                if (location == null) {
                    locationHandler.sendEmptyMessage(MSG_LOCATION_ERROR);
                } else {
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    // Doubles print in Java's default form: lat 31.2 and lng 121.5 give
                    // "...?q=31.2,121.5".
                    String url = "https://maps.google.com/maps?q=" + lat + "," + lng;
                    Message message = locationHandler.obtainMessage(MSG_SHOW_LOCATION, url);
                    locationHandler.sendMessage(message);
                }

            }
        }.start();
    }

    /**
     * 打开指令发送Activity
     *
     * @param funcType 功能类型
     */
    private void openCommandActivity(int funcType) {
        // funcType is the tile index set in viewOnClick: 0 alarm, 1 location, 2 wipe. CLEAR_TOP
        // reuses an existing command screen in the task instead of stacking another.
        Intent intent = new Intent(this, AntiTheftCommandActivity.class);
        intent.putExtra("func_type", funcType);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 显示安全警笛的开启弹窗提示
     */
    private void showSoundHelpDialog() {
        // The button labelled as the alarm feature fires the device-alarm trial event; the cancel
        // button has no listener.
        MessageDialog dialog = new MessageDialog(AntiTheftActivity.this);
        dialog.setMessageText(getLocalizedString("anti_theft_sound_help_tip"));
        dialog.setPositiveButton(getLocalizedString("cancel"), null);
        dialog.setNegativeButton(getLocalizedString("anti_theft_func_alerm"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                // 打开安全警笛功能
                EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.anti_theft_try_devicealarm");
            }
        });
        dialog.setPositiveButton(getLocalizedString("cancel"), null);
        dialog.applyThemeColor();
        dialog.show();

    }

    /**
     * 打开密码输入页
     */
    private void openPasswordActivity() {
        // With no stored password, or an empty one, param1 is 0 (set a password); otherwise it is
        // 2 (change it).
        AntiTheftPass pass = AntiTheftPassDao.getInstance(AntiTheftActivity.this).queryPass();
        Intent intent = new Intent(this, AntitheftPasswordActivity.class);
        if (pass == null || StringUtils.isEmpty(pass.getPass())) {//设置密码
            intent.putExtra("param1", 0);
            startActivity(intent);
        } else {//修改密码
            intent.putExtra("param1", 2);
            startActivity(intent);
        }
        // This runs right after startActivity, before the password screen returns; onResume
        // refreshes again when the user comes back.
        refreshStatus();
    }

}
