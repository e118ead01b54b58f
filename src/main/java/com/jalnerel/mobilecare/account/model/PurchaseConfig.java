/*
 * Plain holder that PurchaseConfigHelper.saveConfig fills from the "en" object and the top-level
 * "all_sku" string of the downloaded config.
 */
package com.jalnerel.mobilecare.account.model;

public class PurchaseConfig {

    public String purchase_price;
    public String purchase_sku;
    public String purchase_price_month;
    public String purchase_sku_month;
    public String all_sku;
}
