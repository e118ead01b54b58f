/*
 * Reads and writes text messages through the Telephony SMS provider. Every query goes through
 * queryMessages, then readMessages, then readMessage, which turns each row into a
 * ShortMessageInfo, keeps only inbox and sent messages, and fills in a missing sender name from
 * contacts or, failing that, from the address. Inserts convert each message with toContentValues;
 * deletes work either by row id or on everything. The public methods catch exceptions and report
 * failure with a value instead: null for queries, 0 for bulk insert and -1 for a single insert or
 * delete.
 */
package com.jalnerel.mobilecare.framework.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.model.ShortMessageInfo;

import java.util.ArrayList;
import java.util.List;

import android.provider.Telephony.Sms;
import android.provider.Telephony.Sms.Conversations;

@SuppressLint("InlinedApi")
public class SmsStore {
    /**
     * Only used to get the resolver, which every query, insert and delete here shares.
     */
    private Context context;
    private ContentResolver contentResolver;

    public SmsStore() {
        context = AppEnvironment.getContext();
        contentResolver = context.getContentResolver();
    }

    /**
     * 将自定义的消息类的信息 放到ContentValues对象中
     * 
     * @param si 消息类共享资源
     */
    private ContentValues toContentValues(ShortMessageInfo si) {
        // Only address, date, type, read, body, person and service_center are written; the id,
        // thread_id and the other fields read by readMessage are not copied, so the provider
        // assigns them.
        ContentValues values = new ContentValues();

        // Put message address
        values.put("address", si.address);

        // Put message time (timestamp)
        values.put("date", si.date);

        // Update message type
        values.put("type", si.type);

        // Update message state
        values.put("read", si.read);

        // Put message contents
        values.put("body", si.body);

        // 这里的person 为ShortMessageInfo里的姓名的 有的短信类没有保存person
        if (!TextUtils.equals(si.person, si.address)) {
            // This undoes readMessages, which puts the address into person when no name was found;
            // a person equal to the address is therefore not written back as a name.
            values.put("person", si.person);
        }

        // 短信发送中心
        values.put("service_center", si.service_center);

        return values;
    }

    /**
     * 得到所有消息的封装类 的集合
     */
    private ArrayList<ShortMessageInfo> readMessages(Cursor cursor) {

        // A null cursor gives null rather than an empty list, so callers must check for both.
        if (cursor == null) {
            return null;
        }

        ArrayList<ShortMessageInfo> messages = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {

                ShortMessageInfo shortMessageInfo = readMessage(cursor);
                if (shortMessageInfo != null) {
                    String person = shortMessageInfo.person;
                    // Name fallback order: the stored person column, then
                    // MediaHelper.getContactName(address), then the address itself. For example,
                    // an unknown sender at 5551234 ends up with person set to 5551234.
                    if (person == null || person.length() == 0) {
                        person = MediaHelper.getContactName(shortMessageInfo.address);
                        shortMessageInfo.person = person;
                        if (shortMessageInfo.person == null || shortMessageInfo.person.length() == 0) {
                            shortMessageInfo.person = shortMessageInfo.address;
                        }
                    }
                    messages.add(shortMessageInfo);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception on any row discards the whole list, and the finally block still closes
            // the cursor.
            return null;
        } finally {
            cursor.close();
        }
        return messages;
    }

    // 短信读取的内容
    private ShortMessageInfo readMessage(Cursor cursor) throws Exception {
        ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
        shortMessageInfo.type = cursor.getInt(cursor
                .getColumnIndexOrThrow("type"));
        // 短信类型 只处理收件箱和发件箱
        if (shortMessageInfo.type != Sms.MESSAGE_TYPE_INBOX
                && shortMessageInfo.type != Sms.MESSAGE_TYPE_SENT) {
            return null;
        }
        // getColumnIndexOrThrow throws when a column is missing, which makes readMessages return
        // null for the whole query.
        shortMessageInfo.smsId = cursor.getLong(cursor
                .getColumnIndexOrThrow("_id"));
        shortMessageInfo.thread_id = cursor.getInt(cursor
                .getColumnIndexOrThrow("thread_id"));
        shortMessageInfo.address = cursor.getString(cursor
                .getColumnIndexOrThrow("address"));
        shortMessageInfo.date = cursor.getLong(cursor
                .getColumnIndexOrThrow("date"));
        shortMessageInfo.read = cursor.getInt(cursor
                .getColumnIndexOrThrow("read"));
        shortMessageInfo.seen = cursor.getInt(cursor
                .getColumnIndexOrThrow("seen"));
        shortMessageInfo.status = cursor.getInt(cursor
                .getColumnIndexOrThrow("status"));
        shortMessageInfo.subject = cursor.getString(cursor
                .getColumnIndexOrThrow("subject"));
        shortMessageInfo.body = cursor.getString(cursor
                .getColumnIndexOrThrow("body"));
        shortMessageInfo.person = cursor.getString(cursor
                .getColumnIndexOrThrow("person"));
        shortMessageInfo.protocol = cursor.getInt(cursor
                .getColumnIndexOrThrow("protocol"));
        shortMessageInfo.service_center = cursor.getString(cursor
                .getColumnIndexOrThrow("service_center"));
        shortMessageInfo.locked = cursor.getInt(cursor
                .getColumnIndexOrThrow("locked"));
        shortMessageInfo.errorCode = cursor.getInt(cursor
                .getColumnIndexOrThrow("error_code"));
        shortMessageInfo.reply_path_present = cursor.getString(cursor
                .getColumnIndexOrThrow("reply_path_present"));

        return shortMessageInfo;
    }

    // 查询的基本方法
    private ArrayList<ShortMessageInfo> queryMessages(String selection,
                                                      String[] selectionArgs, String sortOrder) {
        try {
            // A null projection asks for every column, which readMessage needs because it reads
            // columns by name.
            Cursor cursor = contentResolver.query(Sms.CONTENT_URI, null,
                    selection, selectionArgs, sortOrder);
            return readMessages(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // 插入数据的方法
    public int insertMessages(List<ShortMessageInfo> messages) {

        // A null or empty list returns 0 without calling the provider; 0 is also returned when
        // bulkInsert throws.
        if (messages == null || messages.isEmpty()) {
            return 0;
        }
        ContentValues[] contentValues = new ContentValues[messages.size()];
        int size = messages.size();
        for (int i = 0; i < size; i++) {
            contentValues[i] = toContentValues(messages.get(i));
        }
        int insertCount = 0;
        try {
            insertCount = contentResolver.bulkInsert(Sms.CONTENT_URI,
                    contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return insertCount;
    }

    public long insertMessage(ShortMessageInfo message) {
        // -1 means a null message, a null URI from insert, or an exception; otherwise the id is
        // the last path segment of the new row's URI.
        if (message == null) {
            return -1;
        }
        ContentValues value = toContentValues(message);
        long id = -1;
        try {
            Uri uri = contentResolver
                    .insert(Sms.CONTENT_URI, value);
            // 将ContentValues 对应的 内容插入到内容提供者里面（数据库）
            if (uri != null) {
                id = ContentUris.parseId(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    // 删除消息的方法
    public int deleteMessage(long id) {
        try {
            // Returns the number of rows deleted, which is 0 when the id does not exist; -1 is
            // kept for an exception.
            return contentResolver.delete(Sms.CONTENT_URI, "_id=?",
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public ArrayList<ShortMessageInfo> getAllMessages() {
        // Newest first. May return null rather than an empty list, as explained in readMessages.
        return queryMessages(null, null, "date" + " DESC");
    }

    public ArrayList<ShortMessageInfo> getMessagesSince(long date) {
        // The comparison is strict, so a message whose date equals the given value is not
        // returned. No sort order is passed, so the provider's default order applies.
        return queryMessages("date" + ">?",
                new String[]{String.valueOf(date)}, null);
    }

    public ShortMessageInfo getMessage(long id) {
        ArrayList<ShortMessageInfo> messages = queryMessages(
                "_id" + "=?", new String[]{String.valueOf(id)},
                null);
        // The id matches at most one row, but an empty result also happens when that row is
        // neither inbox nor sent.
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        return messages.get(0);

    }

    public ArrayList<ShortMessageInfo> getMessagesByAddress(String address) {
        // Spaces and dashes are removed first, so "555-1234" becomes "5551234" and "12 345-678"
        // becomes "12345678".
        if (address.contains(" ")) {
            address = address.replaceAll(" ", "");
        }
        if (address.contains("-")) {
            address = address.replaceAll("-", "");
        }
        ArrayList<ShortMessageInfo> sms;
        // With 7 characters or fewer the match is exact: "5551234" matches only that stored
        // address. Longer numbers use a suffix match, so "12345678" also matches "+8612345678".
        if (address.length() <= 7) {
            sms = queryMessages( "address" + "=?",
                    new String[]{address}, null);
        } else {
            // match numbers that end with the given address
            sms = queryMessages( "address" + " LIKE ?",
                    new String[]{"%" + address}, null);
        }
        return sms;

    }

    public void deleteAll() {
        try {
            // No selection is passed, so the URI alone decides which rows are deleted; any
            // exception is printed and ignored.
            contentResolver
                    .delete( Uri.withAppendedPath(
                                    Conversations.CONTENT_URI,
                                    "-1"), null,
                            null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
