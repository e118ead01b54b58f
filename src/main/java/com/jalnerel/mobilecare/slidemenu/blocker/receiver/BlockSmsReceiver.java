/*
 * Handles incoming SMS for anti-theft commands and blocking. onReceive extracts the messages,
 * joins the bodies of those that have a sender and checks the text for an anti-theft command,
 * aborting the broadcast on a match. Otherwise each message from a non-private sender is checked
 * against the block mode. A blocked message has its sender stored in a field and its body posted
 * to a Handler, which saves a history row and broadcasts unread counts, and the broadcast is
 * aborted. senderNumber, contactName and blockType are shared between onReceive and the handler
 * callback.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.ContactReader;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlackWhiteListDao;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockConfig;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockHistoryDao;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackWhiteList;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlockHistoryEntity;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;
import com.jalnerel.mobilecare.slidemenu.pl.services.SmsInterceptionService;

import antitheft.AntiTheftSettings;

import android.provider.Telephony;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockSmsReceiver extends BroadcastReceiver {
    private AntiTheftSettings antiTheftSettings = new AntiTheftSettings();
    private BlockConfig blockSettings = new BlockConfig();
    /**
     * Read by saveSmsHistory when the handler runs, so it must be set before the message is
     * posted.
     */
    private String senderNumber = "";
    /**
     * Reset to empty for each message; isInBlackList may fill it, and an empty value makes
     * saveSmsHistory look up the contact.
     */
    private String contactName = "";
    private int blockType = 1;
    /**
     * Built without an explicit Looper, so it uses the looper of the thread that creates the
     * receiver; saving and counting run after onReceive returns.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            String msgBody = (String) msg.obj;
            saveSmsHistory(msgBody);
            refreshBlockCount(); // 用事件广播形式更新消息数量
            return false;
        }

    });

    /**
     * 检查手机防盗指令，如果短信为防盗指令，中断短信广播.
     */
    private boolean checkAntiTheftCommand(String smsBody) {
        // Commands are checked only when anti-theft is on and a password is stored; otherwise
        // every body passes through.
        if (!antiTheftSettings.isOpen()) {
            return false;
        }
        String password = antiTheftSettings.getPassword();
        if (password == null || password.length() == 0) { // 密码为NULL，代表还没有设置
            return false;
        }
        // Plain form, ignoring case: with password 1234, a body of ALARM#1234 matches and the raw
        // body is sent in the event.
        if (("alarm#" + password).equalsIgnoreCase(smsBody)) {
            EventCenter
                    .getInstance()
                    .sendStringEvent("com.jalnerel.mobilecare.event.anti_theft_change",
                            "anti_theft_command", smsBody);
            return true;
        } else {
            // Otherwise the body is decoded with PrivacyFileCrypter.decryptBase64String and split
            // on '#'. It matches only with exactly three parts whose third equals the password,
            // and the event then carries the decoded text. A body that fails to decode returns
            // false.
            try {
                smsBody = PrivacyFileCrypter
                        .decryptBase64String(smsBody);
                String[] array = smsBody.split("#");
                if (array.length == 3    && array[2].equals(password)) {
                    EventCenter
                            .getInstance()
                            .sendStringEvent(
                                    "com.jalnerel.mobilecare.event.anti_theft_change",
                                    "anti_theft_command",
                                    smsBody);
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public void saveSmsHistory(String smsBody){
        // Writes one unread sms history row from the senderNumber, contactName and blockType
        // fields plus the given body.
        Context context = AppEnvironment.getContext();
        // Only an empty name triggers a lookup, so a name stored by isInBlackList is kept.
        if ("".equals(contactName)) {
            // 如果contactName为空，通过电话号码查询联系人
            contactName = ContactReader.getContactNameByNumber(context,
                    senderNumber);
        }
        // 保存拦截记录
        BlockHistoryEntity blockHistoryEntity = new BlockHistoryEntity();
        blockHistoryEntity.setDisplayName(contactName);
        blockHistoryEntity.setPhoneNumber(senderNumber);
        blockHistoryEntity.setMsgBody(smsBody);
        blockHistoryEntity.setCategory("sms");
        blockHistoryEntity.setRead(0);
        blockHistoryEntity.setType(blockType);
        blockHistoryEntity.setDate(System.currentTimeMillis());
        BlockHistoryDao blockHistoryDao = new BlockHistoryDao(context);
        blockHistoryDao.addEntry(blockHistoryEntity);
    }

    public boolean isInWhiteList(String phoneNum) {
        // Loads the white list on every call and matches with MediaHelper.isSamePhoneNumber; a
        // null or empty list means no match.
        BlackWhiteListDao blackWhiteListDao = new BlackWhiteListDao(
                AppEnvironment.getContext());
        List<BlackWhiteList> blackWhiteList = blackWhiteListDao
                .findByType(BlackWhiteList.WHITE_LIST);

        if (blackWhiteList != null && !blackWhiteList.isEmpty()) {
            for (BlackWhiteList b : blackWhiteList) {
                if (MediaHelper.isSamePhoneNumber(phoneNum, b.getPhoneNumber())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isInBlackList(String phoneNum) {
        // A black list match also stores the entry's contact name in contactName for the history
        // row.
        BlackWhiteListDao blackWhiteListDao = new BlackWhiteListDao(
                AppEnvironment.getContext());
        List<BlackWhiteList> blackList = blackWhiteListDao
                .findByType(BlackWhiteList.BLACK_LIST);
        if (blackList != null && !blackList.isEmpty()) {
            for (BlackWhiteList b : blackList) {
                if (MediaHelper.isSamePhoneNumber(phoneNum, b.getPhoneNumber())) {
                    contactName = b.getContactName();
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isContact(String phoneNum) {
        // A null lookup result means not a contact. This local variable shadows the contactName
        // field, which stays unchanged.
        String contactName = ContactReader.getContactNameByNumber(
                AppEnvironment.getContext(), phoneNum);
        if (contactName != null) {
            return true;
        }
        return false;
    }

    /**
     * 如果返回true，则表示需要拦截.
     */
    public boolean isBlocked(String phoneNum) {
        // Same rule as the call blocker.
        switch (blockSettings.getMode()) {
            // Mode 0 blocks only black list numbers, 1 blocks everything but the white list, 2
            // lets through white list numbers and contacts, and any other mode blocks nothing. For
            // example, in mode 1 with an empty white list every sender is blocked.
            case 0:
                return isInBlackList(phoneNum);
            case 1:
                return !isInWhiteList(phoneNum);
            case 2:
                return !isInWhiteList(phoneNum) && !isContact(phoneNum);
            default:
                return false;
        }
    }

    public void refreshBlockCount(){
        // Counts unread call_log and sms rows. It first sends the raw SMS count, zero included,
        // then a map in which zero counts become null.
        BlockHistoryDao dao = new BlockHistoryDao(AppEnvironment.getContext());
        EventCenter bus = EventCenter.getInstance();
        Map<String, String> map = new HashMap<String, String>();
        int phoneNewNum = dao.countUnread("call_log");
        if (phoneNewNum > 0) {
            map.put("call_log", phoneNewNum + "");
        } else {
            map.put("call_log", null);
        }
        int smsNewNum = dao.countUnread("sms");
        bus.sendSerializableEvent("com.jalnerel.mobilecare.event.refresh_unread_sms_count",
                "param1", smsNewNum);
        //刷新unread消息数量
        if (smsNewNum > 0) {
            map.put("sms", smsNewNum + "");
        } else {
            map.put("sms", null);
        }
        bus.sendMapEvent("com.jalnerel.mobilecare.event.block_notification", map);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the SMS_RECEIVED action is handled.
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent
                .getAction())) {
            LogUtils.logError("! = SMS_RECEIVED");
            return;
        }
        LogUtils.logError("Receive sms msg");
        SmsMessage[] messages = null;
        // A parse failure leaves messages null, and the check below returns.
        try {
            messages = Telephony.Sms.Intents
                    .getMessagesFromIntent(intent);
        } catch (Exception e) {
            LogUtils.logError("Something goes wrong here");
            e.printStackTrace();
        }
        if (messages == null || messages.length <= 0) {
            return;
        }

        // 需要处理的短信
        ArrayList<SmsMessage> smsList = new ArrayList<SmsMessage>();
        // 拼装短信内容（过滤发送号码为空的短信）
        StringBuilder sb = new StringBuilder();

        // The bodies of all parts with a sender are joined, so a command split over a multipart
        // message is checked as one text. Null parts are skipped.
        for (SmsMessage msg : messages) {
            if (msg != null) {
                String senderNum = msg.getOriginatingAddress();
                if (senderNum == null || senderNum.length() == 0) {
                    continue;
                }
                sb.append(msg.getDisplayMessageBody());
            }
        }
        if (sb.length() > 0) {
            String smsBody = sb.toString();

            // A command aborts the broadcast before any blocking check, so it is neither blocked
            // nor saved to history.
            if (checkAntiTheftCommand(smsBody)) {
                // 拦截短信广播
                abortBroadcast();
                return;
            }
        }
        // This loop does not test for null parts; a null part throws NullPointerException on
        // getOriginatingAddress, and the catch turns that into a skip.
        for (SmsMessage msg : messages) {
            String senderNum;
            try {
                senderNum = msg.getOriginatingAddress();
                if (senderNum == null  || senderNum.length() == 0) {
                    continue;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                continue;
            }
            // Senders that SmsInterceptionService reports as private are left out of blocking.
            if (!SmsInterceptionService.isSmsNumberPrivate(senderNum)) {
                smsList.add(msg);
            }
        }
        // 如果无短信，返回
        if (smsList.isEmpty()) {
            return;
        }
        // Each part is judged on its own, using the display address rather than the originating
        // address checked above.
        for (SmsMessage message : smsList) {
            String smsBody = message.getDisplayMessageBody();
            String senderNum = message.getDisplayOriginatingAddress();
            LogUtils.logDebug( "---------BlockSmsReceiver num" + senderNum);
            // Reset before isBlocked so that a name from an earlier message's black list match is
            // not reused.
            contactName = "";
            if (isBlocked(senderNum)) {
                blockType = 1;
                senderNumber = senderNum;

                // The fields above are set before posting because the handler reads them when it
                // runs, not when the message is queued.
                Message m = handler.obtainMessage();
                m.obj = smsBody;

                handler.sendMessage(m);
                // Aborting stops lower-priority receivers of this ordered broadcast from getting
                // the message; it is called once for each blocked part.
                abortBroadcast();
            }
        }
    }
}
