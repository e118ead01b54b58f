/*
 * Describes one protected item in the privacy vault: its original path (mOldFile), its stored copy
 * (mDecodeFile), the vault database it belongs to (dbFile), its type, thumbnail and spare fields.
 * The path helpers take names, folders and suffixes from mOldFile, while the size and the decoded
 * name come from mDecodeFile. The object is passed between components as a Parcelable. Only id,
 * both paths, dbFile, type, thumbnail, version and mDef3 are written, in a fixed order that
 * createFromParcel reads back. clone makes a field-by-field copy that shares the thumbnail array
 * and bitmap.
 */
package com.jalnerel.mobilecare.slidemenu.pl.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;

import java.io.File;

/**
 * 隐私保护文件实体
 */
public class PrivacyProtectionInfo implements Parcelable {
    /**
     * id
     */
    public long mId = -1;
    /**
     * 文件类型  1：图片、2：视频、3、文件、4、通讯录
     */
    public int mFiletype;
    /**
     * 原文件存储路径
     */
    public String mOldFile;
    /**
     * 是否使用系统图库中的视频
     */
    public boolean isSystemVideo = true;
    /**
     * 创建存储文件名
     */
    public String mDecodeFile;
    /**
     * 原文件是否是新加密的
     */
    public boolean mOldFileIsChanged = false;

    /**
     * 图片添加时发现添加标志
     */
    public String msg;
    /**
     * 图片缓冲
     */
    public byte[] mThumbnail;

    public Bitmap mThumbnailBitmap;


    /**
     * 所属用户
     */
    public String mUser;


    /**
     * 版本
     */
    public int mVersion;

    /**
     * 扩展字段
     */
    public String mDef3;
    public String mDef4;
    public String mDef5;
    public String mDef1;

    public static final int FILE_TYPE_ISIMAGE = 1;

    public static final int FILE_TYPE_ISVIDEO = 2;
    /**
     * type=3
     */
    public static final int FILE_TYPE_ISFILE = 3;

    public static final int FILE_TYPE_ADDRESS_BOOK = 4;
    /**
     * 在文件管理里面识别APP的智能推荐
     */
    public static final int FILE_TYPE_APP_RECOMMEND = 4;

    /**
     * 文件所属数据表
     */
    public String dbFile;

    public long getFileSize() {
        // mDecodeFile must be set; File.length returns 0 when the stored copy is missing.
        File file = new File(mDecodeFile);
        return file.length();
    }

    public String getmDecodeFile() {
        return mDecodeFile;
    }

    public void setmDecodeFile(String decodeFile) {
        this.mDecodeFile = decodeFile;
    }

    public void setmFiletype(int filetype) {
        this.mFiletype = filetype;
    }

    public int getmFiletype() {
        return mFiletype;
    }

    public void setmId(long id) {
        this.mId = id;
    }

    public long getmId() {
        return mId;
    }

    public void setmOldFile(String oldFile) {
        this.mOldFile = oldFile;
    }

    public String getmOldFile() {
        return mOldFile;
    }

    public void setmThumbnail(byte[] thumbnail) {
        this.mThumbnail = thumbnail;
    }

    public byte[] getmThumbnail() {
        return mThumbnail;
    }

    public void setmVersion(int version) {
        this.mVersion = version;
    }

    public int getmVersion() {
        return mVersion;
    }

    public void setmDef3(String def3) {
        this.mDef3 = def3;
    }

    public String getmDef3() {
        return mDef3;
    }

    public void setDbFile(String dbFile) {
        this.dbFile = dbFile;
    }

    public String getDbFile() {
        return dbFile;
    }

    public String getKey() {
        // This is plain concatenation, so a null part appears as "null"; e.g. dbFile "/v/a.db",
        // mDecodeFile "x1" and mId 7 give "/v/a.dbx17".
        return dbFile + mDecodeFile + mId;
    }

    public String getFileName() {
        File oldFile = new File(this.mOldFile);
        return oldFile.getName();
    }

    public String getParentPath() {
        File oldFile = new File(this.mOldFile);
        return oldFile.getParent();
    }

    public String getBucketName() {
        // Takes the last folder name of mOldFile's parent, e.g. "/sdcard/DCIM/Camera/a.jpg" gives
        // "Camera". mOldFile needs a directory part, since getParentPath returns null without one.
        String path = getParentPath();
        return path.substring(path.lastIndexOf(File.separator) + 1);
    }

    public String getFileSuffix() {
        String name = getFileName();
        // Returns the text after the last dot, e.g. "a.tar.gz" gives "gz". For a name with no dot,
        // lastIndexOf returns -1, so the whole name comes back.
        return name.substring(name.lastIndexOf(".") + 1);

    }

    public String getDecoderFileName() {
        File decodeFile = new File(this.mDecodeFile);
        return decodeFile.getName();
    }

    /**
     * The decrypted copy lives in the temp folder beside the vault database, the folder that
     * PrivacyThumbnailLoader clears.
     */
    public File getCacheFile() {
        File cacheFile = new File(new File(dbFile).getParentFile(), PrivacyFileDao.TEMP_DIR_NAME);
        // The cache file takes its name from mOldFile, not mDecodeFile, so dbFile and mOldFile
        // must both be set.
        return new File(cacheFile, getFileName());
    }

    public void deleteCache() {
        File file = getCacheFile();
        // The result of delete is ignored, so a missing cache file is simply a no-op.
        file.delete();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in createFromParcel. Fields not written, such
        // as isSystemVideo, mUser and mDef1, come back with their declared defaults.
        dest.writeLong(mId);
        dest.writeString(mOldFile);
        dest.writeString(mDecodeFile);
        dest.writeString(dbFile);
        dest.writeInt(mFiletype);
        dest.writeByteArray(mThumbnail);
        dest.writeInt(mVersion);
        dest.writeString(mDef3);
    }


    public static final Parcelable.Creator<PrivacyProtectionInfo> CREATOR = new Creator<PrivacyProtectionInfo>() {

        @Override
        public PrivacyProtectionInfo[] newArray(int size) {
            return new PrivacyProtectionInfo[size];
        }

        @Override
        public PrivacyProtectionInfo createFromParcel(Parcel source) {
            PrivacyProtectionInfo pitem = new PrivacyProtectionInfo();
            pitem.setmId(source.readLong());
            pitem.setmOldFile(source.readString());
            pitem.setmDecodeFile(source.readString());
            pitem.setDbFile(source.readString());
            pitem.setmFiletype(source.readInt());
            // createByteArray reads back the array written by writeByteArray, including a null
            // thumbnail.
            pitem.setmThumbnail(source.createByteArray());
            pitem.setmVersion(source.readInt());
            pitem.setmDef3(source.readString());
            return pitem;
        }
    };


    @Override
    public PrivacyProtectionInfo clone() {
        PrivacyProtectionInfo info = new PrivacyProtectionInfo();
        info.dbFile = this.dbFile;
        info.isSystemVideo = this.isSystemVideo;
        info.mDecodeFile = this.mDecodeFile;
        info.mDef1 = this.mDef1;
        info.mDef3 = this.mDef3;
        info.mDef4 = this.mDef4;
        info.mDef5 = this.mDef5;
        info.mFiletype = this.mFiletype;
        info.mId = this.mId;
        info.mOldFile = this.mOldFile;
        info.mOldFileIsChanged = this.mOldFileIsChanged;
        info.msg = this.msg;
        // The thumbnail array and bitmap are the same objects as the original's, so changing the
        // bytes of one changes both.
        info.mThumbnail = this.mThumbnail;
        info.mThumbnailBitmap = this.mThumbnailBitmap;
        info.mUser = this.mUser;
        info.mVersion = this.mVersion;
        return info;
    }
}
