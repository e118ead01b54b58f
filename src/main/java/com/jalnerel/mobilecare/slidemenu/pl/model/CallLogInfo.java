/*
 * Holds one call-log entry and maps part of it to the ORMLite table calllog_list. Only fields
 * annotated @DatabaseField are stored: id, calllogId, changeType and the spare mStrDef,
 * mBooleanDef and mIntDef columns. The name, number, type, date, duration and fnv1_value fields
 * live only in memory and hold their defaults on objects read back from the table.
 */
package com.jalnerel.mobilecare.slidemenu.pl.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 通话记录实体
 */
@DatabaseTable(tableName = "calllog_list")
public class CallLogInfo {

    //标记类型
    public final static int CHANGE_TYPE_NOMARL = 0;   //正常
    public final static int CHANGE_TYPE_NEW = 1;      //新添加的
    public final static int CHANGE_TYPE_UPDATE = 2;   //已更新的

    /**
     * ORMLite assigns this when the row is created, so it stays 0 on an object that has not been
     * inserted.
     */
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false)
    public long calllogId;

    //通话人姓名
    public String mCallName;

    //通话电话号码
    public String mCallNumber;

    //通话类型
    public int mCallType;

    //通话时间
    public long mCallDate;

    //通话持续时长
    public long mDuration;

    /**
     * 0：calllog没变化
     * 1:新加的calllog
     * 2:更新的calllog
     */
    @DatabaseField(canBeNull = false)
    public int changeType = CHANGE_TYPE_NOMARL;

    /**
     * Not a database column, so it is 0 on every object read back from calllog_list.
     */
    public int fnv1_value = 0;

    //以下字段为扩展字段
    @DatabaseField(canBeNull = true)
    public String mStrDef1;
    @DatabaseField(canBeNull = true)
    public String mStrDef2;
    @DatabaseField(canBeNull = true)
    public boolean mBooleanDef1;
    @DatabaseField(canBeNull = true)
    public boolean mBooleanDef2;
    @DatabaseField(canBeNull = true)
    public int mIntDef1;
    @DatabaseField(canBeNull = true)
    public int mIntDef2;

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        // Labels are joined to values with no separator and the string starts with a comma, e.g.
        // id 5 and calllogId 42 give ",id5,calllogId42,...". The in-memory call fields are left
        // out.
        res.append(",").append("id").append(this.id)
                .append(",").append("calllogId").append(this.calllogId)
                .append(",").append("changeType").append(this.changeType)
                .append(",").append("mStrDef1").append(this.mStrDef1)
                .append(",").append("mStrDef2").append(this.mStrDef2)
                .append(",").append("mBooleanDef1").append(this.mBooleanDef1)
                .append(",").append("mBooleanDef2").append(this.mBooleanDef2)
                .append(",").append("mIntDef1").append(this.mIntDef1)
                .append(",").append("mIntDef2").append(this.mIntDef2)
                ;
        return res.toString();
    }
}
