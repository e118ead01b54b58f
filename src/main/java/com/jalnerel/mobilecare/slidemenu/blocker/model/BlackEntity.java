package com.jalnerel.mobilecare.slidemenu.blocker.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A number of the old black list table (before database version 5); the upgrade copies its rows
 * into BlackWhiteList.
 */
@DatabaseTable(tableName = "black_list")
public class BlackEntity {

    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField
    private String mPhoneNumber;

    @DatabaseField
    private String mContactName;

    @DatabaseField
    private long mDate;

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getContactName() {
        return mContactName;
    }

    public long getmDate() {
        return mDate;
    }
}
