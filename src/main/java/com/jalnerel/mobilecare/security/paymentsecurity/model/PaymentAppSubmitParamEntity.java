/*
 * Request parameters for the "paymentappsubmit" API call, carrying a list of apps, each given as
 * name, package name and signature code strings.
 */
package com.jalnerel.mobilecare.security.paymentsecurity.model;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;

import java.util.List;

public class PaymentAppSubmitParamEntity extends BaseApiParamEntity {

    public List<Apps> apps;

    public PaymentAppSubmitParamEntity() {
        super();
        setType("paymentappsubmit");
    }

    public static class Apps {
        public String appname;
        public String pkgname;
        public String signcode;
    }
}
