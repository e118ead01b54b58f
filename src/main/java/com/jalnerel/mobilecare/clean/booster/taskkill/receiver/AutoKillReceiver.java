/*
 * Runs the automatic boost off the main thread each time a broadcast arrives, then optionally
 * reports the result. onReceive stores the context, stops any earlier task and starts a new one.
 * When the task finishes and the show-result setting is on, showResult reads the last screen-off
 * size from TaskConfigPrefs and either shows the boost result or updates the clean-result notice.
 */
package com.jalnerel.mobilecare.clean.booster.taskkill.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;

import com.jalnerel.mobilecare.MobileCare;
import com.jalnerel.mobilecare.clean.scan.helper.ProcessScanHelper;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.statusbar.CleanResultNotice;

import app.taskkill.TaskConfigPrefs;

public class AutoKillReceiver extends BroadcastReceiver {
    /**
     * Only the latest task is held; each broadcast replaces it.
     */
    private AutoKillTask killTask;
    /**
     * Set by onReceive and read later by showResult, so showResult depends on a broadcast having
     * arrived first.
     */
    private Context context;

    class AutoKillTask extends BackgroundTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            new ProcessScanHelper(MobileCare.getInstance()).autoBoost();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(TaskConfigPrefs.getInstance().isShowKillResultTip()) {
                showResult();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Any nonzero size, negative included, goes to showAutoBoosterResult as a human-readable size
     * string. A size of 0 instead updates a CleanResultNotice with the generic tip text.
     */
    private void showResult(){
        String msg = LanguageResourceLoader.getString("widget_after_scan_best_tip");
        long clearSize = TaskConfigPrefs.getInstance().getLastScreenoffSize();
        LogUtils.logError("執行了清理！ 結果是否展示："+TaskConfigPrefs.getInstance().isShowKillResultTip() + " 清理size = "+clearSize);
        if(clearSize > 0) {
            msg = String.format(LanguageResourceLoader.getString("task_killed_result_desc_str"), Formatter.formatFileSize(context, clearSize));
        }

        if(clearSize != 0) {
            ProcessScanHelper.showAutoBoosterResult(context, Formatter.formatFileSize(context, clearSize), clearSize);
        }else{
            CleanResultNotice notifier = new CleanResultNotice();
            notifier.updateText(msg);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        // A task from an earlier broadcast is stopped and dropped before the new one is created.
        if (null != killTask) {
            killTask.stop();
            killTask = null;
        }
        killTask = new AutoKillTask();
        killTask.execute(null, null);
    }
}
