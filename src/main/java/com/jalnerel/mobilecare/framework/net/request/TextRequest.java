package com.jalnerel.mobilecare.framework.net.request;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.jalnerel.mobilecare.framework.net.core.ResponseCallback;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A request answered with text. The map holds parameters added to the URL; the body, if any, is
 * sent as it is.
 */
public class TextRequest extends Request<String> {
    private final Response.Listener<String> listener;
    private final String body;

    public TextRequest(int method, String url, Response.Listener<String> listener,
                       Response.ErrorListener errorListener, Map<String, String> urlParams, String body) {
        super(method, appendParams(url, urlParams), errorListener);
        this.listener = listener;
        this.body = body;
    }

    public TextRequest(int method, String url, ResponseCallback<String> callback,
                       Map<String, String> urlParams, String body) {
        this(method, url, callback, callback, urlParams, body);
    }

    /** The URL with the parameters added to its query. */
    static String appendParams(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /** The response body as text, in the charset the server names (UTF-8 if none). */
    static String bodyText(NetworkResponse response) {
        try {
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new String(response.data);
        }
    }

    @Override
    public String getBodyContentType() {
        return "text/plain; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return body == null ? null : body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(bodyText(response), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
