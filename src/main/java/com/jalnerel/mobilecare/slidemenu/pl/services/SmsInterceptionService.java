/*
 * Applies the interception base to the SMS provider, keying messages on address, date, type and
 * body. It also offers isSmsPrivateImport for callers that already hold messages, which backs them
 * up and asks the privacy helper to move them. The static entry points return false or do nothing
 * until init has set instance.
 */
package com.jalnerel.mobilecare.slidemenu.pl.services;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.SparseArray;

import com.jalnerel.mobilecare.framework.model.ShortMessageInfo;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.util.SmsStore;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.statusbar.PrivacyNotifier;

import android.provider.Telephony;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmsInterceptionService extends BasePLInterceptionService<ShortMessageInfo> {

    private static SmsInterceptionService instance;

    /**
     * Returns false when no password is available. The backup runs even when canMoveSms returns
     * false. The change event and the notification follow only a successful move.
     */
    private boolean importMessages(List<ShortMessageInfo> messages) {
        PasswordInfo password = instance.loadPassword();
        if (password == null) return false;

        PrivacyDao.getInstance().backupSmsRecords(messages, password);

        if (instance.privacyHelper.canMoveSms(messages, password)) {
            EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.privacy_private_sms_changed");
            PrivacyNotifier.createPrimary().updateText(
                    translate("privacy_private_record_sms_tip_1"),
                    translate("privacy_private_record_sms_tip_2"));
            return true;
        }
        return false;
    }

    /**
     * Returns false before init. Otherwise it returns the result of importMessages.
     */
    public static boolean isSmsPrivateImport(List<ShortMessageInfo> messages) {
        return instance != null && instance.importMessages(messages);
    }

    public static boolean isSmsNumberPrivate(String number) {
        return instance != null && instance.isPrivate(number);
    }

    public static void addSmsRecords(List<ShortMessageInfo> list) {
        if (instance != null) instance.addPending(list);
    }

    @Override
    protected ArrayList<ShortMessageInfo> queryRecords(long afterDate) {
        return new SmsStore().getMessagesSince(afterDate);
    }

    @Override
    protected void collectNew(ShortMessageInfo record, long afterDate, SparseArray<Long> hashes) {
        // Only messages strictly newer than afterDate are added.
        if (record != null && record.date > afterDate)
            hashes.put(hashOf(record), record.date);
    }

    @Override
    protected Long getTime(ShortMessageInfo record) {
        return record.date;
    }

    @Override
    protected Long getId(ShortMessageInfo record) {
        return record.smsId;
    }

    @Override
    protected String getAddress(ShortMessageInfo record) {
        return record.address;
    }

    @Override
    protected String buildKey(ShortMessageInfo record) {
        // Example: address "555", date 2000, type 1 and a null body give the key "55520001".
        return nonNull(record.address) + record.date + record.type + nonNull(record.body);
    }

    @Override
    public void init(MobileCareService service) {
        super.init(service);
        instance = this;
    }

    @Override
    protected Uri getContentUri() {
        return Telephony.Sms.CONTENT_URI;
    }

    @Override
    protected void importRecords(List<ShortMessageInfo> records, PasswordInfo info) {
        if (records == null || records.isEmpty()) return;

        PrivacyDao.getInstance().backupSmsRecords(records, info);

        int i = -1;
        // Set when at least one record has type 1. Only then is the notification shown after the
        // move.
        boolean hasNewIncoming = false;
        long[] ids = new long[records.size()];
        for (ShortMessageInfo message : records) {
            ids[++i] = message.smsId;
            if (message.type == 1)
                hasNewIncoming = true;
        }

        // 移动指定的ID
        privacyHelper.moveSms(ids, info, null);
        // The change event is sent for every non-empty import, even when no notification follows.
        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.privacy_private_sms_changed");
        if (hasNewIncoming)
            PrivacyNotifier.createPrimary().updateText(
                    translate("privacy_private_record_sms_tip_1"),
                    translate("privacy_private_record_sms_tip_2"));
    }

    @Override
    @SuppressLint("UseSparseArrays")
    protected HashMap<Integer, Long> loadHashes(long afterDate) {
        // Builds the map of hash to message date for every message after afterDate. The map is
        // empty when the query returns nothing.
        ArrayList<ShortMessageInfo> records = queryRecords(afterDate);

        HashMap<Integer, Long> result = new HashMap<>();
        if (records != null && !records.isEmpty()) {
            for (ShortMessageInfo record : records) {
                result.put(hashOf(record), record.date);
            }
        }
        return result;
    }
}
