/*
 * Order request parameters: device id, payment method, order id, product type, subscription id,
 * purchase token, price and client version. The constructor fixes the type to "order", and
 * toString lists every field, including the purchase token, as "name = value" pairs.
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;

public class PaymentParamEntity extends BaseApiParamEntity {

    public String deviceid;//设备ID
    public String paymethod;
    public String orderid;
    public String producttype;
    public String subscriptionid;
    public String purchasetoken;
    public String price;
    /**
     * 客户端版本号
     */
    public String version;

    public PaymentParamEntity() {
        setType("order");
    }

    @Override
    public String toString() {
        return "deviceid = " + deviceid + " ,paymethod = " + paymethod + " ,orderid = " + orderid + " ,producttype = " +
                producttype + " ,subscriptionid = " + subscriptionid + " ,purchasetoken = " + purchasetoken +
                " ,price = " + price + " ,version = " + version;
    }

}
