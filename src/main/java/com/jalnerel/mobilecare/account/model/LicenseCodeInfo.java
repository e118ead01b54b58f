/*
 * Server response fields for server time, plan expiry time and code type, added to BaseEntity.
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseEntity;

public class LicenseCodeInfo extends BaseEntity {

    /**
     * 服务器时间
     */
    public long servertime;
    /**
     * 套餐时间
     */
    public long expiretime;
    public int codetype;
}
