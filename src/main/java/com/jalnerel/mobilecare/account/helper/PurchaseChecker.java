/*
 * Decides, for an activity, whether a purchase may go ahead, and reports the answer through a
 * CheckCallback that must be set before checkPurchaseStatus runs. Without network it shows a toast
 * and reports blocked. The first call shows a loading dialog and refreshes the account profile on
 * a worker thread. Later calls skip the refresh and answer from the current account state. Except
 * for the immediate allow on later calls, the decision goes through the handler, which dismisses
 * the dialog and asks AccountTypeHelper whether purchase is blocked.
 */
package com.jalnerel.mobilecare.account.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.jalnerel.mobilecare.framework.api.BaseEntity;
import com.jalnerel.mobilecare.framework.customview.CustomToast;
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;

import java.io.File;

public class PurchaseChecker {
    private LoadingDialog progressDialog;
    private CustomToast toast;
    private CheckCallback resultCallback;
    private boolean checking;
    private final int MSG_CHECK_DONE = 0;
    private final AccountTypeHelper billing = AccountTypeHelper.getInstance();
    /**
     * Created with no looper argument, so it attaches to the looper of the thread that constructs
     * the checker. The worker thread posts here, so the dialog and callback run on that thread and
     * not on the worker.
     */
    private final Handler handler = new Handler(
            new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what != MSG_CHECK_DONE) return false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Reached both from the worker thread and from a repeat call. Here
                    // blockPurchase alone chooses between onBlocked and onAllowed.
                    if (billing.blockPurchase()) {
                        LogUtils.logErrorTagged("pay", "can not buy in other tip");
                        writeLog("check purchase handler ", "--> can not buy in other tip");
                        resultCallback.onBlocked();
                    } else {
                        resultCallback.onAllowed();
                    }
                    return false;
                }
            }
    );

    public PurchaseChecker(Activity activity) {
        // Passes the activity to the AccountTypeHelper held in billing before any check runs.
        billing.setActivity(activity);
    }

    private void writeLog(String title, String content) {
        File log = LogUtils.getLogFile("purchase.log", false);
        LogUtils.appendLog(title + ": " + content, log);
    }

    public void checkPurchaseStatus(Activity activity) {
        // check Available.
        writeLog("check --> Net work Available", ""
                + NetworkUtil.isNetworkAvailable());
        if (!NetworkUtil.isNetworkAvailable()) {
            showToast(LanguageResourceLoader.getString("network_unavailable_desc"));
            resultCallback.onBlocked();
            return;
        }
        // checking is set on the first call and never cleared in this class, so every later call
        // takes this branch. Subscribed or expired accounts are allowed at once, and the rest go
        // through the handler's blockPurchase test without a new profile fetch.
        if (checking) {
            writeLog("check purchase on any account", " start");
            if (billing.isSubscribed() || billing.isExpired()) {
                resultCallback.onAllowed();
            } else {
                handler.sendEmptyMessage(MSG_CHECK_DONE);
            }
        } else {
            checking = true;
            writeLog("check purchase ", "--> getProfile Info");
            // Created once and then reused, bound to the activity passed on the first call.
            if (null == progressDialog) {
                progressDialog = new LoadingDialog(activity, "", false);
            }
            progressDialog.show();
            new Thread() {
                @Override
                public void run() {
                    BaseEntity result = AccountCheckHelper.fetchProfile();
                    // Success or failure only changes the log. The handler is signalled in both
                    // cases, so a failed refresh still produces a decision from whatever account
                    // state is already stored.
                    if (null != result && result.result == 0) {
                        LogUtils.logErrorTagged("pay", "update succeed");
                        writeLog("check purchase ", "--> update Profile Info succeed");
                    } else {
                        LogUtils.logErrorTagged("pay", "update failed");
                        writeLog("check purchase ", "--> update Profile Info failed");
                    }
                    handler.sendEmptyMessage(MSG_CHECK_DONE);

                }
            }.start();
        }
    }

    public void setResultCallback(CheckCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Reuses one toast built on the app context and replaces its text on each call.
     */
    public void showToast(String text) {
        if (toast == null) {
            toast = new CustomToast(AppEnvironment.getContext());
        }
        toast.setMessageText(text);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.showBottom(50);
        toast.show();
    }

    public interface CheckCallback {
        public void onBlocked();

        public void onAllowed();
    }
}
