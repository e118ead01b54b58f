/*
 * A dialog that downloads a language package zip and reports the outcome to its caller. When
 * started with autoDown it downloads at once; otherwise it shows a prompt whose OK button starts
 * the download. The download runs on a worker thread through SingleFileDownloader, which is given
 * messageHandler. The thread posts success or failure to that handler, and MSG_PROGRESS messages
 * drive the progress bar. The stage field tells the button handlers which view is showing. finish
 * cancels any running download and returns RESULT_OK only when resultOk is set.
 */
package com.jalnerel.mobilecare.settings.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.FreeRockSpringProgressView;
import com.jalnerel.mobilecare.framework.ui.BaseDialogActivity;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.update.SingleFileDownloader;

import app.config2.AppConfig;

import java.io.File;

@SuppressLint("HandlerLeak")
public class LanguagePkgUpgradeActivity extends BaseDialogActivity{
    
    /**
     * Message codes handled by messageHandler. MSG_PROGRESS carries the percentage in arg1.
     */
    private final int MSG_NETWORK_UNAVAILABLE = 1;
    private final int MSG_DOWNLOAD_FAILED = 2;
    private final int MSG_PROGRESS = 3;
    private final int MSG_DONE = 4;
    
    /**
     * Values of stage. showResult sets STAGE_RESULT_OK, showNotExistPrompt sets STAGE_PROMPT, and
     * showDownloadingView sets STAGE_FINISHED.
     */
    private final int STAGE_RESULT_OK = 1;
    private final int STAGE_PROMPT = 3;
    private final int STAGE_FINISHED = 4;
    
    private int stage;
    private FreeRockSpringProgressView progressView;
    private TextView progressText;
    
    /**
     * Set by MSG_DONE or by showResult. finish turns a true value into RESULT_OK.
     */
    private boolean resultOk = false;
    
    private SingleFileDownloader downloader;
    /**
     * Appended to the download URL and also used as the file name. The extras overwrite it, with
     * null if the key is absent.
     */
    private String zipName = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = "";
        boolean autoDown = false;
        
        Intent intent = getIntent();
        if(intent != null){
            BaseBundle bundle = intent.getExtras();
            if(bundle != null){
                autoDown = bundle.getBoolean("autoDown");
                zipName = intent.getExtras().getString("zipName");
                title = bundle.getString("title");
                // With extras but no title, the localized not-exist message is used. With no
                // extras at all, title stays empty and the prompt shows an empty message.
                if(TextUtils.isEmpty(title)){
                    title = getLocalizedString("language_pkg_not_exist_tips");
                }
            }
        }
        
        if(autoDown){
            startDownload();
        }else{
            showNotExistPrompt(title);
        }
        
    }
    
    @Override
    public void finish() {
        // Cancelling here covers every way out, including the Cancel button during a download. The
        // worker may still post afterwards, and the handler drops such messages once the activity
        // is finishing.
        if(downloader != null){
            downloader.cancel();
        }
        
        if(resultOk){
            setResult(RESULT_OK);
        }
        
        super.finish();
    }
    
    @Override
    protected void onPositiveClick() {
        // In every stage the positive button closes the dialog. It is labelled Cancel on the
        // prompt and download views and OK on the result view.
        switch (stage) {
        case STAGE_RESULT_OK:
            finish();
            break;
        case STAGE_PROMPT:
            finish();
            break;
        case STAGE_FINISHED:
            finish();
            break;
        }
    }
    
    @Override
    protected void onNegativeClick() {
        // Only the prompt stage reacts to the negative button, which is labelled OK there. The
        // result and download views hide that button.
        switch (stage) {
        case STAGE_PROMPT:
            startDownload();
            break;
        }
    }
    
    private void startDownload(){
        // The no-network case is posted through the handler rather than shown directly. It
        // therefore passes the same isFinishing check and reaches the same result view as a failed
        // download.
        if (!NetworkUtil.isNetworkAvailable()) {
            messageHandler.sendEmptyMessage(MSG_NETWORK_UNAVAILABLE);
        } else {
            showDownloadingView();
            Thread down = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The downloader is created on the worker thread and stored in the field so
                    // that finish can cancel it.
                    downloader = new SingleFileDownloader(
                        AppConfig.getLanPkgDownUrl() + zipName, zipName, messageHandler);
                    downloader.prepare();
                    // commitItems runs only after download returns true, and MSG_DONE is posted
                    // only after commitItems returns.
                    if (downloader.download()) {
                        downloader.commitItems();
                        Message msg = Message.obtain();
                        msg.what = MSG_DONE;
                        messageHandler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = MSG_DOWNLOAD_FAILED;
                        messageHandler.sendMessage(msg);
                    }
                }
            });
            down.start();
        }
    }
    
    private void deleteZipFile(String zipName){
        String path = new File(LogUtils.getLogDirectory(), "res/" + zipName).getAbsolutePath();
        File file = new File(path);
        if(file.exists() && file.isFile()){
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void showNotExistPrompt(String msg){
        stage = STAGE_PROMPT;
        // messageText, negativeButton and animatedPanel are inherited from BaseDialogActivity.
        createContentPanel(messageText);
        messageText.setText(msg);
        // OK sits in the negative slot so that onNegativeClick starts the download. Cancel sits in
        // the positive slot so that onPositiveClick closes the dialog.
        showNegativeButton(getLocalizedString("ok"));
        showPositiveButton(getLocalizedString("cancel"));
    }
    
    private void showResult(String msg, boolean ok){
        stage = STAGE_RESULT_OK;
        // Both callers in this class pass false, so reaching the result view never yields
        // RESULT_OK.
        resultOk = ok;
        createContentPanel(messageText);
        messageText.setText(msg);
        negativeButton.setVisibility(View.GONE);
        showPositiveButton(getLocalizedString("ok"));
    }
    
    private void showDownloadingView(){
        stage = STAGE_FINISHED;
        View loadingPanel = createContentPanel(R.layout.V0);
        setTitle(getLocalizedString("language_pkg_down_title"));
        progressView = (FreeRockSpringProgressView)loadingPanel.findViewById(R.id.Xi);
        progressView.setBackgroundColor(getThemeColor(R.color.x0));
        progressView.setProgressColor(getThemeColor(R.color.h1));
        // A maximum of 100 matches the percentages in arg1. For example, arg1 of 42 fills the bar
        // to 42 of 100 and sets the label to 42%.
        progressView.setMax(100.0F);
        progressView.setProgress(0.0F);
        TextView tv = (TextView)loadingPanel.findViewById(R.id.tj);
        tv.setText(getLocalizedString("completed"));
        progressText = (TextView)loadingPanel.findViewById(R.id.Ui);
        
        animatedPanel.setBackgroundResource(R.drawable.Y);
        negativeButton.setVisibility(View.GONE);
        showPositiveButton(getLocalizedString("cancel"));
    }
    
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            
            // Messages that arrive after finish, such as late progress from the worker, are
            // dropped so that no view is updated on a closing activity.
            if(LanguagePkgUpgradeActivity.this.isFinishing())
            {
                return;
            }
            
            switch(msg.what){
                case MSG_NETWORK_UNAVAILABLE:
                    showResult(getLocalizedString("network_unavailable_desc"), false);
                    break;
                case MSG_DOWNLOAD_FAILED:
                    showResult(getLocalizedString("language_pkg_down_failed"), false);
                    break;
                case MSG_PROGRESS:
                    int progress = msg.arg1;
                    progressView.setProgress(progress);
                    progressText.setText(progress + "%");
                    break;
                case MSG_DONE:
                    // Success skips the result view and closes directly, and resultOk makes finish
                    // return RESULT_OK.
                    resultOk = true;
                    finish();
                    break;
            }
        }
    };
}
