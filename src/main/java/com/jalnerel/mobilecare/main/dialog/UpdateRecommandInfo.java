/*
 * Describes one recommendation popup, stored as a row of the update_recommend table through
 * ORMLite and passed between components as a Parcelable. The DAO persists it, and
 * UpdateRecommendActivity reads it from an Intent extra to fill its views. writeToParcel and the
 * Parcel constructor must keep the same field order, including id and the two booleans written as
 * bytes.
 */
package com.jalnerel.mobilecare.main.dialog;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "update_recommend")
public class UpdateRecommandInfo implements Parcelable {

    // Id 标识
    @DatabaseField(generatedId = true)
    private int id;

    // 有没有被显示过
    @DatabaseField(canBeNull = false)
    private boolean hasShowed;

    // 弹窗类型
    @DatabaseField(canBeNull = false)
    private String type;

    // 弹窗标题
    @DatabaseField(canBeNull = false)
    private String title;

    // 推广目标国家
    @DatabaseField(canBeNull = false)
    private String targetCountry;

    // 推广目标版本
    @DatabaseField(canBeNull = false)
    private String targetVersion;

    // 弹窗按钮名称
    @DatabaseField(canBeNull = false)
    private String btnName;

    // 是不是数组
    @DatabaseField(canBeNull = false)
    private boolean isArray;

    // 弹窗中间数组或字符串
    @DatabaseField(canBeNull = false)
    private String content;

    // 按钮点击链接
    @DatabaseField(canBeNull = false)
    private String btnLink;

    // 显示图片链接
    @DatabaseField(canBeNull = false)
    private String picLink;

    /**
     * No-argument constructor that ORMLite needs to create instances when it reads rows.
     */
    public UpdateRecommandInfo() {
    }

    /**
     * Ranks how specific the targeting is: 3 when both country and version are non-empty, 1 when
     * both are empty or null, and 2 when exactly one is set. Example: country "US" with version ""
     * gives 2.
     */
    public int getCompleteLevel() {
        int level = 0;
        if (!TextUtils.isEmpty(targetCountry) && !TextUtils.isEmpty(targetVersion)) {
            level = 3;
        } else if (TextUtils.isEmpty(targetCountry) && TextUtils.isEmpty(targetVersion)) {
            level = 1;
        } else {
            level = 2;
        }
        return level;
    }

    /**
     * Two nulls match, but null and an empty string do not, since TextUtils.equals matches null
     * only with null.
     */
    private boolean equals(final CharSequence a, final CharSequence b) {
        return (a == null && b == null) || TextUtils.equals(a, b);
    }

    /**
     * 信息是否相同
     */
    public boolean equals(UpdateRecommandInfo info) {
        // Compares the displayed and targeting fields only; id, hasShowed and isArray are ignored.
        // This overloads rather than overrides Object.equals, so collections and equals(Object)
        // calls do not use it. A null argument throws NullPointerException.
        return equals(type, info.type)
                && equals(title, info.title)
                && equals(targetCountry, info.targetCountry)
                && equals(targetVersion, info.targetVersion)
                && equals(btnName, info.btnName)
                && equals(content, info.content)
                && equals(btnLink, info.btnLink)
                && equals(picLink, info.picLink);
    }

    public String getBtnLink() {
        return btnLink;
    }

    public String getBtnName() {
        return btnName;
    }

    public String getContent() {
        return content;
    }

    public String getPicLink() {
        return picLink;
    }

    public String getTargetCountry() {
        return targetCountry;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasShowed() {
        return hasShowed;
    }

    public boolean isArray() {
        return isArray;
    }

    public void setBtnLink(String btnLink) {
        this.btnLink = btnLink;
    }

    public void setBtnName(String btnName) {
        this.btnName = btnName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setHasShowed(boolean hasShowed) {
        this.hasShowed = hasShowed;
    }

    public void setIsArray(boolean isArray) {
        this.isArray = isArray;
    }

    public void setPicLink(String picLink) {
        this.picLink = picLink;
    }

    public void setTargetCountry(String targetCountry) {
        this.targetCountry = targetCountry;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here defines the parcel layout; booleans go out as one byte, 1 for true
        // and 0 for false.
        dest.writeInt(this.id);
        dest.writeByte(this.hasShowed ? (byte) 1 : (byte) 0);
        dest.writeString(this.type);
        dest.writeString(this.title);
        dest.writeString(this.targetCountry);
        dest.writeString(this.targetVersion);
        dest.writeString(this.btnName);
        dest.writeByte(this.isArray ? (byte) 1 : (byte) 0);
        dest.writeString(this.content);
        dest.writeString(this.btnLink);
        dest.writeString(this.picLink);
    }

    public UpdateRecommandInfo(Parcel in) {
        this.id = in.readInt();
        // Reads fields back in exactly the order they were written; any non-zero byte becomes
        // true.
        this.hasShowed = in.readByte() != 0;
        this.type = in.readString();
        this.title = in.readString();
        this.targetCountry = in.readString();
        this.targetVersion = in.readString();
        this.btnName = in.readString();
        this.isArray = in.readByte() != 0;
        this.content = in.readString();
        this.btnLink = in.readString();
        this.picLink = in.readString();
    }

    /**
     * Required by Parcelable so that getParcelableExtra can rebuild instances from an Intent.
     */
    public static final Parcelable.Creator<UpdateRecommandInfo> CREATOR = new Parcelable.Creator<UpdateRecommandInfo>() {
        @Override
        public UpdateRecommandInfo createFromParcel(Parcel source) {
            return new UpdateRecommandInfo(source);
        }

        @Override
        public UpdateRecommandInfo[] newArray(int size) {
            return new UpdateRecommandInfo[size];
        }
    };
}
