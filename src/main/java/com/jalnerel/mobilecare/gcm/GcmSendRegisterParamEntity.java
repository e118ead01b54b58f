/*
 * Builds the API request parameters of type "setdevice", carrying a GCM registration id and a
 * device id.
 */
package com.jalnerel.mobilecare.gcm;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;

public class GcmSendRegisterParamEntity extends BaseApiParamEntity {

    public static final String TYPE = "setdevice";
    public String gcmid;
    public String deviceid;

    public GcmSendRegisterParamEntity(String gcmid, String deviceid) {
        setType(TYPE);
        this.gcmid = gcmid;
        this.deviceid = deviceid;
    }
}
