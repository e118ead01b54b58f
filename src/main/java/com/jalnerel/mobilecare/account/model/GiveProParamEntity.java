/*
 * Request parameters carrying a device id, with the request type fixed to "givepro" at
 * construction.
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;

public class GiveProParamEntity extends BaseApiParamEntity {

    public String deviceid;

    public GiveProParamEntity() {
        setType("givepro");
    }
}
