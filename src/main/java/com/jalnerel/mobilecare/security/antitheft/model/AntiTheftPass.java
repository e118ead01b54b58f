package com.jalnerel.mobilecare.security.antitheft.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * description:防盗密码表
 */

@DatabaseTable(tableName = "antitheftpass")
public class AntiTheftPass {

    public static final String EMAIL = "email";
    public static final String PASS = "pass";
    public static final String RANPASS = "ran_pass";
    public static final String RANNUM = "random";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = AntiTheftPass.EMAIL, useGetSet= true)
    private String email;

    @DatabaseField(columnName = AntiTheftPass.PASS, useGetSet= true)
    private String pass;

    @DatabaseField(columnName = AntiTheftPass.RANPASS, useGetSet= true)
    private String ran_pass;//随机密码

    @DatabaseField(columnName = AntiTheftPass.RANNUM, useGetSet= true)
    private String rannum;

    public String getEmail() {
        return email;
    }

    public int getId() {
        return id;
    }

    public String getPass() {
        return pass;
    }

    public String getRan_pass() {
        return ran_pass;
    }

    public String getRannum() {
        return rannum;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setRan_pass(String ran_pass) {
        this.ran_pass = ran_pass;
    }

    public void setRannum(String rannum) {
        this.rannum = rannum;
    }

}
