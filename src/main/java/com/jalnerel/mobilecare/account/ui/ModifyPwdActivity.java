/*
 * Screen for changing the signed-in account's password. A shared watcher enables OK only when all
 * three fields are filled. submitPasswordChange checks length and that the two new entries match,
 * then posts the salted hashes through a loader. The loader's deliverResult maps the server result
 * code to one of four outcomes: success with stored credentials, a forced sign-in, or an error
 * dialog.
 */
package com.jalnerel.mobilecare.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.account.AccountConfig;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.model.AccountInfo;
import com.jalnerel.mobilecare.account.model.ModifyPwdInfo;
import com.jalnerel.mobilecare.account.model.ModifyPwdParamEntity;
import com.jalnerel.mobilecare.framework.api.ApiParamsRequest;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.IdGenerator;
import com.jalnerel.mobilecare.framework.util.StringUtils;

public class ModifyPwdActivity extends BaseActivity {

    /**
     * Taken when the field is initialised, before onCreate; onCreate uses it to load the account
     * whose email is shown and sent.
     */
    private AccountConfig accountManager = AccountConfig.getInstance();
    private RippleButton submitButton;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private LoadingIndicator loadingDialog;
    private AccountInfo accountInfo;

    /**
     * One watcher is shared by all three fields; any edit re-checks all of them.
     */
    TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String oldPassword = oldPasswordInput.getText().toString().trim();
            String newPassword = newPasswordInput.getText().toString().trim();
            String confirmPassword = confirmPasswordInput.getText().toString().trim();
            // Fields are trimmed first, so an entry of only spaces counts as empty and keeps OK
            // disabled.
            if (oldPassword.length() > 0 && newPassword.length() > 0 && confirmPassword.length() > 0) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        }
    };

    /**
     * K3 is the OK button and submits the change; x3 is the cancel button and closes the screen.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            int id = arg0.getId();
            if (id == R.id.K3) {
                submitPasswordChange();
            } else if (id == R.id.x3) {
                finish();
            }
        }
    };

    @Override
    protected Object getTitleData() {
        return getLocalizedString("modify_password_title");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.i2);
        TextView passwordTitle = (TextView) findViewById(R.id.kf);
        oldPasswordInput = (EditText) findViewById(R.id.u5);
        newPasswordInput = (EditText) findViewById(R.id.t5);
        confirmPasswordInput = (EditText) findViewById(R.id.s5);
        oldPasswordInput.setHint(getLocalizedString("old_password_hint"));
        newPasswordInput.setHint(getLocalizedString("new_password_hint"));
        confirmPasswordInput.setHint(getLocalizedString("confirm_new_password_hint"));
        submitButton = (RippleButton) findViewById(R.id.K3);
        submitButton.setText(getLocalizedString("ok"));
        // OK starts out disabled, because the watchers attached at the end of onCreate only react
        // to later edits.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(buttonClickListener);
        RippleButton cancelButton = (RippleButton) findViewById(R.id.x3);
        cancelButton.setText(getLocalizedString("cancel"));
        cancelButton.setOnClickListener(buttonClickListener);

        // Both the heading and the request's username use this account's email, so it must have
        // been loaded here before a submit.
        accountInfo = accountManager.loadAccountInfo(false);
        String msp = StringUtils.colorize(accountInfo.email, R.color.Q);
        String prefix = getLocalizedString("account");
        // The email is coloured, placed into the localized "account" format, and rendered as HTML.
        CharSequence accountChars = Html.fromHtml(StringUtils.format(prefix, msp));
        passwordTitle.setText(accountChars);
        oldPasswordInput.addTextChangedListener(passwordWatcher);
        newPasswordInput.addTextChangedListener(passwordWatcher);
        confirmPasswordInput.addTextChangedListener(passwordWatcher);
    }

    /**
     * Reuses one LoadingIndicator for the life of the activity and creates it on first use.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingIndicator(this);
        }

        loadingDialog.show();
    }

    /**
     * Does nothing when the indicator was never created.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
    }

    /**
     * Works on trimmed text, so leading and trailing spaces are never part of the password. A new
     * password shorter than 4 characters, such as "abc", is rejected. The confirmation must then
     * match exactly. The old password is not checked locally; the server reports a wrong one as
     * result 3.
     */
    private void submitPasswordChange() {
        String oldPwd = oldPasswordInput.getText().toString().trim();
        String newPassword = newPasswordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();
        if (newPassword.length() < 4) {
            showToast(getLocalizedString("password_short"));
            return;
        }

        if (newPassword.equals(confirmPassword) == false) {
            showToast(getLocalizedString("reset_input_password_msg"));
            return;
        }

        // The new hash is computed here as a final value so that both the background load and
        // deliverResult use the same string; deliverResult stores it with the returned token.
        final String newHash = AccountConfig.hashWithSalt(newPassword);
        final ApiParamsRequest request = new ApiParamsRequest();
        // Each submission takes a new request id from IdGenerator and passes it with the loader to
        // postByLoader.
        int requestId = IdGenerator.nextId();
        request.postByLoader(getSupportLoaderManager(), requestId, null, new androidx.loader.content.AsyncTaskLoader<ModifyPwdInfo>(
                getApplicationContext()) {

            @Override
            public ModifyPwdInfo loadInBackground() {
                ModifyPwdParamEntity paramEntity = new ModifyPwdParamEntity();
                paramEntity.newhash = newHash;
                // The old password is hashed in the background thread, with the same salted scheme
                // as the new one.
                paramEntity.oldhash = AccountConfig.hashWithSalt(oldPwd);
                paramEntity.username = accountInfo.email;

                return request.getPostResult(paramEntity, ModifyPwdInfo.class);
            }

            // onStartLoading can run again for the same loader, for example when the activity
            // starts again. This flag limits each loader to one forceLoad, so the password change
            // is not posted twice.
            private boolean requested;

            @Override
            protected void onStartLoading() {
                if (requested) {
                    return;
                }
                requested = true;
                forceLoad();
                // Hiding before showing keeps a single indicator on screen even if one is already
                // visible.
                dismissLoadingDialog();
                showLoadingDialog();
            }

            @Override
            public void deliverResult(ModifyPwdInfo modifyPwdInfo) {
                // A null result is treated as a timeout. The dialog is shown without an
                // isFinishing check, unlike the other branches.
                if (modifyPwdInfo == null) {
                    dismissLoadingDialog();
                    showMessageDialog(getLocalizedString("time_out"));
                } else if (modifyPwdInfo.result == 0) {
                    // The credentials are saved before the isFinishing check, so the new hash and
                    // token are stored even when the screen is already closing.
                    AccountConfig.getInstance().saveCredentials(newHash, modifyPwdInfo.token);
                    if (isFinishing()) {
                        return;
                    }
                    showToast(getLocalizedString("modify_password_success"));
                    dismissLoadingDialog();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    if (isFinishing()) {
                        return;
                    }
                    dismissLoadingDialog();
                    // Result 5 shows a dialog that cannot be cancelled, and its only button leads
                    // to sign-in. Result 3 shows a wrong-password message and result 4 an
                    // unknown-user message. Any other code only hides the indicator.
                    if (modifyPwdInfo.result == 5) {
                        MessageDialog messageDialog = new MessageDialog(ModifyPwdActivity.this);
                        messageDialog.setMessageText(getLocalizedString("user_failure"));
                        messageDialog.setCancelable(false);
                        messageDialog.setNegativeButton(getLocalizedString("sign_in"), new MessageDialog.OnButtonClickListener() {

                            @Override
                            public void onButtonClick(Button view) {
                                Intent intent = new Intent();
                                intent.setClass(ModifyPwdActivity.this, AccountManagerActivity.class);
                                // With FLAG_ACTIVITY_CLEAR_TOP, an AccountManagerActivity already
                                // in the task is brought forward and the activities above it are
                                // cleared.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        });
                        messageDialog.show();
                    } else if (modifyPwdInfo.result == 3) {
                        showMessageDialog(getLocalizedString("password_error"));
                    } else if (modifyPwdInfo.result == 4) {
                        showMessageDialog(getLocalizedString("user_not_exist"));
                    }
                }
            }
        });
    }
}
