/*
 * Shows the FAQ page in a WebView from the inflated layout. The WebView has JavaScript and storage
 * enabled and the cache turned off. A loading indicator is shown before the page loads, and the
 * WebView client hides it when the page finishes or fails. A non-empty error description is shown
 * as a toast. When a network is available the page comes from the configured FAQ URL with language
 * and version query parameters, and otherwise from a bundled asset page.
 */
package com.jalnerel.mobilecare.feedback;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;

import app.config2.AppConfig;

public class FAQActivity extends BaseActivity {
    private WebView webView;

    private LoadingIndicator loadingHelper;

    /**
     * Turns on JavaScript, DOM storage and database storage and sets LOAD_NO_CACHE, so each load
     * skips the cache. It gives the view a transparent background and installs a client that ends
     * the loading state on both success and error.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView) throws Exception {
        WebSettings settings = webView.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setNeedInitialFocus(false);
        settings.setPluginState(WebSettings.PluginState.ON);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingHelper.hide();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                loadingHelper.hide();
                if (!TextUtils.isEmpty(description)) {
                    // The toast is shown only when a description is given.
                    showToast(description);
                }
            }
        });
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("menu_faqs");
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        try {
            webView = new WebView(this);
        } catch (Throwable e) {
        }
        initViews(R.layout.b1);
        // From here on the code uses the WebView inside the inflated layout, which is looked up
        // after initViews.
        webView = findViewById(R.id.Aj);
        try {
            configureWebView(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.loadingHelper = new LoadingIndicator(this);
    }

    @Override
    protected void onAfterCreate() {
        // The indicator is shown before loading starts, and the client callbacks are what hide it.
        loadingHelper.show();

        StringBuilder urlBuilder = new StringBuilder();
        // Online, the URL has the form <faq url>?lan=<language code>&version=<version name>.
        // Offline, the bundled asset page is loaded instead.
        if (NetworkUtil.isNetworkAvailable()) {
            urlBuilder.append(AppConfig.getFaqUrl());
            urlBuilder.append("?lan=").append(AppEnvironment.getLanguageCode());
            urlBuilder.append("&version=").append(AppEnvironment.getVersionName());
        } else {
            urlBuilder.append("file:///android_asset/html/faq.html");
        }
        webView.loadUrl(urlBuilder.toString());
    }
}
