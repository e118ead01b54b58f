/*
 * Runs the privacy-locker password screen. A keypad fragment reports each submitted password, and
 * the activity either checks it against the stored MD5 hash or runs a two-entry create/reset flow,
 * depending on openMode read from the launch intent. Before any check it loads privacy data: on
 * Android 11+ it asks for all-files access, and below that for runtime permissions; it then syncs
 * through PrivacyDataManager, whose onSyncFinished callback fills passwordInfo. A correct unlock
 * may first run a restore-and-re-encode migration behind a spinning dialog. firstPassword,
 * awaitingOldPassword, pendingLoad and openLockerOnResult carry the flow across keypad
 * submissions, dialogs and activity results.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.permission.PermissionChecker;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.Md5Utils;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.main.dialog.PermissionDialog;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacySettingsDao;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.PasswordKeypadFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.CreatePasswordTask;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.FileEncodeHelper;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PasswordChangeTask;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyDataManager;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyPasswordResetTask;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyRestoreTask;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrivacyPasswordActivity extends BaseActivity implements PasswordKeypadFragment.PasswordSubmitListener, PrivacyDataManager.SyncListener {

    /**
     * Request code for starting PrivacyPasswordProtectionActivity; onActivityResult matches on it.
     */
    public static final int RESULT_FIRST = 1;
    public static final int RESULT_SECOND = 2;

    /**
     * Default mode: verify the stored password, then open the locker, running a migration first
     * when one is needed.
     */
    public static final int MODE_UNLOCK = 1;

    /**
     * Two-entry set/reset mode; when no PasswordInfo arrives in the intent, onCreate first asks
     * for the old password.
     */
    private static final int MODE_SETUP = 2;

    /**
     * Entered only from onActivityResult after the protection questions succeed; it sets a new
     * password like MODE_SETUP but without the old-password step.
     */
    private static final int MODE_ENTRY = 3;

    /**
     * Verify-only mode: a correct password returns RESULT_OK with passwordInfo and finishes.
     */
    private static final int MODE_LOCKER = 4;

    /**
     * Unlock mode that afterwards opens the locker on tab index 3 instead of its default screen.
     */
    private static final int MODE_OPEN_LOCKER = 5;

    /**
     * Only ever seen in the intent; onCreate rewrites it to MODE_UNLOCK.
     */
    private static final int MODE_PROTECTION = 6;

    private final int mDefaultMode = MODE_UNLOCK;
    private final int mResetMode = MODE_SETUP;

    /**
     * 当前密码输入界面的显示模式
     */
    public int openMode;

    /**
     * 用户设置的隐私密码信息
     */
    public PasswordInfo passwordInfo;

    private TextView tipView;
    private ImageView loadingIcon;
    private LoadingDialog loadingDialog;
    private LollipopDialog migrationDialog;

    /**
     * First entry of the two-entry flow; empty or null means none is held yet, which
     * TextUtils.isEmpty treats the same.
     */
    private String firstPassword = "";

    /**
     * True while the load started by onCreate or onPermissionResult is pending, so onSyncFinished
     * only refreshes the hint instead of finishing.
     */
    private boolean pendingLoad;
    /**
     * Remembers the forceRefresh flag across the trip to the all-files settings screen, so request
     * code 2 can retry the same load.
     */
    private boolean pendingReload;
    /**
     * Set when setup mode has no PasswordInfo, so the next entry is checked as the old password
     * before new entries are collected.
     */
    private boolean awaitingOldPassword = false;
    /**
     * Set after the protection-question flow, so the reload following a reset opens the locker.
     */
    private boolean openLockerOnResult = false;

    /**
     * File count from the last sync state; zero with DB version 5 or higher lets an unlock skip
     * migration.
     */
    private int dataCount;

    /**
     * Created only in onRestoredFiles; its dialog is dismissed when instance state is saved.
     */
    private FileEncodeHelper fileMigrator;
    private PasswordKeypadFragment passwordFragment;
    private PrivacySettingsDao privacySettings = PrivacySettingsDao.getInstance();

    private RotateAnimation rotateAnimation;

    @Override
    protected Object getTitleData() {
        return getLocalizedString("privacy");
    }

    /**
     * Creates a new password through CreatePasswordTask. On success it forces a reload. Because
     * pendingLoad was already cleared by the first load, onSyncFinished then finishes, and since
     * passwordInfo had been null it opens the question activity.
     */
    private void showPasswordCheck(String newPassword) {
        CreatePasswordTask createTask = new CreatePasswordTask(this, new CreatePasswordTask.CreatePasswordCallback() {
            @Override
            public void onError(String message) {
                PrivacyPasswordActivity.this.showMessageDialog(message);
            }

            @Override
            public void onSuccess(PasswordInfo newInfo) {
                PrivacySettingsDao.getInstance().setSecurityTip(true);
                PrivacyPasswordActivity.this.loadPrivacyData(true);
            }
        });
        createTask.execute(new String[]{newPassword});
    }

    /**
     * With forceRefresh false, a sync state PrivacyFileDao accepts is reused without a dialog;
     * otherwise a full sync runs and onSyncFinished completes it.
     */
    private void loadPrivacyData(boolean forceRefresh) {
        // Android 11+ needs all-files access before the privacy data can be read
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            // Kept so the result with request code 2 can rerun this load with the same flag once
            // the user returns from settings.
            pendingReload = forceRefresh;
            new PermissionDialog.Builder(this)
                    .setMessage(getLocalizedString("privacylocker_file_manage_permission_desc"))
                    .setActionListener(this::openFileAccessSettings)
                    .setCloseListener(this::exitOnCancel)
                    .create()
                    .show();
        } else {
            PrivacyDataManager dataManager = PrivacyDataManager.getInstance();

            if (!forceRefresh) {
                PrivacyFileDao privacyDao = PrivacyFileDao.getInstance();
                PrivacyDataManager.SyncState syncState = dataManager.getCurrentState();
                if (syncState != null) {
                    dataCount = syncState.count;
                    // Only a state accepted by the DAO short-circuits; a rejected or null state
                    // falls through to a fresh sync.
                    if (privacyDao.setDbFiles(syncState)) {
                        passwordInfo = privacyDao.getPasswordInfo();
                        pendingLoad = false;
                        updateHintText();
                        return;
                    }
                }
            }

            // The loading dialog is created here and dismissed in onSyncFinished, which relies on
            // it being non-null.
            dataManager.startSync(true, this);
            loadingDialog = new LoadingDialog(this, getLocalizedString("privacy_db_init_tips"), false);
            loadingDialog.show();
        }
    }

    /**
     * Builds an unlock intent that, after success, opens the locker's tab index 3.
     */
    public static Intent createFileManagerIntent(Context context) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("param1", MODE_OPEN_LOCKER);
        return intent;
    }

    /**
     * CLEAR_TOP brings an existing instance of this screen forward instead of stacking a second
     * one.
     */
    public static Intent createBaseIntent(Context context) {
        Intent intent = new Intent(context, PrivacyPasswordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * param2 equal to 1 makes onCreate move the task to the back right away.
     */
    public static Intent createOpenIntent(Context context, int openMode) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("param1", MODE_PROTECTION);
        intent.putExtra("param2", openMode);
        return intent;
    }

    /**
     * Omitting passwordInfo makes setup start by asking for the old password.
     */
    public static Intent createEditIntent(Context context, PasswordInfo passwordInfo) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("param1", MODE_SETUP);
        if (passwordInfo != null) {
            intent.putExtra("param2", passwordInfo);
        }
        return intent;
    }

    /**
     * Builds a verify-only intent; the caller receives RESULT_OK with passwordInfo in param2.
     */
    public static Intent createResetIntent(Context context) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("param1", MODE_LOCKER);
        return intent;
    }

    /**
     * Finishes first; the startActivity calls that follow still run from the finishing activity.
     * File headers are re-encoded unless a previous run reported a change, and the destination is
     * chosen in order: email binding, locker tab, locker.
     */
    private void finishAndNavigate() {
        finish();
        if (!privacySettings.isUpdateHeaderEnabled()) {
            migrateProtectedFiles(passwordInfo);
        }

        // A non-empty mDef4 turns the email-bind prompt off, so the check below skips it.
        if (!TextUtils.isEmpty(passwordInfo.mDef4)) {
            privacySettings.setEmailBindTip(false);
        }

        if (privacySettings.isEmailBindTipEnabled()) {
            privacySettings.setEmailBindTip(false);
            startActivity(PrivacyBindEmailActivity.getStartIntent(this, passwordInfo, true));
        } else if (openMode == MODE_OPEN_LOCKER) {
            openLockerTab();
        } else {
            openLocker();
        }
    }

    /**
     * Opens the locker on tab index 3, passing passwordInfo as param1.
     */
    private void openLockerTab() {
        finish();
        Intent intent = new Intent(PrivacyPasswordActivity.this, PrivacyLockerActivity.class);
        intent.putExtra("tab_index", 3);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("param1", passwordInfo);
        startActivity(intent);
    }

    private void openLocker() {
        finish();
        startActivity(PrivacyLockerActivity.createIntentWithOptions(PrivacyPasswordActivity.this, passwordInfo, true, false));
    }

    /**
     * The forgot-password button shows only when security questions exist; updateHintText refines
     * this later by mode and email binding.
     */
    private void initViews() {
        TextView actionBarTitle = findViewById(R.id.Hf);
        actionBarTitle.setText(getLocalizedString("privacy_msg"));

        tipView = findViewById(R.id.Gf);
        tipView.setText(getLocalizedString("set_password_tip"));
        if (passwordInfo != null && passwordInfo.havePasswordProblem()) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(getLocalizedString("forgot_password"));
        } else {
            leftButton.setVisibility(View.GONE);
        }

        passwordFragment = new PasswordKeypadFragment();

        PasswordKeypadFragment.PasswordRules rules = new PasswordKeypadFragment.PasswordRules();
        // Passwords of 4 to 20 characters are accepted by the keypad before onPasswordSubmitted
        // fires.
        rules.setMinLength(4);
        rules.setMaxLength(20);
        passwordFragment.setPasswordRules(rules);
        passwordFragment.setListener(this);

        replaceFragmentDefaultAnim(R.id.Fa, passwordFragment, false);
    }

    /**
     * Setup branch: with nothing held, "1234" becomes firstPassword. A second "1234" resets the
     * password if one exists and creates one otherwise. A different second entry opens the
     * mismatch confirm. Unlock modes verify the hash instead.
     */
    private void checkEnteredPassword(String password) {
        if (passwordInfo == null || openMode == MODE_SETUP || openMode == MODE_ENTRY) {
            // A wrong old password only clears the input with no message; a correct one moves on
            // to collecting the new password.
            if (awaitingOldPassword) {
                passwordFragment.resetInput();
                if (isPasswordCorrect(password)) {
                    awaitingOldPassword = false;
                    updateHintText();
                }
            } else if (TextUtils.isEmpty(firstPassword)) {
                firstPassword = password;
                passwordFragment.resetInput();
                updateHintText();
            } else if (password.equals(firstPassword)) {
                if (passwordInfo != null) {
                    showResetPasswordDialog(password);
                } else {
                    showPasswordCheck(password);
                }
            } else {
                showResetConfirm();
            }
        } else {
            // A wrong password gets no feedback from this method.
            if (isPasswordCorrect(password)) {
                if (openMode == MODE_LOCKER) {
                    returnResult();
                    finish();
                } else {
                    // Migration is skipped only when the DB is version 5 or newer and the last
                    // sync counted no files. Otherwise the screen is kept on while the restore
                    // runs.
                    if (passwordInfo.mDBVersion >= 5 && dataCount <= 0) {
                        finishAndNavigate();
                    } else {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        showMigrationDialog();
                    }
                }
            }
        }
    }

    /**
     * Request code 2 matches onActivityResult, which retries loadPrivacyData. If nothing handles
     * the per-app settings screen, the general all-files screen is used; any failure finishes this
     * screen.
     */
    private void openFileAccessSettings(View v) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            PackageManager pm = getPackageManager();
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            if (resolveInfos.isEmpty()) {
                intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            }
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            finish();
        }
    }

    private void exitOnCancel(View v) {
        finish();
    }

    /**
     * Resets using the current passwordInfo. On success it returns the result when in setup mode,
     * forces a reload, and re-encodes the protected files with the new info.
     */
    private void showResetPasswordDialog(String password) {
        PrivacyPasswordResetTask resetTask = new PrivacyPasswordResetTask(this, new PrivacyPasswordResetTask.ResetCallback() {
            @Override
            public void onFailure(String message) {
                PrivacyPasswordActivity.this.showMessageDialog(message);
            }

            @Override
            public void onSuccess(PasswordInfo newInfo) {
                PrivacyPasswordActivity activity = PrivacyPasswordActivity.this;
                activity.showToast(activity.getLocalizedString("reset_password_ok_tip"));
                if (activity.openMode == MODE_SETUP) {
                    activity.returnResult();
                }

                activity.loadPrivacyData(true);
                activity.migrateProtectedFiles(newInfo);
            }
        }, false, passwordInfo);
        resetTask.execute(new String[]{password});
    }

    /**
     * Sends passwordInfo as it stands at call time in param2.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("param2", passwordInfo);
        setResult(RESULT_OK, intent);
    }

    private void setTipText(String tip) {
        tipView.setText(getLocalizedString(tip));
    }

    /**
     * Non-cancelable dialog with an icon spinning one turn every 500 ms until stopped.
     * PrivacyRestoreTask reports to migrationListener, which starts FileEncodeHelper;
     * taskListener.onFinished then stops the spinner and navigates.
     */
    @SuppressLint("InflateParams")
    private void showMigrationDialog() {
        migrationDialog = new LollipopDialog(this);
        migrationDialog.setCustomView(getLayoutInflater().inflate(R.layout.z3, null));
        migrationDialog.setCancelable(false);
        View dialogView = migrationDialog.getCustomView();
        TextView dialogTitle = dialogView.findViewById(R.id.Ec);
        this.loadingIcon = dialogView.findViewById(R.id.Ic);
        dialogTitle.setText(getLocalizedString("data_migration_tips"));
        migrationDialog.showDialog();

        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        loadingIcon.setVisibility(View.VISIBLE);
        loadingIcon.startAnimation(rotateAnimation);
        PrivacyRestoreTask.newInstance(this, migrationListener).start();
    }

    /**
     * Clears the header flag first; only onFileChanged sets it back, so if the task never reports
     * a change, the next finishAndNavigate runs this again.
     */
    private void migrateProtectedFiles(PasswordInfo info) {
        privacySettings.setUpdateHeader(false);
        new PasswordChangeTask(info, new PasswordChangeTask.PasswordChangeListener() {
            @Override
            public void onFilesUpdated(List<File> files, PasswordInfo info) {
                PrivacyFileDao fileDao = PrivacyFileDao.getInstance();
                for (File file : files) {
                    // Only headers marked isThum "0" become database records; path and date are
                    // stored decrypted, and a negative insert result is logged.
                    HashMap<String, String> header = PrivacyFileCrypter.readPrivacyHeader(file);
                    PrivacyProtectionInfo protectionInfo = new PrivacyProtectionInfo();
                    if (header != null && header.get("isThum") != null && header.get("isThum").equals("0")) {
                        protectionInfo.mOldFile = PrivacyFileCrypter.decryptBase64String(header.get("path"));
                        protectionInfo.mDecodeFile = file.getPath();
                        protectionInfo.mFiletype = Integer.parseInt(header.get("type"));
                        protectionInfo.mUser = header.get("password");
                        protectionInfo.mDef1 = PrivacyFileCrypter.decryptBase64String(header.get("date"));
                        long result = fileDao.insertPrivacyInfo(protectionInfo);
                        if (result < 0) {
                            LogUtils.appendLog("Failed to add to the database" + "\npath = " + protectionInfo.mDecodeFile, LogUtils.getLogFile("privacy_locker.log", false));
                        }
                    }
                }
            }

            @Override
            public void onFileError() {

            }

            @Override
            public void onFileChanged() {
                privacySettings.setUpdateHeader(true);
            }
        }).start();
    }

    /**
     * The left button hides in locker, setup and entry modes, or when neither questions nor a
     * bound email exist. The tip depends on whether a password exists, the mode, the old-password
     * step and whether a first entry is held.
     */
    private void updateHintText() {
        if (openMode == MODE_LOCKER || openMode == MODE_SETUP || openMode == MODE_ENTRY || passwordInfo == null || (!passwordInfo.havePasswordProblem() && !passwordInfo.haveBindEmail())) {
            leftButton.setVisibility(View.GONE);
        } else if (passwordInfo != null && (passwordInfo.havePasswordProblem() || passwordInfo.haveBindEmail())) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(getLocalizedString("forgot_password"));
        }

        if (passwordInfo == null) {
            if (!StringUtils.isEmpty(firstPassword)) {
                setTipText("input_password_again");
            } else {
                setTipText("set_password_tip");
            }
        } else {
            if (openMode == MODE_SETUP || openMode == MODE_ENTRY) {
                if (awaitingOldPassword) {
                    setTipText("reset_password_input_old_pwd_tip");
                } else if (StringUtils.isEmpty(firstPassword)) {
                    setTipText("reset_password_tip");
                } else {
                    setTipText("input_password_again");
                }
            } else {
                setTipText("enter_password_tip");
            }
        }
    }

    /**
     * The MD5 of the input must equal either mPassword or mDef3; passwordInfo must be non-null
     * here.
     */
    protected boolean isPasswordCorrect(String input) {
        String password = Md5Utils.getMd5String(input);
        return (password != null && (password.equals(passwordInfo.mPassword) || password.equals(passwordInfo.mDef3)));
    }

    /**
     * Security questions take priority over email recovery; the question screen's result returns
     * with RESULT_FIRST.
     */
    @Override
    protected void onLeftButtonClick() {
        if (passwordInfo == null) {
            return;
        }

        if (passwordInfo.havePasswordProblem()) {
            Intent intent2 = new Intent(PrivacyPasswordActivity.this, PrivacyPasswordProtectionActivity.class);
            intent2.putExtra("param2", passwordInfo);
            intent2.putExtra("type", 2);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent2, RESULT_FIRST);
        } else if (passwordInfo.haveBindEmail()) {
            startActivity(PrivacyGetPwdFromEmailActivity.getStartIntent(this, passwordInfo));
        }
    }

    /**
     * Cancel clears the keypad but keeps firstPassword, so the next entry is compared against it
     * again; OK drops firstPassword and restarts collection.
     */
    public void showResetConfirm() {
        LollipopDialog dialog = new LollipopDialog(this);
        dialog.setCancelable(false);
        dialog.setMessageText(getLocalizedString("reset_input_password_msg"));
        dialog.setNegativeButton(getLocalizedString("cancel"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                passwordFragment.resetInput();
            }
        });
        dialog.setPositiveButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                firstPassword = null;
                passwordFragment.resetInput();
                updateHintText();
            }
        });
        dialog.showDialog();
    }

    /**
     * Storage loss is only reported in a dialog here.
     */
    @Override
    protected void onDataRefresh() {
        showDialog(null, getLocalizedString("sdcard_removed_tip"), true);
    }

    /**
     * Passing the questions switches to MODE_ENTRY, so the next two matching entries reset the
     * password, and openLockerOnResult makes the following reload open the locker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_FIRST:
                if (resultCode == RESULT_OK) {
                    if (passwordFragment != null) {
                        passwordFragment.clearAllInput();
                    }

                    openMode = MODE_ENTRY;
                    openLockerOnResult = true;
                    updateHintText();
                }
                break;
            // Return from the all-files settings screen; loadPrivacyData asks again if access is
            // still missing.
            case 2:
                loadPrivacyData(pendingReload);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.v3);
        Intent intent = this.getIntent();
        // An intent without param1 opens in MODE_UNLOCK.
        openMode = intent.getIntExtra("param1", mDefaultMode);
        if (openMode == MODE_SETUP) {
            passwordInfo = (PasswordInfo) intent.getSerializableExtra("param2");
            if (passwordInfo == null) {
                awaitingOldPassword = true;
            }
        } else if (openMode == MODE_PROTECTION) {
            openMode = MODE_UNLOCK;
            // moveTaskToBack failures are ignored; the screen still loads normally.
            if (intent.getIntExtra("param2", 1) == 1) {
                try {
                    this.moveTaskToBack(true);
                } catch (Exception ignore) {

                }
            }
        }

        initViews();
        // Below Android 11, loading waits for onPermissionResult; from Android 11 it starts now
        // and may itself ask for all-files access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            onPermissionsCheck(PermissionChecker.getRequiredPermissions(), 0);
        } else {
            // A PasswordInfo passed for setup is kept; otherwise the stored one is read before the
            // sync.
            if (passwordInfo == null) {
                passwordInfo = PrivacyFileDao.getInstance().getPasswordInfo();
            }
            pendingLoad = true;
            loadPrivacyData(false);
        }
    }

    /**
     * Dismisses the encoding helper's dialog before state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(savedInstanceState, outPersistentState);
        if (fileMigrator != null) {
            fileMigrator.dismissDialog();
        }
    }

    /**
     * Only onRestoredFiles acts: it hands restored files and delete ids to FileEncodeHelper, which
     * reports to taskListener.
     */
    PrivacyRestoreTask.RestoreListener migrationListener = new PrivacyRestoreTask.RestoreListener() {
        @Override
        public void onDeleted(PrivacyProtectionInfo info) {

        }

        @Override
        public void onDecoded(PrivacyProtectionInfo info) {

        }

        @Override
        public void onDecodeFailed(PrivacyProtectionInfo info, String error) {

        }

        @Override
        public void onDeleteFailed(PrivacyProtectionInfo info, String error) {

        }

        @Override
        public void onRestoredFiles(ArrayList<File> decodeFiles, ArrayList<Integer> deleteFiles) {
            fileMigrator = new FileEncodeHelper(PrivacyPasswordActivity.this, passwordInfo, taskListener, decodeFiles, deleteFiles, true);
            fileMigrator.startEncoding();
        }

        @Override
        public void onFinished(String message) {

        }
    };

    /**
     * Only onFinished acts: it stops the spinner, dismisses the dialog even after state loss,
     * clears the DAO cache and then navigates.
     */
    FileEncodeHelper.EncodeCallback taskListener = new FileEncodeHelper.EncodeCallback() {
        @Override
        public void onFileEncoded(PrivacyProtectionInfo info) {
        }

        @Override
        public void onError(String message) {
        }

        @Override
        public void onFinished() {
            rotateAnimation.cancel();
            loadingIcon.clearAnimation();
            if (migrationDialog != null) {
                migrationDialog.dismissAllowingStateLoss();
            }
            PrivacyFileDao.getInstance().clearCache();
            finishAndNavigate();
        }
    };

    @Override
    public void onSyncStarted() {

    }

    /**
     * setup records whether passwordInfo was null before this sync overwrote it. After a failed
     * DAO load, or when no password exists yet, the screen stays open. During the initial load
     * only the hint refreshes. A later reload finishes, then opens the locker after the question
     * flow, or the question activity after first creation.
     */
    @Override
    public void onSyncFinished(PrivacyDataManager.SyncState state) {
        loadingDialog.dismiss();
        dataCount = state == null ? 0 : state.count;
        PrivacyFileDao fileDao = PrivacyFileDao.getInstance();
        if (!fileDao.setDbFiles(state)) {
            showDialog(null, getLocalizedString("privacy_load_data_error"), true);
            pendingLoad = false;
            return;
        }

        boolean setup = false;
        if (passwordInfo == null) {
            setup = true;
        }

        passwordInfo = fileDao.getPasswordInfo();
        if (passwordInfo == null) {
            pendingLoad = false;
            return;
        }

        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.pl_private_phone_number_changed");

        if (pendingLoad) {
            updateHintText();
            pendingLoad = false;
        } else {
            pendingLoad = false;
            finish();
            if (openLockerOnResult) {
                openLocker();
            } else if (setup) {
                PrivacySettingsDao.getInstance().setEmailBindTip(false);
                startActivity(PrivacyPasswordQuestionActivity.newIntent(this, passwordInfo));
            }
        }
    }

    @Override
    public void onPasswordSubmitted(String password) {
        checkEnteredPassword(password);
    }

    @Override
    public boolean onPermissionResult(int permissionType, String[] permissions, int resultCode, boolean[] results) {
        // Loading proceeds only when the overall result is granted and the first two individual
        // results are true; anything else finishes the screen.
        if (results != null && results.length > 0 && resultCode == PackageManager.PERMISSION_GRANTED && results[0] && results[1]) {
            if (passwordInfo == null) {
                passwordInfo = PrivacyFileDao.getInstance().getPasswordInfo();
            }
            pendingLoad = true;
            loadPrivacyData(false);
        } else {
            finish();
        }

        return super.onPermissionResult(permissionType, permissions, resultCode, results);
    }
}
