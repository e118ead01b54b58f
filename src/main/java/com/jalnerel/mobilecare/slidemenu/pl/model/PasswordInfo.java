/*
 * Holds the stored vault password record, its security question and answer, the bound email and
 * the database file details. Its two checks report whether the email and the question are set.
 */
package com.jalnerel.mobilecare.slidemenu.pl.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 密码实体
 */
public class PasswordInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    //唯一标示
    public long mId;
    public String mPassword;
    public String mDef2;
    //存储数据库文件名称
    public String dbFile;
    //存储数据库文件临时路径
    public String addrDBFile;

    /**
     * 问题
     */
    public String mB;

    /**
     * 答案
     */
    public String mC;

    /**
     * 绑定的邮箱地址
     */
    public String mDef4;

    public String mDef3;

    public String mDef5;

    public boolean inputerror = false;
    public int mDBVersion;


    /**
     * 检测是否已经存在绑定邮箱
     */
    public boolean haveBindEmail() {
        // TextUtils.isEmpty treats both null and "" as unset, so either one returns false.
        if (TextUtils.isEmpty(mDef4)) {
            return false;
        }
        return true;
    }

    /**
     * 检测密码问题是否存在
     *
     * @return ture or false
     */
    public boolean havePasswordProblem() {
        // The question and the answer must both be non-null and still non-empty after trimming;
        // e.g. an mB of "  " gives false.
        if (mB != null && mC != null) {
            if (mB.trim().length() == 0 || mC.trim().length() == 0) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
}
