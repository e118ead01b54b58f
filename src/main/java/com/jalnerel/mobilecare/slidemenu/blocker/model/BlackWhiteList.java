package com.jalnerel.mobilecare.slidemenu.blocker.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One number on the white list (mType 0) or the black list (mType 1). Serializable because the
 * import screens hand a HashSet of them back in an intent extra.
 */
@DatabaseTable(tableName = "black_white_list")
public class BlackWhiteList implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int WHITE_LIST = 0;
    public static final int BLACK_LIST = 1;

    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField
    private String mPhoneNumber;

    @DatabaseField
    private String mContactName;

    @DatabaseField
    private int mType;

    @DatabaseField
    private long mDate;

    // selection state of the list screens, not stored
    private boolean choice;

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getContactName() {
        return mContactName;
    }

    public void setContactName(String contactName) {
        mContactName = contactName;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public long getmDate() {
        return mDate;
    }

    public void setmDate(long date) {
        mDate = date;
    }

    public boolean isChoice() {
        return choice;
    }

    public void setChoice(boolean choice) {
        this.choice = choice;
    }
}
