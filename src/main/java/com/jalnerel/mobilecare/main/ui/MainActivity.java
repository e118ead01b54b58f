/*
 * Main screen activity: it shows MainFragment in a container, wires a header helper for promotion
 * buttons and a slide-menu controller, and keeps both in step with language and account changes.
 * Language handling runs through LanguageSettings flags. A pending change or a missed-pack tip,
 * checked on resume and on the download-success event, leads either to a confirm dialog or to
 * LanguagePkgUpgradeActivity, whose result returns through onActivityResult. isActive gates the
 * download-event dialog, and resumed backs up the foreground check. onCreate also runs a signature
 * check, shortcut setup, an update prompt and the weekly report launch.
 */
package com.jalnerel.mobilecare.main.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.account.helper.IabManager;
import com.jalnerel.mobilecare.activity.TaskOneKeyCleanActivity;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.helper.LocalizeHelper;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.helper.ShortcutHelper;
import com.jalnerel.mobilecare.framework.helper.SignatureVerifier;
import com.jalnerel.mobilecare.framework.permission.PermissionChecker;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.main.dialog.UpdateRecommendManager;
import com.jalnerel.mobilecare.main.helper.ProductPromotionHelper;
import com.jalnerel.mobilecare.main.helper.SlideMenuController;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.patch.utils.PatchManager;
import com.jalnerel.mobilecare.settings.ui.LanguagePkgUpgradeActivity;
import com.jalnerel.mobilecare.system.dao.NewFeatureTipPreferences;
import com.jalnerel.mobilecare.update.UpdateCheckManager;
import com.jalnerel.mobilecare.pruductpromotion.dao.PromotionConfig;
import com.jalnerel.mobilecare.weeklyreport.ReportPrefs;
import com.jalnerel.mobilecare.weeklyreport.WeeklyReportActivity;
import app.taskkill.TaskConfigPrefs;
import language.LanguageSettings;

import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Request code shared by showLanguagePkgUpgrade and onActivityResult to pick out the language
     * pack screen's result.
     */
    private static final int LANGUAGE_REQUEST_CODE = 1000;

    private MainFragment homeFragment;
    /**
     * Set to null in onDestroy after unregister. onMessageReceived checks for null, while onResume
     * and onAccountTypeChanged call it directly.
     */
    private ProductPromotionHelper headerHelper;
    private SlideMenuController mainViewHelper;

    /**
     * 跟onPause事件同步变换
     */
    private boolean isActive = true;
    /**
     * Created on first use and then reused, so a request that arrives while it is showing is
     * dropped instead of stacking a second dialog.
     */
    private LollipopDialog languageChangeDialog = null;

    /**
     * Android 11 存储权限设置干扰弹窗
     */
    private LollipopDialog storagePermissionDialog = null;

    @Override
    protected Object getTitleData() {
        return getLocalizedString("app_name");
    }

    /**
     * True between onResume and onPause; isMainActivityForeground falls back to it when the task
     * query throws.
     */
    private boolean resumed = false;

    @Override
    protected void registerEvents() {
        super.registerEvents();

        AccountTypeHelper.getInstance().checkAccount();
        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.network_state_changed");
        // Subscribes to the language switch event, which onMessageReceived answers by refreshing
        // the menu, fragment and header labels.
        registerMessage("com.jalnerel.mobilecare.event.language_change");

        PatchManager.notifyMainActivityCreate(this);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        initViews(R.layout.c2);

        // Takes views such as leftButton, headerIcon and R.id.jg, so it is built only after
        // initViews has put the layout in place.
        headerHelper = new ProductPromotionHelper(this, leftButton, rightButton, leftImage, centerImage, bearWaveView, headerIcon, findViewById(R.id.jg));
        mainViewHelper = new SlideMenuController(this, headerIcon);

        homeFragment = new MainFragment();
        replaceFragmentDefaultAnim(R.id.A4, homeFragment, false);
    }

    @Override
    protected void onMessageReceived(Intent msgIntent) {
        String action = msgIntent.getAction();
        // On a language switch, every part holding translated text redraws; headerHelper may
        // already be null after onDestroy.
        if ("com.jalnerel.mobilecare.event.language_change".equals(action)) {
            mainViewHelper.updateTexts();
            homeFragment.refreshLabels();
            if (headerHelper != null) {
                LogUtils.logInfo("PPH-->LANGUAGE_CHANGE_EVENT");
                headerHelper.refreshButtons();
            }
        } else if ("com.jalnerel.mobilecare.event.language_down_success".equals(action)) {
            LanguageSettings settings = LanguageSettings.getInstance();
            // The dialog shows only when a change is pending, the activity is active, no language
            // resources are loaded and the device locale is not a built-in language. The pending
            // flag is cleared first, so a repeated download event does not show it again.
            if (settings.isLanguageChangePending()) {
                if (isActive) {
                    LanguageResourceLoader loader = LanguageResourceLoader.getInstance();
                    LanguageManager languageManager = LanguageManager.getInstance();
                    if (!loader.isLoaded() && !languageManager.isSupportedLanguage(languageManager.getLocaleCode())) {
                        settings.setLanguageChangePending(false);
                        showLanguageChangeDialog();
                    }
                }
            }
        }
    }

    @Override
    protected void onBackClick() {
        // The back action handled here opens the slide menu drawer.
        mainViewHelper.openDrawer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LanguageSettings settings = LanguageSettings.getInstance();
        // Result of LanguagePkgUpgradeActivity. On OK the language_change event is sent only if
        // the pack for the saved code exists. If it is missing, or the result is anything other
        // than OK, the saved code reverts to values-en.
        if (requestCode == LANGUAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (LanguageManager.isLanguagePackPresent(settings.getLanguageCode())) {
                    EventCenter.getInstance().sendStringEvent("com.jalnerel.mobilecare.event.language_change", "change_language_code", settings.getLanguageCode());
                } else {
                    showToast(getLocalizedString("language_change_failed"));
                    settings.setLanguageCode("values-en");
                }
            } else {// 没下载到语言包，切回英文
                settings.setLanguageCode("values-en");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mainViewHelper.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 签名校验，失败退出
        if (!new SignatureVerifier().checkSignature()) {
            System.exit(0);
        }

        TaskConfigPrefs prefs = TaskConfigPrefs.getInstance();
        String languageCode = LanguageManager.getInstance().getLocaleCode();
        // The flag is turned off before the shortcut is added, so later starts skip this unless
        // the flag is set again. English locales get the shortcut from WelcomeActivity.finishGuide
        // instead.
        if (prefs.isAutoCreateShortcut() && !languageCode.startsWith("values-en")) {
            prefs.setAutoCreateShortcut(false);
            ShortcutHelper.addTaskKillerShortcut(getLocalizedString("task_killer"), this, TaskOneKeyCleanActivity.class, R.mipmap.B7);
        }
        // SDK_INT > N selects API 25 and up, where dynamic shortcuts exist.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            ShortcutHelper.publishDynamicShortcuts(this);
        }

            UpdateRecommendManager updateRecommendManager = new UpdateRecommendManager(this);
            updateRecommendManager.showRecommend();

        // The weekly report opens once a week while the server's switch allows it ("1").
        if ("1".equals(new PromotionConfig().getWeeklyReportStatus()) && new ReportPrefs().isReportDue()) {
            startActivity(new Intent(this, WeeklyReportActivity.class));
        }

    }

    @Override
    protected void onDestroy() {
        // Cleared before unregistering, so the download-event path stops showing dialogs.
        // headerHelper is then nulled to match the null check in onMessageReceived.
        isActive = false;
        headerHelper.unregister();
        headerHelper = null;
        super.onDestroy();
        IabManager.getInstance().endConnection();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The slide menu gets the key first; the default handling runs only if it does not consume
        // it.
        return mainViewHelper.handleKeyEvent(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        resumed = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mainViewHelper.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        resumed = true;

        // While the swipe-menu tip is pending, the header icon gets the m1 background. On Android
        // 8.0 and up it stays cleared, just as it does when no tip is due.
        boolean showTip = new NewFeatureTipPreferences().isSwipeMenuTip();
        if (showTip) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ViewUtils.setBackgroundDrawable(headerIcon, null);
            } else {
                headerIcon.setBackgroundResource(R.drawable.m1);
            }
        } else {
            ViewUtils.setBackgroundDrawable(headerIcon, null);
        }
        if (mainViewHelper != null) {
            mainViewHelper.refreshRecommendBear();
        }

        LogUtils.logInfoTagged("checkPermission", checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) + "");
        // Below Android 11 the runtime storage permission is requested as request type 0, whose
        // rationale comes from getPermissionRationale. From Android 11, all-files access is
        // handled by checkStoragePermission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            onPermissionsCheck(PermissionChecker.getStoragePermissions(), 0);
        }
        LogUtils.logInfoTagged("PPH-->", "onResume");
        headerHelper.refreshButtons();

        LanguageSettings languageSettings = LanguageSettings.getInstance();
        LanguageManager languageManager = LanguageManager.getInstance();
        LanguageResourceLoader loader = LanguageResourceLoader.getInstance();
        // Same test as the download event, with one addition: a resource zip must exist for the
        // device locale. The pending flag is cleared before the dialog shows.
        if (languageSettings.isLanguageChangePending()) {
            String languageCode = languageManager.getLocaleCode();
            if (!loader.isLoaded() && !languageManager.isSupportedLanguage(languageCode) && loader.hasResourceZip(languageCode)) {
                languageSettings.setLanguageChangePending(false);
                showLanguageChangeDialog();
            }
        }

        // If the saved language is usable by any route (loaded, zip present or built in), the
        // method returns here and leaves the flag set, so the check repeats on the next resume.
        // Otherwise the download screen opens and the flag is cleared.
        if (languageSettings.isMissedTipPending()) {
            String languageCode = languageSettings.getLanguageCode();
            if (loader.isLoaded() || loader.hasResourceZip(languageCode) || languageManager.isSupportedLanguage(languageCode)) {
                return;
            }
            showLanguagePkgUpgrade();
            languageSettings.setMissedTipPending(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        UpdateCheckManager.checkNeedShowUpdateTips(this);
    }

    private void showLanguagePkgUpgrade() {
        // The localization table is loaded only for this lookup and cleared right after the
        // activity starts.
        LocalizeHelper.loadLocalizeLanguage();
        String title = LocalizeHelper.getLocalizedString(LanguageSettings.getInstance().getLanguageCode(), "language_missed_tip");
        Intent intent = new Intent(this, LanguagePkgUpgradeActivity.class);
        // The zip name is the saved code plus .zip, so values-fr becomes values-fr.zip.
        intent.putExtra("zipName", LanguageSettings.getInstance().getLanguageCode() + ".zip");
        intent.putExtra("title", title);
        startActivityForResult(intent, LANGUAGE_REQUEST_CODE);
        LocalizeHelper.clearCache();
    }

    private void showLanguageChangeDialog() {
        // Lazily created, then reused; a dialog already on screen makes this call return without
        // changes.
        if (languageChangeDialog == null) {
            languageChangeDialog = new LollipopDialog(this);
        }
        if (languageChangeDialog.isDialogShowing()) {
            return;
        }
        // The texts use the saved language code while OK adopts the device locale code. The table
        // loaded here is released after showDialog.
        LocalizeHelper.loadLocalizeLanguage();
        String languageCode = LanguageSettings.getInstance().getLanguageCode();
        String msg = LocalizeHelper.getLocalizedString(languageCode, "language_change_to_tip");
        languageChangeDialog.setHasTitle(false);
        languageChangeDialog.setMessage(msg);
        languageChangeDialog.setNegativeButton(LocalizeHelper.getLocalizedString(languageCode, "cancel"), null);
        languageChangeDialog.setPositiveButton(LocalizeHelper.getLocalizedString(languageCode, "ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                LanguageManager languageManager = LanguageManager.getInstance();
                String code = languageManager.getLocaleCode();
                // OK saves the device locale code as the app language. The change event is sent
                // only when its pack is present; otherwise only the saved code changes here.
                LanguageSettings.getInstance().setLanguageCode(code);
                if (LanguageManager.isLanguagePackPresent(code)) {
                    EventCenter.getInstance().sendStringEvent("com.jalnerel.mobilecare.event.language_change", "change_language_code", languageManager.getLocaleCode());
                }
            }
        });
        languageChangeDialog.showDialog();
        LocalizeHelper.clearCache();
    }

    /**
     * Android 11 及以上需要申请所有文件访问权限
     */
    public void checkStoragePermission() {
        // Nothing to do below Android 11, or when all-files access is already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
            return;
        }
        if (storagePermissionDialog == null) {
            storagePermissionDialog = new LollipopDialog(MainActivity.this);
        }
        if (storagePermissionDialog.isDialogShowing()) {
            return;
        }
        // Non-cancelable, with a single allow button that leads to openStoragePermissionSettings.
        storagePermissionDialog.setCancelable(false);
        storagePermissionDialog.setMessage(getLocalizedString("file_manager_tip"));
        storagePermissionDialog.setPositiveButton(getLocalizedString("file_manager_allow"), (button) -> {
            openStoragePermissionSettings(button);
        });
        storagePermissionDialog.showDialog();
    }

    private void openStoragePermissionSettings(Button button) {
        try {
            // Opens the system all-files access screen in a new, cleared task. Any exception from
            // startActivity is caught, and the dialog is dismissed either way.
            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            MainActivity.this.startActivity(intent);
        } catch (Exception e) {
        }
        storagePermissionDialog.dismiss();
    }


    @Override
    public boolean onPermissionResult(int requestCode, String[] permissions, int grantResult, boolean[] denied) {
        // Acts only when grantResult is 0 and denied has entries: each false entry calls finish(),
        // and then the base class handles the result.
        if (denied != null && denied.length > 0 && grantResult == 0) {
            for (int i = 0; i < denied.length; i++) {
                if (!denied[i]) {
                    finish();
                }
            }
        }
        return super.onPermissionResult(requestCode, permissions, grantResult, denied);
    }

    public boolean isMainActivityForeground() {
        // 获取 ActivityManager 对象
        try {
            // Reads the top activity of the most recent task and tests its short class name for
            // the MainActivity path.
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            // 获取任务栈中的最顶层 RunningTaskInfo 对象
            List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
            String className = null;
            if (null != taskInfos) {
                // An empty task list makes get(0) throw; like any other exception here, that
                // returns the resumed flag.
                className = taskInfos.get(0).topActivity.getShortClassName();
            }
            // 判断最顶层任务是否是 MainActivity 的实例
            boolean isMainActivity = !TextUtils.isEmpty(className)
                    && className.contains(".main.ui.MainActivity");

            return isMainActivity;

        } catch (Exception e) {
            // 异常时直接判断resume状态
            return resumed;
        }
    }

    @Override
    protected void onAccountTypeChanged(boolean isVip) {
        // On an account type change, both the menu and the header refresh for the new status.
        mainViewHelper.refresh();
        headerHelper.onAccountChanged();
    }

    @Override
    protected String getPermissionRationale(int requestType) {
        // Request type 0 is the storage request made in onResume; any other type gets an empty
        // rationale.
        switch (requestType) {
            case 0:
                return getLocalizedString("permission_storage_request_msg");
            default:
                return "";
        }
    }

}
