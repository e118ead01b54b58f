/*
 * Keeps pending order details and the store's price and SKU configuration in shared preferences,
 * with each field naming one preference key. Orders are written by savePaymentInfo, read back by
 * loadPaymentInfo and wiped by clearOrder, all through apply so the disk write happens in the
 * background. Price and SKU lookups choose between a monthly entry and a main entry by config
 * type, and fall back to fixed strings when nothing usable is stored. There is a public
 * constructor and no shared instance, so each caller, such as AccountConfig.setFreeProfile, builds
 * its own.
 */
package app.account;

import com.jalnerel.mobilecare.account.model.PaymentInfo;
import com.jalnerel.mobilecare.account.model.PurchaseConfig;
import com.jalnerel.mobilecare.framework.dao.BasePreferences;

public class PurchaseConfigStore extends BasePreferences {
    private final String paymentPageDownloadTime;
    private final String accountTypeStatusTime;
    private final String othersExpiredTimeShow;
    private final String orderId;
    private final String orderType;
    private final String orderMonth;
    private final String orderAmount;
    private final String paymentMethod;
    private final String paymentType;
    private final String subscriptionId;
    private final String purchaseToken;
    private final String purchaseConfigType;
    private final String purchaseConfigOrderType;
    private final String purchaseConfigPrice;
    private final String purchaseConfigSku;
    private final String purchaseConfigPriceMonth;
    private final String purchaseConfigSkuMonth;
    private final String purchaseConfigAllSku;
    private final String purchaseUiType;

    /**
     * Only assigns key names; no values are loaded here.
     */
    public PurchaseConfigStore()
    {
        paymentPageDownloadTime = "check_payment_page_download_time";
        accountTypeStatusTime = "check_account_type_status_time";
        othersExpiredTimeShow = "check_others_expired_time_show";
        orderId = "order_id";
        orderType = "order_type";
        orderMonth = "order_month";
        orderAmount = "order_amt";
        paymentMethod = "payment_method";
        paymentType = "payment_type";
        subscriptionId = "subscription_id";
        purchaseToken = "purchase_token";
        purchaseConfigType = "purchase_config_type";
        purchaseConfigOrderType = "purchase_config_ordertype";
        purchaseConfigPrice = "purchase_config_price";
        purchaseConfigSku = "purchase_config_sku";
        purchaseConfigPriceMonth = "purchase_config_price_month";
        purchaseConfigSkuMonth = "purchase_config_sku_month";
        purchaseConfigAllSku = "purchase_config_all_sku";
        purchaseUiType = "purchase_ui_type";
    }

    public boolean isOthersExpiredTimeShow() {
        return readBoolean(othersExpiredTimeShow);
    }

    public void setAccountTypeStatusTime(long v) {
        putLong2(accountTypeStatusTime, v);
    }

    public void setOthersExpiredTimeShow(boolean expiredTimeShow) {
        putBoolean2(othersExpiredTimeShow, expiredTimeShow);
    }

    /**
     * All eight order fields go into one editor and one apply, so readers of the same preferences
     * see them change together even before the disk write finishes.
     */
    public void savePaymentInfo(PaymentInfo info) {
        preferences.edit()
                .putString(orderId, info.order_id)
                .putInt(orderType, info.order_type)
                .putString(orderMonth, info.order_month)
                .putString(orderAmount, info.order_amt)
                .putString(paymentType, info.payment_type)
                .putString(paymentMethod, info.payment_method)
                .putString(subscriptionId, info.subscription_id)
                .putString(purchaseToken, info.purchase_token)
                .apply();
    }

    public void setPaymentPageDownloadTime(long v) {
        putLong2(paymentPageDownloadTime, v);
    }

    public void setPurchaseUiType(int type) {
        putInt2(purchaseUiType, type);
    }

    public void setPurchaseConfigType(int type) {
        putInt2(purchaseConfigType, type);
    }

    /**
     * Stores the main and monthly price and SKU plus the full SKU list. The config type that picks
     * between them is set separately with setPurchaseConfigType.
     */
    public void savePurchaseConfig(PurchaseConfig config) {
        preferences.edit()
                .putString(purchaseConfigPrice, config.purchase_price)
                .putString(purchaseConfigSku, config.purchase_sku)
                .putString(purchaseConfigPriceMonth, config.purchase_price_month)
                .putString(purchaseConfigSkuMonth, config.purchase_sku_month)
                .putString(purchaseConfigAllSku, config.all_sku)
                .apply();
    }

    /**
     * Putting null removes each key, so a later loadPaymentInfo gets whatever readString and
     * readInt return for missing keys.
     */
    public void clearOrder() {
        preferences.edit()
                .putString(orderId, null)
                .putString(orderType, null)
                .putString(orderMonth, null)
                .putString(orderAmount, null)
                .putString(paymentType, null)
                .putString(paymentMethod, null)
                .putString(subscriptionId, null)
                .putString(purchaseToken, null)
                .apply();
    }

    public long getAccountTypeStatusTime() {
        return readLong(accountTypeStatusTime);
    }

    public String getPurchaseConfigAllSku() {
        return readString(purchaseConfigAllSku);
    }

    public long getPaymentPageDownloadTime() {
        return readLong(paymentPageDownloadTime);
    }

    public PaymentInfo loadPaymentInfo() {
        PaymentInfo info = new PaymentInfo();
        info.order_id = readString(orderId);
        info.order_type = readInt(orderType);
        info.order_month = readString(orderMonth);
        info.order_amt = readString(orderAmount);
        info.payment_type = readString(paymentType);
        info.payment_method = readString(paymentMethod);
        info.subscription_id = readString(subscriptionId);
        info.purchase_token = readString(purchaseToken);
        return info;
    }

    /**
     * Defaults to -1 when no UI type has been stored; the int is widened to long on return.
     */
    public long getPurchaseUiType() {
        return readIntOr(purchaseUiType, -1);
    }

    /**
     * Type 1 reads the monthly SKU; any other value, including 3 and the unset default, reads the
     * main SKU. A null or empty stored value falls back to a fixed SKU, so the result is never
     * empty. For example, type 1 with nothing saved gives amc1_3.
     */
    public String getPurchaseSku() {
        switch (getPurchaseConfigType()) {
            case 1: {
                String sku_month = readString(purchaseConfigSkuMonth);
                if (sku_month == null || "".equals(sku_month)) {
                    sku_month = "amc1_3";
                }
                return sku_month;
            }
            case 3:
            default: {
                String sku = readString(purchaseConfigSku);
                if (sku == null || "".equals(sku)) {
                    sku = "amc1_1";
                }
                return sku;
            }
        }
    }

    /**
     * Same lookup as getPurchaseSku but for a type the caller supplies, so
     * getSkuForType(getPurchaseConfigType()) equals getPurchaseSku; keep their fallbacks in step
     * when changing either.
     */
    public String getSkuForType(int type) {
        switch(type) {
            case 1: {
                String sku_month = readString(purchaseConfigSkuMonth);
                if (sku_month == null || "".equals(sku_month)) {
                    sku_month = "amc1_3";
                }
                return sku_month;
            }
            case 3:
            default: {
                String sku = readString(purchaseConfigSku);
                if (sku == null || "".equals(sku)) {
                    sku = "amc1_1";
                }
                return sku;
            }
        }
    }

    /**
     * A missing config type reads as 3, which falls into the default branch of every price and SKU
     * lookup.
     */
    public int getPurchaseConfigType() {
        return readIntOr(purchaseConfigType, 3);
    }

    /**
     * Price counterpart of getPurchaseSku: type 1 gives the monthly price and anything else the
     * main price, with a fixed fallback string when the stored one is null or empty.
     */
    public String getPurchasePrice() {
        switch (getPurchaseConfigType()) {
            case 1: {
                String price_month = readString(purchaseConfigPriceMonth);
                if (price_month == null || "".equals(price_month)) {
                    price_month = "USD 1.99";
                }
                return price_month;
            }
            case 3:
            default: {
                String price = readString(purchaseConfigPrice);
                if (price == null || "".equals(price)) {
                    price = "USD 9.99";
                }
                return price;
            }
        }
    }

    /**
     * Mirrors getPurchasePrice for an explicit type; for example, getPriceForType(2) with no
     * stored price returns USD 9.99.
     */
    public String getPriceForType(int type) {
        switch(type) {
            case 1: {
                String price_month = readString(purchaseConfigPriceMonth);
                if (price_month == null || "".equals(price_month)) {
                    price_month = "USD 1.99";
                }
                return price_month;
            }
            case 3:
            default: {
                String price = readString(purchaseConfigPrice);
                if (price == null || "".equals(price)) {
                    price = "USD 9.99";
                }
                return price;
            }
        }
    }
}
