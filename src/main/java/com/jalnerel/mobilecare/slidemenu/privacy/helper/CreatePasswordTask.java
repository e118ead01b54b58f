/*
 * Creates a new privacy password off the main thread. onPreExecute shows a non-cancelable loading
 * dialog, doInBackground stores the MD5 hash of the given text through PrivacyFileDao, and
 * onPostExecute closes the dialog and reports to the callback. The background step writes the
 * passwordInfo field and the result step reads it, so that field carries the saved record and its
 * new id between them. The task must be started with the plain password as its first parameter,
 * and the callback must not be null.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.app.Activity;
import android.view.View;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.Md5Utils;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

public class CreatePasswordTask extends BackgroundTask<String, Integer, Boolean> {
    private Activity activity;
    private MessageDialog progressDialog;
    private LoadingIndicator loadingHelper;

    private CreatePasswordCallback callback;

    private PasswordInfo passwordInfo;

    public CreatePasswordTask(Activity context, CreatePasswordCallback callback) {
        activity = context;
        this.callback = callback;
    }

    /**
     * Does nothing once the activity is gone or finishing, since its dialogs can no longer be
     * touched then.
     */
    private void dismissDialogs() {
        if (activity == null || activity.isFinishing())
            return;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (loadingHelper != null)
            loadingHelper.hide();
    }

    private void showDialog() {
        // The dialog is made non-cancelable so the user cannot close it while the insert runs.
        progressDialog = new MessageDialog(activity, R.layout.T1);
        // Get the root view of the progressDialog.
        View root = progressDialog.getRootView();
        loadingHelper = new LoadingIndicator(root);
        progressDialog.setCancelable(false);
        progressDialog.show();
        loadingHelper.show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showDialog();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Only the first parameter is read; starting the task with no parameters throws.
        String password = params[0];
        passwordInfo = new PasswordInfo();
        passwordInfo.mPassword = Md5Utils.getMd5String(password);
        // A null hash means hashing failed, so nothing is stored.
        if (passwordInfo.mPassword == null)
            return false;
        long id = PrivacyFileDao.getInstance().insertPassword(passwordInfo);
        // insertPassword returning a negative id counts as failure; otherwise the id is kept in
        // mId for the callback.
        if (id >= 0) {
            passwordInfo.mId = id;
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        dismissDialogs();
        // Success passes the saved PasswordInfo with its id, and failure passes the localized
        // create_password_error text.
        if (success) {
            callback.onSuccess(passwordInfo);
        } else {
            callback.onError(LanguageResourceLoader.getString("create_password_error"));
        }
    }

    public interface CreatePasswordCallback {
        void onSuccess(PasswordInfo passwordInfo);
        void onError(String message);
    }
}
