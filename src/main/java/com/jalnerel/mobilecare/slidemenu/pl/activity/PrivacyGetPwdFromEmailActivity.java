/*
 * Emails the supervisor password of a privacy record to the address bound to it. onCreate reads
 * the record from the start intent and shows its decrypted email. The confirm button runs a
 * background task that builds the message and posts it to the server API while a loading dialog is
 * shown. The task returns null on success or a localized error text. The UI thread then either
 * toasts that error or shows a success toast and closes the screen.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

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
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.Md5Utils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.security.antitheft.model.SendEmailParamEntity;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

public class PrivacyGetPwdFromEmailActivity extends BaseActivity {

    /**
     * Read from "param1". mDef4 holds the encrypted bound email, and mDef2 is the key used to look
     * up the supervisor password.
     */
    private PasswordInfo passwordInfo;

    private TextView emailText;

    public static Intent getStartIntent(Context context, PasswordInfo passwordInfo) {
        Intent intent = new Intent(context, PrivacyGetPwdFromEmailActivity.class);
        intent.putExtra("param1", passwordInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Follows the usual sequence: onPreExecute shows the dialog, doInBackground sends, and
     * onPostExecute reports. A null string from doInBackground means success; any text is the
     * error to show.
     */
    private void sendResetEmail() {
        final PrivacyGetPwdFromEmailActivity activity = this;
        new BackgroundTask<Void, Void, String>() {

            private Context context = activity;

            private LoadingDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new LoadingDialog(context, getLocalizedString("privacy_submit") + "...", false);
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                // With no network the error text is returned at once, and no request is built or
                // sent.
                if (!NetworkUtil.isNetworkAvailable()) {
                    return getLocalizedString("network_unavailable_desc");
                }
                String email = PrivacyFileCrypter.decryptBase64String(activity.passwordInfo.mDef4);
                String subject = getLocalizedString("privacy_pwd_reset_email_title");
                // The looked-up password and the current date and time are formatted into the
                // message body.
                String password = PrivacyFileDao.getInstance().getSupervisorPassword(activity.passwordInfo.mDef2);
                String content = getFormattedString("privacy_pwd_reset_email_content", DateHelper.getCurrentDateTime(), password);
                ApiParamsRequest request = new ApiParamsRequest();
                SendEmailParamEntity entity = new SendEmailParamEntity();
                entity.email = email;
                entity.subject = subject;
                entity.content = content;
                // The key is the MD5 of string resource r6 formatted with the same email, so it
                // changes with the recipient.
                entity.key = Md5Utils.getMd5String(context.getString(R.string.r6, email));
                BaseEntity result = request.getPostResult(entity, BaseEntity.class);
                // Success requires both a response and a result of 0. A null response and a
                // non-zero result both map to the failure text.
                if (result != null && 0 == result.result) {
                    return null;
                }
                return getLocalizedString("privacy_submit_failed_tip");
            }

            @Override
            protected void onPostExecute(String errorMsg) {
                // The dialog is dismissed on both outcomes. On failure the screen stays open so
                // the user can retry.
                progressDialog.dismiss();
                if (!TextUtils.isEmpty(errorMsg)) {
                    activity.showToast(errorMsg);
                } else {
                    activity.showToast(getLocalizedString("privacy_submit_success_tip"));
                    activity.finish();
                }
            }

        }.execute(null, null);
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
        passwordInfo = (PasswordInfo) getIntent().getSerializableExtra("param1");

        ((TextView) findViewById(R.id.sj)).setText(getLocalizedString("privacy_pwd_email_getback_tip"));
        ((TextView) findViewById(R.id.eb)).setText(getLocalizedString("privacy_email_reset_pwd_note"));
        emailText = (TextView) findViewById(R.id.db);
        // The decrypted address shown here is the same one the request later sends to.
        emailText.setText(PrivacyFileCrypter.decryptBase64String(passwordInfo.mDef4));

        ((Button) findClickableView(R.id.V3)).setText(getLocalizedString("cancel"));
        ((Button) findClickableView(R.id.W3)).setText(getLocalizedString("ok"));
    }

    @Override
    protected void viewOnClick(View v) {
        switch (v.getId()) {
            // Cancel closes the screen without sending anything.
            case R.id.V3:
                finish();
                break;
            case R.id.W3:
                sendResetEmail();
                break;
        }
    }
}
