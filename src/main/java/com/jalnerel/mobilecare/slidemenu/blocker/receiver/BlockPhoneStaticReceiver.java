/*
 * Blocks incoming calls by rule when the main service is not running, and records them. onReceive
 * ignores outgoing calls and otherwise registers one phone state listener with TelephonyManager,
 * and the listener's callbacks drive the rest. A ringing state runs the block check, which may
 * hang up through the hidden telephony interface by reflection and mark missed calls as seen. An
 * idle state after ringing runs the end-of-call handling, which saves a history row, broadcasts
 * unread counts and may show a popup. The static flags ringing, answered and blocked carry state
 * between callbacks and receiver instances.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.ContactReader;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.ReflectUtil;
import com.jalnerel.mobilecare.framework.util.ServiceUtil;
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

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockPhoneStaticReceiver extends BroadcastReceiver {
    private final String tag = "BlockPhoneStaticReceiver";
    private BlockConfig blockSettings;
    String incomingNumber;
    String callerName;
    /**
     * Static, so the value set during ringing is still seen when the call goes idle; it is reset
     * at each ringing state.
     */
    static boolean blocked;
    /**
     * True while off hook; blockNumber skips hanging up when it is set.
     */
    private boolean calling;
    /**
     * Stored as the type of each history row; the only value ever assigned in this class is 1.
     */
    private int blockType;
    private TelephonyManager telephonyManager;
    /**
     * Set true on ringing and set false only by an outgoing call broadcast; the idle and off hook
     * branches act only while it is true.
     */
    private static boolean ringing;
    /**
     * Holds the listener of the first receiver instance that registers, so later broadcasts
     * register that same object again instead of adding new ones.
     */
    private static PhoneStateListener registeredListener;

    /**
     * Set on off hook after ringing and cleared on the next ringing; it is passed to onCallEnded
     * to tell answered calls from the rest.
     */
    static boolean answered;

   	public BlockPhoneStaticReceiver() {
        blockSettings = new BlockConfig();
        callerName = "";
        calling=false;
        blockType = 1;
        incomingNumber = "";
        telephonyManager = null;
    }

    private void onCallEnded(String phoneNumber, boolean answered){
        // These guards test the incomingNumber field, not the parameter; both hold the same number
        // when the call comes from the idle callback.
        if(incomingNumber==null){
            return;
        }
        if(incomingNumber.length()==0){
            return;
        }
        if (CallLogInterceptionService.isCallNumberPrivate(phoneNumber)) {
            return;
        }
        //暂停拦截时，不记录黑名单
        if (blockSettings.getMode() == 3) {
            return;
        }

        // blocked was set by blockNumber during ringing, so only calls rejected here get a history
        // row and a count update.
        if (blocked) {
            saveBlockHistory(phoneNumber);
            notifyBlockCount();
        }

        String contactName = ContactReader.getContactNameByNumber(AppEnvironment.getContext(), phoneNumber);
        // Popups only while call protection is on, as in BlockPhoneReceiver. Type 2 means
        // answered. Type 1 means it ended unanswered and was not blocked here.
        if(!CallProtectionSettings.getInstance().isPopupDisabled()){
            if (answered) {
                //本次通话，是通过接听中断的
                if (contactName == null && blockSettings.isTipShow()) {
                    showPopup(2, phoneNumber);
                }
            } else { //本次通话，是通过挂断中断的
                if (contactName == null && !blocked && blockSettings.isTipShow()) {
                    showPopup(1, phoneNumber);
                }
            }
        }
        // Clearing the number lets the first guard stop any further idle callback before the next
        // ringing, since ringing stays true. The early returns above leave the number set.
        incomingNumber = "";
    }

    private void blockNumber(String phoneNumber) {
        // Runs on each ringing state. Private numbers and mode 3 are skipped before any list
        // lookup.
        if (CallLogInterceptionService.isCallNumberPrivate(phoneNumber)) {
            return;
        }

        // 暂停拦截时，不拦截，也不记录黑名单
        if (blockSettings.getMode() == 3) {
            return;
        }

        // 当前来电号码被拦截
        if (shouldBlock(phoneNumber)) {
            blocked = true;
            blockType = 1;
            LogUtils.logInfoTagged("blockLog", "static isCalling-->"+calling);

            // If the call is already off hook, nothing is hung up, but blocked is still set, so
            // the call is recorded when it ends.
            if(!calling){
                endCall();
            }

            // The update covers every unseen missed call, not only this number's entry.
            clearMissedCallLog();

            LogUtils.logDebugTagged("PhoneStateChangedReciever", "-----mananul block" + phoneNumber);
        }else{
            LogUtils.logInfoTagged("blockLog", "static is not filter-->"+phoneNumber);

        }
    }

    public void clearMissedCallLog() {
        // Sets NEW to 0 on call log rows of missed type whose NEW is 1. Any failure, such as a
        // SecurityException, is logged and swallowed.
        try {
            // 生成ContentValues对象
            ContentValues values = new ContentValues(1);
            // 设置已查看
            values.put(CallLog.Calls.NEW, "0");
            Context con =  AppEnvironment.getContext();
            ContentResolver localContentResolver = con.getContentResolver();

            // 设置查询条件，所有未查看的未接来电
            String where = CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " AND " + CallLog.Calls.NEW
                    + "=1";

            // 按查询条件更新所有数据
            localContentResolver.update(CallLog.Calls.CONTENT_URI, values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logDebug(e.getMessage());
        }

    }

    /**
     * 通过反射调用ITelephony的endCall()挂断来电
     */
    public void endCall(){
        String methodName = "endCall";
        Class classType = null;
        // Nothing happens when the binder lookup returned null. Reflection failures are only
        // printed, so callers cannot tell whether the call ended.
        Object result = getTelephonyService();
        if (result != null) {
            try {
                classType = Class.forName("com.android.internal.telephony.ITelephony");
                ReflectUtil.invokePublicMethod(classType,result, methodName, null,null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Object getTelephonyService() {
        // Gets the phone service binder from the hidden ServiceManager and wraps it with
        // ITelephony.Stub.asInterface, all by reflection. Returns null if any class or method is
        // missing or a call throws.
        Object result = null;
        Class<?> classType= null;
        try {
            classType= Class.forName("com.android.internal.telephony.ITelephony$Stub");
            Method method = Class.forName("android.os.ServiceManager").getMethod("checkService",String.class);
            Object binder = method.invoke(null, "phone");
            method = classType.getMethod("asInterface", IBinder.class);
            result = method.invoke(null, binder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void saveBlockHistory(String phoneNum){
        // Writes one unread call_log history row of blockType, timestamped now. It relies on
        // callerName having been reset to empty at ringing.
        Context context = AppEnvironment.getContext();
        // Only an empty name triggers a lookup, so a name stored by isInBlackList is kept. The
        // lookup may return null.
        if ("".equals(callerName)) {
            // 如果callerName为空，通过电话号码查询联系人
            callerName = ContactReader.getContactNameByNumber(context, phoneNum);
        }
        // 保存拦截记录
        BlockHistoryEntity blockHistoryEntity = new BlockHistoryEntity();
        blockHistoryEntity.setDisplayName(callerName);
        blockHistoryEntity.setPhoneNumber(phoneNum);
        blockHistoryEntity.setCategory("call_log");
        blockHistoryEntity.setRead(0);
        blockHistoryEntity.setType(blockType);
        blockHistoryEntity.setDate(System.currentTimeMillis());
        BlockHistoryDao blockHistoryDao = new BlockHistoryDao(context);
        blockHistoryDao.addEntry(blockHistoryEntity);
    }

    public boolean isInWhiteList(String phoneNum) {
        // Reads the whole white list from the database on each call and compares with
        // MediaHelper.isSamePhoneNumber; a null or empty list means no match.
        BlackWhiteListDao blackWhiteListDao = new BlackWhiteListDao(AppEnvironment.getContext());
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
        // Same scan over the black list, but a match also stores the entry's contact name in
        // callerName for the history row.
        BlackWhiteListDao blackWhiteListDao = new BlackWhiteListDao(AppEnvironment.getContext());
        List<BlackWhiteList> blackList = blackWhiteListDao.findByType(BlackWhiteList.BLACK_LIST);
        if (blackList != null && !blackList.isEmpty()) {
            for (BlackWhiteList b : blackList) {
                if (MediaHelper.isSamePhoneNumber(phoneNum, b.getPhoneNumber())) {
                    callerName = b.getContactName();
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isContact(String phoneNum) {
        // True when the contacts lookup finds a name; a null name counts as not a contact.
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
    public boolean shouldBlock(String phoneNum) {
        // Mode 0 blocks only black list numbers, and any mode other than 0, 1 or 2, including 3,
        // blocks nothing. For example, in mode 2 a number that is neither on the white list nor in
        // contacts returns true, while a saved contact returns false.
        switch (blockSettings.getMode()) {
            case 0:
                return isInBlackList(phoneNum);

            case 1:// blocks every number outside the white list
                return !isInWhiteList(phoneNum);

            case 2:
                if (isInWhiteList(phoneNum) || isContact(phoneNum)) {
                    return false;
                } else {
                    return true;
                }
            default:
                return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.logErrorTagged(tag,"onReceive -> action:"+intent.getAction());
        // Reset on the instance created for this broadcast, while the listener callbacks write the
        // fields of the instance whose listener was registered.
        calling = false;
        // When the service named here is reported running, the broadcast is ignored entirely,
        // including listener registration.
        boolean isrunning=ServiceUtil.isServiceRunning(context,".framework.service.MobileCareService");
        LogUtils.logErrorTagged(tag,"isrunn = "+isrunning);
        if(isrunning){
            return;//如果服务正常运行则不处理
        }
        if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)){
            // An outgoing call clears ringing, so the idle and off hook states that follow it are
            // not treated as an incoming call.
            ringing = false;
            String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            LogUtils.logErrorTagged(tag,"phoneNum: "+phoneNumber);
        }else{
            // telephonyManager is a per-instance field, so each new receiver instance fetches it
            // again.
            if(telephonyManager==null){
                telephonyManager= (TelephonyManager) context.getSystemService(  Context.TELEPHONY_SERVICE);
            }
            // Registering delivers the current call state at once. Every broadcast registers the
            // first receiver's listener again, so one listener handles all calls.
            if (registeredListener == null) {
                registeredListener = phoneStateListener;
            }
            telephonyManager.listen( registeredListener , PhoneStateListener.LISTEN_CALL_STATE );
        }
    }

    final PhoneStateListener phoneStateListener = new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: { // 等待接电话
                    calling = false;

                    // An idle state without a prior ringing, such as after an outgoing call, is
                    // ignored.
                    if (isRinging()){
                        LogUtils.logInfoTagged("BlockPhoneStaticReceiver", "CALL IDLE");
                        notifyCallEnded(BlockPhoneStaticReceiver.this.incomingNumber, answered);
                    }
                    break;
                }

                case TelephonyManager.CALL_STATE_RINGING: { // 电话进来时
                    setRinging(true);
                    // The callback parameter shadows the field, so the field is set through the
                    // outer instance reference.
                    BlockPhoneStaticReceiver.this.incomingNumber = incomingNumber;
                    callerName = "";
                    answered = false;
                    // Reset per call so that answered and blocked describe only this call when it
                    // goes idle.
                    blocked = false;
                    LogUtils.logInfoTagged("BlockPhoneStaticReceiver", "CALL IN RINGING :" + incomingNumber);
                    notifyCallRinging(incomingNumber);
                    break;
                }

                case TelephonyManager.CALL_STATE_OFFHOOK: { // 通话通话时
                    calling = true;
                    // Off hook after ringing means the incoming call was answered; off hook for an
                    // outgoing call leaves answered false.
                    if (isRinging()){
                        answered = true;
                        LogUtils.logInfoTagged("BlockPhoneStaticReceiver", "CALL IN ACCEPT :" + incomingNumber);
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

    private static boolean isRinging(){
        return BlockPhoneStaticReceiver.ringing;
    }

    private static void setRinging(boolean isRinging){
        BlockPhoneStaticReceiver.ringing = isRinging;
    }

    private void notifyCallRinging(String phoneNumber){
        // Thin wrappers that route the listener callbacks to blockNumber and onCallEnded.
        blockNumber(phoneNumber);
    }

    private void notifyCallEnded(String phoneNumber, boolean answered){
        onCallEnded(phoneNumber,answered);
    }

    public void notifyBlockCount(){
        // Counts unread rows of both categories and sends a zero count as null rather than "0".
        // For example, 3 unread calls and no unread SMS give call_log=3 and sms=null.
        BlockHistoryDao dao = new BlockHistoryDao(AppEnvironment.getContext());
        int phoneNewNum = dao.countUnread("call_log");
        int smsNewNum = dao.countUnread("sms");

        Map<String, String> map = new HashMap<String, String>();
        if (phoneNewNum > 0) {
            map.put("call_log", phoneNewNum + "");
        } else {
            map.put("call_log", null);
        }
        if (smsNewNum > 0) {
            map.put("sms", smsNewNum + "");
        } else {
            map.put("sms", null);
        }
        EventCenter.getInstance().sendMapEvent("com.jalnerel.mobilecare.event.block_notification", map);
    }

    public void showPopup(int type, String phoneNum) {
        LogUtils.logInfoTagged("kachem", "static 弹框");
        // NEW_TASK is required because the start comes from the application context, not from an
        // activity. param1 carries the number and param2 the popup type; a SecurityException
        // silently skips the popup.
        try {
            Context c = AppEnvironment.getContext();
            Intent intent = new Intent(c , PopupDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("param1", phoneNum);
            intent.putExtra("param2", type);
            c.startActivity(intent);
        } catch (SecurityException e) {
           return;
        }
    }

}
