/*
 * Handles push messages handed over by a wakeful broadcast receiver. Only a non-empty GCM data
 * message is acted on; its "type" and "value" extras choose what runs. Types 1 to 4 schedule an
 * update check after a random delay of under 30 minutes on a shared pool. Other types work at
 * once: a promotion re-check event, a stored free-trial value, a patch config refresh, or a
 * download-complete notification built from a three-part value. Once a message is handled, the
 * method completes the wakeful intent at its end.
 */
package com.jalnerel.mobilecare.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.patch.utils.PatchManager;
import com.jalnerel.mobilecare.pruductpromotion.dao.ProductPromotionDao;
import com.jalnerel.mobilecare.statusbar.FileDownloadNotification;
import com.jalnerel.mobilecare.update.UpdateCheckManager;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GcmIntentService extends IntentService {
    /**
     * Each type code is matched with equals against the "type" extra. Codes 2, 3 and 4 take the
     * same branch, and codes 6 and 8 do nothing.
     */
    public static final String TYPE_VERSION_UPDATE = "1";//版本更新
    public static final String TYPE_DB_UPDATE = "2";//数据库自动更新
    public static final String TYPE_DB_UPDATE_ALT = "3";//数据库自动更新
    public static final String TYPE_DB_UPDATE_RETRY = "4";//数据库自动更新
    public static final String TYPE_PROMOTION_CHECK = "5";//推广检测
    public static final String TYPE_NONE = "6";//空类型
    public static final String TYPE_FREE_TRIAL = "7";
    public static final String TYPE_UNUSED_8 = "8";//空
    public static final String TYPE_SCAN = "9";
    public static final String TYPE_CUSTOM_AD = "10"; //自定义GCM消息推送广告
    private UpdateCheckManager updater;

    private long retryDelaySeconds = 0;
    /**
     * 30 minutes is 1800 seconds. Because nextInt excludes its bound, each delay falls in 0 to
     * 1799 seconds.
     */
    private int maxDelaySeconds = (int) (TimeUnit.MINUTES.toSeconds(30));
    Random random = new Random();
    /**
     * Scheduled checks run on these pool threads, not on the IntentService worker, so
     * onHandleIntent returns before they start.
     */
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);

    public GcmIntentService() {
        super(GcmIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A new delay is drawn for every intent. For example, nextInt(1800) returning 725 runs the
        // check 725 seconds later.
        retryDelaySeconds = random.nextInt(maxDelaySeconds);
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Only MESSAGE_TYPE_MESSAGE is handled below; any other GCM message type falls through to
        // completing the wakeful intent.
        String gcmType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(gcmType)) {
                final String type = intent.getStringExtra("type");
                final String value = intent.getStringExtra("value");
                LogUtils.logInfo("type = " + type + ", value = " + value);
                //开始更新
                updater = new UpdateCheckManager();
                if (type == null) {
                    return;
                }
                if (type.equals(TYPE_VERSION_UPDATE)) {
                    LogUtils.logInfo("版本更新 推迟" + retryDelaySeconds + "s更新");
                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // This call differs from the database branch only in its first two
                            // flags: true, false here and false, true there.
                            updater.autoUpdateCheck(true, false, true);
                        }
                    }, retryDelaySeconds, TimeUnit.SECONDS);
                } else if (type.equals(TYPE_DB_UPDATE) || type.equals(TYPE_DB_UPDATE_ALT) || type.equals(TYPE_DB_UPDATE_RETRY)) {
                    LogUtils.logInfoTagged(GcmIntentService.class.getSimpleName(), "数据库自动更新 推迟" + retryDelaySeconds + "s更新");
                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            updater.autoUpdateCheck(false, true, true);
                        }
                    }, retryDelaySeconds, TimeUnit.SECONDS);
                } else if (type.equals(TYPE_PROMOTION_CHECK)) {
                    LogUtils.logInfo("设置扫描界面通知按钮是否显示及点击跳转到什么界面");
                    // The stored last check time is set to 0 before the event is posted.
                    ProductPromotionDao.getInstance().setLastCheckTime(0L);
                    EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.product_promotion_check");
                } else if (type.equals(TYPE_NONE)) {
                    // 什么也不做
                } else if (type.equals(TYPE_FREE_TRIAL)) {
                    // Here the value extra must be present, because endsWith is called on it. A
                    // value ending in "1", such as "101", stores 0; any other ending, such as
                    // "10", stores 8.
                    new GcmSettings().setFreeTrial(!value.endsWith("1") ? 8 : 0);
                } else if (type.equals(TYPE_UNUSED_8)) {
                    // 什么也不做
                } else if (type.equals(TYPE_SCAN)) {
                    PatchManager.updateConfig();
                } else if (type.equals(TYPE_CUSTOM_AD)) {
                    LogUtils.logInfo("自定义广告GCM推送:" + value);
                    // This is skipped when the value is empty or the account is advanced.
                    if (!TextUtils.isEmpty(value) && !AccountTypeHelper.getInstance().isAdvanced()) {
                        // The value is split on a literal pipe, so "a|b|c" gives three parts.
                        // "a||c" has an empty middle part and is rejected. "a|b|" gives only two
                        // parts, because split drops trailing empty strings.
                        String[] adInfo = value.split("\\|");
                        if (adInfo.length == 3 && !TextUtils.isEmpty(adInfo[0]) && !TextUtils.isEmpty(adInfo[1]) && !TextUtils.isEmpty(adInfo[2])) {
                            new FileDownloadNotification().showComplete(adInfo[0], adInfo[1], Uri.parse(adInfo[2]));
                        }
                    }
                }
            }
        }
        // This releases the wake lock taken by the receiver that started the service. Delayed
        // checks still pending on the scheduler run after this point.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
