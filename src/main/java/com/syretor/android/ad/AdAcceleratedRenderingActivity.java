/*
 * Opens an ad URL after resolving its redirect, showing a progress bar meanwhile. start launches
 * the activity with the URL as an extra. onCreate begins a once-per-second progress tick and a
 * background redirect lookup, and both report through a Handler to handleMessage on the main
 * thread. If the resolved location (message 2) arrives first, it is opened and the activity
 * finishes; if progress reaches 100 first, the original URL is opened instead. The attached
 * WebViewClient only logs events, and pending messages are dropped in onDestroy.
 */
package com.syretor.android.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.syretor.android.ad.http.AdHttpClient;
import com.syretor.android.ad.util.AdUtils;

import java.lang.ref.WeakReference;

@Deprecated
public class AdAcceleratedRenderingActivity extends Activity implements Handler.Callback {

    private ProgressBar progressBar;
    private CallbackHandler handler;
    private String url;

    /**
     * Returns false when the activity cannot be resolved in this package or when startActivity
     * throws, and true otherwise.
     */
    public static boolean start(Context context, String url) {

        Intent intent = new Intent();
        intent.setClassName(
                context.getPackageName(),
                AdAcceleratedRenderingActivity.class.getCanonicalName());

        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }

        intent.putExtra("KEY_URL", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Messages that arrive while finishing are ignored.
        if (isFinishing()) {
            return false;
        }

        switch (msg.what) {
            // Each tick adds 4 and reschedules itself. The first tick, at about 1 s, sees 0; the
            // 26th, at about 26 s, sees 100 and opens the original URL.
            case 1:
                int prog = progressBar.getProgress();
                if (prog < 100) {
                    progressBar.setProgress(prog + 4);
                    handler.sendEmptyMessageDelayed(1, 1000L);
                } else {
                    AdUtils.openUrl(this, url);
                    finish();
                }
                break;
            case 2:
                // Cancels pending ticks so the timer fallback cannot open a second URL.
                handler.removeMessages(1);
                String clickUrl = (String) msg.obj;
                Intent intent = AdUtils.createClickIntent(this, clickUrl);
                if (intent == null) {
                    AdUtils.openUrl(this, clickUrl);
                } else {
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        AdUtils.openUrl(this, clickUrl);
                    }
                }
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ad_accelerated_rendering_layout);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // A missing intent or empty URL finishes before the handler exists, which is why onDestroy
        // checks it for null.
        url = intent.getStringExtra("KEY_URL");
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        progressBar = findViewById(R.id.progress_bar);
        progressBar.setProgress(0);

        WebView webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                AdUtils.log("webview onLoadResource: %s", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                AdUtils.log("webview onPageFinished: %s", url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                AdUtils.log("webview onPageStarted: %s", url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                AdUtils.log("webview onReceivedError");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AdUtils.log("webview shouldOverrideUrlLoading: %s", url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                AdUtils.log("webview shouldOverrideUrlLoading");
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // The handler must exist before resolveUrl starts, because the worker thread posts to it.
        handler = new CallbackHandler(this);
        handler.sendEmptyMessageDelayed(1, 1000L);

        resolveUrl(url);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // the handler is not created when onCreate finished early
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * On any exception nothing is posted, and the progress timer eventually opens the original
     * URL.
     */
    private void resolveUrl(final String url) {

        new Thread() {
            @Override
            public void run() {
                try {
                    String location = AdHttpClient.getRedirectUrl(
                            url,
                            SyretorAdLoader.getAdLoaderConfig().getUserAgent());

                    handler.obtainMessage(2, location).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Holds the activity only through a WeakReference, so queued delayed messages do not keep it
     * reachable; once it is collected, messages are dropped.
     */
    private static class CallbackHandler extends Handler {

        final WeakReference<Callback> callbackRef;

        CallbackHandler(Callback callback) {
            callbackRef = new WeakReference<>(callback);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Callback callback = callbackRef.get();
            if (callback != null) {
                callback.handleMessage(msg);
            }
        }
    }
}
