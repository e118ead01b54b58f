package com.syretor.android.ad.loader.api.snmi;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.AbstractAdLoader;

/**
 * An HTML ad of the Snmi API, shown in a WebView; a link opened in it is the ad's click.
 */
public class SnmiAd extends Ad {
    private boolean registered;

    SnmiAd(AbstractAdLoader adLoader, boolean isWeighted) {
        super(adLoader, isWeighted);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public boolean displayImage(WebView webView) {
        if (TextUtils.isEmpty(getAdHtml())) {
            webView.setVisibility(View.GONE);
            return false;
        }
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (registered) {
                    clickAd(url);
                }
                return true;
            }
        });
        webView.loadDataWithBaseURL(null, getAdHtml(), "text/html", "UTF-8", null);
        return true;
    }

    @Override
    public void registerView(View adView) {
        registered = true;
    }
}
