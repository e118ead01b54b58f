/*
 * Uploads two kinds of statistics when the event bus reports a tracker start or a network change.
 * restart() sends the action counters at most once a day: it swaps TrackerConfig's two counter
 * stores, posts the old store's counts as JSON, and clears them only if the post succeeds.
 * sendPendingStats() separately zips and posts the crash log. That path is gated by a seven-day
 * token in TrackerConfig, which is reset after a failure so a retry can follow. Both paths do
 * nothing without a network and do their network work off the calling thread.
 */
package com.jalnerel.mobilecare.statistic;

import android.content.Intent;
import android.text.format.DateUtils;

import androidx.collection.ArrayMap;

import app.config2.AppConfig;
import com.jalnerel.mobilecare.framework.helper.FileHelper;
import com.jalnerel.mobilecare.framework.net.file.MultipartFile;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.service.RestartableService;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.BackgroundTasks;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import net.valnelor.JsonRequestHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送动作的统计
 */
public class ActionTrackerService extends RestartableService {
    private static final String ACTION_SEND = ActionTrackerService.class.getName() + "_SEND_ACTION";

    private final AtomicBoolean running = new AtomicBoolean(false);
    private boolean uploading = false;

    private int sentCount;
    private int retryCount;
    private int pendingCount;

    /**
     * Puts the common tracker params at the top level plus an "action" array, e.g.
     * {"app":"AMC",...,"action":[{"type":"31","counter":2}]}. Returns null if a JSON put fails,
     * and postActionJson treats null as a failed send.
     */
    private String buildActionJson(Map<String, Integer> map) {
        JSONObject jsonObject = new JSONObject();
        ArrayMap<String, String> commonParams = TrackerLog.buildCommonParams();
        try {
            for (String key : commonParams.keySet()) {
                jsonObject.put(key, commonParams.get(key));
            }
            JSONArray arr = new JSONArray();
            jsonObject.put("action", arr);
            for (String k : map.keySet()) {
                JSONObject object = new JSONObject();
                object.put("type", k);
                object.put("counter", map.get(k));
                arr.put(object);
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uploads the crash log only; the action counters are sent by restart().
     */
    private void sendPendingStats() {
        if (!NetworkUtil.isNetworkAvailable()) return;

        final TrackerConfig config = TrackerConfig.getInstance();

        // The token call stores the current time as the last upload, so a second trigger within
        // seven days returns here even while this upload is still running.
        if (!config.tryAcquireCrashLogUpload()) {
            return;
        }

        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                // retryCount is held in memory and counts consecutive failures, including the case
                // where no crash log exists. After failures one to four, the stored time is reset
                // to 0 so the next event can upload again. The fifth failure leaves the timestamp
                // in place, so the next try waits seven days.
                if (uploadCrashLog(config)) {
                    retryCount = 0;
                } else {
                    retryCount += 1;
                    if (retryCount < 5) {
                        // 失败最大重发次数, 小于则重新发送
                        config.setCrashLogUploadTime(0L);
                    }
                }
            }
        });
    }

    /**
     * Sends the JSON as a "json" parameter; only a reply equal to "ok", ignoring case, counts as
     * success.
     */
    private boolean postActionJson(String json) {
        if (json == null || json.length() == 0) {
            return false;
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", json);
        try {
            String response = JsonRequestHelper.getInstance().getString(AppConfig.getActionTrackerUrl(), params);
            return "ok".equalsIgnoreCase(response);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Zips the log next to itself, posts it with the app version, and deletes the zip once the
     * post returns. The crash log itself is removed only when the server answers "0".
     */
    private boolean uploadCrashFile(File crashLogFile) {
        File zipFile;

        try {
            zipFile = new File(FileHelper.zipToSibling(crashLogFile));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        String version = PackageUtils.getVersionName(AppEnvironment.PACKAGE_NAME);

        Map<String, String> params = new HashMap<>();
        params.put("version", version);
        try {
            String response = JsonRequestHelper.getInstance().postFile(
                    AppConfig.getCrashReportUrl(),
                    params,
                    new MultipartFile("file", zipFile));
            zipFile.delete();
            if ("0".equalsIgnoreCase(response)) {
                // 成功
                crashLogFile.delete();
                return true;
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Synchronized on the service, so overlapping background uploads run one after another. A
     * missing crash log counts as a failed upload.
     */
    private synchronized boolean uploadCrashLog(TrackerConfig config) {
        File crashLogFile = LogUtils.getLogFile("crash.log", false);

        if (crashLogFile == null || !crashLogFile.exists()) {
            return false;
        }

        return uploadCrashFile(crashLogFile);
    }

    @Override
    public void init(MobileCareService context) {
        super.init(context);
        subscribe("com.jalnerel.mobilecare.event.action_tracker_start");
        subscribe("com.jalnerel.mobilecare.event.network_state_changed");
    }

    @Override
    public void destroy() {
        unsubscribe("com.jalnerel.mobilecare.event.action_tracker_start");
        unsubscribe("com.jalnerel.mobilecare.event.network_state_changed");
    }

    /**
     * Both events take the same path: try the daily counter upload, then the crash log upload. The
     * message is always reported as handled.
     */
    @Override
    public boolean onMessage(Intent intent) {
        String action = intent.getAction();
        if ("com.jalnerel.mobilecare.event.action_tracker_start".equals(action)) {
            restart();
            sendPendingStats();
        } else if ("com.jalnerel.mobilecare.event.network_state_changed".equals(action)) {
            restart();
            sendPendingStats();
        }
        return true;
    }

    @Override
    protected String getTag() {
        return ACTION_SEND;
    }

    @Override
    protected void restart() {
        TrackerConfig config = TrackerConfig.getInstance();
        long oldSendTime = config.getLastActionSendTime();
        if (oldSendTime > 0) {
            long duration = System.currentTimeMillis() - oldSendTime;
            // At most one upload per day
            if (duration > 0 && duration < DateUtils.DAY_IN_MILLIS) {
                return;
            }
        }

        if (!NetworkUtil.isNetworkAvailable()) return;

        new Thread() {
            @Override
            public void run() {
                TrackerConfig config = TrackerConfig.getInstance();
                // Swapping first sends new counts to the other store while the old one is read and
                // posted, so increments made during the upload are neither lost nor cleared.
                ActionCounterStore oldStore = config.switchActionStore();
                Map<String, Integer> actionCounts = oldStore.getActionCounts();
                if (actionCounts == null || actionCounts.isEmpty()) {
                    return;
                }

                // One immediate retry. If both posts fail, the send time is still recorded, so the
                // next attempt waits a day.
                if (!postActionJson(buildActionJson(actionCounts))) {
                    LogUtils.logInfo("simplemon // 上传失败");
                    if (!postActionJson(buildActionJson(actionCounts))) {
                        // The old store is not cleared here. It becomes active again on the next
                        // swap, so its counts merge with new ones and are sent together later.
                        config.setLastActionSendTime(System.currentTimeMillis());
                        return;
                    }
                }
                LogUtils.logInfo("simplemon // 上传成功");

                oldStore.clear2();
                config.setLastActionSendTime(System.currentTimeMillis());
            }
        }.start();

    }
}
