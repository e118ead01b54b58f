/*
 * Applies the interception base to the system call log. It queries call entries, keys them on
 * name, number, date, type and duration, and backs up and moves matching entries into the privacy
 * store. init publishes the instance to static helpers that let other code check a number or
 * report call logs it already holds. Before init these helpers return false or do nothing.
 */
package com.jalnerel.mobilecare.slidemenu.pl.services;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.CallLog;
import android.util.SparseArray;

import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.CallLogInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

import calllog.CallLogDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallLogInterceptionService extends BasePLInterceptionService<CallLogInfo> {

    /**
     * Set in init after super.init. The static helpers read it.
     */
    private static CallLogInterceptionService instance;

    public static boolean isCallNumberPrivate(String number) {
        return instance != null && instance.isPrivate(number);
    }

    public static void addCallLogs(List<CallLogInfo> list) {
        if (instance != null) instance.addPending(list);
    }

    @Override
    protected ArrayList<CallLogInfo> queryRecords(long afterDate) {
        return new CallLogDao().getCallLogsAfter(afterDate);
    }

    @Override
    protected void collectNew(CallLogInfo record, long afterDate, SparseArray<Long> hashes) {
        // Only entries strictly newer than afterDate are added.
        if (record != null && record.mCallDate > afterDate) {
            hashes.put(hashOf(record), record.mCallDate);
        }
    }

    @Override
    protected Long getTime(CallLogInfo record) {
        return record.mCallDate;
    }

    @Override
    protected Long getId(CallLogInfo record) {
        return record.calllogId;
    }

    @Override
    protected String getAddress(CallLogInfo record) {
        return record.mCallNumber;
    }

    @Override
    protected String buildKey(CallLogInfo record) {
        // Null name or number becomes empty. Example: a null name, number "123", date 1000, type 1
        // and duration 5 give the key "123100015".
        return nonNull(record.mCallName) + nonNull(record.mCallNumber) + record.mCallDate + record.mCallType + record.mDuration;
    }

    @Override
    public void init(MobileCareService service) {
        super.init(service);
        instance = this;
    }

    @Override
    protected Uri getContentUri() {
        return CallLog.Calls.CONTENT_URI;
    }

    @Override
    protected void importRecords(List<CallLogInfo> records, PasswordInfo info) {
        if (records == null || records.isEmpty()) return;

        // The backup happens before the move. The ids follow the order of the records.
        PrivacyDao.getInstance().backupCallLogs(records, info);

        int i = -1;
        long[] ids = new long[records.size()];
        for (CallLogInfo record : records) ids[++i] = record.calllogId;

        // After the move, listeners are told that the private call log changed.
        privacyHelper.moveCallLogs(ids, info, null);
        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.privacy_private_calllog_changed");
    }

    @Override
    @SuppressLint("UseSparseArrays")
    protected HashMap<Integer, Long> loadHashes(long afterDate) {
        // Builds the map of hash to call date for every entry after afterDate. The map is empty
        // when the query returns nothing.
        ArrayList<CallLogInfo> records = queryRecords(afterDate);
        HashMap<Integer, Long> result = new HashMap<>();
        if (records != null && !records.isEmpty()) {
            for (CallLogInfo record : records) {
                result.put(hashOf(record), record.mCallDate);
            }
        }
        return result;
    }
}
