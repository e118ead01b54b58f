/*
 * Response entity giving the email and the device id that an order was purchased with.
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseEntity;

public class OrderInfo extends BaseEntity {

    /**
     * 购买邮箱
     */
    public String purchaseemail;
    /**
     * 購买设备ID
     */
    public String purchasedeviceid;
}
