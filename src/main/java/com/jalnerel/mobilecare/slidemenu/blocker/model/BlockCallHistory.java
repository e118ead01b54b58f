package com.jalnerel.mobilecare.slidemenu.blocker.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A blocked call of the old history table (before database version 5); the upgrade copies its
 * rows into BlockHistoryEntity.
 */
@DatabaseTable(tableName = "block_call_history")
public class BlockCallHistory {

    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField
    private String mPhoneNumber;

    @DatabaseField
    private String mDisplayName;

    @DatabaseField
    private long mDate;

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public long getDate() {
        return mDate;
    }
}
