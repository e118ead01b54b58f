/*
 * Plain holder for one order's details: id, type, months, amount, payment method and type,
 * subscription id and purchase token. It does not extend BaseEntity. toString prints every field
 * in a "PaymentInfo [...]" form, showing "null" for unset strings.
 */
package com.jalnerel.mobilecare.account.model;

public class PaymentInfo {

    public String order_id;

    public int order_type;

    /**
     * 购买月份
     */
    public String order_month;
    /**
     * 支付价格
     */
    public String order_amt;
    /**
     * 支付方式
     */
    public String payment_method;
    /**
     * 支付类型
     */
    public String payment_type;
    public String subscription_id;
    public String purchase_token;

    @Override
    public String toString() {
        return "PaymentInfo [order_id=" + order_id + ", order_type=" + order_type + ", order_month=" + order_month + ", order_amt=" + order_amt + ", payment_method="
                + payment_method + ", payment_type=" + payment_type + ", subscription_id=" + subscription_id + ", purchase_token=" + purchase_token + "]";
    }

}
