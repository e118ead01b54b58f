/*
 * Runs the purchase-related server calls, each on its own worker thread: committing a stored
 * payment order, claiming a free trial and checking a license code. The workers write account data
 * through AccountConfig, then post a message code to one handler. That handler clears the running
 * flag and dismisses any loading dialog. It then shows the matching dialog, fires the
 * payment-success event or calls the LicenseListener. Trial dialogs and the loading dialog use the
 * Activity passed to the constructor, so startFreeTrial needs that constructor, and
 * checkLicenseCode needs setLicenseListener to have been called first.
 */
package com.jalnerel.mobilecare.account.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.jalnerel.mobilecare.account.model.AccountInfo;
import com.jalnerel.mobilecare.account.model.GiveProInfo;
import com.jalnerel.mobilecare.account.model.GiveProParamEntity;
import com.jalnerel.mobilecare.account.model.LicenseCodeInfo;
import com.jalnerel.mobilecare.account.model.LicenseCodeParamEntity;
import com.jalnerel.mobilecare.account.model.PaymentInfo;
import com.jalnerel.mobilecare.account.model.PaymentParamEntity;
import com.jalnerel.mobilecare.account.model.PaymentResultInfo;
import com.jalnerel.mobilecare.account.ui.AccountManagerActivity;
import com.jalnerel.mobilecare.feedback.FeedbackActivity;
import com.jalnerel.mobilecare.framework.api.ApiParamsRequest;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.helper.DeviceIdHelper;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;

import app.account.AccountConfig;
import app.account.PurchaseConfigStore;
import app.account.TrialConfig;

import java.io.File;

public class PurchaseFlow {
    /**
     * Codes the worker threads send to the handler; each case in the switch handles one of them.
     */
    private final int MSG_TRIAL_SUCCESS = 0;
    private final int MSG_TRIAL_FAILED = 1;
    private final int MSG_TRIAL_EXPIRED = 2;
    private final int MSG_LICENSE_INVALID = 3;
    private final int MSG_LICENSE_SUCCESS = 4;
    private final int MSG_PLAY_SUCCESS = 5;
    private final int MSG_PLAY_FAILED = 6;
    /**
     * Server result codes compared with info.result. A 7 from the trial request selects the
     * expired-trial dialog, and an 11 from the license request selects the code-used text.
     */
    private final int RESULT_EXPIRED = 7;
    private final int RESULT_CODE_USED = 11;
    private LoadingDialog progressDialog;
    private MessageDialog alertDialog;
    private Context context;
    private AccountConfig accountStore;
    private Activity activity;
    private LicenseListener licenseListener;
    /**
     * Set by a worker thread once it starts, and cleared by the handler on any message.
     * commitToServer and startFreeTrial return early while it is true.
     */
    private boolean running = false;
    /**
     * Created with no looper argument, so it is bound to the thread that constructs PurchaseFlow,
     * and worker results turn into UI on that thread.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            running = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            switch (msg.what) {
                case MSG_TRIAL_SUCCESS:
                    // Stores the current time as the trial tip time through a new TrialConfig.
                    TrialConfig trial = new TrialConfig();
                    trial.setTrialTipTime(System.currentTimeMillis());
                    // Passing true makes the OK button finish the activity after the success
                    // dialog; the failure dialogs leave it open.
                    showTrialDialog(getText("free_trial_str"), true);
                    EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.payment_success");
                    writeLog("PTSH MSG_TRIAL_SUCCESS", "free_trial_success");
                    break;
                case MSG_TRIAL_FAILED:
                    showTrialDialog(getText("free_trial_failed"), false);
                    writeLog("PTSH MSG_TRIAL_FAILED", "free_trial_fail");
                    break;
                case MSG_TRIAL_EXPIRED:
                    showTrialDialog(getText("free_trial_expire"), false);
                    writeLog("PTSH MSG_TRIAL_OVER", "free_trial_finished");
                    break;
                case MSG_LICENSE_INVALID:
                    // msg.obj carries the localized reason text that checkLicenseCode chose.
                    licenseListener.onLicenseResult(false, (String) msg.obj);
                    writeLog("PTSH MSG_LICENSE_INVAILD", "MSG_LICENSE_INVAILD");
                    break;
                case MSG_LICENSE_SUCCESS:
                    licenseListener.onLicenseResult(true, null);
                    buildSignUpDialog();
                    writeLog("PTSH MSG_LICENSE_SUCCESS", "checkSignUp");
                    break;
                case MSG_PLAY_SUCCESS:
                    EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.payment_success");
                    buildSignUpDialog();
                    writeLog("PTSH MSG_PLAY_SUCCESS", "checkSignUp");
                    break;
                case MSG_PLAY_FAILED:
                    showCommitFailedDialog();
                    writeLog("PTSH MSG_PLAY_FAILED", "feedBackTip");
                    break;
            }
            return false;
        }
    });

    public PurchaseFlow() {
        context = AppEnvironment.getContext();
        accountStore = AccountConfig.getInstance();
    }

    public PurchaseFlow(Activity activity) {
        context = AppEnvironment.getContext();
        accountStore = AccountConfig.getInstance();
        this.activity = activity;
    }

    /**
     * The text and buttons depend on login. A signed-in user sees the payment tip with their email
     * and an OK button. Anyone else is offered sign-up, which opens AccountManagerActivity, or
     * cancel. The dialog is built on the stored context rather than the activity.
     */
    private void buildSignUpDialog() {
        writeLog("checkSignUp", "show dialog");
        alertDialog = new MessageDialog(context);
        if (accountStore.isLoggedIn()) {
            // getText returns a format string whose placeholder is filled with the account email.
            alertDialog.setMessageText(String.format(getText("payment_success_email_tip"), accountStore.getEmail()));
            alertDialog.setNegativeButton(getText("ok"), new MessageDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(Button btn) {
                    alertDialog.cancel();
                }
            });
        } else {
            alertDialog.setMessageText(getText("payment_success_id_tip"));
            alertDialog.setNegativeButton(getText("sign_up"), new MessageDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(Button btn) {
                    Intent intent = new Intent(context, AccountManagerActivity.class);
                    // setFlags replaces any existing flags, and NEW_TASK is then added because
                    // Android requires it when starting an activity from a context that is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            alertDialog.setPositiveButton(getText("cancel"), new MessageDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(Button btn) {
                    alertDialog.cancel();
                }
            });
        }
        alertDialog.show();
    }

    public void startCommit() {
        commitToServer();
    }

    /**
     * Sends the payment order saved in PurchaseConfigStore to the server and records the outcome.
     * On success it copies any returned profile into AccountConfig, stamps the account-status
     * time, clears the saved order, posts MSG_PLAY_SUCCESS and sets the check tag. On final
     * failure it saves the order again, clears the check tag and posts MSG_PLAY_FAILED.
     */
    private void commitToServer() {
        writeLog("commitToServer", "isRun: " + running);
        // Returns without committing while another worker of this instance has running set.
        if (running) return;
        new Thread() {
            @Override
            public void run() {
                running = true;
                PurchaseConfigStore purchaseRecord = new PurchaseConfigStore();
                PaymentInfo info = purchaseRecord.loadPaymentInfo();
                writeLog("commitToServer", "detail: orderid:" + info.order_id
                        + ",ordertype:" + info.order_type + ",sub:" + info.subscription_id
                        + ",token:***");
                ApiParamsRequest request = new ApiParamsRequest(50000);
                PaymentParamEntity paramEntity = new PaymentParamEntity();
                paramEntity.deviceid = DeviceIdHelper.getDeviceId();
                paramEntity.paymethod = info.payment_method;
                paramEntity.orderid = info.order_id;
                paramEntity.producttype = info.order_type + "";
                paramEntity.subscriptionid = info.subscription_id;
                paramEntity.purchasetoken = info.purchase_token;
                paramEntity.price = info.order_amt;
                paramEntity.version = String.valueOf(AppEnvironment.getVersionCode());
                writeLog("Commit to server: ", "paramEntity: " + paramEntity.toString());
                // First attempt; the loop below judges it and retries if needed.
                PaymentResultInfo resultInfo = request.getPostResult(paramEntity, PaymentResultInfo.class);
                writeLog("Commit to server: ", "committing...: ");
                // a failed post is repeated; after the third retry the order is saved and the failure reported
                for (int i = 0; i < 3; i++) {
                    // Trace: if the first post fails, iteration 0 posts again. If that also fails,
                    // iteration 1 posts a third time and iteration 2 posts a fourth, and a failure
                    // of that fourth post is the one saved and reported. A retry that succeeds at
                    // iteration 0 or 1 is handled at the top of the next iteration.
                    boolean success = (resultInfo != null && resultInfo.result == 0) ? true : false;
                    writeLog("Commit to server: ", "success: " + success);
                    if (success) {
                        PaymentResultInfo.Profile profileInfo = resultInfo.profile;
                        if (null != profileInfo) {
                            AccountInfo accountInfo = new AccountInfo();
                            accountInfo.type = profileInfo.licencetype;
                            // The profile times are multiplied by 1000L, which makes the product a
                            // long; for example, 90 becomes 90,000.
                            accountInfo.servertime = profileInfo.servertime * 1000L;
                            accountInfo.expiretime = profileInfo.expiretime * 1000L;
                            accountInfo.subscriptionid = profileInfo.subscriptionid;
                            accountInfo.codetype = profileInfo.codetype;
                            AccountConfig accountStore = AccountConfig.getInstance();
                            accountStore.updateServerInfo(accountInfo);
                        }
                        // The saved order is cleared only on this path; on final failure it is
                        // written back instead.
                        purchaseRecord.setAccountTypeStatusTime(System.currentTimeMillis());
                        writeLog("Commit to server: ", "commit is success");
                        purchaseRecord.clearOrder();
                        handler.sendEmptyMessage(MSG_PLAY_SUCCESS);
                        writeLog("Commit to server: ", "send MSG_PLAY_SUCCESS is success");
                        accountStore.setCheckTag(true);
                        writeLog("Commit to server: ", "setCheckTag(true)");
                        break;
                    }
                    resultInfo = request.getPostResult(paramEntity, PaymentResultInfo.class);
                    success = (resultInfo != null && resultInfo.result == 0) ? true : false;
                    writeLog("Commit to server: ", "success: " + success);
                    if (!success) {
                        // Only the last iteration (i == 2) gives up; earlier failures loop round
                        // to another post.
                        if (i >= 2) {
                            if (resultInfo == null) {
                                writeLog("Commit to server", "resultInfo == null");
                            } else {
                                writeLog("Commit to server", "result-->" + resultInfo.toString());
                            }
                            purchaseRecord.savePaymentInfo(info);
                            accountStore.setCheckTag(false);
                            handler.sendEmptyMessage(MSG_PLAY_FAILED);
                            writeLog("Commit to server", "send--> MSG_PLAY_FAILED");
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Offers feedback or cancel. Both buttons dismiss the dialog and then finish the activity, if
     * one was given and is not already finishing. The dialog itself uses the stored context, not
     * the activity.
     */
    private void showCommitFailedDialog() {
        alertDialog = new MessageDialog(context);
        alertDialog.setMessageText(getText("payment_commit_failed"));
        alertDialog.setNegativeButton(getText("seeting_feedback"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button btn) {
                Intent intent = new Intent(context, FeedbackActivity.class);
                // setFlags leaves NEW_TASK as the only flag on this intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                alertDialog.dismiss();
                if (activity == null || activity.isFinishing()) return;
                activity.finish();
            }
        });
        alertDialog.setPositiveButton(getText("cancel"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button btn) {
                alertDialog.dismiss();
                if (activity == null || activity.isFinishing()) return;
                activity.finish();
            }
        });
        alertDialog.show();
    }

    private String getText(String key) {
        return LanguageResourceLoader.getString(key);
    }

    /**
     * Built on the activity, so it needs the Activity constructor. finishAfter decides whether OK
     * also finishes that activity.
     */
    private void showTrialDialog(String msg, final boolean finishAfter) {
        alertDialog = new MessageDialog(activity);
        alertDialog.setMessageText(msg);
        alertDialog.setNegativeButton(getText("ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button btn) {
                alertDialog.dismiss();
                if (!finishAfter) {
                    return;
                }
                if (activity == null || activity.isFinishing()) return;
                activity.finish();
            }
        });
        alertDialog.show();
    }

    private void writeLog(String title, String content) {
        File log = LogUtils.getLogFile("purchase.log", false);
        LogUtils.appendLog(title + ": " + content, log);
    }

    /**
     * Claims a free trial for this device. The loading dialog is created once on the activity and
     * reused, and the handler dismisses it whatever result arrives.
     */
    public void startFreeTrial() {
        if (running) return;
        if (null == progressDialog) {
            progressDialog = new LoadingDialog(activity, "", false);
        }
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                running = true;
                ApiParamsRequest request = new ApiParamsRequest(50000);
                GiveProParamEntity paramEntity = new GiveProParamEntity();
                paramEntity.deviceid = DeviceIdHelper.getDeviceId();
                GiveProInfo info = request.getPostResult(paramEntity, GiveProInfo.class);
                // A null reply and any result other than 0 or 7 both post MSG_TRIAL_FAILED.
                if (info != null) {
                    int result = info.result;
                    if (result == 0) {
                        AccountConfig accountStore = AccountConfig.getInstance();
                        AccountInfo accountInfo = new AccountInfo();
                        // Trial accounts are stored with type 2 and license-code accounts with
                        // type 1. The times are multiplied by 1000L as long values.
                        accountInfo.type = 2;
                        accountInfo.servertime = info.servertime * 1000L;
                        accountInfo.expiretime = info.expiretime * 1000L;
                        accountInfo.codetype = info.codetype;
                        accountStore.updateServerInfo(accountInfo);
                        handler.sendEmptyMessage(MSG_TRIAL_SUCCESS);
                    } else if (result == RESULT_EXPIRED) {
                        handler.sendEmptyMessage(MSG_TRIAL_EXPIRED);
                    } else {
                        handler.sendEmptyMessage(MSG_TRIAL_FAILED);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_TRIAL_FAILED);
                }
            }
        }.start();
    }

    /**
     * Checks a license code with the server and reports through LicenseListener on the handler's
     * thread. It neither checks nor sets running and shows no loading dialog, but the handler
     * still clears running and dismisses any dialog when the result arrives.
     */
    void checkLicenseCode(final String code) {
        new Thread() {
            @Override
            public void run() {
                writeLog("PTSH checkLicenseCode", "Start 190");
                ApiParamsRequest request = new ApiParamsRequest(50000);
                LicenseCodeParamEntity paramEntity = new LicenseCodeParamEntity();
                paramEntity.licensecode = code;
                LicenseCodeInfo info = request.getPostResult(paramEntity, LicenseCodeInfo.class);
                // One Message is built up front and filled only on the failure paths; the success
                // path sends an empty message instead.
                Message msg = new Message();
                if (info == null) {
                    msg.what = MSG_LICENSE_INVALID;
                    // getText runs on the worker thread, so the handler receives finished text in
                    // msg.obj.
                    msg.obj = getText("license_invalid");
                    handler.sendMessage(msg);
                    return;
                }
                int result = info.result;
                if (result == 0) {
                    writeLog("license code", "success");
                    AccountInfo accountInfo = new AccountInfo();
                    accountInfo.type = 1;
                    accountInfo.servertime = info.servertime * 1000L;
                    accountInfo.expiretime = info.expiretime * 1000L;
                    accountInfo.codetype = info.codetype;
                    AccountConfig accountStore = AccountConfig.getInstance();
                    accountStore.updateServerInfo(accountInfo);
                    handler.sendEmptyMessage(MSG_LICENSE_SUCCESS);
                } else if (result == RESULT_CODE_USED) {
                    writeLog("license code error", "result error code: " + result + " 216");
                    msg.what = MSG_LICENSE_INVALID;
                    msg.obj = getText("code_used_tip");
                    handler.sendMessage(msg);
                } else {
                    writeLog("license code error", "result error code: " + result + " 222");
                    msg.what = MSG_LICENSE_INVALID;
                    msg.obj = getText("license_invalid");
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Must be called before checkLicenseCode, because the handler calls the listener without a
     * null check.
     */
    void setLicenseListener(LicenseListener listener) {
        this.licenseListener = listener;
    }

    public interface LicenseListener {
        void onLicenseResult(boolean isSuccess, String msg);
    }
}
