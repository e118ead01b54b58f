package com.jalnerel.mobilecare.slidemenu.blocker.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One blocked call or SMS. mCategory is CALL_LOG or SMS; mRead is 0 while unread.
 */
@DatabaseTable(tableName = "block_history")
public class BlockHistoryEntity {

    public static final String CALL_LOG = "call_log";
    public static final String SMS = "sms";

    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField
    private String mDisplayName;

    @DatabaseField
    private String mPhoneNumber;

    @DatabaseField
    private String mCategory;

    @DatabaseField
    private String mMsgBody;

    @DatabaseField
    private long mDate;

    @DatabaseField
    private int mRead;

    @DatabaseField
    private int mType;

    // selection state of the history list, not stored
    private boolean choice;

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getMsgBody() {
        return mMsgBody;
    }

    public void setMsgBody(String msgBody) {
        mMsgBody = msgBody;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public void setRead(int read) {
        mRead = read;
    }

    public boolean isUnRead() {
        return mRead == 0;
    }

    public void setType(int type) {
        mType = type;
    }

    public boolean isChoice() {
        return choice;
    }

    public void setChoice(boolean choice) {
        this.choice = choice;
    }
}
