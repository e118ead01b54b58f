/*
 * Downloads the purchase configuration from the URL that AppConfig supplies, parses it, and stores
 * it through PurchaseConfigStore together with the time of the download. One lazily created
 * instance owns the store. fetchConfig is the entry point: it requests the text, returns early
 * when the body is empty, and otherwise passes it to saveConfig before stamping the download time.
 * Request failures from ExecutionException or InterruptedException are printed, and nothing is
 * stored.
 */
package com.jalnerel.mobilecare.account.helper;

import android.text.TextUtils;

import app.account.PurchaseConfigStore;
import app.config2.AppConfig;
import com.jalnerel.mobilecare.account.model.PurchaseConfig;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import net.valnelor.JsonRequestHelper;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseConfigHelper {

    private static PurchaseConfigHelper instance;
    private static final Object lock = new Object();
    private PurchaseConfigStore settings;

    private PurchaseConfigHelper() {
        settings = new PurchaseConfigStore();
    }

    /**
     * Creates the single instance on first use. The second null check runs under the lock, so two
     * threads that both saw null still build only one helper and one PurchaseConfigStore.
     */
    public static PurchaseConfigHelper getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new PurchaseConfigHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Expects a top-level "all_sku" string and an "en" object holding "price", "sku",
     * "price_month" and "sku_month". A missing key throws JSONException before savePurchaseConfig
     * runs, so a partial config is never stored and the previous one stays in place.
     */
    private void saveConfig(String response) {
        try {
            PurchaseConfig purchaseConfig = new PurchaseConfig();
            JSONObject jsonObject = new JSONObject(response);
            JSONObject jsonObjectDetail = jsonObject.getJSONObject("en");
            purchaseConfig.purchase_price = jsonObjectDetail.getString("price");
            purchaseConfig.purchase_sku = jsonObjectDetail.getString("sku");
            purchaseConfig.purchase_price_month = jsonObjectDetail.getString("price_month");
            purchaseConfig.purchase_sku_month = jsonObjectDetail.getString("sku_month");
            purchaseConfig.all_sku = jsonObject.getString("all_sku");
            LogUtils.logInfo(",price: " + purchaseConfig.purchase_price + ",sku: " + purchaseConfig.purchase_sku + ",price_month:" + purchaseConfig.purchase_price_month
                    + ",sku_month:" + purchaseConfig.purchase_sku_month + ",all: " + purchaseConfig.all_sku);
            settings.savePurchaseConfig(purchaseConfig);
        } catch (JSONException e) {
            LogUtils.logError("json exception: " + LogUtils.stackTraceToString(e));
        }
    }

    public void fetchConfig() {
        String result;
        try {
            JsonRequestHelper helper = JsonRequestHelper.getInstance();
            result = helper.getString(AppConfig.getPurchaseUrl());
            // A null or empty body returns here, leaving both the stored config and the download
            // time unchanged.
            if (TextUtils.isEmpty(result)) {
                return;
            }
            LogUtils.logInfo("purchase config: " + result);
            saveConfig(result);
            // This still runs when saveConfig caught a JSON error and stored nothing, because
            // saveConfig does not rethrow.
            settings.setPaymentPageDownloadTime(System.currentTimeMillis());
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

}
