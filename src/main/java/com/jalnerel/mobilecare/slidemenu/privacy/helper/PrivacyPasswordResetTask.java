/*
 * Changes either the vault password or the security question and answer of one PasswordInfo
 * record, and reports the outcome through ResetCallback. onPreExecute opens a non-cancelable
 * loading dialog. doInBackground hashes or encrypts the input and writes it through
 * PrivacyFileDao. onPostExecute closes the dialog and calls onSuccess or onFailure, and onError
 * reuses it with false. The passed PasswordInfo is updated in place only after the database write
 * succeeds.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.Md5Utils;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

/**
 * 密码重置更新
 * 通过本地密码重置	任务
 */
public class PrivacyPasswordResetTask extends BackgroundTask<String, Integer, Boolean> {
    private MessageDialog progressDialog;
    private LoadingIndicator progressIndicator;
    private Activity activity;
    private ResetCallback callback;
    private PasswordInfo passwordInfo;
    /**
     * true selects the question-and-answer update, false the password update.
     */
    private boolean secondaryMode;

    /**
     * 任务初始化
     */
    public PrivacyPasswordResetTask(Activity activity, ResetCallback callback, boolean secondaryMode, PasswordInfo passwordInfo) {
        this.activity = activity;
        this.callback = callback;
        this.passwordInfo = passwordInfo;
        this.secondaryMode = secondaryMode;
    }

    private void dismissDialog() {
        // All dialog work is skipped once the activity is finishing; progressDialog is still null
        // if showDialog never ran.
        if (this.activity == null || this.activity.isFinishing()) {
            return;
        }

        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        if (this.progressIndicator != null) this.progressIndicator.hide();
    }

    private void showDialog() {
        this.progressDialog = new MessageDialog(this.activity, R.layout.T1);
        View contentView = this.progressDialog.getRootView();
        this.progressIndicator = new LoadingIndicator(contentView);
        this.progressDialog.setCancelable(false);

        this.progressDialog.show();
        this.progressIndicator.show();
    }

    @Override
    protected void onError(Exception e){
        // Calling onPostExecute(false) closes the dialog and fires onFailure, so the caller learns
        // of an exception the same way as of a failed write.
        PrivacyFileDao.logMessage("reset privacy password error:\r\n"+ LogUtils.stackTraceToString(e));
        onPostExecute(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showDialog();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if(this.secondaryMode){
            // params[0] is the question and params[1] the answer. The question is encrypted to
            // Base64 and the answer is MD5-hashed; a null from either step returns false.
            String question = PrivacyFileCrypter.encryptToBase64String(params[0]);
            if(question == null){
                return false;
            }
            String answer = Md5Utils.getMd5String(params[1]);
            if(answer == null){
                return false;
            }
            ContentValues kv = new ContentValues();
            kv.put("b",question); //问题
            kv.put("c",answer); //答案
            // Columns b and c mirror PasswordInfo.mB and mC, which change only on success so the
            // object matches the stored row.
            boolean result = PrivacyFileDao.getInstance().updatePasswordById(kv,passwordInfo.mId);
            if(result){
                passwordInfo.mB = question;
                passwordInfo.mC = answer;
            }
            return result;
        } else {
            String md5pwd = Md5Utils.getMd5String(params[0]);
            if (md5pwd == null) {
                return false;
            }
            PrivacyFileDao pdao = PrivacyFileDao.getInstance();
            // The current mPassword is passed along with the record id. On success the object
            // takes the new hash, so a later reset passes that as the old value.
            boolean result = pdao.updatePassword(passwordInfo.mPassword, md5pwd, passwordInfo.mId);
            if (result) {
                passwordInfo.mPassword = md5pwd;
            }
            return result;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        dismissDialog();
        // callback must be non-null. onSuccess receives the same PasswordInfo instance that
        // doInBackground updated.
        if (result) {
            callback.onSuccess(passwordInfo);
        } else {
            callback.onFailure(LanguageResourceLoader.getString("reset_password_error"));
        }
    }

    public interface ResetCallback {
        void onSuccess(PasswordInfo newPwdInfo);

        void onFailure(String reason);
    }
}
