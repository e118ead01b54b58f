/*
 * Moves call logs and short messages from the phone's own stores into the privacy store of a given
 * password, deleting the originals. Each move first registers the number's contact name through
 * PrivacyDao.saveContactName, then inserts the copies, then deletes the source rows. A copy whose
 * source row could not be deleted is rolled back. Results collect in MoveResult, whose state is 0
 * when nothing moved, 1 when some moved and 2 when everything moved, and progress runs from 0 to
 * 100 through MoveProgressListener. moveNumber and moveNumbers hand each number to processNumber,
 * while moveCallLogs and moveSms work on source row ids.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.model.ShortMessageInfo;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.SmsStore;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.CallLogInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

import calllog.CallLogDao;

import java.util.ArrayList;
import java.util.List;

/**
 * To encapsulate all privacy item move operations.
 */
public class PrivacyMoveHelper extends PrivacyHelperBase {
    private PrivacyDao privacyDao;
    private CallLogDao callLogManager;
    private SmsStore smsManager;
    public PrivacyMoveHelper(Context context) {
        super(context);
        privacyDao = PrivacyDao.getInstance();
        callLogManager = new CallLogDao();
        smsManager = new SmsStore();
    }

    /**
     * Holds the counts of found and moved records, the combined state of 0, 1 or 2, and an
     * optional user-facing message set when messages could not be deleted from the device.
     */
    public class MoveResult {
        public int callLogTotal = 0;
        public int callLogMoved = 0;
        public int smsTotal = 0;
        public int smsMoved = 0;
        public int state = 0;
        public String message;
    }

    /**
     * onProgress receives values from 0 to 100; the public move methods call onComplete once at
     * the end, and processNumber never calls it.
     */
    public interface MoveProgressListener {
        void onProgress(float progress);
        void onComplete(MoveResult result);
    }

    /**
     * Moves everything for one number while reporting progress inside its own slice of the range,
     * with call logs in the first half of the slice and messages in the second. With total 4 and
     * index 1 the slice runs from 25 to 50: call logs advance from 25 to 37.5 and messages from
     * 37.5 to 50.
     */
    private MoveResult processNumber(String number, PasswordInfo passwordInfo, int index, int total, MoveProgressListener listener) {
        float averageProgress = 100f / total;
        float startProgress = averageProgress * index;
        float halfProgress = averageProgress / 2;
        float endProgress = startProgress + averageProgress;

        MoveResult result = new MoveResult();

        if (listener != null) {
            listener.onProgress(startProgress);
        }
        String name = lookupContactName(number);
        // Without a contact name, the number itself is stored as the name.
        if (isEmptyString(name)) {
            name = number;
        }
        int status = privacyDao.saveContactName(passwordInfo, number, name);
        // A status of 0 from saveContactName stops this number before anything moves, leaving
        // state 0.
        if (status == 0) {
            result.state = 0;
            return result;
        }

        ArrayList<CallLogInfo> callLogInfos = callLogManager.getCallLogsByNumber(number);
        if (callLogInfos != null) {
            if (!callLogInfos.isEmpty()) {
                result.callLogTotal = callLogInfos.size();
                // The returned array maps each source call log row id to the id of its copy, so
                // the source row is deleted by key and the copy rolled back by value.
                LongSparseArray<Long> ids = privacyDao.insertCallLogs(callLogInfos, passwordInfo);
                if (ids != null && ids.size() > 0) {
                    int count = ids.size();
                    int order = 1;
                    for (int i = 0; i < count; i++) {
                        long rowId = ids.keyAt(i);
                        // A source row that could not be deleted has its copy removed again, so
                        // the record is not left in both stores.
                        int affectedRows = callLogManager.deleteCallLog(rowId);
                        if (affectedRows > 0) {
                            result.callLogMoved++;
                        } else {
                            privacyDao.deleteCallRecordById(passwordInfo, ids.get(rowId));
                        }
                        if (listener != null) {
                            float order_ = order;
                            // With 5 copies and a slice starting at 25 with a half of 12.5, the
                            // second deletion reports 25 + 12.5 * 2 / 5 = 30.
                            listener.onProgress(startProgress + halfProgress * order_ / count);
                            order++;
                        }
                    }
                    ids.clear();
                }
                // At this point the state reflects only the call logs: none, some or all moved. An
                // empty call log list counts as all moved and a null list as none.
                if (result.callLogMoved == 0) {
                    result.state = 0;
                } else if (result.callLogMoved < result.callLogTotal) {
                    result.state = 1;
                } else {
                    result.state = 2;
                }
            } else {
                result.callLogTotal = 0;
                result.callLogMoved = 0;
                result.state = 2;
            }
        } else {
            result.state = 0;
        }

        if (listener != null) {
            listener.onProgress(startProgress + halfProgress);
        }

        ArrayList<ShortMessageInfo> messageInfos = smsManager.getMessagesByAddress(number);
        if (messageInfos != null) {
            if (!messageInfos.isEmpty()){
                result.smsTotal = messageInfos.size();
                LongSparseArray<Long> ids = privacyDao.insertSmsLogs(messageInfos, passwordInfo);
                if (ids != null && ids.size() > 0) {
                    int count = ids.size();
                    int order = 1;
                    for (int i = 0; i < count; i++) {
                        long rowId = ids.keyAt(i);
                        int affectedRows = smsManager.deleteMessage(rowId);
                        if (affectedRows > 0) {
                            result.smsMoved++;
                        } else {
                            // When the device restricts deleting messages, the copy is kept,
                            // counted as moved and paired with an explanatory message; otherwise
                            // the copy is rolled back.
                            if (DeviceUtils.isSmsDeleteRestricted()) {
                                result.smsMoved++;
                                result.message = LanguageResourceLoader.getString("privacy_sms_del_failed_tip") +  "\n\n" + LanguageResourceLoader.getString("privacy_sms_del_failed_tip2");
                            } else {
                                privacyDao.deleteCallRecordById(passwordInfo, ids.get(rowId));
                            }
                        }
                        if (listener != null) {
                            float order_ = order;
                            listener.onProgress(startProgress + halfProgress + halfProgress * order_ / count);
                            order++;
                        }
                    }
                    ids.clear();
                }
                // Folds the message outcome into the call log state. If no messages moved, 2
                // becomes 1; if all moved, 0 becomes 1; a partial move always gives 1. An empty
                // list leaves the state unchanged, and a null list turns 2 into 1.
                if (result.smsMoved == 0) {
                    if (result.state == 2) {
                        result.state = 1;
                    }
                } else if (result.smsMoved == result.smsTotal) {
                    if (result.state == 0) {
                        result.state = 1;
                    }
                } else {
                    result.state = 1;
                }
            } else {
                result.smsTotal = 0;
                result.smsMoved = 0;
            }
        } else {
            if (result.state == 2) {
                result.state = 1;
            }
        }

        // When nothing at all moved and saveContactName returned 2, the number's entry is removed
        // again.
        if (result.callLogMoved + result.smsMoved == 0 && status == 2) {
            privacyDao.removeContactNumber(passwordInfo, number);
        }
        if (listener != null) {
            listener.onProgress(endProgress);
        }
        return result;
    }

    /**
     * Moves the given source call log rows one at a time. Ids that match no call log are skipped
     * but still advance the progress, so four ids report 25, 50, 75 and 100. An empty array
     * reports no progress and ends with state 0.
     */
    public MoveResult moveCallLogs(long[] ids, PasswordInfo passwordInfo, MoveProgressListener listener) {

        MoveResult result = new MoveResult();
        result.callLogTotal = ids.length;

        int order = 1;
        for (long id : ids) {
            CallLogInfo callLogInfo = callLogManager.getCallLogById(id);
            if (callLogInfo != null) {
                String callName = callLogInfo.mCallName;
                // A missing call name falls back to the contact lookup, and then to the number
                // itself.
                if (TextUtils.isEmpty(callName)) {
                    callName = lookupContactName(callLogInfo.mCallNumber);
                    if (TextUtils.isEmpty(callName)) {
                        callName = callLogInfo.mCallNumber;
                    }
                }
                int status = privacyDao.saveContactName(passwordInfo, callLogInfo.mCallNumber, callName);
                if (status != 0) {
                    long rowId = privacyDao.insertCallLog(callLogInfo, passwordInfo);
                    if (rowId >= 0) {
                        int affectedRows = callLogManager.deleteCallLog(id);
                        if (affectedRows > 0) {
                            result.callLogMoved++;
                        } else {
                            // The copy is rolled back when its source row could not be deleted.
                            // With status 2 the number's entry is also removed, just as it is when
                            // the insert itself fails.
                            privacyDao.deleteCallRecordById(passwordInfo, rowId);
                            // Delete the contact from Privacy
                            if (status == 2)
                                privacyDao.removeContactNumber(passwordInfo, callLogInfo.mCallNumber);
                        }
                    } else {
                        // The callLogInfo isn't into Privacy
                        if (status == 2)
                            privacyDao.removeContactNumber(passwordInfo, callLogInfo.mCallNumber);
                    }
                }
            }
            if (listener != null) {
                listener.onProgress(100f * order / ids.length);
                order++;
            }
        }

        // The state is judged against the count of ids passed in, including ids that matched no
        // call log.
        if (result.callLogMoved == 0) {
            result.state = 0;
        } else if (result.callLogMoved == result.callLogTotal) {
            result.state = 2;
        } else {
            result.state = 1;
        }

        if (listener != null) {
            listener.onComplete(result);
        }

        return result;
    }

    /**
     * Wraps the number in a one-element list, so progress and completion behave exactly as in
     * moveNumbers.
     */
    public MoveResult moveNumber(String number, PasswordInfo passwordInfo, MoveProgressListener listener) {
        ArrayList<String> numbers = new ArrayList<>();
        numbers.add(number);
        return moveNumbers(numbers, passwordInfo, listener);
    }

    public MoveResult moveNumbers(List<String> numbers, PasswordInfo passwordInfo, MoveProgressListener listener) {
        MoveResult result = new MoveResult();

        int total = numbers.size();
        // Counts are summed across all numbers, and the last non-empty message wins.
        for (int i = 0; i < total; i++) {
            MoveResult subResult = processNumber(numbers.get(i), passwordInfo, i, total, listener);
            result.callLogTotal += subResult.callLogTotal;
            result.callLogMoved += subResult.callLogMoved;
            result.smsTotal += subResult.smsTotal;
            result.smsMoved += subResult.smsMoved;
            if (!TextUtils.isEmpty(subResult.message)) {
                result.message = subResult.message;
            }

            // The state starts from the first number's state and becomes 1 as soon as any number
            // differs, so states 2, 2 and 0 combine to 1. An empty list ends with state 0 and no
            // progress calls.
            if (i == 0) {
                result.state = subResult.state;
            } else if (result.state != subResult.state) {
                result.state = 1;
            }
        }

        if (listener != null) {
            listener.onComplete(result);
        }
        return result;
    }

    /**
     * Moves the given source message rows, using a message's address as its name when it has no
     * person. Unlike moveCallLogs, progress advances only for ids that matched a message, so if
     * any id is unmatched the last report stays below 100.
     */
    public MoveResult moveSms(long[] ids, PasswordInfo passwordInfo, MoveProgressListener listener) {
        MoveResult result = new MoveResult();
        result.smsTotal = ids.length;

        int order = 1;
        for (long id : ids) {
            ShortMessageInfo messageInfo = smsManager.getMessage(id);
            if (messageInfo != null) {
                if (isEmptyString(messageInfo.person)) {
                    messageInfo.person = messageInfo.address;
                }

                int status = privacyDao.saveContactName(passwordInfo, messageInfo.address, messageInfo.person);
                if (status != 0) {
                    long rowId = privacyDao.insertSmsLog(messageInfo, passwordInfo);
                    if (rowId >= 0) {
                        int affectedRows = smsManager.deleteMessage(id);
                        if (affectedRows > 0) {
                            result.smsMoved++;
                        } else {
                            // Restricted deletion is handled as in processNumber: the copy is kept
                            // and counted, and the message is set for the user.
                            if (DeviceUtils.isSmsDeleteRestricted()) {
                                result.smsMoved++;
                                result.message = LanguageResourceLoader.getString("privacy_sms_del_failed_tip") +  "\n\n" + LanguageResourceLoader.getString("privacy_sms_del_failed_tip2");
                            } else {
                                privacyDao.deleteCallRecordById(passwordInfo, rowId);
                                // Delete the contact from Privacy
                                if (status == 2)
                                    privacyDao.removeContactNumber(passwordInfo, messageInfo.address);
                            }
                        }
                    } else {
                        // The message isn't into Privacy
                        if (status == 2)
                            privacyDao.removeContactNumber(passwordInfo, messageInfo.address);
                    }
                }

                if (listener != null) {
                    listener.onProgress(100f * order / ids.length);
                    order++;
                }
            }
        }

        if (result.smsMoved == 0) {
            result.state = 0;
        } else if (result.smsMoved == result.smsTotal) {
            result.state = 2;
        } else {
            result.state = 1;
        }

        if (listener != null) {
            listener.onComplete(result);
        }

        return result;
    }

    /**
     * Inserts each message into the privacy store without deleting the source. Messages whose
     * contact name cannot be saved are skipped. It returns false only when an insert fails after
     * saveContactName returned 2, removing that number's entry first; otherwise it returns true,
     * including for an empty list.
     */
    public boolean canMoveSms(List<ShortMessageInfo> messageInfos, PasswordInfo passwordInfo) {
        for (ShortMessageInfo messageInfo : messageInfos) {
            int status = privacyDao.saveContactName(passwordInfo, messageInfo.address, messageInfo.person);
            if (status != 0) {
                long rowId = privacyDao.insertSmsLog(messageInfo, passwordInfo);
                if (rowId >= 0) {
                    continue;
                } else {
                    // The message isn't into Privacy
                    if (status == 2) {
                        privacyDao.removeContactNumber(passwordInfo, messageInfo.address);
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
