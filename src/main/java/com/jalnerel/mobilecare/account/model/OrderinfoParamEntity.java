/*
 * Request parameters that look up one order; the constructor takes the order id and sets the type
 * to "getorderinfo".
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;

public class OrderinfoParamEntity extends BaseApiParamEntity {

    public String orderid;

    public OrderinfoParamEntity(String orderid) {
        this.orderid = orderid;
        setType("getorderinfo");
    }
}
