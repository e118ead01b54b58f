package com.jalnerel.mobilecare.security.antitheft.model;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;

/**
 * description:发送邮件接口参数类
 */
public class SendEmailParamEntity extends BaseApiParamEntity {

    public String content;
    public String email;
    public String subject;
    public String key;

    public SendEmailParamEntity(){
        setType("sendemail");
    }
}
