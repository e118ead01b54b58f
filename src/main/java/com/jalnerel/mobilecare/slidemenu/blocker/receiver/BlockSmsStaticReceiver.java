/*
 * Handles incoming SMS broadcasts only while the MobileCareService is not running, and decides for
 * each message whether to let it through. It first joins the message bodies and tests them as an
 * anti-theft command, in plain form or decrypted form. A match aborts the broadcast and posts an
 * event. It then aborts messages from numbers that SmsInterceptionService marks private, and
 * stores those on a background thread. The remaining messages are checked against the configured
 * block mode. Each blocked one is aborted and its body is posted to a Handler, which writes a
 * block-history row and publishes the updated unread counts.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.model.ShortMessageInfo;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.ContactReader;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.ServiceUtil;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlackWhiteListDao;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockConfig;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockHistoryDao;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackWhiteList;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlockHistoryEntity;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;
import com.jalnerel.mobilecare.slidemenu.pl.services.SmsInterceptionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import antitheft.AntiTheftSettings;
import android.provider.Telephony;

public class BlockSmsStaticReceiver extends BroadcastReceiver {
    private AntiTheftSettings antiTheftSettings = new AntiTheftSettings();
    /**
     * These fields hold state about the last blocked sender and are shared across calls. onReceive
     * sets senderNumber and messageType, and isInBlacklist may set contactName. saveBlockHistory
     * reads all three later on the Handler.
     */
    private String senderNumber = "";
    private String contactName = "";
    private int messageType = 1;
    private BlockConfig blockSettings = new BlockConfig();

    static {
        // Loads CryptoApi's native libraries once, when the class is first loaded, before any
        // receiver instance is created.
        CryptoApi.loadLibraries();
    }

    /**
     * 判断是否为防盗指令
     */
    private boolean isAntiTheftCommand(String msgBody) {
        // Commands are honoured only when anti-theft is enabled and a non-empty password is set.
        // Otherwise every body is treated as an ordinary message.
        if (!antiTheftSettings.isOpen()) {
            return false;
        }
        String password = antiTheftSettings.getPassword();
        if (password == null || password.length() == 0) {
            return false;
        }

        // In plain form, the whole joined body must equal "alarm#" plus the password, ignoring
        // case. For example, password "1234" matches "ALARM#1234".
        if (("alarm#" + password).equalsIgnoreCase(msgBody)) {
            EventCenter.getInstance().sendStringEvent(
                    "com.jalnerel.mobilecare.event.anti_theft_change",
                    "anti_theft_command", msgBody);
            return true;
        }

        // 密文
        try {
            // In encrypted form, the body is decrypted and split on '#'. It counts only if it
            // gives exactly three parts and the third equals the password, compared
            // case-sensitively (e.g. "a#b#1234"). Any exception during decryption or parsing falls
            // through to false.
            String smsBody = PrivacyFileCrypter.decryptBase64String(msgBody);
            String[] mAntiTheftInfo = smsBody.split("#");
            if (mAntiTheftInfo.length == 3 && mAntiTheftInfo[2].equals(password)) {
                EventCenter.getInstance().sendStringEvent(
                        "com.jalnerel.mobilecare.event.anti_theft_change",
                        "anti_theft_command", smsBody);
                return true;
            }
        } catch (Exception e) {

        }

        return false;
    }

    private void storeBlockedSms(final Context context, final List<SmsMessage> smsMessageList) {
        // Runs on a new thread because every message needs a contacts query. onReceive returns
        // without waiting for it.
        new Thread() {
            @Override
            public void run() {
                ContentResolver resolver = context.getContentResolver();
                List<ShortMessageInfo> smsInfos = new ArrayList<>();
                for (SmsMessage message : smsMessageList) {
                    ShortMessageInfo info = new ShortMessageInfo();
                    info.address = message.getOriginatingAddress();
                    info.person = lookupPersonName(resolver, info.address);
                    // When no contact has a display name for the number, the raw address is used
                    // as the person.
                    if (TextUtils.isEmpty(info.person)) {
                        info.person = info.address;
                    }
                    info.body = message.getMessageBody();
                    info.type = 1;
                    info.service_center = message.getServiceCenterAddress();
                    // The date is the time of storing, not the SMS's own timestamp. The type,
                    // read, protocol and status values are the same for every stored message.
                    info.date = System.currentTimeMillis();
                    info.read = 0;
                    info.protocol = 0;
                    info.status = -1;
                    smsInfos.add(info);
                }

                // All private messages from this broadcast are handed to SmsInterceptionService in
                // a single call.
                SmsInterceptionService.isSmsPrivateImport(smsInfos);
            }
        }.start();
    }

    private String lookupPersonName(ContentResolver resolver, String number) {
        String personName = null;
        // The number is URI-encoded so characters such as '+' survive in the lookup path. The
        // result is the first row's display name, or null when nothing matches.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = resolver.query(lookupUri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                personName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            // The cursor is closed even if the query or the read throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return personName;
    }

    /**
     * The Handler is bound to the Looper of the thread that constructs the receiver. History
     * writes therefore run after onReceive returns, not inline.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String body = (String) msg.obj;

            saveBlockHistory(body);
            refreshBlockNotification();
        }
    };

    /**
     * 保存拦截记录
     */
    public void saveBlockHistory(String body) {


        // An empty name means no blacklist entry supplied one, so the name is looked up from
        // contacts.
        if ("".equals(contactName)) {
            contactName = ContactReader.getContactNameByNumber(
                    AppEnvironment.getContext(), senderNumber);
        }
        BlockHistoryEntity entity = new BlockHistoryEntity();
        entity.setDisplayName(contactName);
        entity.setPhoneNumber(senderNumber);
        entity.setMsgBody(body);
        entity.setCategory("sms");
        entity.setRead(0);
        // onReceive sets messageType to 1 before each post.
        entity.setType(messageType);
        entity.setDate(System.currentTimeMillis());
        // Each call adds a new row with read 0, and refreshBlockNotification counts these as
        // unread.
        new BlockHistoryDao(AppEnvironment.getContext()).addEntry(entity);

    }

    /**
     * 判断是否在白名单中
     */
    public boolean isInWhitelist(String phoneNumber) {
        List<BlackWhiteList> whitelist = new BlackWhiteListDao(AppEnvironment.getContext())
                .findByType(BlackWhiteList.WHITE_LIST);

        // An empty or missing whitelist matches nothing. In modes 1 and 2 every number then counts
        // as not whitelisted.
        if (whitelist == null || whitelist.isEmpty()) {
            return false;
        }
        for (BlackWhiteList blackWhiteList : whitelist) {
            // Numbers are compared with MediaHelper.isSamePhoneNumber, not with plain string
            // equality.
            if (MediaHelper.isSamePhoneNumber(phoneNumber, blackWhiteList.getPhoneNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断号码是否在黑名单中
     */
    public boolean isInBlacklist(String phoneNumber) {
        List<BlackWhiteList> blacklist = new BlackWhiteListDao(AppEnvironment.getContext())
                .findByType(BlackWhiteList.BLACK_LIST);
        if (blacklist == null || blacklist.isEmpty()) {
            return false;
        }
        for (BlackWhiteList blackWhiteList : blacklist) {
            if (MediaHelper.isSamePhoneNumber(phoneNumber, blackWhiteList.getPhoneNumber())) {
                // Side effect: the blacklist entry's name becomes contactName, which
                // saveBlockHistory then uses instead of a contact lookup.
                contactName = blackWhiteList.getContactName();
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否联系人中
     */
    public boolean hasContact(String phoneNumber) {
        // A number counts as a contact when a contact name is found for it, meaning the result is
        // non-null.
        return (ContactReader.getContactNameByNumber(
                AppEnvironment.getContext(), phoneNumber) != null);
    }

    /**
     * 判断短信是否要拦截. Same rule as the call blocker.
     */
    public boolean isBlockedNumber(String phoneNumber) {
        // Mode 0 blocks only blacklisted numbers. Mode 1 blocks every number that is not
        // whitelisted. Mode 2 blocks numbers that are neither whitelisted nor in contacts. Any
        // other value blocks nothing. Only mode 0 can set contactName.
        switch (blockSettings.getMode()) {
            case 0:
                return isInBlacklist(phoneNumber);
            case 1:
                return !isInWhitelist(phoneNumber);
            case 2:
                return !isInWhitelist(phoneNumber) && !hasContact(phoneNumber);
            default:
                return false;
        }
    }

    /**
     * 刷新通知栏信息
     */
    public void refreshBlockNotification() {
        BlockHistoryDao dao = new BlockHistoryDao(AppEnvironment.getContext());
        int unReadCallCount = dao.countUnread("call_log");
        int unReadSmsCount = dao.countUnread("sms");
        // The unread SMS count is also sent on its own as a separate event, in addition to the map
        // below.
        EventCenter.getInstance().sendSerializableEvent("com.jalnerel.mobilecare.event.refresh_unread_sms_count", "param1", unReadSmsCount);
        Map<String, String> map = new HashMap<String, String>();
        // Both keys are always present in the map. A zero count is stored as null instead of "0".
        // For example, 3 unread calls and 0 unread SMS give call_log="3" and sms=null.
        if (unReadCallCount > 0) {
            map.put("call_log", unReadCallCount + "");
        } else {
            map.put("call_log", null);
        }

        if (unReadSmsCount > 0) {
            map.put("sms", unReadSmsCount + "");
        } else {
            map.put("sms", null);
        }

        EventCenter.getInstance().sendMapEvent("com.jalnerel.mobilecare.event.block_notification", map);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // When the service is running, this receiver returns at once, even before the action is
        // checked.
        boolean isrunn = ServiceUtil.isServiceRunning(AppEnvironment.getContext(), ".framework.service.MobileCareService");
        LogUtils.logErrorTagged("BlockSmsStaticReceiver", "isrunn = " + isrunn);

        if (isrunn) {
            return;
        } else if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            return;
        }
        // One broadcast can carry several PDUs, such as the parts of a multipart SMS. Each one
        // becomes a separate SmsMessage.
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if(messages != null && messages.length > 0) {
            List<SmsMessage> otherMessages = new ArrayList<>();
            List<SmsMessage> privateMessages = new ArrayList<>();
            StringBuilder builder = new StringBuilder();
            // Bodies are joined in order, skipping null parts and parts without a sender address.
            // A command split across parts is therefore tested as a whole.
            for(SmsMessage message : messages) {
                if (message != null) {
                    String from = message.getOriginatingAddress();
                    if (!TextUtils.isEmpty(from)) {
                        builder.append(message.getDisplayMessageBody());
                    }
                }
            }
            // 指令类型判断
            if(builder.length() > 0) {
                if(isAntiTheftCommand(builder.toString())) {
                    // Aborting stops lower-priority receivers of the ordered SMS broadcast. The
                    // command is consumed, so no blocking or history follows.
                    abortBroadcast();
                    return;
                }
            }

            for(SmsMessage message : messages) {
                // A null message or one without a sender address is dropped from both lists.
                String number = message == null ? null : message.getOriginatingAddress();
                if(TextUtils.isEmpty(number)) {
                    continue;
                }
                if(SmsInterceptionService.isSmsNumberPrivate(number)) {
                    privateMessages.add(message);
                } else {
                    otherMessages.add(message);
                }
            }
            if(!privateMessages.isEmpty()) {
                // The abort applies to the whole broadcast. Even so, the other messages are still
                // checked for blocking below.
                abortBroadcast();
                storeBlockedSms(context, privateMessages);
            }
            if(otherMessages.isEmpty()) {
                return;
            }
            // 拦截判断
            for(SmsMessage message : otherMessages) {
                String body = message.getDisplayMessageBody();
                // Here the display originating address is used, while the sorting step above used
                // getOriginatingAddress.
                String number = message.getDisplayOriginatingAddress();
                LogUtils.logDebug("---------BlockSmsReceiver num" + number);
                if (isBlockedNumber(number)) {
                    messageType = 1;
                    // saveBlockHistory reads senderNumber and contactName when the Handler runs,
                    // not when the message is posted.
                    senderNumber = number;
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = body;
                    // One history message is posted per blocked part, so a blocked multipart SMS
                    // yields one row for each part.
                    handler.sendMessage(msg);
                    abortBroadcast();
                }

            }
        }
    }
}
