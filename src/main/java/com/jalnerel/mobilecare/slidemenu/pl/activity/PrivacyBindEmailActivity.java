/*
 * Lets the user bind a recovery email to a privacy password record. On create it reads the record
 * and an open-locker flag from the start intent, then prefills the email field. On confirm it
 * validates the address, encrypts and stores it, and returns the updated record as the result. If
 * no record was passed, it first launches the password reset screen for a result and fills the
 * field from what comes back; a cancelled reset closes this screen. The same flag opens the
 * privacy locker on finish and turns off the inherited password verification.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.AccountUtils;
import com.jalnerel.mobilecare.framework.util.InputValidator;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.security.antitheft.model.AntiTheftPass;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

import antitheft.AntiTheftPassDao;
import app.account.AccountConfig;

public class PrivacyBindEmailActivity extends PrivacyPasswordVerifyActivity {

    /**
     * One request code is shared by the reset launch in onCreate and the check in
     * onActivityResult.
     */
    private final int requestCode = 1;

    private EditText emailEdit;

    private PasswordInfo passwordInfo;

    /**
     * Set from the "param2" extra; it drives both finish() and shouldVerify().
     */
    private boolean openLockerOnFinish;

    /**
     * An empty address returns false without touching storage. Otherwise the Base64 encrypted form
     * goes to the "df4" column of the record with this id. It is copied into mDef4 only when the
     * update succeeds, so the in-memory record never holds an unsaved value.
     */
    private boolean saveEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        String encryptedEmail = PrivacyFileCrypter.encryptToBase64String(email);
        ContentValues contentValues = new ContentValues();
        contentValues.put("df4", encryptedEmail);
        if (PrivacyFileDao.getInstance().updatePasswordById(contentValues, passwordInfo.mId)) {
            passwordInfo.mDef4 = encryptedEmail;
            return true;
        }
        return false;
    }

    /**
     * Picks the prefill by priority, each later non-empty source overriding the earlier one:
     * primary device account, then configured account email, then the decrypted anti-theft pass
     * email. For example, if a device account and an anti-theft email both exist, the anti-theft
     * email wins.
     */
    private String getDefaultEmail() {
        String defaultMail = AccountUtils.getPrimaryAccountName();
        String accountName = AccountConfig.getInstance().getEmail();
        if (accountName != null && !accountName.equals("")) {
            defaultMail = accountName;
        }
        AntiTheftPassDao dao = new AntiTheftPassDao(this);
        AntiTheftPass pass = dao.queryPass();
        if (pass != null) {
            String antiTheftMail = PrivacyFileCrypter.decryptBase64String(pass.getEmail());
            if (antiTheftMail != null && !antiTheftMail.equals("")) {
                defaultMail = antiTheftMail;
            }
        }
        return defaultMail;
    }

    /**
     * onCreate reads these extras back: "param1" carries the record and "param2" the open-locker
     * flag.
     */
    public static Intent getStartIntent(Context context, PasswordInfo passwordInfo, boolean openLockerOnFinish) {
        Intent intent = new Intent(context, PrivacyBindEmailActivity.class);
        intent.putExtra("param1", passwordInfo);
        intent.putExtra("param2", openLockerOnFinish);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("set_privacy_password_email_title");
    }

    @Override
    public void finish() {
        // The locker starts after super.finish(), so every exit path opens it when the flag is
        // set: back, cancel, successful save or cancelled reset.
        super.finish();
        // 绑定完邮箱后自动打开私密空间
        if (openLockerOnFinish) {
            startActivity(PrivacyLockerActivity.createIntentWithOptions(this, passwordInfo, true, true));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result of the reset launched from onCreate is handled. Any result other than
        // RESULT_OK closes this screen, since there is no record to bind to.
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                // The returned record replaces the field value. A bound email is shown decrypted;
                // otherwise the primary account name is shown.
                passwordInfo = (PasswordInfo) data.getSerializableExtra("param2");
                if (!TextUtils.isEmpty(passwordInfo.mDef4)) {
                    emailEdit.setText(PrivacyFileCrypter.decryptBase64String(passwordInfo.mDef4));
                } else {
                    emailEdit.setText(AccountUtils.getPrimaryAccountName());
                }
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onCreate(savedInstanceState);
        // Native crypto libraries are loaded before the encrypt and decrypt calls made below.
        CryptoApi.loadLibraries();

        Intent intent = getIntent();
        passwordInfo = (PasswordInfo) intent.getSerializableExtra("param1");
        openLockerOnFinish = intent.getBooleanExtra("param2", false);

        initViews(R.layout.k3);

        ((TextView) findViewById(R.id.sj)).setText(getLocalizedString("set_privacy_password_email_tip"));
        ((TextView) findViewById(R.id.z5)).setText(getLocalizedString("email"));
        ((TextView) findViewById(R.id.y5)).setText(getLocalizedString("set_privacy_password_email_note"));

        emailEdit = (EditText) findViewById(R.id.w5);

        // Without a record the field stays empty until onActivityResult supplies one.
        if (passwordInfo == null) {
            Intent intent1 = PrivacyPasswordActivity.createResetIntent(this);
            startActivityForResult(intent1, requestCode);
        }

        ((Button) findClickableView(R.id.V3)).setText(getLocalizedString("cancel"));
        ((Button) findClickableView(R.id.W3)).setText(getLocalizedString("ok"));

        if (passwordInfo != null) {
            if (!TextUtils.isEmpty(passwordInfo.mDef4)) {
                emailEdit.setText(PrivacyFileCrypter.decryptBase64String(passwordInfo.mDef4));
            } else {
                emailEdit.setText(getDefaultEmail());
            }
        }
        // Moves the cursor to the end of whatever text was prefilled, or to 0 when the field is
        // empty.
        emailEdit.setSelection(emailEdit.getText().length());
    }

    @Override
    protected boolean shouldVerify() {
        // Verification is skipped when the screen was opened with the open-locker flag.
        return !openLockerOnFinish;
    }

    @Override
    protected void viewOnClick(View v) {
        switch (v.getId()) {
            case R.id.V3:
                onBackPressed();
                break;
            case R.id.W3:
                // Checks run in order: empty, then format, then save. Each failure shows a toast
                // and leaves the screen open for correction.
                String email = emailEdit.getText().toString();
                if (TextUtils.isEmpty(email)) {
                    showToast(getLocalizedString("password_email_isnot_null"));
                    return;
                }
                if (!InputValidator.isValidEmail(email)) {
                    showToast(getLocalizedString("email_invalid_str"));
                    return;
                }
                if (saveEmail(email)) {
                    showToast(getLocalizedString("password_email_bind_success"));
                    // The caller receives the updated record, whose mDef4 now holds the encrypted
                    // address, under "param1".
                    Intent intent = new Intent();
                    intent.putExtra("param1", passwordInfo);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    showToast(getLocalizedString("password_email_bind_error"));
                }
                break;
        }
    }
}
