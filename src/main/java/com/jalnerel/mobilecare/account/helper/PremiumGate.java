/*
 * Opens the premium payment screen, refreshing purchase and trial data first when they may be
 * stale. checkPurchase opens the screen at once when there is no network or when the stored
 * payment-page download time is less than 24 hours old. Otherwise it shows a loading dialog and
 * starts a background thread that fetches the purchase config and trial info. That thread then
 * posts to a main-thread handler, which dismisses the dialog and opens the screen. The
 * shouldShowDialog flag is shared by checkPurchase, the dialog's cancel listener and the handler,
 * and it keeps a repeat call from starting a second dialog and thread while one is pending.
 */
package com.jalnerel.mobilecare.account.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalnerel.mobilecare.account.ui.PaymentPremiumActivity;
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;

import app.account.PurchaseConfigStore;

public class PremiumGate {

    private static PremiumGate instance;
    private LoadingDialog progressDialog;
    private boolean shouldShowDialog;
    private PurchaseConfigStore purchaseRecord = new PurchaseConfigStore();
    /**
     * 24 hours in milliseconds: 1000 * 60 * 60 is 3,600,000 as an int, and multiplying by 24L
     * gives 86,400,000 as a long.
     */
    private final long TRIAL_PERIOD_MILLIS = 1000 * 60 * 60 * 24L;
    private boolean checking = false;
    private Context context;

    private PremiumGate() {
        context = AppEnvironment.getContext();
        shouldShowDialog = true;
    }

    private void checkPurchaseInBackground() {
        if (checking) return;
        new Thread() {
            @Override
            public void run() {
                PurchaseConfigHelper config = PurchaseConfigHelper.getInstance();
                config.fetchConfig();
                TrialInfoHelper trialHelper = TrialInfoHelper.getInstance();
                trialHelper.downloadTrialInfo();
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Bound to the main looper, so the dialog is dismissed and the activity started on the UI
     * thread whichever thread sent the message. It opens the page even if the user cancelled the
     * dialog in the meantime.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            checking = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                shouldShowDialog = true;
            }
            openPremiumPage();
        }
    };

    /**
     * Creates the single instance lazily. The second null check inside the lock stops two threads
     * that both passed the first check from each building an instance.
     */
    public static PremiumGate getInstance() {
        if (instance == null) {
            synchronized (PremiumGate.class) {
                if (null == instance) {
                    instance = new PremiumGate();
                }
            }
        }
        return instance;
    }

    private void openPremiumPage() {
        Intent intent = new Intent(AppEnvironment.getContext(), PaymentPremiumActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, which the stored context may be. CLEAR_TOP drops any activities
        // above an existing PaymentPremiumActivity in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void checkPurchase() {
        LogUtils.logInfo("check Purchase config");
        if (!NetworkUtil.isNetworkAvailable()) {
            openPremiumPage();
            return;
        }
        // Example: a page downloaded 30 minutes ago gives 1,800,000 < 86,400,000, so the screen
        // opens without a refetch. A stored time of 0 or less skips this shortcut.
        if (purchaseRecord.getPaymentPageDownloadTime() > 0
                && (System.currentTimeMillis() - purchaseRecord.getPaymentPageDownloadTime()) < TRIAL_PERIOD_MILLIS) {
            openPremiumPage();
            return;
        }
        // False while a check is pending, so a repeat call in that window does nothing. The cancel
        // listener or the handler sets it back to true.
        if (shouldShowDialog) {
            shouldShowDialog = false;
            progressDialog = new LoadingDialog(context, "", false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog.dismiss();
                    shouldShowDialog = true;
                }
            });
            progressDialog.show();
            checkPurchaseInBackground();
        }
    }

}
