/*
 * Shows the e-mail address bound to anti-theft protection and, when the user confirms, e-mails
 * them the stored random password. onCreate reads the stored anti-theft record through the DAO and
 * decrypts its e-mail into the view. viewOnClick sends the OK button to sendPasswordEmail, which
 * runs the request on a background task with a loading dialog. The outcome goes to
 * showResultDialog, which closes the screen only after a successful send. The pass field is loaded
 * in onCreate and must be set before any send is started.
 */
package com.jalnerel.mobilecare.security.antitheft.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.api.ApiParamsRequest;
import com.jalnerel.mobilecare.framework.api.BaseEntity;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.Md5Utils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.security.antitheft.model.AntiTheftPass;
import com.jalnerel.mobilecare.security.antitheft.model.SendEmailParamEntity;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;

import antitheft.AntiTheftPassDao;

public class AntiTheftGetPwdFromEmailActivity extends BaseActivity {

    private TextView emailView;
    private AntiTheftPass pass;
    private AntiTheftPassDao passManager;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses a running instance of this screen in the task and closes the
     * activities above it, instead of stacking a second copy.
     */
    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, AntiTheftGetPwdFromEmailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Network work runs in doInBackground, and the dialogs are handled in onPreExecute and
     * onPostExecute.
     */
    private void sendPasswordEmail() {
        new BackgroundTask<Void, Void, String>() {

            private LoadingDialog progressDialog;
            private Context context = AntiTheftGetPwdFromEmailActivity.this;

            @Override
            protected void onPreExecute() {
                progressDialog = new LoadingDialog(context, getLocalizedString("privacy_submit") + "...", false);
                progressDialog.show();
            }

            // Returns null on success or a localized error message on failure; onPostExecute tells
            // the two apart by whether the text is empty.
            @Override
            protected String doInBackground(Void... voids) {
                if (!NetworkUtil.isNetworkAvailable()) {
                    return getLocalizedString("network_unavailable_desc");
                }
                // The e-mail is stored Base64-encrypted and must be decrypted before it is used as
                // the recipient.
                String email = PrivacyFileCrypter.decryptBase64String(pass.getEmail());
                String title = getLocalizedString("antitheft_pwd_reset_email_title");
                // The message carries the random password, which
                // AntitheftPasswordActivity.checkPassword accepts just like the user's own
                // password.
                String password = pass.getRan_pass();
                String content = getFormattedString("antitheft_pwd_reset_email_content", DateHelper.getCurrentDateTime(), password);
                ApiParamsRequest request = new ApiParamsRequest();
                SendEmailParamEntity paramEntity = new SendEmailParamEntity();
                paramEntity.email = email;
                paramEntity.subject = title;
                paramEntity.content = content;
                // The request key is the MD5 of a formatted resource string with the recipient
                // e-mail substituted into it.
                paramEntity.key = Md5Utils.getMd5String(context.getString(R.string.r6, email));
                BaseEntity resultEntity = request.getPostResult(paramEntity, BaseEntity.class);
                // Only a non-null response whose result is 0 counts as sent; a null response or
                // any other code falls through to the failure tip.
                if (resultEntity != null && resultEntity.result == 0) {
                    return null;
                }
                return getLocalizedString("privacy_submit_failed_tip");
            }

            @Override
            protected void onPostExecute(String result) {
                // The loading dialog is dismissed first so the result dialog is not hidden behind
                // it.
                progressDialog.dismiss();
                if (!TextUtils.isEmpty(result)) {
                    showResultDialog(result, false);
                } else {
                    showResultDialog(getLocalizedString("privacy_submit_success_tip"), true);
                }
            }
        }.execute(new Void[]{null, null});
    }

    /**
     * finishSelfOnClosed is true only for the success message, so after a failure the user stays
     * on this screen and can retry.
     */
    private void showResultDialog(String message, final boolean finishSelfOnClosed) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessageText(message);
        dialog.setNegativeButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                if (finishSelfOnClosed) {
                    finish();
                }
            }
        });
        dialog.show();
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("reset_assword");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.n3);
        CryptoApi.loadLibraries();
        // The DAO is created at most once per activity instance.
        if (passManager == null) {
            passManager = new AntiTheftPassDao(this);
        }
        // The record is expected to exist, because its e-mail is read a few lines below without a
        // null check.
        pass = passManager.queryPass();
        TextView tipView = (TextView) findViewById(R.id.sj);
        tipView.setText(getLocalizedString("privacy_pwd_email_getback_tip"));
        TextView noteLabel = (TextView) findViewById(R.id.eb);
        noteLabel.setText(getLocalizedString("antitheft_email_reset_pwd_note"));
        emailView = (TextView) findViewById(R.id.db);
        emailView.setText(PrivacyFileCrypter.decryptBase64String(pass.getEmail()));
        Button cancelButton = (Button) findClickableView(R.id.V3);
        cancelButton.setText(getLocalizedString("cancel"));
        Button okButton = (Button) findClickableView(R.id.W3);
        okButton.setText(getLocalizedString("ok"));
    }

    @Override
    protected void viewOnClick(View v) {
        // V3 is the cancel button and closes the screen; W3 is the OK button and starts the send.
        switch (v.getId()) {
            case R.id.V3:
                finish();
                break;
            case R.id.W3:
                sendPasswordEmail();
                break;
        }
    }
}
