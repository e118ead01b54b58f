/*
 * Wraps an HTML ad and shows it in a WebView, treating any link the page tries to open as a click
 * on the ad. displayImage installs a WebViewClient that hands each navigation URL to
 * clickListener2. That listener stays null until registerView copies webClickListener into it, and
 * webClickListener passes the URL on to clickAd. Navigations before registerView is called are
 * blocked and not reported.
 */
package com.syretor.android.ad.loader.api.inneractive;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.AbstractAdLoader;

public class InnerActiveAd extends Ad {

    /**
     * Passes the intercepted URL to the base clickAd and logs a placeholder when the URL is null.
     */
    private final ClickUrlListener webClickListener = new ClickUrlListener() {
        @Override
        public void onClickUrl(String clickUrl) {
            trace("onWebViewClickUrl: %s", clickUrl == null ? "clickUrl==null" : clickUrl);
            InnerActiveAd.this.clickAd(clickUrl);
        }
    };

    /**
     * Stays null until registerView runs, so every navigation checks it before use.
     */
    private ClickUrlListener clickListener2;

    public InnerActiveAd(AbstractAdLoader adLoader, boolean isWeighted) {
        super(adLoader, isWeighted);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public boolean displayImage(WebView imageWebView) {
        // Made visible first so that a view hidden by an earlier empty ad shows again.
        imageWebView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(getAdHtml())) {
            imageWebView.setVisibility(View.GONE);
            return false;
        } else {
            // Only type 1 is rendered, and InnerActiveAdLoader always sets it. For other types the
            // method returns false and leaves the view visible but empty.
            if (getType() == 1) {
                imageWebView.getSettings().setJavaScriptEnabled(true);
                imageWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        trace("shouldOverrideUrlLoading url: %s)", url);
                        if (InnerActiveAd.this.clickListener2 != null)
                            InnerActiveAd.this.clickListener2.onClickUrl(url);
                        // Returning true cancels the navigation, so the WebView keeps the ad page
                        // and the URL is only reported.
                        return true;
                    }
                });
                imageWebView.loadDataWithBaseURL(null, getAdHtml(), "text/html", "UTF-8", null);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void registerView(View adView) {
        this.clickListener2 = this.webClickListener;
    }

    public interface ClickUrlListener {
        void onClickUrl(String clickUrl);
    }
}
