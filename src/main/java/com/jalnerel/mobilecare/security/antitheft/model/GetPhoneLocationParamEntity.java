package com.jalnerel.mobilecare.security.antitheft.model;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;

/**
 * description:获取手机地址接口参数类
 */
public class GetPhoneLocationParamEntity extends BaseApiParamEntity {

    public String phone;

    public GetPhoneLocationParamEntity(){
        setType("getphonelocation");
    }
}
