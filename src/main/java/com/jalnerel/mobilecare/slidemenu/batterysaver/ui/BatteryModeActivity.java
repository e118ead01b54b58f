/*
 * Shows live battery state (level, plug source, temperature, voltage and an estimated time to full
 * or to empty) above a list of stored battery modes, and lets the user select, edit, add or delete
 * those modes. BatteryReceiver copies each ACTION_BATTERY_CHANGED broadcast into a BatteryState.
 * updateBatteryDisplay and updateViews then render that state, and updateLevelBar draws an
 * animated level marker while charging. Modes are read and written through BatteryModeDao and
 * applied through BatteryModeController. An editor result, a mode_changed event or a confirmed
 * delete each reload modeList from the DAO and refresh the adapter and the add button. The
 * receiver and event listener registered in onCreate are removed in onDestroy.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import battery.saver.BatteryModeDao;
import battery.saver.BatterySaverPrefs;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.ReboundImageView;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PowerUsageEstimator;
import com.jalnerel.mobilecare.framework.util.StringEncoder;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.settings.ui.BatteryPreferenceActivity;
import com.jalnerel.mobilecare.slidemenu.batterysaver.adapter.BaseModeAdapter;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.BatteryModeController;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.NotificationPermissionHelper;
import com.jalnerel.mobilecare.slidemenu.batterysaver.model.BatteryMode;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.statusbar.BatteryNotifyController;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields are filled in two steps: initControllers sets up the controller, DAO and modeList, and
 * setupViews sets up the views. Both the battery receiver and the handler read this shared state
 * on the main thread.
 */
public class BatteryModeActivity extends BaseActivity {

    /**
     * Holds the plug type text and is shown only while the battery status is charging.
     */
    private ViewGroup chargeInfoLayout;

    private ProgressBar powerProgressBar;

    private TextView powerPercentText;

    private TextView plugTypeText;

    private TextView batteryTipText;

    private TextView temperatureText;

    private TextView voltageText;

    /**
     * Emptied and refilled by updateLevelBar with the level line and light strip, and visible only
     * while charging.
     */
    private RelativeLayout levelBarLayout;

    /**
     * Created on the first updateLevelBar call and reused afterwards, with new size and margins
     * set on each call.
     */
    private RelativeLayout.LayoutParams powerLineParams;

    private RelativeLayout.LayoutParams lightParams;

    /**
     * Kept so a running sweep can be cancelled before the next one is built.
     */
    private TranslateAnimation lightAnimation;

    /**
     * Request code for BatteryModeModifyActivity; onHandleMessage also treats a message whose what
     * is 200 as a reload.
     */
    private static final int REQUEST_CODE_MODIFY_MODE = 200;

    /**
     * Levels above this fill the primary progress and levels at or below it the secondary
     * progress. For example, a level of 15 shows as secondary 15, primary 0.
     */
    private static final int LOW_POWER_LEVEL = 20;

    /**
     * Same value as the literal request code passed to NotificationPermissionHelper in onCreate.
     */
    private static final int PERMISSION_REQUEST_CODE = 2;

    /**
     * Handler message posted when a mode_changed event arrives, causing the list to be reloaded.
     */
    private static final int MSG_RELOAD_MODES = 3;

    /**
     * Handler message whose msg.obj carries the BatteryMode to delete.
     */
    private static final int MSG_DELETE_MODE = 4;

    /**
     * 添加模式
     */
    private ReboundImageView addModeButton;

    /**
     * 电池状态信息
     */
    private BatteryState batteryState;

    /**
     * 电池模式列表
     */
    private ModeListAdapter modeAdapter;

    /**
     * 电池当前电量百分比了
     */
    private String powerPercentage;

    /**
     * 电池当前电量
     */
    private int powerValue;

    /**
     * 上一个电量
     */
    private int lastPowerValue = 0;

    /**
     * 电量线的高度
     */
    private int levelLineHeight = 0;

    /**
     * 电池模式列表
     */
    private List<BatteryMode> modeList = new ArrayList<BatteryMode>();

    /**
     * 模式数据库操作
     */
    private BatteryModeDao modeDao;

    /**
     * 模式控制器
     */
    private BatteryModeController modeController;

    /**
     * Supplies the first-run flag checked in onCreate and the add time used in the discharge
     * estimate.
     */
    private BatterySaverPrefs saverPrefs = new BatterySaverPrefs();


    /**
     * Created in registerBatteryReceiver; unregisterReceiver in onDestroy needs this same
     * instance.
     */
    private BatteryReceiver batteryReceiver;

	private NotificationPermissionHelper permissionHelper;

    /**
     * The title is the localized string under the key battery.
     */
    @Override
    protected Object getTitleData() {
        return getLocalizedString("battery");
    }

    /**
     * Runs on the main thread for each battery change, including the sticky intent delivered right
     * after registration, and refreshes every battery view.
     */
    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent batteryIntent) {
            if (batteryIntent != null && Intent.ACTION_BATTERY_CHANGED.equals(batteryIntent.getAction())) {
                LogUtils.logError("ACTION_BATTERY_CHANGED");
                // Besides returning the percentage text, this call also sets powerValue.
                powerPercentage = parseBatteryLevel(batteryIntent);
                if (batteryState == null) {
                    // The state is created on the first broadcast and reused after that. Until
                    // then batteryState stays null, which updateViews tolerates.
                    batteryState = new BatteryState();
                }
                batteryState.status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                batteryState.plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                batteryState.level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Voltage arrives in millivolts and temperature in tenths of a degree Celsius, so
                // 4123 becomes 4.123 V and 312 becomes 31.2 °C.
                batteryState.voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000D;
                batteryState.temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10D;
                updateBatteryDisplay(batteryState);
            }
        }

    }

    /**
     * Formats temperature in both scales plus the voltage, then passes the state to updateViews.
     * Example: 31.2 °C gives 31.2*9/5+32 = 88.16, shown as 31.2℃/88.2℉, and 4.123 V is shown as
     * 4.12V.
     */
    private void updateBatteryDisplay(BatteryState state) {
        powerValue = state.getLevel();
        double f = state.getTemperature() * 9D / 5D + 32D;

        String celsius = StringEncoder.bytesToString("℃".getBytes(), "UTF-8");
        String fahrenheit = StringEncoder.bytesToString("℉".getBytes(), "UTF-8");

        NumberFormat numberFormatter = new DecimalFormat("#0.00");
        NumberFormat numberFormatTemperature = new DecimalFormat("#0.0");
        String temperature = String.format("%s%s/%s%s", numberFormatTemperature.format(state.getTemperature()), celsius, numberFormatTemperature.format(f), fahrenheit);
        temperatureText.setText(temperature);

        voltageText.setText(String.format("%sV", numberFormatter.format(state.getVoltage())));
        updateViews(state);
    }


    /**
     * Snapshot of the latest battery broadcast; BatteryReceiver writes the fields directly and the
     * rest of the activity reads them through the getters.
     */
    private class BatteryState {
        private int status;

        private int level;

        private int plugged;

        private double voltage;

        private double temperature;

        @SuppressWarnings("unused")
        private int getLevel() {
            return level;
        }

        @SuppressWarnings("unused")
        private int getPlugged() {
            return plugged;
        }

        @SuppressWarnings("unused")
        private int getStatus() {
            return status;
        }

        @SuppressWarnings("unused")
        private double getTemperature() {
            return temperature;
        }

        @SuppressWarnings("unused")
        private double getVoltage() {
            return voltage;
        }
    }

    /**
     * Turns the raw level into a whole percentage by integer division, stores it in powerValue and
     * returns it with a percent sign. For example, level 90 on scale 200 gives 45 and "45%".
     */
    private String parseBatteryLevel(Intent batteryIntent) {
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        powerValue = (level * 100) / scale;
        return String.valueOf(powerValue) + "%";
    }

    /**
     * Updates the progress bar, the percentage text and the tip line, picking a branch by charging
     * status. A null state still updates the bar and text before returning.
     */
    private void updateViews(BatteryState state) {
        // 读取粘性广播刷新当前电量
        parseBatteryLevel(this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        LogUtils.logError("powerValue " + powerValue);
        LogUtils.logError("mPowerPercentage " + powerPercentage);
        if (powerValue > LOW_POWER_LEVEL) {
            powerProgressBar.setSecondaryProgress(0);
            powerProgressBar.setProgress(powerValue);
        } else {
            powerProgressBar.setSecondaryProgress(powerValue);
            powerProgressBar.setProgress(0);
        }
        powerPercentText.setText(powerPercentage);
        // The controller is created on demand so the estimate calls below always have an instance.
        if (modeController == null) {
            modeController = new BatteryModeController();
        }
        modeController.parseLevel(powerPercentage);
        if (state == null) {
            return;
        }
        int status = state.getStatus();
        // Charging shows the level bar, the plug type and the time to full.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            levelBarLayout.setVisibility(View.VISIBLE);
            updateLevelBar();
            chargeInfoLayout.setVisibility(View.VISIBLE);
            int plugged = state.getPlugged();
            String plugType = "";
            // Plug sources other than AC and USB leave the label empty.
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    plugType = getLocalizedString("battery_info_plugged_ac");
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    plugType = getLocalizedString("battery_info_plugged_usb");
                    break;
            }
            plugTypeText.setText(plugType);
            batteryTipText.setText(String.format("%s%s", getLocalizedString("battery_doctor_to_full"), modeController.estimateRemainingTime()));
        } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            levelBarLayout.setVisibility(View.GONE);
            chargeInfoLayout.setVisibility(View.GONE);
            batteryTipText.setText(getLocalizedString("battery_power_full"));
            lastPowerValue = 0;
        } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            levelBarLayout.setVisibility(View.GONE);
            chargeInfoLayout.setVisibility(View.GONE);
            lastPowerValue = 0;
            modeController.setLevel(powerValue);
            int changeTime = modeController.adjustedDrain(saverPrefs.getAddTime());
            LogUtils.logInfo("changeTime: " + changeTime);
            batteryTipText.setText(String.format("%s%s", getLocalizedString("battery_doctor_expected"), modeController.formatDuration(changeTime)));
        }

    }

    /**
     * Loads the initial mode off the main thread, then on the main thread previews it, marks the
     * first run done and sends a mode_changed event. This activity answers that event itself by
     * reloading its list.
     */
    private class ModeApplyTask extends BackgroundTask<Void, Integer, BatteryMode> {

        @Override
        protected BatteryMode doInBackground(Void... params) {
            return modeController.loadInitialMode();
        }

        @Override
        protected void onPostExecute(BatteryMode mode) {
            if (mode != null) {
                modeController.previewMode(mode);
                saverPrefs.setBatteryFirst(true);
                // Brightness is a percentage; -1 is kept as is, and other values are scaled to
                // 0–255, so 40 becomes 40*255/100 = 102.
                int screen_brightness = mode.getBrightPercentage();
                if (screen_brightness != -1)
                    screen_brightness = screen_brightness * 255 / 100;
                Map<String, String> decribe = new HashMap<>();
                decribe.put("addTime", String.valueOf(new BatterySaverPrefs().getAddTime()));
                decribe.put("brightValue", String.valueOf(screen_brightness));
                EventCenter.getInstance().sendMapEvent("com.jalnerel.mobilecare.event.mode_changed", decribe);
                decribe.clear();
                // The notification controller is started only when a mode was loaded.
                BatteryNotifyController.getInstance().start();
            }
        }
    }

    /**
     * 初始化控制器
     */
    private void initControllers() {
        // Must run before setupViews, which reads modeList to fill the adapter and set the add
        // button.
        modeController = new BatteryModeController();
        modeDao = new BatteryModeDao(AppEnvironment.getContext());
        modeList = loadModes();
    }

    /**
     * 初始化电池信息UI布局
     */
    private void setupViews() {
        //初始化Toolbar
        leftImage.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.fwui_left_word)).setText(getLocalizedString("tools_battery_mode_settings"));
        centerImage.setImageResource(R.mipmap.A3);
        ((TextView) findViewById(R.id.fwui_center_word)).setText(getLocalizedString("tools_battery_mode_usage"));
        centerImage.setVisibility(View.VISIBLE);
        //初始化headview
        ViewGroup parent = (ViewGroup) this.getLayoutInflater().inflate(R.layout.e0, null);
        // The header is inflated on its own and attached to the list further down, so every
        // battery view lives in the list's first row.
        ViewGroup powerGroup = (ViewGroup) parent.findViewById(R.id.X1);
        levelBarLayout = (RelativeLayout)powerGroup.findViewById(R.id.p1);
        powerProgressBar = (ProgressBar) powerGroup.findViewById(R.id.J1);
        powerPercentText = (TextView) powerGroup.findViewById(R.id.o1);
        plugTypeText = (TextView) powerGroup.findViewById(R.id.n1);
        chargeInfoLayout = (ViewGroup) powerGroup.findViewById(R.id.m1);
        chargeInfoLayout.setVisibility(View.GONE);
        batteryTipText = (TextView) parent.findViewById(R.id.Wh);

        ViewGroup info = (ViewGroup) parent.findViewById(R.id.q1);
        temperatureText = (TextView) info.findViewById(R.id.R1);
        ((TextView) info.findViewById(R.id.S1)).setText(getLocalizedString("battery_temperature_desc"));
        voltageText = (TextView) info.findViewById(R.id.Y1);
        ((TextView) info.findViewById(R.id.Z1)).setText(getLocalizedString("battery_voltage_desc"));
        ((TextView)info.findViewById(R.id.j1)).setText(PowerUsageEstimator.getBatteryCapacityText());
        ((TextView)info.findViewById(R.id.k1)).setText(getLocalizedString("battery_capacity_desc"));

        //初始化modelist
        ListView modeListView = (ListView) this.findViewById(R.id.Z9);
        // Added as a non-selectable header so it scrolls with the modes; the adapter's positions
        // do not include it.
        modeListView.addHeaderView(parent, null, false);

        // Clicks on this button are handled in viewOnClick under the same id.
        addModeButton = (ReboundImageView) findClickableView(R.id.s1);
        addModeButton.setVisibility(View.VISIBLE);
        addModeButton.setActionDownImageRes(R.mipmap.i2);
        addModeButton.setActionCancelImageRes(R.mipmap.h2);


        modeAdapter = new ModeListAdapter(this);
        modeListView.setAdapter(modeAdapter);
        modeAdapter.setItems(modeList);
        modeAdapter.notifyDataSetChanged();

		// Measures the progress bar after the first layout pass, and the listener then removes
		// itself so this runs only once. updateLevelBar uses the height for the light strip.
		ViewTreeObserver observer = powerProgressBar.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				powerProgressBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				levelLineHeight = powerProgressBar.getMeasuredHeight();
			}
		});

        updateAddButton(modeList.size());
    }

    /**
     * Never returns null: a null result from the DAO becomes an empty list, so callers can call
     * size and iterate. The DAO is created on demand for calls made before initControllers.
     */
    private List<BatteryMode> loadModes() {
        if (modeDao == null) {
            modeDao = new BatteryModeDao(AppEnvironment.getContext());
        }
        List<BatteryMode> initList = modeDao.getAllModes();
        if (initList == null) {
            return new ArrayList<>();
        }
        return initList;
    }

    /**
     * Also subscribes to mode_changed events, which arrive in onMessageReceived;
     * unregisterBatteryReceiver undoes both registrations.
     */
    private void registerBatteryReceiver() {
        LogUtils.logVerboseTagged("mobile care", "register");
        batteryReceiver = new BatteryReceiver();
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, batteryFilter);
        registerMessage("com.jalnerel.mobilecare.event.mode_changed");
    }

    /**
     * MSG_RELOAD_MODES has no break and falls through into case 200, so both reload the list from
     * the DAO, refresh the add button and re-read the battery level.
     */
    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case MSG_RELOAD_MODES:
                LogUtils.logError("initListDatas");
                // 继续重新加载列表
            case 200:
                modeList = loadModes();
                modeAdapter.setItems(modeList);
                modeAdapter.notifyDataSetChanged();
                updateAddButton(modeList.size());
                updateViews(batteryState);
                break;
            // Deletes the mode from the database first, then removes the same object from the
            // in-memory list by equals and redraws. The add button can reappear once the count
            // drops below six.
            case MSG_DELETE_MODE:
                modeDao.deleteMode((BatteryMode) msg.obj);
                modeList.remove(msg.obj);
                modeAdapter.setItems(modeList);
                modeAdapter.notifyDataSetChanged();
                updateAddButton(modeList.size());
                updateViews(batteryState);
                break;
        }
    }

    private void unregisterBatteryReceiver() {
        LogUtils.logVerboseTagged("mobile care", "unregister");
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.mode_changed", messageListener);
        unregisterReceiver(batteryReceiver);
    }
    @Override
    protected void onMessageReceived(Intent intent) {
        super.onMessageReceived(intent);
        if (intent != null) {
            String actionName = intent.getAction();
            if ("com.jalnerel.mobilecare.event.mode_changed".equals(actionName)) {
                // 重载ModeList
                handler.sendEmptyMessage(MSG_RELOAD_MODES);
            }
        }
    }

    @Override
    protected void onLeftImageClick() {
        // Returns early when isDoubleClick reports a repeated tap, so the settings screen opens
        // once.
        if (isDoubleClick()) {
            return;
        }
        Intent _intent = new Intent(this, BatteryPreferenceActivity.class);
        startActivity(_intent);
    }

    @Override
    protected void onCenterImageClick() {
        // Same repeated-tap guard before opening the usage screen.
        if (isDoubleClick()) {
            return;
        }
        Intent _intent = new Intent(this, BatteryUsageActivity.class);
        startActivity(_intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_MODIFY_MODE:
                modeList = loadModes();
                modeAdapter.setItems(modeList);
                updateAddButton(modeList.size());
                updateViews(batteryState);
                for (BatteryMode mode : modeList) {
                    if (mode.isChecked()) {
                        modeController.applyMode(mode);
                    }
                }
                break;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerBatteryReceiver();
        initViews(R.layout.h0);
		initControllers();
        setupViews();
		permissionHelper = new NotificationPermissionHelper(this, 2);
		NotificationPermissionHelper.checkNotificationPermissions();
        if (!saverPrefs.isBatteryFirst()) {
            modeController = new BatteryModeController();
            new ModeApplyTask().execute(null, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        addModeButton.release();
        unregisterBatteryReceiver();
    }

    @Override
    protected void onResume() {
        // Records a launch from the shortcut action on each resume. It also refreshes the add
        // button, which viewOnClick disables before opening the editor.
        super.onResume();
        String action = getIntent().getAction();
        if(!TextUtils.isEmpty(action) && TextUtils.equals("action.from.shrotcut",action)){
            InstallTracker.recordInstallResult(93, "batterysaver_by_new_shortcut");
        }
        updateAddButton(modeList.size());
    }

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public boolean onPermissionResult(int requestCode,
	                                  String[] permissions, int grantResults, boolean[] grantValues) {
		if (grantValues != null) {
			if (grantValues.length > 0 && grantValues[0]) {
				switch (grantResults) {
					case PackageManager.PERMISSION_GRANTED:
						LogUtils.logError("isGranted");
						break;
				}
			}
		}
		return super.onPermissionResult(requestCode, permissions, grantResults, grantValues);
	}

	/**
     * 更新充电时的电量刻度线和光效动画
     */
    private void updateLevelBar() {
        if (lastPowerValue == powerValue) {
            return;
        }
        levelBarLayout.removeAllViews();
        ImageView powerImageView = new ImageView(this);
        if (powerLineParams == null) {
            powerLineParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        powerImageView.setImageResource(R.mipmap.M1);
        powerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        int marginLeft = (int) (powerValue / 100.0f * DeviceUtils.dpToPx(150));
        LogUtils.logInfoTagged("marginLeft", "marginLeft=" + marginLeft);
        powerLineParams.width = DeviceUtils.dpToPx(1);
        powerLineParams.height = DeviceUtils.dpToPx(122);
        powerLineParams.setMargins(marginLeft, 0, 0, 0);
        powerLineParams.addRule(RelativeLayout.CENTER_VERTICAL);
        powerImageView.setLayoutParams(powerLineParams);
        // The line is left out at 0 and 100, where it would sit at an end of the track.
        if (powerValue > 0 && powerValue < 100)
            levelBarLayout.addView(powerImageView);
        ImageView lightView = new ImageView(this);
        lightView.clearAnimation();
        if (lightParams == null) {
            lightParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lightView.setImageResource(R.mipmap.P1);
        lightView.setAlpha(0.7f);
        lightView.setScaleType(ImageView.ScaleType.FIT_XY);
        int marginLeftLight = marginLeft - DeviceUtils.dpToPx(30);
        lightParams.width = DeviceUtils.dpToPx(30);
        lightParams.height = levelLineHeight - DeviceUtils.dpToPx(2);
        lightParams.setMargins(marginLeftLight, 0, 0, 0);
        lightParams.addRule(RelativeLayout.CENTER_VERTICAL);
        lightView.setLayoutParams(lightParams);
        // The light needs a positive left margin; with a 30 dp strip on a 150 dp track, that means
        // a level of roughly more than 20.
        if (powerValue > 0 && powerValue < 100 && marginLeftLight > 0) {
            // Any earlier sweep is cancelled before a new one replaces it, because the layout is
            // rebuilt with fresh views each time.
            if (lightAnimation != null) {
                lightAnimation.cancel();
            }
            lightAnimation = new TranslateAnimation(-1.5f * (marginLeftLight + lightParams.width), 1.5f * lightParams.width, 0, 0);
            lightAnimation.setDuration(3000);
            lightAnimation.setStartTime(0);
            // Repeats Integer.MAX_VALUE times, restarting from the left every 3 seconds.
            lightAnimation.setRepeatCount(Integer.MAX_VALUE);
            lightAnimation.setRepeatMode(Animation.RESTART);
            lightView.setAnimation(lightAnimation);
            levelBarLayout.addView(lightView);
            lightAnimation.startNow();
        }
        lastPowerValue = powerValue;
    }

    /**
     * 界面更新后根据模式数量更新按钮
     *
     * @param count
     */
    private void updateAddButton(int count) {
        if (count >= 6 || count == 0) {
            addModeButton.setClickable(false);
            addModeButton.setVisibility(View.GONE);
        } else {
            addModeButton.setClickable(true);
            addModeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void viewOnClick(View v) {
        switch (v.getId()) {
            case R.id.s1:
				if(NotificationPermissionHelper.checkNotificationPermissions()) {
					// The button is disabled before the double-tap check so a second tap is
					// ignored; onResume re-enables it through updateAddButton.
					addModeButton.setClickable(false);
					if (isDoubleClick()) {
						return;
					}
					if (modeList.size() >= 6) {
						showToast(getLocalizedString("battery_mode_over_tip"));
						return;
					}
					//add
					InstallTracker.recordInstallResult(35, "battery_saver_btn_add");
					Intent intent = new Intent();
					intent.setClass(BatteryModeActivity.this, BatteryModeModifyActivity.class);
					this.startActivityForResult(intent, REQUEST_CODE_MODIFY_MODE);
				}
                break;
            default:
                break;
        }

    }

    /**
     * Binds each mode row and handles select, edit and delete, reading and replacing the
     * activity's modeList and using its modeDao and modeController.
     */
    private class ModeListAdapter extends BaseModeAdapter {

        private ModeListAdapter(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId() {
            return R.layout.f0;
        }

        @Override
        public void bindView(final View parent, final int position) {
            final CheckBox checkBox = (CheckBox) findView(parent, R.id.j4);
            final TextView textView = (TextView) findView(parent, R.id.k8);
            final TextView descView = (TextView) findView(parent, R.id.Q4);
            ImageView deleteView = (ImageView) findView(parent, R.id.g7);

            deleteView.setVisibility(View.VISIBLE);
            final BatteryMode mode = (BatteryMode) this.getItem(position);
            if(mode.isChecked()){
                checkBox.setChecked(true);
            }else{
                checkBox.setChecked(false);
            }

            // A long press offers deletion only for a mode that is not selected and is named
            // battery mode custom1 or battery mode custom2. Every branch returns false, so the
            // press is not consumed.
            parent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
					if(NotificationPermissionHelper.checkNotificationPermissions()) {
						if (mode.isChecked()) {
							return false;
						}
						if (!mode.getModeName().equals("battery mode custom1") && !mode.getModeName().equals("battery mode custom2")) {
							return false;
						}
						showDeleteDialog(mode, v);
						return false;
					}else {
						return false;
					}
                }
            });

            // A tap opens the editor with this mode as a serialized extra; the result comes back
            // through onActivityResult with REQUEST_CODE_MODIFY_MODE.
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					if(NotificationPermissionHelper.checkNotificationPermissions()) {
						Log.e("view click", "onInitView: ");
						BatteryMode item = (BatteryMode) modeAdapter.getItem(position);
						Intent intent = new Intent();
						intent.setClass(v.getContext(), BatteryModeModifyActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("batterymode", item);
						intent.putExtras(bundle);
						startActivityForResult(intent, REQUEST_CODE_MODIFY_MODE);
					}
                }
            });

            // The CheckBox has already toggled itself when this runs. If it just became unchecked
            // it is set back, so the selected mode cannot be cleared. If it just became checked,
            // every stored mode is rewritten so only modes with this name are checked, the list is
            // replaced and the mode is applied. The rebind after notifyDataSetChanged then draws
            // the box from the stored state.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					if(NotificationPermissionHelper.checkNotificationPermissions()) {
						if(!checkBox.isChecked()){
							checkBox.setChecked(true);
						}else{
							checkBox.setChecked(false);
							List<BatteryMode> chosList = loadModes();
							for (BatteryMode selecte : chosList) {
								if (selecte.getModeName().equals(mode.getModeName())) {
									selecte.setChecked(true);
								} else {
									selecte.setChecked(false);
								}
								modeDao.updateMode(selecte);
							}
							modeList = chosList;
							setItems(modeList);
							modeController.applyMode(mode);
						}
						notifyDataSetChanged();
					}else{
						if(!checkBox.isChecked()) {
							checkBox.setChecked(true);
						}else{
							checkBox.setChecked(false);
						}
					}
                }
            });
            deleteView.setImageResource(R.mipmap.E);
            // The four built-in names get localized labels, with no description for the initial
            // mode. Any other mode shows its own tag name and description.
            String name = mode.getModeName();
            if ("battery mode initial".equals(name)) {
                textView.setText(getLocalizedString("battery_mode_name_initial"));
                descView.setVisibility(View.GONE);
            } else if ("battery mode ultimate".equals(name)) {
                textView.setText(getLocalizedString("battery_mode_name_ultimate"));
                descView.setVisibility(View.VISIBLE);
                descView.setText(getLocalizedString("battery_mode_name_ultimate_desc"));
            } else if ("battery mode day".equals(name)) {
                textView.setText(getLocalizedString("battery_mode_name_day"));
                descView.setVisibility(View.VISIBLE);
                descView.setText(getLocalizedString("battery_mode_name_day_desc"));
            } else if ("battery mode night".equals(name)) {
                textView.setText(getLocalizedString("battery_mode_name_night"));
                descView.setVisibility(View.VISIBLE);
                descView.setText(getLocalizedString("battery_mode_name_night_desc"));
            } else {
                textView.setText(mode.getModeTagName());
                descView.setVisibility(View.VISIBLE);
                descView.setText(mode.getModeDescription());
            }
        }

        /**
         * 长按列表删除的提示框
         *
         * @param mode
         * @param view
         */
        private void showDeleteDialog(final BatteryMode mode, View view) {
            // The button labelled delete posts MSG_DELETE_MODE with this mode to the activity
            // handler, which removes it from the database and the list. The cancel button has no
            // listener.
            final MessageDialog dialog = new MessageDialog(view.getContext());
            dialog.setMessageText(getLocalizedString("battery_mode_delete_tip"));
            dialog.setPositiveButton(getLocalizedString("cancel"), null);
            dialog.setNegativeButton(getLocalizedString("delete"), new MessageDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(Button btn) {
                    Message msg = new Message();
                    msg.obj = mode;
                    msg.what = MSG_DELETE_MODE;
                    handler.sendMessage(msg);
                }
            });
            dialog.setPositiveButton(getLocalizedString("cancel"), null);
            dialog.applyThemeColor();
            dialog.show();
        }

    }
}
