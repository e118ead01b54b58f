package com.jalnerel.mobilecare.security.antitheft.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * description: 位置信息缓存表
 */
@DatabaseTable(tableName = "location")
public class LocationInfo {

    public static final String LOC_PHONE = "loc_phone";
    public static final String LOC_STATUS = "loc_status";
    public static final String LOC_TIME = "loc_time";
    public static final String LOC_RESULT = "loc_result";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = LocationInfo.LOC_PHONE, useGetSet= true)
    private String loc_phone;

    @DatabaseField(columnName = LocationInfo.LOC_STATUS, useGetSet= true)
    private int loc_status;

    @DatabaseField(columnName = LocationInfo.LOC_TIME, useGetSet= true)
    private long loc_time;

    @DatabaseField(columnName = LocationInfo.LOC_RESULT, useGetSet= true)
    private String loc_result;

    public int getId() {
        return id;
    }

    public String getLoc_phone() {
        return loc_phone;
    }

    public String getLoc_result() {
        return loc_result;
    }

    public int getLoc_status() {
        return loc_status;
    }

    public long getLoc_time() {
        return loc_time;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLoc_phone(String loc_phone) {
        this.loc_phone = loc_phone;
    }

    public void setLoc_result(String loc_result) {
        this.loc_result = loc_result;
    }

    public void setLoc_status(int loc_status) {
        this.loc_status = loc_status;
    }

    public void setLoc_time(long loc_time) {
        this.loc_time = loc_time;
    }
}
