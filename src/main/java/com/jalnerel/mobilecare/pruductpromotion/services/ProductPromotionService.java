/*
 * Refreshes a promotion config from a remote URL when a check event arrives, at most once per
 * interval. init sets up the context, the running flag, a main-thread handler and the GCM
 * settings, then subscribes to the check event. onMessage routes that event to checkUpdate, which
 * gates on the stored last-check time, network availability and the running flag before it starts
 * a background download. fetchProductConfig stores the response through the DAO only if it parses
 * as a JSON array. On success an update event is posted back through the handler, and destroy
 * drops the subscription.
 */
package com.jalnerel.mobilecare.pruductpromotion.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.service.ServiceComponent;
import com.jalnerel.mobilecare.framework.util.BackgroundTasks;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.gcm.GcmSettings;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.pruductpromotion.dao.ProductPromotionDao;
import com.jalnerel.mobilecare.pruductpromotion.helper.PromotionDownloadHelper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

import app.config2.AppConfig;
import net.valnelor.JsonRequestHelper;

public class ProductPromotionService extends ServiceComponent {

    private final String logTag = "ProductP--";

    private Context context;
    /**
     * Set while a background download is in flight, so overlapping check events don't start a
     * second one; the worker clears it after the download returns.
     */
    private AtomicBoolean running;
    /**
     * Bound to the looper of the thread that runs init, so events posted through it are sent from
     * that thread rather than the worker.
     */
    private Handler handler;
    private GcmSettings gcmManager;

    /**
     * Runs on the background thread and returns true only when fetchProductConfig succeeded, since
     * failedCount can reach at most 1 here. The country is looked up and logged but not passed to
     * the fetch.
     */
    private boolean downloadConfig(){
        LogUtils.logInfo(logTag + "start download config");
        int failedCount = 0;
        String country = PromotionDownloadHelper.getCountry(context);
        LogUtils.logInfo(logTag + "current country: " + country);


        if (!fetchProductConfig()) {
            failedCount++;
            LogUtils.logInfo(logTag + "update failed, failedCount: " + failedCount);
        }
        if (failedCount != 0) {
            return false;
        }
        return true;
    }

    private void checkUpdate() {
        long now = System.currentTimeMillis();
        ProductPromotionDao dao = ProductPromotionDao.getInstance();
        long last = dao.getLastCheckTime();
        // abs makes a stored time in the future count by its distance, so a last-check time 30
        // hours ahead still passes a 24-hour gate.
        long diff = Math.abs(now-last);
        // 24 hours when GCM is usable, otherwise 12 hours
        long interval = gcmManager.isCanUse() ? 86400000L : 43200000L;
        // Example with GCM usable: a check 10 hours ago gives diff 36,000,000 ms, which is below
        // 86,400,000, so this exits; a check 25 hours ago passes.
        if (diff<interval) {
            LogUtils.logInfo(logTag + "exit: not expired");
            return;
        }
        // The time is saved before the network and running tests, so a check skipped for lack of
        // network still waits a full interval before the next try.
        dao.setLastCheckTime(now);
        LogUtils.logInfo(logTag + "checkUpdate");
        if (!NetworkUtil.isNetworkAvailable()) {
            LogUtils.logInfo(logTag + "isNetworkAvailable=false");
            return;
        }
        // getAndSet claims the flag atomically; if it was already true, another download owns it
        // and this call leaves it untouched.
        if (running.getAndSet(true)) {
            LogUtils.logInfo(logTag + "exit: is running");
            return;
        }
        BackgroundTasks.execute(new Runnable(){

            @Override
            public void run() {
                boolean success = downloadConfig();
                // The update event is sent only on success, and it is posted to the handler's
                // thread.
                if (success) handler.post(new Runnable(){

                    @Override
                    public void run() {
                        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.product_promotion_update");
                    }
                });
                // Reset after the attempt whether it succeeded or not, so the next expired check
                // can run.
                running.set(false);
            }
        });
    }

    private boolean fetchProductConfig() {
        String content = null;
        try {
            // Blocking request for the promotion URL; the ExecutionException and
            // InterruptedException caught below come from this call.
            content = JsonRequestHelper.getInstance().getString(AppConfig.getProductPromotionUrl());
            // A null or empty body counts as failure and leaves the stored content unchanged.
            if (content != null && content.length() > 0) {
                LogUtils.logInfo(logTag + "update success: " + content);
                // validates that the content is a JSON array
                new JSONArray(content);
                // Reached only when parsing succeeded; a JSONException skips the save and returns
                // false.
                ProductPromotionDao.getInstance().setContent(content);
                return true;
            }
        } catch (ExecutionException | InterruptedException | JSONException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    @Override
    public void init(MobileCareService service) {
        LogUtils.logInfo(logTag + "onCreate");
        context = service.getApplicationContext();
        running = new AtomicBoolean(false);
        handler = new Handler();
        gcmManager = new GcmSettings();
        // The fields above must be set before subscribing, because checkUpdate uses all of them
        // once the check event is delivered.
        this.subscribe("com.jalnerel.mobilecare.event.product_promotion_check");
    }

    @Override
    public void destroy() {
        this.unsubscribe("com.jalnerel.mobilecare.event.product_promotion_check");
    }

    @Override
    public boolean onMessage(Intent it){
        boolean isHandled = false;
        String action = it.getAction();
        LogUtils.logInfo(logTag + "onReceive: " + action);
        // Any other action is reported as not handled by returning false.
        if ("com.jalnerel.mobilecare.event.product_promotion_check".equals(action)) {
            checkUpdate();
            isHandled = true;
        }
        return isHandled;

    }
}
