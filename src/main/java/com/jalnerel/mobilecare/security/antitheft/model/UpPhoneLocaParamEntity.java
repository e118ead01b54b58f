package com.jalnerel.mobilecare.security.antitheft.model;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;

/**
 * description:上传手机地址接口参数类
 */
public class UpPhoneLocaParamEntity extends BaseApiParamEntity {

    public String phone;
    public String location;

    public UpPhoneLocaParamEntity(){
        setType("setphonelocation");
    }
}
