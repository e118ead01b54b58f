/*
 * Runs the automatic boost when the screen-off event arrives, as a component hosted by the main
 * service. init keeps the service as the context and subscribes to the event; destroy
 * unsubscribes. onMessage starts a background task, but only when the tip count setting equals 1.
 * After the boost, if the show-result setting is on, a nonzero freed size is shown and a
 * kill-process event is sent.
 */
package com.jalnerel.mobilecare.clean.booster.taskkill.services;

import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;

import com.jalnerel.mobilecare.MobileCare;
import com.jalnerel.mobilecare.clean.scan.helper.ProcessScanHelper;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.service.ServiceComponent;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;

import app.taskkill.TaskConfigPrefs;

public class ScreenKillService extends ServiceComponent {
    private Context context;
    private ScreenKillTask killTask;

    private void registerScreenOff() {
        subscribe("com.jalnerel.mobilecare.event.action_screen_off");
    }

    /**
     * For any tip count other than 1 the screen-off event is ignored. Otherwise an earlier task is
     * stopped first, so at most one task is held.
     */
    private void startScreenKill() {
        if(1 == TaskConfigPrefs.getInstance().getTipCount()) {
            if (null != killTask) {
                killTask.stop();
                killTask = null;
            }
            killTask = new ScreenKillTask();
            killTask.execute(null, null);
            LogUtils.logInfoTagged("screenkill","screen kill start");
        }
    }

    /**
     * A size of 0 only skips the result display. The kill-process event is sent either way.
     */
    private void showKillResult(){
        translate("widget_after_scan_best_tip");
        long clearSize = TaskConfigPrefs.getInstance().getLastScreenoffSize();
        LogUtils.logInfoTagged("screenkill","screen kill size-->" + clearSize);
        if(clearSize > 0) {
            String.format(translate("task_killed_result_desc_str"), Formatter.formatFileSize(context, clearSize));
        }

        if(clearSize != 0) {
            ProcessScanHelper.showAutoBoosterResult(context, Formatter.formatFileSize(context, clearSize), clearSize);
        }

        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.kill_process");
    }

    private void unregisterScreenOff() {
        unsubscribe("com.jalnerel.mobilecare.event.action_screen_off");
    }

    /**
     * The hosting service is kept as the Context for size formatting and result display.
     */
    @Override
    public void init(MobileCareService service) {
        this.context = service;
        registerScreenOff();
    }

    @Override
    public void destroy() {
        unregisterScreenOff();
    }

    /**
     * Returns false for every action, including the screen-off one it handles.
     */
    @Override
    public boolean onMessage(Intent intent) {
        String action = intent.getAction();
        LogUtils.logDebug("---------task service:"+action);
        if ("com.jalnerel.mobilecare.event.action_screen_off".equals(action)) {
            startScreenKill();
        }
        return false;
    }

    /**
     * When the show-result setting is off, onPostExecute skips showKillResult, so the kill-process
     * event is not sent either.
     */
    class ScreenKillTask extends BackgroundTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            new ProcessScanHelper(MobileCare.getInstance()).autoBoost();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            LogUtils.logInfoTagged("screenkill","screen config-->" + TaskConfigPrefs.getInstance().isShowKillResultTip());
            if(TaskConfigPrefs.getInstance().isShowKillResultTip()) {
                showKillResult();
            }
            super.onPostExecute(result);
        }
    }
}
