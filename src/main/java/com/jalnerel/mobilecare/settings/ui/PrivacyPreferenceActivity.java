/*
 * Shows the privacy locker's password settings: a password protection row, a reset-password row
 * and a bind-email row, or only an empty tip when no password info can be read. Password info is
 * read from PrivacyFileDao in onCreate and again after a data sync finishes, and updateViews sets
 * the rows' visibility and the label text from it. editMode decides whether the loaded info is
 * handed to the child screens. finish reports pwdchanged only after the reset row was tapped.
 */
package com.jalnerel.mobilecare.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleRelativeLayout;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyBindEmailActivity;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyPasswordActivity;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyPasswordProtectionActivity;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyDataManager;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

public class PrivacyPreferenceActivity extends BaseActivity implements PrivacyDataManager.SyncListener {

    private RippleRelativeLayout setPasswordLayout;
    private RippleRelativeLayout resetPasswordLayout;
    private RippleRelativeLayout bindEmailLayout;
    private TextView problemText;
    private TextView emptyTipText;
    private PasswordInfo passwordInfo;
    /**
     * Request codes for the two child screens that return results; the reset screen is started
     * without one.
     */
    private final int requestSetPassword = 1;
    private final int requestBindEmail = 2;
    /**
     * Read from the param1 extra; when true the loaded info goes to the child screens, otherwise
     * they receive null or no info.
     */
    private boolean editMode = false;
    /**
     * Set when the reset row is tapped; finish then returns RESULT_OK with pwdchanged true, and
     * otherwise sets no result.
     */
    private boolean passwordChanged;

    private LoadingDialog loadingDialog;

    @Override
    protected Object getTitleData() {
        return getLocalizedString("setting_category_privacy");
    }

    @Override
    public void finish() {
        if (passwordChanged) {
            Intent intent = new Intent();
            intent.putExtra("pwdchanged", true);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK are ignored. An OK from the protection screen switches the label
        // to the reset wording, and an OK from the email screen replaces the held info with the
        // one in param1.
        if (resultCode == RESULT_OK) {
            if (requestCode == requestSetPassword) {
                problemText.setText(getLocalizedString("setting_privacy_reset_problem"));
            } else if (requestCode == requestBindEmail) {
                passwordInfo =  (PasswordInfo)data.getSerializableExtra("param1");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.U2);
        setPasswordLayout = (RippleRelativeLayout) findClickableView(R.id.X8);
        setPasswordLayout.setRippleColor(getThemeColor(R.color.e));
        problemText = (TextView) findViewById(R.id.yf);
        emptyTipText = (TextView) findViewById(R.id.sj);
        emptyTipText.setText(getLocalizedString("not_have_privacy_tip"));
        resetPasswordLayout = (RippleRelativeLayout) findClickableView(R.id.V8);
        resetPasswordLayout.setRippleColor(getThemeColor(R.color.e));
        TextView resetPasswordText = (TextView) findViewById(R.id.wf);
        resetPasswordText.setText(getLocalizedString("privacy_reset_password"));
        bindEmailLayout = (RippleRelativeLayout) findClickableView(R.id.F8);
        bindEmailLayout.setRippleColor(getThemeColor(R.color.e));
        TextView bindEmailText = (TextView) findViewById(R.id.qf);
        bindEmailText.setText(getLocalizedString("privacy_bind_email"));
        Intent intent = getIntent();
        editMode = intent.getBooleanExtra("param1", false);
        // A null result hides all three rows and shows the empty tip.
        passwordInfo = queryPasswordInfo();
        updateViews();
        // Cleared after setup so that only a later tap on the reset row marks a change.
        passwordChanged = false;
    }

    @Override
    public void onSyncStarted() {
        // A new dialog is created for each sync start, and onSyncFinished dismisses it.
        loadingDialog = new LoadingDialog(this, getLocalizedString("privacy_db_init_tips"));
        loadingDialog.show();
    }

    @Override
    public void onSyncFinished(final PrivacyDataManager.SyncState state) {
        // Posted with runOnUiThread so that dismissal and view updates run on the UI thread
        // whichever thread delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                // Data is re-read only when the DAO accepts the synced files; otherwise an error
                // dialog is shown and the views stay as they were.
                if (PrivacyFileDao.getInstance().setDbFiles(state)) {
                    passwordInfo = queryPasswordInfo();
                    updateViews();
                } else {
                    showDialog(null, getLocalizedString("privacy_load_data_error"), true);
                }
            }
        });
    }

    @Override
    protected void viewOnClick(View view) {
        int id = view.getId();
        if (id == R.id.X8) {
            Intent intent = new Intent(this, PrivacyPasswordProtectionActivity.class);
            if (editMode) {
                intent.putExtra("param2", passwordInfo);
            }
            startActivityForResult(intent, requestSetPassword);
        } else if (id == R.id.V8) {
            // Marked as soon as the reset screen opens, since that screen is started without a
            // result to check.
            passwordChanged = true;
            startActivity(PrivacyPasswordActivity.createEditIntent(this, editMode ? passwordInfo : null));
        } else if (id == R.id.F8) {
            Intent intent = PrivacyBindEmailActivity.getStartIntent(this, editMode ? passwordInfo : null, false);
            startActivityForResult(intent, requestBindEmail);
        }
    }

    private void updateViews() {
        // The password and bind-email rows are shown only when info exists.
        if (passwordInfo == null) {
            emptyTipText.setVisibility(View.VISIBLE);
            setPasswordLayout.setVisibility(View.GONE);
            resetPasswordLayout.setVisibility(View.GONE);
            bindEmailLayout.setVisibility(View.GONE);
        } else {
            emptyTipText.setVisibility(View.GONE);
            setPasswordLayout.setVisibility(View.VISIBLE);
            resetPasswordLayout.setVisibility(View.VISIBLE);
            bindEmailLayout.setVisibility(View.VISIBLE);
        }
        // The label offers to add a question when there is no info or its mB field is null, and to
        // reset it otherwise.
        if (passwordInfo==null || passwordInfo.mB == null) {
            problemText.setText(getLocalizedString("setting_privacy_add_problem"));
        } else{
            problemText.setText(getLocalizedString("setting_privacy_reset_problem"));
        }
    }

    private PasswordInfo queryPasswordInfo() {
        // On any exception the stack trace is appended to privacy_locker.log, an error dialog is
        // shown and null is returned, which updateViews treats as no password info.
        try {
            return PrivacyFileDao.getInstance().getPasswordInfo();
        } catch (Exception e) {
            LogUtils.appendLog("query privacy password error:\r\n" + LogUtils.stackTraceToString(e), LogUtils.getLogFile("privacy_locker.log", false));
        }
        showDialog(null, getLocalizedString("privacy_load_data_error"), true);
        return null;
    }
}
