/*
 * Refreshes the product-promotion list from a server at most every 12 hours and pre-loads icons
 * for visible products. update() first fetches a region-tagged config and falls back to the
 * untagged URL, then saves the text only if it parses as a JSON object. It counts consecutive
 * failures so that ten in a row postpone retries as if an update had succeeded. It ends by sending
 * the new_product_updated event unless there was no network.
 */
package com.jalnerel.mobilecare.update;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.pruductpromotion.dao.NewProductPreferences;
import com.jalnerel.mobilecare.pruductpromotion.helper.ProductPromotionHelper;
import com.jalnerel.mobilecare.pruductpromotion.helper.PromotionDownloadHelper;
import com.jalnerel.mobilecare.pruductpromotion.model.NewProductInfo;

import app.config2.AppConfig;
import language.LanguageSettings;
import net.valnelor.JsonRequestHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPromotionUpdater extends BaseUpdateChecker {
    /**
     * 12 hours: 1000 × 60 × 60 × 12 = 43,200,000 ms.
     */
    private final long cacheDurationMillis = 1000L * 60 * 60 * 12;

    public static ProductPromotionUpdater getInstance() {
        return new ProductPromotionUpdater();
    }

    /**
     * A non-null tag is appended after an underscore. Fetch errors are swallowed and yield null.
     */
    private String fetchConfig(String url, String tags) {
        if (tags != null) {
            url += "_" + tags;
        }
        LogUtils.logErrorTagged("downloadConfig", url);

        String configStr = null;
        try {
            configStr = JsonRequestHelper.getInstance().getString(url);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return configStr;
    }

    private boolean loadProducts() {
        PromotionDownloadHelper.getCountry(AppEnvironment.getContext());
        String url = AppConfig.getNewProductUrl();

        // The language code must contain a hyphen, and the part after the first one becomes the
        // tag, so en-US requests the URL with _US appended. A null or empty reply falls back to
        // the untagged URL.
        String configStr = fetchConfig(url, LanguageSettings.getInstance().getLanguageCode().split("-", 2)[1]);
        if (configStr == null || configStr.length() == 0) {
            configStr = fetchConfig(url, null);
        }

        if (configStr == null || configStr.length() == 0) {
            return false;
        }

        return saveProducts(configStr);
    }

    private void cacheIcons() {
        ArrayList<NewProductInfo> products = ProductPromotionHelper.loadProductList();
        if (products != null && products.size() > 0) {
            for (NewProductInfo product : products) {
                if (product.mVisibility == 1) {
                    ProductPromotionHelper.loadProductIcon(product.mAppIconUrl);
                }
            }
        }
    }

    private boolean saveProducts(String configStr) {
        try {
            // Parsing only validates the text. The original string, not the parsed object, is what
            // gets saved.
            new JSONObject(configStr);
            return NewProductPreferences.getInstance().saveInfo(configStr);
        } catch (JSONException e) {
            e.printStackTrace();

            return false;
        }
    }

    @Override
    protected boolean isUpdateDue() {
        long lastUpdateTime = NewProductPreferences.getInstance().getLastUpdateTime();
        long diff = System.currentTimeMillis() - lastUpdateTime;
        return diff >= cacheDurationMillis;
    }

    @Override
    protected boolean shouldDownload(boolean forced) {
        return false;
    }

    @Override
    protected void markUpdated() {
        NewProductPreferences newProductInfo = NewProductPreferences.getInstance();
        newProductInfo.setLastUpdateTime(System.currentTimeMillis());
        // Resetting the fail count here restarts the ten-failure allowance, both after a success
        // and after the tenth failure.
        newProductInfo.setFailTimes(0);
    }

    public void update(boolean forced) {
        // Without a network nothing runs, not even the event.
        if (!NetworkUtil.isNetworkAvailable()) {
            return;
        }

        if (forced || isUpdateDue()) {
            if (loadProducts()) {
                markUpdated();
                cacheIcons();
            } else {
                NewProductPreferences newProductInfo = NewProductPreferences.getInstance();
                int failTimes = newProductInfo.getFailTimes();
                newProductInfo.setFailTimes(failTimes + 1);
                // After ten consecutive failures markUpdated() is called. The next attempt then
                // waits the full 12 hours and the count starts again from zero.
                if (newProductInfo.getFailTimes() >= 10) {
                    markUpdated();
                }
            }
        }
        cacheIcons();
        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.new_product_updated");
    }
}
