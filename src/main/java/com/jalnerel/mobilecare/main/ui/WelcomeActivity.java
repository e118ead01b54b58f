/*
 * Launch screen: it starts the background service, schedules work, and then either shows the
 * first-run guide or goes straight to MainActivity. registerEvents posts a delayed message: new
 * users get the swipe guide with license links, and others reach the main screen through goToMain.
 * onCreate resets per-key show counters and checks Play services. When no current registration
 * exists or the try-plan flag has changed, it registers for GCM on a pool thread with exponential
 * backoff and posts the id to the server. The showWelcome preference links the two paths, because
 * finishGuide clears it so later launches skip the guide.
 */
package com.jalnerel.mobilecare.main.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.AccountManager;
import app.account.AccountConfig;
import com.jalnerel.mobilecare.activity.TaskOneKeyCleanActivity;
import com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameDbUtil;
import com.jalnerel.mobilecare.clean.scan.helper.AutoScanHelper;
import com.jalnerel.mobilecare.clean.scan.helper.ProcessScanHelper;
import com.jalnerel.mobilecare.framework.api.ApiParamsRequest;
import com.jalnerel.mobilecare.framework.customview.FreeRockDotViewPager;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.helper.DeviceIdHelper;
import com.jalnerel.mobilecare.framework.helper.LocalizeHelper;
import com.jalnerel.mobilecare.framework.helper.ShortcutHelper;
import com.jalnerel.mobilecare.framework.model.SimpleAnimationListener;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.gcm.GcmSendRegisterParamEntity;
import com.jalnerel.mobilecare.gcm.GcmSettings;
import com.jalnerel.mobilecare.patch.utils.PatchManager;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie.AdDefinitionFile;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacySettingsDao;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.system.dao.AppPreferences;
import clean.store.ScanPreferences;
import language.LanguageSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

/**
 * Welcome页面 初始化临时页面
 * <p>
 * 每次进入从welcome进入
 * <p>
 */

public class WelcomeActivity extends BaseActivity {

    /**
     * Delay used for both MSG_ENTER_MAIN and MSG_SHOW_GUIDE in registerEvents, so the splash stays
     * for this long before either path runs.
     */
    private static final long SPLASH_DELAY_MS = 3000;

    /**
     * Handler message codes; onHandleMessage maps MSG_ENTER_MAIN to goToMain and MSG_SHOW_GUIDE to
     * the guide setup.
     */
    private static final int MSG_ENTER_MAIN = 1000;
    private static final int MSG_SHOW_GUIDE = 1001;

    /**
     * Request code passed with the Play services error dialog.
     */
    private static final int PLAY_SERVICES_ERROR_REQUEST = 9000;

    /*
     * 连接gcm时重试次数
     */
    public static final int MAX_REGISTER_ATTEMPTS = 20;

    /**
     * 是否新用户，true-新
     */
    private boolean isNewUser;

    /**
     * Assigned in registerEvents and used by every GCM method here, which all need it assigned
     * before they run.
     */
    private GcmSettings gcmStore;

    /**
     * 后台进行Gcm注册并发送注册数据到app server
     */

    private void registerGcmInBackground() {
        // Runs on a pool thread and makes up to MAX_REGISTER_ATTEMPTS + 1 tries, which is 21,
        // stopping at the first success.
        BackgroundTask.executeOnPool(new Runnable() {
            @Override
            public void run() {
                GoogleCloudMessaging gcm = null;
                String regId;
                // The backoff starts at a random 0 to 999 ms and doubles after each failed try.
                // After the last try the loop stops without sleeping; starting at 400 ms, the
                // sleeps run 400, 800, 1600 ms and so on.
                long backoff = new Random().nextInt(1000);
                for (int i = 0; i <= MAX_REGISTER_ATTEMPTS; i++) {
                    try {
                        LogUtils.logDebug("Attempt #" + i + " to register");
                        if (gcm == null) {
                            // The GCM instance is created once and reused by later attempts.
                            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                        }

                        regId = gcm.register("YOUR_GCM_SENDER_ID");
                        // you should send the registration idto your application server.
                        sendRegistrationToServer(regId);
                        storeRegistrationId(WelcomeActivity.this, regId);
                        break;
                    } catch (Exception e) {
                        LogUtils.logError("Failed to register on attempt " + i + ":" + e);
                        if (i == MAX_REGISTER_ATTEMPTS) {
                            break;
                        }
                        LogUtils.logInfo("Sleeping for " + backoff + " ms before retry");
                        SystemClock.sleep(backoff);
                        backoff *= 2;
                    }
                }
            }
        });
    }

    private void migrateLegacyData() {
        AccountConfig accountConfig = AccountConfig.getInstance();
        // A sign-in type of 3 is cleared and logged out silently on each launch that finds it.
        if (accountConfig.getSigninType() == 3) {
            accountConfig.clearLogin();
            AccountManager.getInstance().logoutSilently();
        }
    }

    /**
     * Stores the registration id and the app versionCode.
     *
     * @param regId registration id
     */
    private void saveRegistrationId(String regId) {
        // Saving the version code with the id lets loadRegistrationId discard the id after an app
        // update.
        int appVersion = AppEnvironment.getVersionCode();
        LogUtils.logInfo("Saving regId on app version " + appVersion);
        gcmStore.setAppVersion(appVersion);
        gcmStore.setRegistrationId(regId);
    }

    /**
     * Static bridge called from the Runnable in registerGcmInBackground.
     */
    static void storeRegistrationId(WelcomeActivity activity, String regId) {
        activity.saveRegistrationId(regId);
    }

    /**
     * Whether GCM can be used; marks it unusable otherwise.
     */
    private boolean isPlayServicesReady() {
        // Short-circuit: checkPlayServices, and any error dialog it shows, runs only when
        // isGcmSupported is false. The method returns false, and marks GCM unusable, only when
        // both checks fail.
        if (!DeviceUtils.isGcmSupported() && !checkPlayServices()) {
            gcmStore.setCanUse(false);
            return false;
        }
        return true;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int code;
        try {
            // A Throwable from the availability call is treated as TIMEOUT.
            code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        } catch (Throwable e) {
            e.printStackTrace();
            code = ConnectionResult.TIMEOUT;
        }
        // SERVICE_VERSION_UPDATE_REQUIRED counts as usable. Other codes return false, showing the
        // recoverable-error dialog unless DeviceUtils suppresses it.
        if (code != ConnectionResult.SUCCESS && code != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            if (GooglePlayServicesUtil.isUserRecoverableError(code)) {
                if (!DeviceUtils.isErrorDialogSuppressed()) {
                    GooglePlayServicesUtil.getErrorDialog(code, this, PLAY_SERVICES_ERROR_REQUEST).show();
                }
            } else {
                LogUtils.logInfo("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration id for application on GCM service, if there
     * is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration id, or empty string if the registration is not
     * complete.
     */
    private String loadRegistrationId() {
        String registrationId = gcmStore.getRegistrationId();
        if (TextUtils.isEmpty(registrationId)) {
            LogUtils.logInfo("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration id
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = gcmStore.getAppVersion();
        int currentVersion = AppEnvironment.getVersionCode();
        if (registeredVersion != currentVersion) {
            LogUtils.logInfo("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * start animation
     */
    @SuppressLint("InlinedApi")
    private void setupGuidePager() {
        // remove a logo cover
        final View splash = findViewById(R.id.Fi);
        // The splash cover fades with anim v and is set to GONE when the animation ends, so it no
        // longer covers the pager.
        Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.v);
        alphaAnimation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                splash.setVisibility(View.GONE);
            }
        });
        splash.startAnimation(alphaAnimation);

        // use guide images to guide user to far know software
        final FreeRockDotViewPager dotPager = (FreeRockDotViewPager) findViewById(R.id.xj);
        final GuideFragmentAdapter adapter = new GuideFragmentAdapter(createGuideFragments());
        dotPager.setAdapter(adapter);
        // the position of the dots
        dotPager.getDotViewLayoutParams().bottomMargin = DeviceUtils.scaleDimension(getResources().getDimension(R.dimen.T0));
        ViewCompat.setLayerType(dotPager, View.LAYER_TYPE_HARDWARE, null);
        dotPager.setVisibility(View.VISIBLE);
        dotPager.setDuration(500);
        dotPager.setOnPageChangeListener(new FreeRockDotViewPager.EmptyPageChangeListener() {

            // Page where the current drag began; it is refreshed whenever the scroll state returns
            // to 0.
            private int startPage = 0;

            // A value of -1 means no offset has been recorded yet for this drag; 1.1 marks the
            // dots as hidden, since it lies above any offset.
            private float lastOffset;

            private int scrollState;

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                if (state == 0) {
                    startPage = dotPager.getCurrentItem();
                    lastOffset = -1f;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // With three pages, adapter.getCount() - 2 is page 1. Dragging forward from page 1
                // past offset 0.5 hides the dots and sets lastOffset to 1.1. Dragging back below
                // 0.5 on that page shows them again and resets lastOffset to -1.
                if (Float.compare(positionOffset, 0f) != 0) {
                    if (Float.compare(lastOffset, 0f) < 0) {
                        lastOffset = positionOffset;
                    }
                    if (Float.compare(positionOffset, lastOffset) > 0) {
                        if (Float.compare(positionOffset, 0.5f) >= 0
                                && position == adapter.getCount() - 2) {
                            lastOffset = 1.1f;
                            dotPager.setDotViewVisibility(View.GONE);
                        }
                    } else if (Float.compare(positionOffset, lastOffset) < 0) {
                        if (Float.compare(positionOffset, 0.5f) < 0
                                && position == adapter.getCount() - 2) {
                            lastOffset = -1f;
                            dotPager.setDotViewVisibility(View.VISIBLE);
                        }
                    }
                }

                // The guide ends, as it does with the start button, when the user is on the last
                // page with the drag started there, no pixel offset and scroll state 1.
                if (position == adapter.getCount() - 1
                        && startPage == position
                        && positionOffsetPixels == 0
                        && scrollState == 1) {
                    finishGuide();
                }
            }
        });
    }


    private void setLicenseAgreementContent() {
        // Shows the license block and wires the start button, which calls finishGuide.
        findViewById(R.id.ka).setVisibility(View.VISIBLE);
        RippleButton enterBtn = (RippleButton) findViewById(R.id.R3);
        enterBtn.setText(getLocalizedString("new_guide_started"));
        enterBtn.setOnClickListener(this::onStartButtonClick);

        TextView licenseText = findViewById(R.id.Rg);
        String temp = getString(R.string.J9);
        // Each link is made clickable as a whole from the localized label, a string resource and
        // color r0. LinkMovementMethod is needed for taps to reach the spans.
        licenseText.setText(ViewUtils.clickableWhole(getLocalizedString("amc_license_agreement"), temp, getColor(R.color.r0)));
        licenseText.setMovementMethod(LinkMovementMethod.getInstance());
        TextView policyText = findViewById(R.id.oh);
        temp = getString(R.string.fg);
        policyText.setText(ViewUtils.clickableWhole(getLocalizedString("privacy_policy"), temp, getColor(R.color.r0)));
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void onStartButtonClick(View v) {
        finishGuide();
    }

    /**
     * create pager data
     *
     * @return Arraylist
     */

    private ArrayList<Fragment> createGuideFragments() {
        // Three pages in this order; the scroll listener's count - 2 and count - 1 checks rely on
        // the list's last entry being the final page.
        ArrayList<Fragment> list = new ArrayList<Fragment>();
        list.add(new FirstGuideFragment());
        list.add(new GuidePageTwoFragment());
        list.add(new GuidePageThreeFragment());
        return list;
    }

    /**
     * send Token to server
     *
     * @param regId token
     */
    protected void sendRegistrationToServer(String regId) {
        // send registration id to the server
        String token = "";
        // The device id is sent as the token only on the try plan; otherwise the token stays
        // empty.
        if (AppPreferences.getInstance().isUserTryPlan()) {
            token = DeviceIdHelper.getDeviceId();
        }
        // Storing the current try-plan value lets onCreate detect a later change and register
        // again.
        AppPreferences.getInstance().setObserveTryToggle(AppPreferences.getInstance().isUserTryPlan());
        GcmSendRegisterParamEntity entity = new GcmSendRegisterParamEntity(regId, token);
        ApiParamsRequest request = new ApiParamsRequest();

        try {
            // GCM is marked usable only after postExecute returns. An ExecutionException or
            // InterruptedException is printed and leaves the flag unchanged.
            LogUtils.logInfo("gcmregister-->" + request.postExecute(entity));
            gcmStore.setCanUse(true);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * click the start button, finish guide pager. then close this activity and
     * enter Main activity
     *
     */
    public void finishGuide() {
        // Cleared first, so the next launch takes the MSG_ENTER_MAIN path in registerEvents.
        AppPreferences.getInstance().setShowWelcome(false);
        // 如果手机语言是英文，创建任务杀手的快捷方式
        if (LanguageManager.getInstance().getLocaleCode().startsWith("values-en")) {
            // 创建任务杀手的快捷方式
            ShortcutHelper.addTaskKillerShortcut(getLocalizedString("task_killer"), this, TaskOneKeyCleanActivity.class, R.mipmap.B7);
        }
        goToMain();
    }

    @Override
    public void onHandleMessage(Message msg) {
        // Messages that arrive once the activity is finishing are dropped, so a finishing splash
        // does not open the guide or MainActivity.
        if (isFinishing()) {
            return;
        }
        switch (msg.what) {
            case MSG_ENTER_MAIN:
                goToMain();
                break;
            case MSG_SHOW_GUIDE:
                // The guide pager and the license area are set up together once the delay ends.
                setupGuidePager();
                setLicenseAgreementContent();
                break;
        }
    }

    @Override
    protected void registerEvents() {

        LogUtils.logInfo("--welcome onCreate-");
        super.registerEvents();

        // 开启后台服务
        Intent defendIntent = new Intent(this, MobileCareService.class);
        startService(defendIntent);

        InstallTracker.recordInstallResult(0, "app_start");

        LanguageManager.getInstance().ensureDefaultLanguage();
        PatchManager.notifyWelcomeActivityCreate(this);

        gcmStore = new GcmSettings();
        // Read from showWelcome, which finishGuide clears. It picks both the delayed message below
        // and the transition used in goToMain.
        isNewUser = AppPreferences.getInstance().isShowWelcome();

        if (isNewUser) {
            handler.sendEmptyMessageDelayed(MSG_SHOW_GUIDE, SPLASH_DELAY_MS);
        } else {
            handler.sendEmptyMessageDelayed(MSG_ENTER_MAIN, SPLASH_DELAY_MS);
        }

        PrivacySettingsDao instance = PrivacySettingsDao.getInstance();
        // The storage path count is stored only while the saved value is 0. A null path list
        // leaves it at 0, so the next launch tries again.
        if (instance.getSdcardNum() == 0) {
            List packageInfos = DeviceUtils.getStoragePaths();
            if (packageInfos != null) {
                instance.setSdcardNum(packageInfos.size());
            }
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // The localization table is loaded here and released in onDestroy; the two welcome texts
        // below read it by the saved language code.
        setContentView(R.layout.z4);
        LocalizeHelper.loadLocalizeLanguage();
        String languageCode = LanguageSettings.getInstance().getLanguageCode();
        ((TextView) findViewById(R.id.wg)).setText(LocalizeHelper.getLocalizedString(languageCode, "app_start_text1"));
        ((TextView) findViewById(R.id.xg)).setText(LocalizeHelper.getLocalizedString(languageCode, "app_start_text2"));
    }

    @Override
    public void showMessageDialog(String message) {
        // Replaces the base dialog with a non-cancelable one that has an OK button and no
        // listener.
        LollipopDialog dialog = new LollipopDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setPositiveButton(getLocalizedString("ok"), null);
        dialog.showDialog();
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        migrateLegacyData();
        // Each launch sets the show counters for keys 1, 3, 4 and 5 back to 0 and their insert-ad
        // flags to false.
        AppPreferences.getInstance().setNewResultShowTimes(1, 0);
        AppPreferences.getInstance().setNewResultShowTimes(3, 0);
        AppPreferences.getInstance().setNewResultShowTimes(4, 0);
        AppPreferences.getInstance().setNewResultShowTimes(5, 0);
        AppPreferences.getInstance().setInsertAdSuccess(1, false);
        AppPreferences.getInstance().setInsertAdSuccess(3, false);
        AppPreferences.getInstance().setInsertAdSuccess(4, false);
        AppPreferences.getInstance().setInsertAdSuccess(5, false);

        if (isPlayServicesReady()) {
            // loadRegistrationId returns an empty string for a missing id, or for one saved under
            // another version code, which forces registration below.
            String registerId = loadRegistrationId();
            Log.e("gcm", "registerId = " + registerId);
            boolean isTryPlan = AppPreferences.getInstance().isUserTryPlan();
            boolean isToggle = AppPreferences.getInstance().isObserveTryToggle();

            // 已经注册的情况不需要重新注册，只在切换试用时重新上报一次注册
            if (registerId == null || registerId.length() == 0 || isTryPlan != isToggle) {
                registerGcmInBackground();
            } else {
                // A valid id with an unchanged try-plan flag marks GCM usable without contacting
                // the server.
                gcmStore.setCanUse(true);
            }
        }

        // Scheduling and data refresh run on a pool thread. Auto scan is scheduled only when
        // enabled, using the saved week and time.
        BackgroundTask.executeOnPool(new Runnable() {
            @Override
            public void run() {
                ProcessScanHelper.scheduleAutoKill(AppEnvironment.getContext());
                ScanPreferences prefs = ScanPreferences.getInstance();
                if (prefs.isAutoScanEnabled()) {
                    AutoScanHelper.scheduleAutoScan(prefs.getAutoScanWeek(), prefs.getAutoScanTime());
                }
                AdDefinitionFile.extractAdDef();
                GameDbUtil.refreshData();
            }
        });
    }

    @Override
    protected void onDestroy() {

        // Releases the localization table loaded in onInitData.
        LocalizeHelper.clearCache();
        super.onDestroy();
    }

    /**
     * enter Main activity
     *
     */
    public void goToMain() {
        LanguageManager.switchLanguage();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        // New users leaving the guide get anim u and v, returning users anim c and d.
        // overridePendingTransition follows finish so that it applies to this exit.
        if (isNewUser) {
            overridePendingTransition(R.anim.u, R.anim.v);
        } else {
            overridePendingTransition(R.anim.c, R.anim.d);
        }
    }

    /**
     * fragment adapter
     */
    private class GuideFragmentAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragments;

        public GuideFragmentAdapter(ArrayList<Fragment> fragments) {
            super(getSupportFragmentManager());
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            // A null list gives zero pages, and getItem then returns null instead of throwing.
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments == null ? null : fragments.get(position);
        }
    }

}
