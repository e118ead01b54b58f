/*
 * Base for request bodies that Gson serializes; the account token is read from AccountConfig once,
 * when the object is built.
 */
package com.jalnerel.mobilecare.framework.api;

import app.account.AccountConfig;

public class BaseApiParamEntity {

    public String type;
    public String token;

    public void setType(String type) {
        this.type = type;
    }
    public BaseApiParamEntity(){
        this.token= AccountConfig.getInstance().getToken();
    }

}
