/*
 * Request parameters for activating a licence code. The constructor sets the type to
 * "activelicensecode" and fills in the device id and the default locale's country code, so a
 * caller only needs to set licensecode.
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;
import com.jalnerel.mobilecare.framework.helper.DeviceIdHelper;

import java.util.Locale;

public class LicenseCodeParamEntity extends BaseApiParamEntity {


    public String deviceid;
    public String licensecode;
    /**
     * 国家
     */
    public String country;

    public LicenseCodeParamEntity() {
        setType("activelicensecode");
        deviceid = DeviceIdHelper.getDeviceId();
        // Locale.getCountry returns an empty string when the default locale has no country.
        country = Locale.getDefault().getCountry();
    }
}
