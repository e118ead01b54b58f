/*
 * Screens incoming calls against the blocker settings, hangs up matching calls and records them
 * once the call ends. onReceive treats an outgoing-call broadcast as clearing inCall; any other
 * broadcast registers phoneStateListener with the TelephonyManager. A ring stores the number,
 * resets the shared flags and runs blockRingingCall. That method asks shouldBlock, ends a
 * still-ringing call through the hidden ITelephony interface and clears the call log's new flag.
 * The IDLE that follows runs handleCallEnded, which saves a history entry, publishes fresh counts
 * and may show a popup for numbers with no contact name.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.ContactReader;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.ReflectUtil;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlackWhiteListDao;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockConfig;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockHistoryDao;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackWhiteList;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlockHistoryEntity;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.PopupDialogActivity;
import com.jalnerel.mobilecare.slidemenu.pl.services.CallLogInterceptionService;

import caller.CallProtectionSettings;
import phonestate.CallStateManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockPhoneReceiver extends BroadcastReceiver {

    /**
     * Set by a ring and cleared only by an outgoing-call broadcast. While it is false, OFFHOOK and
     * IDLE events are ignored. It is static, so every instance of this receiver shares it.
     */
    private static boolean inCall;
    private final String tag = "BlockPhoneReceiver";
    private Context context;
    private BlockConfig blockSettings = new BlockConfig();
    String contactName = "";
    /**
     * True while off-hook. blockRingingCall only hangs up when this is false, and onReceive resets
     * it on every broadcast.
     */
    private boolean isCalling = false;
    /**
     * Copied into each saved history entry's type. It is set to 1 each time a call is blocked.
     */
    private int blockType = 1;
    String phoneNumber = "";

    private TelephonyManager telephonyManager = null;

    /**
     * Like blocked below, this is static and reset to false at every ring. It is then read by
     * handleCallEnded.
     */
    static boolean callAnswered;
    static boolean blocked;

    final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state,
                                       String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {

                case TelephonyManager.CALL_STATE_IDLE:
                    // 挂断
                    isCalling = false;
                    // An IDLE that is not preceded by a ring, such as one at the end of an
                    // outgoing call, does nothing here.
                    if (inCall) {
                        handleCallEnded(callAnswered);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    isCalling = true;
                    // Going off-hook after a ring marks the incoming call as answered, which picks
                    // popup flag 2 instead of 1 when the call ends.
                    if (inCall) {
                        callAnswered = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING: // 响铃
                    // Kept for the IDLE at the end of the call, which reports no number.
                    // handleCallEnded reads it and then clears it.
                    phoneNumber = incomingNumber;
                    contactName = "";
                    inCall = true;
                    callAnswered = false;
                    blocked = false;
                    blockRingingCall();
                    break;
            }
        }

    };

    /**
     * The ringing flag is cleared before any early return, so it never stays true past a call. The
     * next three checks mirror blockRingingCall, so numbers that were never screened are never
     * recorded.
     */
    private void handleCallEnded(boolean callAnswered) {
        //通话状态管理
        CallStateManager.getInstance().allowedCallRinging = false;

        if (TextUtils.isEmpty(phoneNumber))
            return;

        if (CallLogInterceptionService.isCallNumberPrivate(phoneNumber))
            return;

        if (blockSettings.getMode() == 3)
            return;

        // The entry is saved before notifyBlockCount so that the count it publishes already
        // includes this call.
        if (blocked) {

            saveBlockedCall(phoneNumber);

            // 通知拦截数量改变
            notifyBlockCount();
        }

        // An empty or null name means the number is unknown. Popups are shown only for unknown
        // numbers and only when the settings allow tips.
        String callName = ContactReader.getContactNameByNumber(AppEnvironment.getContext(), phoneNumber);

        LogUtils.logDebugTagged(tag, "dianhua---" + CallProtectionSettings.getInstance().isPopupDisabled() + "");
        // Answered and unknown gives flag 2. Unanswered, unknown and not blocked gives flag 1. A
        // blocked call never gets the missed-call popup.
        if (!CallProtectionSettings.getInstance().isPopupDisabled()) {
            if (callAnswered) {

                if (TextUtils.isEmpty(callName)) {
                    if (blockSettings.isTipShow()) {
                        showPopup(2, phoneNumber);
                    }
                }

            } else {
                if (TextUtils.isEmpty(callName) && !blocked) {
                    if (blockSettings.isTipShow()) {
                        // 未接提醒,通话结束
                        showPopup(1, phoneNumber);
                    }
                }
            }
        }
        // Clearing the number makes a later IDLE with no new ring stop at the empty check.
        phoneNumber = "";
    }

    private void blockRingingCall() {

        if (TextUtils.isEmpty(phoneNumber))
            return;

        if (CallLogInterceptionService.isCallNumberPrivate(phoneNumber))
            return;

        if (blockSettings.getMode() == 3)
            return;

        if (shouldBlock(phoneNumber)) {
            blocked = true;


            blockType = 1;

            LogUtils.logInfoTagged(tag, "isCalling-->" + isCalling);
            // If the phone is already off-hook, the call is recorded as blocked but not ended.
            if (!isCalling) {//如是在响铃，挂断电话
                endCall();
                setResultData(null);
            }

            // This runs for every blocked call, whether or not endCall was reached.
            markCallLogRead();

            LogUtils.logDebugTagged(tag, "-----mananul block" + phoneNumber);
        } else {
            //通话状态管理
            CallStateManager.getInstance().allowedCallRinging = true;
            LogUtils.logInfoTagged(tag, "is not filter-->" + phoneNumber);
        }
    }

    public void markCallLogRead() {

        try {
            // The update matches only missed calls still flagged new for the stored phoneNumber,
            // so it relies on the ring handler having set that field first.
            ContentValues cv = new ContentValues(1);

            String accept = "0";
            cv.put("new", accept);

            // This clears the new flag on unread missed calls (type 3) from this number only.
            // Failures are only logged.
            AppEnvironment.getContext().getContentResolver().update(CallLog.Calls.CONTENT_URI, cv, CallLog.Calls.TYPE + "=3 AND " + CallLog.Calls.NEW + "=1 AND " + CallLog.Calls.NUMBER + "=?", new String[]{phoneNumber});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logDebug(e.getMessage());
        }

    }

    /**
     * This does nothing when getTelephony returns null. Reflection errors are only printed.
     */
    public void endCall() {
        Object iTelephony = getTelephony();

        // Disconnect the call using the ITelephony object
        if (iTelephony != null) {
            try {
                Class<?> c1 = Class
                        .forName("com.android.internal.telephony.ITelephony");
                ReflectUtil.invokePublicMethod(c1, iTelephony, "endCall", null,
                        null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The telephony binder is fetched through the hidden ServiceManager.checkService and wrapped
     * with ITelephony.Stub.asInterface. Any failure leaves the result null.
     */
    public Object getTelephony() {
        Object iTelephony = null;
        try {
            Class<?> c1 = Class.forName("com.android.internal.telephony.ITelephony$Stub");
            Class<?> c2 = Class.forName("android.os.ServiceManager");
            Method m = c2.getMethod("checkService", String.class);
            Object iBinder = m.invoke(null, Context.TELEPHONY_SERVICE);
            Method m2 = c1.getMethod("asInterface", IBinder.class);
            iTelephony = m2.invoke(null, iBinder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iTelephony;
    }

    /**
     * This uses the context saved by the latest onReceive. The entry is stored as an unread
     * call-log record stamped with the current time.
     */
    public void saveBlockedCall(String phoneNumber) {

        // The name is reset at each ring. isInBlackList fills it from the matching
        // entry, and a lookup happens only when it is still empty.
        if ("".equals(contactName)) {
            contactName = ContactReader.getContactNameByNumber(context, phoneNumber);
        }

        BlockHistoryEntity entry = new BlockHistoryEntity();
        entry.setDisplayName(contactName);
        entry.setPhoneNumber(phoneNumber);
        entry.setCategory(BlockHistoryEntity.CALL_LOG);
        entry.setRead(0);
        entry.setType(blockType);
        entry.setDate(System.currentTimeMillis());
        new BlockHistoryDao(context).addEntry(entry);
    }

    /**
     * The white list is reloaded from the database on every call. The first entry that
     * MediaHelper.isSamePhoneNumber matches returns true, and a null or empty list returns false.
     */
    public boolean isInWhiteList(String phoneNumber) {
        BlackWhiteListDao blackWhiteListDao = new BlackWhiteListDao(AppEnvironment.getContext());
        List<BlackWhiteList> wbList = blackWhiteListDao.findByType(BlackWhiteList.WHITE_LIST);

        if (wbList == null || wbList.isEmpty()) {
            return false;
        }

        for (BlackWhiteList list : wbList) {
            if (MediaHelper.isSamePhoneNumber(phoneNumber, list.getPhoneNumber())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike isInWhiteList, a match here also overwrites contactName with the entry's stored name
     * as a side effect.
     */
    public boolean isInBlackList(String phoneNumber) {
        BlackWhiteListDao blackWhiteListDao = new BlackWhiteListDao(AppEnvironment.getContext());
        List<BlackWhiteList> wbList = blackWhiteListDao.findByType(BlackWhiteList.BLACK_LIST);

        if (wbList == null || wbList.isEmpty()) {
            LogUtils.logInfoTagged("blockLog", "hasBlackList-->false");
            return false;
        }

        for (BlackWhiteList list : wbList) {
            if (MediaHelper.isSamePhoneNumber(phoneNumber, list.getPhoneNumber())) {
                contactName = list.getContactName();
                LogUtils.logInfoTagged("blockLog", "hasBlackList-->true");
                return true;
            }
        }

        LogUtils.logInfoTagged("blockLog", "hasBlackList-->false");
        return false;
    }

    /**
     * Any non-null name counts as a contact, so the result depends only on what ContactReader
     * returns for unknown numbers.
     */
    public boolean isContact(String phoneNumber) {
        String callName = ContactReader.getContactNameByNumber(context, phoneNumber);
        return callName != null;
    }

    /**
     * Take mode 2 with a number that is saved in contacts but not on the white list. isInWhiteList
     * is false and isContact is true, so the result is false and the call rings. Mode 3 and any
     * unlisted mode never block.
     */
    public boolean shouldBlock(String phoneNumber) {

        boolean shouldBlock = false;
        switch (blockSettings.getMode()) {
            case 0:
                shouldBlock = isInBlackList(phoneNumber);
                break;

            case 1:
                shouldBlock = !isInWhiteList(phoneNumber);
                break;

            case 2:
                shouldBlock = !isInWhiteList(phoneNumber)
                        && !isContact(phoneNumber);
                break;

            case 3:
                break;

        }

        return shouldBlock;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        isCalling = false;

        // The stored context is used later by saveBlockedCall, isContact and showPopup from inside
        // the listener callbacks.
        this.context = context;

        //去电
        if (intent != null
                && "android.intent.action.NEW_OUTGOING_CALL".equals(intent
                .getAction())) {
            // Clearing inCall keeps the OFFHOOK and IDLE of the outgoing call from being handled
            // as an incoming call.
            inCall = false;

            String phoneNum = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            LogUtils.logInfoTagged(tag, "phoneNum: " + phoneNum);
        } else {
            // The manager is cached per instance. listen is called on every non-outgoing
            // broadcast, always with this instance's listener.
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }

    }

    /**
     * Both history categories are counted, and a zero count is sent as a null value rather than
     * "0". For example, 3 blocked calls and 0 messages give CALL_LOG mapped to "3" and SMS mapped
     * to null.
     */
    public void notifyBlockCount() {
        BlockHistoryDao historyDao = new BlockHistoryDao(AppEnvironment.getContext());
        int callCount = historyDao.countByCategory(BlockHistoryEntity.CALL_LOG);
        int messageCount = historyDao.countByCategory(BlockHistoryEntity.SMS);
        Map<String, String> blockDatas = new HashMap<String, String>();
        if (callCount > 0) {
            blockDatas.put(BlockHistoryEntity.CALL_LOG, callCount + "");
        } else {
            blockDatas.put(BlockHistoryEntity.CALL_LOG, null);
        }

        if (messageCount > 0) {
            blockDatas.put(BlockHistoryEntity.SMS, messageCount + "");
        } else {
            blockDatas.put(BlockHistoryEntity.SMS, null);
        }

        EventCenter.getInstance().sendMapEvent("com.jalnerel.mobilecare.event.block_notification", blockDatas);
    }

    public void showPopup(int flag, String phoneNumber) {


        try {


            LogUtils.logInfoTagged("block phone popup", "弹框");
            Intent intent = new Intent(context, PopupDialogActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the receiver's
            // context rather than from an activity. The number goes in as param1 and the flag as
            // param2, and a SecurityException is only printed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("param1", phoneNumber);
            intent.putExtra("param2", flag);
            context.startActivity(intent);



        } catch (SecurityException e) {
            e.printStackTrace();
        }

    }
}
