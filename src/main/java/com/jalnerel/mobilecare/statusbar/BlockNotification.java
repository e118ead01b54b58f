/*
 * Posts the blocker notification, id 1009, when an event on the block_notification channel reports
 * blocked calls or messages. The constructor registers this object with EventCenter and prepares
 * two BlockActivity intents; onMessageReceived builds the summary text and hands it to show, which
 * posts it. unregister removes both the notification and the listener.
 */
package com.jalnerel.mobilecare.statusbar;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockConfig;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.BlockActivity;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class BlockNotification implements MessageListener {

    private RemoteViews view;
    private NotifyBuilder builder;
    private Intent blockIntent;
    private Intent smsIntent;

    public BlockNotification(Context context) {
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.block_notification", this);

        // tab_index picks the BlockActivity tab a tap opens: 0 here, 1 for smsIntent.
        blockIntent = new Intent(context, BlockActivity.class);
        blockIntent.putExtra("tab_index", 0);
        blockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        smsIntent = new Intent(context, BlockActivity.class);
        smsIntent.putExtra("tab_index", 1);
        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        builder = new NotifyBuilder();
        int state = AppPreferences.getInstance().getPromoState();
        switch (state) {
            case 0:
                builder.setSmallIcon(R.mipmap.m3);
                break;

            case 2:
                builder.setSmallIcon(R.mipmap.n3);
                break;

            default:
                builder.setSmallIcon(R.mipmap.m3);
                break;
        }
        builder.setNotifyId(1009);
        builder.setOngoingMode(true);
    }

    /**
     * Type 0 targets blockIntent and 1 smsIntent; any other type keeps the content intent from the
     * previous call. Only 0 is passed from this class.
     */
    private void show(int type, String text, String content) {
        switch (type) {
            case 0:
                builder.setContentIntent(blockIntent);
                break;

            case 1:
                builder.setContentIntent(smsIntent);
                break;
        }

        // The view is made on the first show and reused, so later calls only overwrite its two
        // texts.
        if (view == null) {
            view = builder.createRemoteViews(R.layout.m2);
        }

        // The icon is chosen again on each show, so a promo state changed since construction shows
        // up: 2 gives n3, anything else m3.
        int state = AppPreferences.getInstance().getPromoState();
        switch (state) {
            case 0:
                builder.setSmallIcon(R.mipmap.m3);
                break;

            case 2:
                builder.setSmallIcon(R.mipmap.n3);
                break;


            default:
                builder.setSmallIcon(R.mipmap.m3);
                break;
        }

        builder.setTicker(text);

        view.setTextViewText(R.id.tj,
                LanguageResourceLoader.getString("anti_harass_notification_title"));
        view.setTextViewText(R.id.Lg, content);
        builder.show();
    }

    @Override
    public void onMessageReceived(Intent intent) {
        String action = intent.getAction();

        // When the push switch in BlockConfig is off the event is dropped and nothing is posted.
        BlockConfig config = new BlockConfig();
        if (!config.isPushSwitch()) {
            return;
        }

        if (action.equals("com.jalnerel.mobilecare.event.block_notification")) {
            String callLog = intent.getStringExtra("call_log");
            String smsLog = intent.getStringExtra("sms");

            LogUtils.logDebug(callLog + "," + smsLog);

            // The template follows which extras are present, and the combined one gets the sms
            // value first, then the call value. With neither, text stays empty and an empty body
            // is still posted. For example call_log "3" with no sms fills the calls template with
            // "3".
            String text = "";
            if (callLog != null && smsLog != null) {
                text = String.format(LanguageResourceLoader.getString("anti_harass_notification_content_block_calls_sms"), smsLog,
                        callLog);
            } else if (callLog != null) {
                text = String.format(LanguageResourceLoader.getString("anti_harass_notification_content_block_calls"), callLog);
            } else if (smsLog != null) {
                text = String.format(LanguageResourceLoader.getString("anti_harass_notification_content_block_sms"), smsLog);
            }

            // The ticker is the title joined directly to the body text, with no separator.
            String displayState = LanguageResourceLoader.getString("anti_harass_notification_title") + text;
            show(0, displayState, text);
        }
    }

    /**
     * Cancels by the same id 1009 set in the constructor, then stops listening.
     */
    public void unregister() {
        builder.cancel(1009);
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.block_notification", this);
    }
}
