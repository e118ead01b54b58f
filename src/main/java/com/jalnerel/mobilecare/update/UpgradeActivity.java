/*
 * Dialog activity that shows an available app update or database update and acts on the user's
 * choice. It either runs a manual check on a worker thread or takes an existing result from intent
 * extras. Worker callbacks store results in fields and post message codes to handler, and
 * onHandleMessage switches the layout in response. The state field records which layout is showing
 * and decides what the positive button, the negative button and the back key do. Choosing to
 * update opens the .apk link or the store page; a forced update also sends the exit event.
 */
package com.jalnerel.mobilecare.update;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.FreeRockSpringProgressView;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.ui.BaseDialogActivity;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class UpgradeActivity extends BaseDialogActivity {

    /**
     * Extra keys shared with the code that launches this activity; EXTRA_APP_UPDATE_TYPE must hold
     * OPTION_VALUE or FORCE_VALUE, or the activity closes at once.
     */
    public static final String EXTRA_APP_UPDATE_TYPE = "app_update_type";
    public static final String EXTRA_IS_UPDATE_URL = "is_update_url";
    public static final String EXTRA_UPDATE_TIP = "update_tip";
    public static final String OPTION_VALUE = "option";
    public static final String FORCE_VALUE = "force";

    /**
     * The direct download link is used only when both of these are non-empty; otherwise
     * installOrOpenUpdate falls back to the store link from EXTRA_IS_UPDATE_URL.
     */
    public static final String EXTRA_DOWNLOAD_URL = "update_download_url";
    public static final String EXTRA_APP_MD5 = "update_APP_MD5";

    public static final String EXTRA_MANUAL_CHECK = "is_manual_check";

    public static final String EXTRA_UPDATE_APP = "update_app";
    public static final String EXTRA_UPDATE_DB = "update_db";
    public static final String EXTRA_TYPE_APP = "update_type_app";
    public static final String EXTRA_TYPE_DB = "update_type_db";
    public static final String EXTRA_PAYMENT_GUARD_DB = "is_payment_guard_db";

    /**
     * Message codes posted to handler by the check and download callbacks and dispatched in
     * onHandleMessage.
     */
    private final int msgUpToDate = 0;
    private final int msgUpdateFound = 1;
    private final int msgNetworkError = 2;
    private final int msgFailed = 3;
    private final int msgCancel = 4;
    private final int msgProgress = 5;
    private final int msgCompleted = 6;

    /**
     * Layout states: idle while checking, message for a plain notice, update for the app-update
     * prompt (showUpdateLayout type 0), retry for the database prompt (any other type), and
     * downloading for the progress view.
     */
    private final int stateIdle = 0;
    private final int stateMessage = 1;
    private final int stateUpdate = 2;
    private final int stateRetry = 3;
    private final int stateDownloading = 4;

    private FreeRockSpringProgressView progressView;
    private TextView progressText;

    /**
     * Set either from extras in onCreate or by the manual-check callback before msgUpdateFound is
     * posted.
     */
    private boolean hasAppUpdate;
    private String updateType;
    private String updateUrl;
    private String downloadUrl;
    private String appMd5;
    private String[] updateTips;

    private int state;

    /**
     * Set only by the back key; in stateUpdate it keeps the saved update record from being
     * cleared.
     */
    private boolean cancelled;

    /**
     * Shared by the manual check and DownloadThread; cancelling the download also nulls it, which
     * is why the other paths check for null first.
     */
    private UpdateCheckManager updater;

    private boolean hasDbUpdate;

    /**
     * These say which kinds of update the caller asked about, while hasAppUpdate and hasDbUpdate
     * say what was found.
     */
    private boolean updateApp;
    private boolean updateDb;

    private boolean paymentGuardDb;

    private LoadingIndicator loadingHelper;

    /**
     * The checking layout is shown before the thread starts, so state is stateIdle and the cancel
     * button stops the check while it runs.
     */
    private void startManualCheck() {
        showCheckingLayout();
        new Thread() {
            @Override
            public void run() {
                updater = new UpdateCheckManager();
                updater.manualUpdateCheck(updateApp, updateDb, new UpdateCheckManager.UpdateCheckListener() {
                    @Override
                    public void onSuccess(boolean hasServerAppUpdate, boolean hasServerFeatureUpdate,
                                  String updateUrl , String downloadUrl, String appMd5, String[] tips, boolean forced) {
                        // When neither kind of update is found, the result is handled the same way
                        // as onUpToDate.
                        if (!hasServerAppUpdate && !hasServerFeatureUpdate) {
                            handler.sendEmptyMessage(msgUpToDate);
                        } else {
                            // The fields are written before the message is posted, so
                            // onHandleMessage reads the new values when it handles msgUpdateFound.
                            hasAppUpdate = hasServerAppUpdate;
                            hasDbUpdate = hasServerFeatureUpdate;
                            UpgradeActivity.this.updateUrl = updateUrl;
                            UpgradeActivity.this.downloadUrl = downloadUrl;
                            UpgradeActivity.this.appMd5 = appMd5;
                            UpgradeActivity.this.updateTips = tips;
                            updateType = forced ? FORCE_VALUE : OPTION_VALUE;
                            handler.sendEmptyMessage(msgUpdateFound);
                        }
                    }

                    @Override
                    public void onError() {
                        handler.sendEmptyMessage(msgFailed);
                    }

                    @Override
                    public void onUpToDate() {
                        handler.sendEmptyMessage(msgUpToDate);
                    }

                    @Override
                    public void onCancel() {
                        handler.sendEmptyMessage(msgCancel);
                    }
                });
            }
        }.start();
    }

    private void dismissLoading() {
        if (loadingHelper != null) {
            loadingHelper.hide();
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        // Messages that arrive after the activity has begun finishing are dropped, so late
        // callbacks do not touch a closing window.
        if (isFinishing()) {
            return;
        }
        switch (msg.what) {
           case msgUpToDate:
               dismissLoading();
               showToast(getLocalString("app_update_already_up_to_date"));
               finish();
               break;
           case msgUpdateFound:
               dismissLoading();
               // An app update takes priority; without one, the database prompt is shown.
               if (hasAppUpdate) {
                   showUpdateLayout(0, updateTips);
               } else {
                   showUpdateLayout(1, getExpiredTips());
               }
               break;
           case msgNetworkError:
               dismissLoading();
               showToast(getLocalString("network_unavailable_desc"));
               finish();
               break;
           case msgFailed:
               dismissLoading();
               showToast(getLocalString("app_update_failed"));
               finish();
               break;

           case msgProgress:
               // Integer arithmetic: 37 of 200 gives 3700 / 200 = 18, shown as 18%. Multiplying
               // before dividing keeps the fraction from truncating to 0.
               int progress = msg.arg1 * 100 / msg.arg2;
               progressView.setProgress(progress);
               progressText.setText(progress + "%");
               break;
	       case msgCompleted:
		       showToast(getLocalString("payment_guard_db_update_finish"));
		       finish();
		   break;
        }
    }

    private void installOrOpenUpdate() {
        // The direct link is opened only when both the URL and its MD5 are non-empty; otherwise
        // the store page from updateUrl is opened.
        if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(appMd5)) {
            IntentLauncher.openUrl(downloadUrl);
        } else {
            IntentLauncher.openStoreUrl(updateUrl);
        }    
    }

    /**
     * The progress layout is set up before the thread starts, so state is stateDownloading and
     * cancel stops the updater.
     */
    private void startDownload() {
        showDownloadLayout();
        downloadThread = new DownloadThread();
        downloadThread.start();
    }

    private String[] getExpiredTips() {
	    if (paymentGuardDb) {
			return new String[] {getLocalString("payment_guard_db_expired_tip")};
	    }
        return new String[] {getLocalString("payment_guard_db_expired_tip")};
    }

    /**
     * A transparent window background leaves only the loading indicator visible, and hiding the
     * negative button leaves cancel as the only choice.
     */
    private void showCheckingLayout() {
        state = stateIdle;
        setContentView(R.layout.T1);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        loadingHelper = new LoadingIndicator(this);
        loadingHelper.show();
        negativeButton.setVisibility(View.GONE);
        showPositiveButton(getLocalString("cancel"));
    }

    /**
     * The bar's max is 100, matching the percentage posted through msgProgress.
     */
    private void showDownloadLayout() {
        state = stateDownloading;
        setContentView(R.layout.c0);
        getWindow().setBackgroundDrawable(new ColorDrawable(getColorValue(R.color.O1)));
        initDialogViews();
        View progressPanel = createContentPanel(R.layout.V0);
        setTitle(getLocalString("update_downloading_tips"));
        progressView = (FreeRockSpringProgressView) progressPanel.findViewById(R.id.Xi);
        progressView.setBackgroundColor(getColorValue(R.color.x0));
        progressView.setProgressColor(getColorValue(R.color.h1));
        progressView.setMax(100);
        progressView.setProgress(0);
        TextView textView = (TextView)progressPanel.findViewById(R.id.tj);
        textView.setText(getLocalString("completed"));
         progressText = (TextView) progressPanel.findViewById(R.id.Ui);
         negativeButton.setVisibility(View.GONE);
         showPositiveButton(getLocalString("cancel"));
    }

	/**
	 * Shows a single message with only an OK button; in stateMessage the positive button just
	 * closes.
	 */
	private void showMessage(String message) {
	        state = stateMessage;
	
	        setContentView(R.layout.c0);
	        getWindow().setBackgroundDrawable(new ColorDrawable(getColorValue(R.color.O1)));
	        initDialogViews();
	        createContentPanel(messageText);
	
	        messageText.setText(message);
	
	        negativeButton.setVisibility(View.GONE);
	        showPositiveButton(getLocalString("ok"));
    }



    /**
     * Rebuilds the whole dialog on each call; type 0 means the app-update prompt and any other
     * value the database prompt.
     */
    private void showUpdateLayout(int type, String[] tips) {
        setContentView(R.layout.c0);
        getWindow().setBackgroundDrawable(new ColorDrawable(getColorValue(R.color.O1)));
        initDialogViews();

        state = type == 0 ? stateUpdate : stateRetry;

        if (state == stateUpdate) {
            setTitleText(getLocalString("app_update_title"));
        }

        // The message view is added only when it is not already the panel's first child, so
        // repeated calls do not add it twice.
        if (messageText != messagePanel.getChildAt(0)) {
            createContentPanel(messageText);
        }

        // A single tip is centered as it is; longer arrays are laid out below as a left-aligned
        // list.
        if (tips.length == 1) {
            messageText.setGravity(Gravity.CENTER);
            messageText.setText(tips[0]);
        } else {
            // The first two tips are headers, kept only when not blank and each followed by a
            // blank line; the rest are numbered from 1. Tips A, B, x, y give A, a blank line, B, a
            // blank line, then "1. x" and "2. y" on their own lines.
            StringBuilder sb = new StringBuilder();
            for (int i = 0;i < tips.length;i ++) {
				if (i == 0) {
					if (!StringUtils.isBlank(tips[i])) {
						sb.append(tips[i]);
						sb.append("\n\n");
					}
				} else if (i == 1) {
					if (!StringUtils.isBlank(tips[i])) {
						sb.append(tips[i]);
						sb.append("\n\n");
					}
				} else {
					// Index 2 follows the headers' blank line directly, and each later item starts
					// on a new line.
					if (i != 2) {
						sb.append("\n");
					}
					sb.append(i - 1);
					sb.append(". ");
					sb.append(tips[i]);
				}
            }
            messageText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            messageText.setText(sb.toString());
        }

       animatedPanel.setBackgroundResource(R.drawable.Y);
       showNegativeButton(getLocalString("update_now"));
       // A forced app update hides the later button, so the only ways out are update now or the
       // back key, which in this state also runs the update.
       if (state == stateUpdate) {
            if (TextUtils.equals(updateType, FORCE_VALUE)) {
                positiveButton.setVisibility(View.GONE);
            } else {
                positiveButton.setVisibility(View.VISIBLE);
                showPositiveButton(getLocalString("app_update_later"));
            }
       } else {
          positiveButton.setVisibility(View.VISIBLE);
          showPositiveButton(getLocalString("update_later"));
       }
    }

    /**
     * With exit true, the app-wide exit event is sent after the update link is opened.
     */
    private void finishUpdate(boolean exit) {
        installOrOpenUpdate();
        if (exit) {
            EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.exit");
        }
        finish();
    }

    /**
     * Every exit path, including cancel and failure, reports RESULT_OK to the caller.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mIntent = getIntent();
        if(mIntent == null) {
            return;
        }

        // Dismiss notifications.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This runs before any check or validation, so these notifications are cleared even when
        // the activity then closes at once.
        notificationManager.cancel(1012);
        notificationManager.cancel(1013);

        cancelled = false;
        
        updateApp = mIntent.getBooleanExtra(EXTRA_TYPE_APP, false);
        updateDb = mIntent.getBooleanExtra(EXTRA_TYPE_DB, false);
		paymentGuardDb = mIntent.getBooleanExtra(EXTRA_PAYMENT_GUARD_DB, false);

        boolean manualCheck = mIntent.getBooleanExtra(EXTRA_MANUAL_CHECK, false);
        // A manual check fetches results on a thread; otherwise the caller has already supplied
        // them as extras.
        if (manualCheck) {
            startManualCheck();
        } else {
            hasAppUpdate = mIntent.getBooleanExtra(EXTRA_UPDATE_APP, false);
            hasDbUpdate = mIntent.getBooleanExtra(EXTRA_UPDATE_DB, false);

            // With nothing to show, the activity closes without drawing any layout.
            if (!hasAppUpdate && !hasDbUpdate) {
                finish();
                return;
            }

            // The app prompt is shown only if the caller asked about the app and an app update
            // exists; otherwise the database prompt is shown.
            if (updateApp && hasAppUpdate) {
                String[] updateTips = mIntent.getStringArrayExtra(EXTRA_UPDATE_TIP);
                updateType = mIntent.getStringExtra(EXTRA_APP_UPDATE_TYPE);
                updateUrl = mIntent.getStringExtra(EXTRA_IS_UPDATE_URL);
                downloadUrl = mIntent.getStringExtra(EXTRA_DOWNLOAD_URL);
                appMd5 = mIntent.getStringExtra(EXTRA_APP_MD5);
                // Missing tips, an empty store URL or an update type other than force or option
                // closes the activity instead of showing a partial prompt.
                if (updateTips == null || updateTips.length == 0 || TextUtils.isEmpty(updateUrl) ||
                        !TextUtils.equals(updateType, FORCE_VALUE) && !TextUtils.equals(updateType, OPTION_VALUE)) {
                    finish();
                    return;
                }
                showUpdateLayout(0, updateTips);
            } else {
                showUpdateLayout(1, getExpiredTips());
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the updater, so its listener stops posting progress to a destroyed
        // activity.
        if (downloadThread != null) {
            downloadThread.cancel();
            downloadThread = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and handled like the positive button, with cancelled set first so that
        // stateUpdate can tell it apart from a tap.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelled = true;
            onPositiveClick();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPositiveClick() {
        switch (state) {

           case stateIdle:
               dismissLoading();
               if (updater != null) {
                   updater.cancelCheck();
               }
               finish();
               break;
           case stateMessage:
               finish();
               break;
           case stateUpdate:
               // Even the positive button cannot skip a forced update: it opens the update and
               // sends the exit event.
               if (TextUtils.equals(updateType,FORCE_VALUE)) {
                   finishUpdate(true);
                   return;
               }
               // A tap on later clears the record that UpdateChecker.saveUpdateInfo writes; the
               // back key leaves it in place.
               if (!cancelled) {
                   // Reset update flag.
                   AppPreferences.getInstance().setAppUpdateInfo("");
               }
               // After the app prompt, a requested database check moves on to the database prompt
               // if an update exists, or to a not-needed message if not.
               if (!updateDb) {
                   finish();
               } else if (hasDbUpdate) {
                   showUpdateLayout(1, getExpiredTips());
               } else {
                   showMessage(getLocalString("virus_db_not_need_update"));
               }
               break;

           case stateRetry:
               finish();
               break;
           case stateDownloading:
               if (updater != null) {
                   updater.cancelCheck();
               }
               finish();
               break;
        }
    }

    @Override
    protected void onNegativeClick() {
        // On the app prompt, update now opens the update and exits the app only if the update is
        // forced; on the database prompt it starts the download. Other states ignore the button.
        switch (state) {
           case stateUpdate:
               finishUpdate(TextUtils.equals(updateType, FORCE_VALUE));
               break;
           case stateRetry:
               startDownload();
               break;
        }
    }

    /**
     * Set by startDownload, then cancelled and cleared in onDestroy.
     */
    private DownloadThread downloadThread;

    /**
     * Worker that registers a listener on updater, creating updater first if needed; the listener
     * turns progress, error, up-to-date and completion callbacks into handler messages.
     */
    class DownloadThread extends Thread {
        @Override
        public void run() {
            if (updater == null) {
                updater = new UpdateCheckManager();
            }
            updater.setDbListener(new AntivirusUpdateChecker.UpdateListener() {
                @Override
                public void onProgress(int progress, int max) {
                    if (handler != null) {
                        // progress and max travel as arg1 and arg2 and are turned into a
                        // percentage in onHandleMessage.
                        handler.obtainMessage(msgProgress, progress, max).sendToTarget();
                    }
                }

                @Override
                public void onError() {
                    if (handler != null) {
                        handler.sendEmptyMessage(msgFailed);
                    }
                }

                @Override
                public void onUpToDate() {
                    if (handler != null) {
                        // An up-to-date report here is posted as msgNetworkError, so the user sees
                        // the network-unavailable toast and the activity closes.
                        handler.sendEmptyMessage(msgNetworkError);
                    }
                }

                @Override
                public void onCompleted() {
                    if (handler != null) {
                        handler.sendEmptyMessage(msgCompleted);
                    }
                }
            });
        }

        /**
         * Stops the updater and drops it, so a later check or DownloadThread builds a new one.
         */
        public void cancel() {
            if (updater != null) {
                updater.cancelCheck();
                updater = null;
            }
        }
    }

}
